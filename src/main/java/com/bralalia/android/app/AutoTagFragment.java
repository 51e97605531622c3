/*
 * Shows a list of tag buttons that ask a networked camera box to create a tagged replay, and shows
 * the most recent clip that box recorded. Category names and their preset tags are parsed from a
 * JSON list carried in the saved state, with a built-in default as fallback. The user's own tags
 * are kept as a JSON array in shared preferences. The list adapter joins three lists: the user's
 * tags, the selected category's tags and one untagged entry. Pressing a row runs HitTheButtonTask,
 * which sends an HTTP GET and then schedules repeated FetchClipListTask runs to refresh the
 * latest-clip panel, using the handler and thumbnail downloader that onResume creates and onPause
 * tears down.
 */
package com.bralalia.android.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AutoTagFragment extends ListFragment implements MainActivity.FragmentStateInterface
{
    /**
     * Log tag shared by every Log call in this class.
     */
    private static final String TAG = "AutoTagFragment";

    /**
     * JSON key, looked up in the first object of the root array, that holds the array of category
     * objects.
     */
    private static final String AUTO_TAGS = "autotags";

    /**
     * Fallback list used when the saved JSON is missing or fails to parse. It is a root array
     * holding one object whose autotags array has six single-key objects, each mapping a category
     * name to its tag strings. After parsing, a seventh category for the user's own tags is
     * appended, so the spinner shows seven entries.
     */
    private static final String DEFAULT_MAR_LIST = "[{\"" + AUTO_TAGS + "\":" +
                                                        "[{\"football\":[\"goal scored\",\"goal conceded\",\"good play\",\"bad play\"]}," +
                                                         "{\"netball\":[\"good defence\",\"good attack\",\"bad defence\",\"bad attack\",\"score\",\"conceded\"]}," +
                                                         "{\"ice hockey\":[\"good attack\",\"good defence\",\"bad attack\",\"bad defence\",\"score\",\"conceded\"]}," +
                                                         "{\"cricket\":[\"bowled\",\"caught\",\"LBW\",\"run out\",\"four\",\"six\",\"good shot\",\"bad shot\"]}," +
                                                         "{\"badminton\":[\"good point\",\"bad point\",\"forehand\",\"backhand\",\"smash\",\"lob\"]}," +
                                                         "{\"tennis\":[\"serve\",\"winner\",\"forehand\",\"backhand\",\"lob\",\"good point\",\"bad point\"]}]}]";

    /**
     * Shared-preferences file and key under which saveUsersTagList writes the user's tags and
     * loadUsersTagList reads them back.
     */
    private static final String USER_TAGS_KEY = "UsersTagListJson";
    private static final String PREFS_NAME = "MyTags";

    /**
     * Bundle keys written by setSessionParameters and saveState and read back by restoreState; the
     * two writers must use the same keys as the reader.
     */
    private static final String KEY_IP_ADDRESS = "IPAddress";
    private static final String KEY_JSON_MAR_LIST = "JsonMarList";

    private static final String KEY_FETCH_COUNTER = "FetchCounter";

    private static final String KEY_SELECTED_CATEGORY = "SelectedCategory";
    private static final String KEY_SESSION_TAG = "SessionTag";

    /**
     * Upper bound on the length of text typed into any tag dialog; the text watchers undo an edit
     * that would exceed it.
     */
    private static final int MAX_TAG_LENGTH = 80;
    /**
     * ARGB colours: opaque black for dialog buttons and a set session tag, light grey for the
     * empty-session placeholder.
     */
    private static final int COLOUR_BLACK = 0xff000000;
    private static final int COLOUR_LIGHT_GREY = 0xffc0c0c0;

    /**
     * Host part of every request URL built by the two tasks; it is set only by restoreState.
     */
    private String mIPAddress;
    /**
     * Raw JSON that parseJsonMarList turns into mCategoryList and mPitchCamTagList; it is saved
     * back unchanged by saveState.
     */
    private String mJsonMarList;

    // The category list is populated from the JSON list of autotags from the BralaLia Box.
    // The final item in the list - "just my tags" - allows the user to create or edit their own
    // tag lists which they can type into the app in order to categorise videos.
    private List<String> mCategoryList = new ArrayList<String>();

    // For each category, the tag list contains the list of tags for that category.
    // The index of this list corresponds to the index of the category list above.
    // e.g. tag list for football is given by the first item of the list, netball is given by
    // the second item etc.
    private List<List<TagListItem>> mPitchCamTagList = new ArrayList<List<TagListItem>>();

    // The user's tags are stored in a single list
    private List<TagListItem> mUsersTagList = new ArrayList<TagListItem>();

    // The list adapter creates a list item which is an amalgamation of the the selected tag category
    // and a final item containing a "Create Replay (no tag)" button.  The predefined tag list is
    // this final item.
    private List<TagListItem> mPredefinedTagList = new ArrayList<TagListItem>();  { mPredefinedTagList.add(new TagListItem("", false)); }

    /**
     * Wraps the category spinner view, and its position is saved as the selected category. Created
     * in onCreateView, so onResume and saveState depend on that having run.
     */
    private SpinnerHelper mCategorySpinner;
    private CustomListAdapter mListAdapter;

    private Button mAddTagButton;

    private ImageButton mEditSessionTagButton;
    private ImageButton mDeleteSessionTagButton;
    private TextView mTVSessionTag;

    /**
     * Index into mCategoryList and mPitchCamTagList that decides which preset tags the adapter
     * shows. restoreState resets it to 0 when it is out of range.
     */
    private int mSelectedCategory = 0;
    /**
     * Text sent in front of every row's tag when a replay is requested. It is never null:
     * restoreState maps a missing value to the empty string.
     */
    private String mSessionTag = "";

    private ImageButton mRefreshButton;
    /**
     * Runs the delayed fetch runnables on the main thread. It exists only between onResume and
     * onPause and is null otherwise, which is what stops scheduleFetchClip from posting while
     * paused.
     */
    private Handler mHandler;
    /**
     * Number of delayed fetches still to run in the current chain; see scheduleFetchClip.
     */
    private int mFetchCounter;

    /**
     * Fetch chain timing: one fetch every 3000 ms, and after a replay request up to five of them,
     * covering about 15 seconds.
     */
    private static final int FETCH_CLIP_INTERVAL = 3000; // ms
    private static final int MAX_FETCH_CLIP_COUNT = 5;

    /**
     * Latest result of FetchClipListTask. It is written from the background thread and read on the
     * main thread by updateLatestClip and the thumbnail click handler, and is null until the first
     * fetch completes.
     */
    private MarUnit mMarUnit;

    private ClipThumbnailView mClipThumbnail;
    private TextView mTVLatestClipTags;
    private TextView mTVLatestClipVenue;
    private TextView mTVLatestClipPitch;
    private TextView mTVLatestClipCamera;
    private TextView mTVLatestClipTimestamp;

    /**
     * Background thread that loads thumbnails for the latest-clip view. A new one is created in
     * each onResume and quit in onPause.
     */
    private ThumbnailDownloader mThumbnailDownloader;

    /**
     * Seeds a fresh bundle with the host and JSON list before the fragment first restores from it.
     * The fetch counter is set to 0 so no automatic fetch chain starts. A null bundle is ignored.
     */
    public static void setSessionParameters(Bundle outState, String ipAddress, String jsonMarList)
    {
        Log.d(TAG, "setSessionParameters()");
        if (outState != null)
        {
            Log.d(TAG, "ipAddress = " + ipAddress);
            Log.d(TAG, "jsonMarList = " + jsonMarList);
            outState.putString(KEY_IP_ADDRESS, ipAddress);
            outState.putString(KEY_JSON_MAR_LIST, jsonMarList);
            outState.putInt(KEY_FETCH_COUNTER, 0);
        }
    }

    /**
     * Writes the fields that restoreState reads back, including the spinner position. The position
     * falls back to 0 when the view has not been created, so a state saved before onCreateView
     * always selects the first category.
     */
    public void saveState(Bundle outState)
    {
        if (outState != null)
        {
            Log.d(TAG, "IPAddress = " + mIPAddress);
            Log.d(TAG, "JsonMarList = " + mJsonMarList);
            outState.putString(KEY_IP_ADDRESS, mIPAddress);
            outState.putString(KEY_JSON_MAR_LIST, mJsonMarList);
            outState.putInt(KEY_FETCH_COUNTER, mFetchCounter);
            outState.putString(KEY_SESSION_TAG, mSessionTag);
            int selectedCategory = 0;
            if (mCategorySpinner != null)
                selectedCategory = mCategorySpinner.getSelectedItemPosition();
            outState.putInt(KEY_SELECTED_CATEGORY, selectedCategory);
        }
    }

    /**
     * Reloads fields from the bundle and rebuilds the category lists. When the stored JSON is
     * missing or unparsable, it is replaced by DEFAULT_MAR_LIST and parsed again, so after a
     * non-null bundle the lists always hold at least the default six categories plus the user
     * category. A null bundle leaves every field as it was.
     */
    public void restoreState(Bundle inState)
    {
        if (inState != null)
        {
            mIPAddress = inState.getString(KEY_IP_ADDRESS);
            mJsonMarList = inState.getString(KEY_JSON_MAR_LIST);
            mFetchCounter = inState.getInt(KEY_FETCH_COUNTER);

            // getString returns null for a bundle written by setSessionParameters, which stores no
            // session tag, hence the reset to an empty string below.
            mSessionTag = inState.getString(KEY_SESSION_TAG);
            mSelectedCategory = inState.getInt(KEY_SELECTED_CATEGORY, 0);
            if (mSessionTag == null)
                mSessionTag = "";

            Log.d(TAG, "JSON=" + mJsonMarList);
            if (mJsonMarList == null)
            {
                mJsonMarList = DEFAULT_MAR_LIST;
            }
            // parseJsonMarList clears both lists first, so the second parse does not duplicate
            // categories left over from a partly failed first parse.
            boolean ok = parseJsonMarList();
            if (!ok)
            {
                mJsonMarList = DEFAULT_MAR_LIST;
                parseJsonMarList();
            }
            // Example: a saved index of 7 with a list that now has only 7 entries (0 to 6) is
            // reset to 0, so the adapter never indexes past mPitchCamTagList.
            if (mSelectedCategory >= mCategoryList.size())
            {
                mSelectedCategory = 0;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Log.d(TAG, "onSaveInstanceState()");
        if (outState != null)
        {
            saveState(outState);
        }
    }


    /**
     * Serialises the user's tags as a JSON string array and stores it. Empty tags are dropped, so
     * ["", "warm up"] is stored as ["warm up"]. apply() writes to disk asynchronously, so the
     * in-memory list stays authoritative.
     */
    private void saveUsersTagList()
    {
        JSONArray array = new JSONArray();
        for (int n = 0; n < mUsersTagList.size(); ++n)
        {
            TagListItem item = mUsersTagList.get(n);
            String tag = item.getTag();
            if (!tag.isEmpty())
            {
                array.put(tag);
            }
        }
        Log.d(TAG, array.toString());
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(USER_TAGS_KEY, array.toString());
        editor.apply();
    }

    /**
     * Replaces mUsersTagList with the stored array; every loaded tag can be edited and deleted.
     * With no stored value the "[]" default gives an empty list. If the stored text is not valid
     * JSON, the error is logged and the list is left with whatever was added before the failure.
     */
    private void loadUsersTagList()
    {
        SharedPreferences sharedPref = getActivity().getApplicationContext().getSharedPreferences(PREFS_NAME, 0);
        String jsonList = sharedPref.getString(USER_TAGS_KEY, "[]");
        mUsersTagList.clear();
        try
        {
            JSONArray array = new JSONArray(jsonList);
            for (int n = 0; n < array.length(); ++n)
            {
                mUsersTagList.add(new TagListItem(array.getString(n), true));
            }
        }
        catch (JSONException ex)
        {
            Log.d(TAG, "JSON Exception loading user's tag list", ex);
        }
    }


    // Parse the JSON object into our list structures:
    private boolean parseJsonMarList()
    {
        // Rebuilds the category and tag lists from mJsonMarList and reports whether an autotags
        // array was found and read. On a null or empty string, a missing key or a JSON error it
        // returns false. Even then the user category is appended, so both lists always end with
        // one entry and stay the same length.
        boolean ok = false;
        mCategoryList.clear();
        mPitchCamTagList.clear();
        if ((mJsonMarList != null) && (!mJsonMarList.isEmpty()))
        {
            try
            {
                JSONTokener tokener = new JSONTokener(mJsonMarList);
                JSONArray root = new JSONArray(tokener);
                // Only the first object of the root array is read; any further objects are
                // ignored.
                JSONObject siteObject = root.getJSONObject(0);
                if (siteObject.has(AUTO_TAGS))
                {
                    JSONArray autoTagsList = siteObject.getJSONArray(AUTO_TAGS);
                    for (int category = 0; category < autoTagsList.length(); ++category)
                    {
                        JSONObject categoryList = autoTagsList.getJSONObject(category);
                        // Each category object is expected to hold exactly one key, the category
                        // name. Only the first key from the iterator is used, and an empty object
                        // throws from next() rather than JSONException.
                        Iterator<String> iterator = categoryList.keys();
                        String categoryName = iterator.next();
                        JSONArray jsonList = categoryList.getJSONArray(categoryName);
                        ArrayList<TagListItem> tagList = new ArrayList<TagListItem>();
                        for (int n = 0; n < jsonList.length(); ++n)
                        {
                            // Preset tags are built with canDelete false, which hides the edit and
                            // delete buttons for their rows in getView.
                            tagList.add(new TagListItem(jsonList.getString(n), false));
                        }
                        mCategoryList.add(categoryName);
                        mPitchCamTagList.add(tagList);
                    }
                    ok = true;
                }
            } catch (JSONException e)
            {
                Log.d(TAG, "JSON Exception!", e);
                ok = false;
            }
        }
        // The last in the categories list always allows the user to define their own list of tags:
        mCategoryList.add("just my tags");
        // Empty preset list for the user category, so selecting it shows only the user's tags and
        // the untagged entry.
        mPitchCamTagList.add(new ArrayList<TagListItem>());

        return ok;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The user's tags are loaded before restoreState, and both run before onCreateView builds
        // adapters over these lists.
        super.onCreate(savedInstanceState);

        // Load User's tags from Shared Preferences:
        loadUsersTagList();
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the views and wires their listeners. It ends by attaching the category adapter;
        // the list adapter and spinner selection are left to onResume.
        View view = inflater.inflate(R.layout.fragment_auto_tags, container, false);

        mRefreshButton = (ImageButton)view.findViewById(R.id.img_btn_refresh);
        mRefreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A manual refresh passes true, so the refresh button stays disabled until that
                // fetch finishes and cannot stack requests.
                fetchClipList(true);
            }
        });
        mEditSessionTagButton = (ImageButton)view.findViewById(R.id.btn_edit_session_tag);
        mEditSessionTagButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dialog for editing the session tag, pre-filled with its current value.
                final EditText editTagText = new EditText(getActivity());
                editTagText.setHint(R.string.edit_tag_dlg_hint);
                editTagText.setText(mSessionTag);
                editTagText.addTextChangedListener(new TextWatcher()
                {
                    private String mPreviousText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        // Snapshot taken before every change, used to undo a rejected edit.
                        mPreviousText = s.toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Only growing edits are checked, so deleting characters is always
                        // allowed. Example: with "goal" present, typing "1" gives "goal1", which
                        // fails the letters-and-spaces pattern and is reverted to "goal". A paste
                        // that takes the text past 80 characters is reverted the same way.
                        if ((s.length() > 0) && (s.length() > mPreviousText.length()))
                        {
                            if ((!s.toString().matches("[A-Za-z ]+")) || (s.length() > MAX_TAG_LENGTH))
                            {
                                s.replace(0, s.length(), mPreviousText);
                            }
                        }
                    }
                });

                final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.edit_tag_dlg_title)
                                            .setMessage(R.string.edit_tag_dlg_message)
                                            .setView(editTagText)
                                            .setPositiveButton(R.string.edit_tag_dlg_positive, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                    Editable value = editTagText.getText();
                                                    String tag = value.toString();
                                                    // The typed text is passed through MarFormatter
                                                    // before being stored; an empty result clears the
                                                    // session tag, and updateSessionTag then shows the
                                                    // placeholder.
                                                    mSessionTag = MarFormatter.formatTagsWithSpaces(tag);
                                                    updateSessionTag();
                                                }
                                            })
                                            .setNegativeButton(R.string.add_tag_dlg_negative, new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                }
                                            })
                                            .create();
                // Dialog buttons exist only once the dialog is shown, so their colours are set in
                // the show listener rather than after create().
                confirmDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(COLOUR_BLACK);
                        confirmDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(COLOUR_BLACK);
                        confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(COLOUR_BLACK);
                    }
                });
                confirmDialog.show();
            }
        });
        mDeleteSessionTagButton = (ImageButton)view.findViewById(R.id.btn_delete_session_tag);
        mDeleteSessionTagButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Confirms clearing the session tag: Yes empties it and refreshes the label, No
                // just cancels.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                mSessionTag = "";
                                updateSessionTag();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.cancel();
                                break;
                        }
                    }
                };
                final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.caption_delete_session_tag_title)
                                                    .setMessage(R.string.caption_delete_session_tag_message)
                                                    .setPositiveButton(R.string.lbl_delete_session_tag_yes, dialogClickListener)
                                                    .setNegativeButton(R.string.lbl_delete_session_tag_no, dialogClickListener)
                                                    .create();
                confirmDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(COLOUR_BLACK);
                        confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(COLOUR_BLACK);
                    }
                });
                confirmDialog.show();
            }
        });
        mTVSessionTag = (TextView)view.findViewById(R.id.tv_session_tags);
        // Called here because the session tag may already have been restored in onCreate before
        // these views existed.
        updateSessionTag();

        mAddTagButton = (Button)view.findViewById(R.id.btn_add_tag_button);
        mAddTagButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Dialog for adding one user tag. Unlike the session-tag dialog, its filter also
                // accepts commas.
                final EditText editTagText = new EditText(getActivity());
                editTagText.setHint(R.string.add_tag_dlg_hint);
                editTagText.addTextChangedListener(new TextWatcher()
                {
                    private String mPreviousText;

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        mPreviousText = s.toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {
                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        if ((s.length() > 0) && (s.length() > mPreviousText.length()))
                        {
                            // Same undo-on-growth rule as the session-tag dialog, with commas
                            // allowed. Example: "good play, bad play" is accepted, while "goal!"
                            // reverts to "goal".
                            if ((!s.toString().matches("[A-Za-z, ]+")) || (s.length() > MAX_TAG_LENGTH))
                            {
                                s.replace(0, s.length(), mPreviousText);
                            }
                        }
                    }
                });

                final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.add_tag_dlg_title)
                                                    .setMessage(R.string.add_tag_dlg_message)
                                                    .setView(editTagText)
                                                    .setPositiveButton(R.string.add_tag_dlg_positive, new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int whichButton)
                                                        {
                                                            Editable value = editTagText.getText();
                                                            String tag = value.toString();
                                                            // An empty entry is ignored. Otherwise the tag is
                                                            // appended after the existing user tags, persisted,
                                                            // and the list redrawn.
                                                            if (!tag.isEmpty())
                                                            {
                                                                mUsersTagList.add(new TagListItem(tag, true));
                                                                saveUsersTagList();
                                                                mListAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    })
                                                    .setNegativeButton(R.string.add_tag_dlg_negative, new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dialog, int whichButton)
                                                        {
                                                        }
                                                    })
                                                    .create();
                confirmDialog.setOnShowListener(new DialogInterface.OnShowListener()
                {
                    @Override
                    public void onShow(DialogInterface dialog)
                    {
                        confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(COLOUR_BLACK);
                        confirmDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(COLOUR_BLACK);
                        confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(COLOUR_BLACK);
                    }
                });
                confirmDialog.show();
            }
        });

        mCategorySpinner = new SpinnerHelper(view.findViewById(R.id.spinner_tag_category));
        mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // The category index that drives the adapter is changed only from this listener; the plain
        // item-selected callbacks above do nothing.
        mCategorySpinner.setUserSelectedItemListener(new SpinnerHelper.OnUserSelectedItemListener()
        {
            @Override
            public void onUserSelectedItem(int position)
            {
                Log.d(TAG, "onItemSelected: position = " + position);
                mSelectedCategory = position;
                mListAdapter.notifyDataSetChanged();
            }
        });
        mClipThumbnail = (ClipThumbnailView)view.findViewById(R.id.img_clip_thumbnail);

        mClipThumbnail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Start the latest clip:
                if (mMarUnit != null)
                {
                    // Clip 0 of the last fetch is the one shown in the latest-clip panel, so
                    // tapping the thumbnail plays that clip. Nothing happens before the first
                    // fetch or when the box reports no clips.
                    VideoClip clip = mMarUnit.getClip(0);
                    if (clip != null)
                    {
                        // A stored setting chooses between an outside player app and this app's
                        // own player activity.
                        boolean useExternalVideoPlayer = AppSettings.getUseExternalVideoPlayer(getActivity());
                        String videoURL = clip.getVideoURL();
                        if(useExternalVideoPlayer)
                        {
                            ExternalVideoPlayer.playVideoStream(getActivity(), videoURL);
                        }
                        else
                        {
                            VideoPlayerActivity.playVideoStream(getActivity(), videoURL);
                        }
                    }
                }
            }
        });

        mTVLatestClipTags = (TextView)view.findViewById(R.id.tv_latest_clip_tags);
        mTVLatestClipVenue = (TextView)view.findViewById(R.id.tv_latest_clip_venue);
        mTVLatestClipPitch = (TextView)view.findViewById(R.id.tv_latest_clip_pitch);
        mTVLatestClipCamera = (TextView)view.findViewById(R.id.tv_latest_clip_camera);
        mTVLatestClipTimestamp = (TextView)view.findViewById(R.id.tv_latest_clip_timestamp);

        // Binds mCategoryList to the spinner; it needs mCategorySpinner, created above, and a
        // non-null activity.
        setupCategoryAdapter();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Order matters here. The handler must exist before scheduleFetchClip, which posts only
        // when it is non-null. The downloader must exist before fetchClipList, whose result is
        // handed to updateLatestClip, which requests a thumbnail from it.
        mHandler = new Handler();

        mThumbnailDownloader = new ThumbnailDownloader(getActivity(), new Handler(), "pitch-thumb-cache");
        mThumbnailDownloader.setImageListener(new ThumbnailDownloader.ImageListener()
        {
            @Override
            public void onImageDownloaded(ClipThumbnailView imageView, Bitmap bitmap, int listPosition)
            {
                // A null bitmap means the download produced no image, so a placeholder is shown
                // instead of leaving the previous clip's picture.
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
                else
                    imageView.setImageResource(R.mipmap.video_placeholder_dark_blue);
            }
        });
        mThumbnailDownloader.start();
        mThumbnailDownloader.getLooper();
        mThumbnailDownloader.waitUntilReady();

        // Restores the category chosen before, then builds a fresh adapter that reads
        // mSelectedCategory.
        mCategorySpinner.setSelection(mSelectedCategory);
        setupListAdapter();
        // An immediate fetch fills the panel. scheduleFetchClip then resumes any fetch chain whose
        // counter was saved as non-zero.
        fetchClipList(false);
        scheduleFetchClip();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removes pending fetches before the downloader is quit, so no scheduled fetch runs while
        // paused.
        stopRunnables();

        // The downloader thread is ended here; onResume starts a new one.
        if (mThumbnailDownloader != null)
        {
            mThumbnailDownloader.clearQueue();
            mThumbnailDownloader.quit();
        }
    }

    /**
     * Syncs the session tag label and the delete button with mSessionTag: an empty tag shows the
     * grey placeholder string and disables deletion, otherwise the tag is shown in black.
     */
    private void updateSessionTag()
    {
        if (mSessionTag.isEmpty())
        {
            mTVSessionTag.setText(R.string.lbl_no_session_tags);
            mTVSessionTag.setTextColor(COLOUR_LIGHT_GREY);
            mDeleteSessionTagButton.setEnabled(false);
        }
        else
        {
            mTVSessionTag.setText(mSessionTag);
            mTVSessionTag.setTextColor(COLOUR_BLACK);
            mDeleteSessionTagButton.setEnabled(true);
        }
    }

    /**
     * Cancels every pending runnable and drops the handler. A chain runnable already running will
     * then find mHandler null in scheduleFetchClip and stop reposting.
     */
    private void stopRunnables()
    {
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);

        mHandler = null;
    }

    private void setupCategoryAdapter()
    {
        Log.d(TAG, "setupCategoryAdapter()");

        Context ctx = getActivity();
        if (ctx != null)
        {
            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(ctx, R.layout.spinner_textview_tags, mCategoryList);

            // Drop down layout style
            dataAdapter.setDropDownViewResource(R.layout.spinner_textview);

            // attaching data adapter to spinner
            mCategorySpinner.setAdapter(dataAdapter);
        }
    }


    /**
     * Builds a new adapter on every resume and attaches it to the list; the adapter reads the
     * fragment's lists directly rather than copying them.
     */
    void setupListAdapter()
    {
        if (getActivity() != null)
        {
            mListAdapter = new CustomListAdapter(getActivity());
            setListAdapter(mListAdapter);
        }
    }

    /**
     * Posts the next step of a countdown fetch chain. Example starting at 5: each post runs 3 s
     * later, decrements the counter and fetches. At 5, 4, 3 and 2 the runnable reposts itself; at
     * 1 it fetches without reposting. That gives five fetches over about 15 s, ending with the
     * counter at 0. At 0 or below nothing is posted.
     */
    private void scheduleFetchClip()
    {
        Runnable runnable = null;

        if (mFetchCounter > 1)
        {
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    --mFetchCounter;
                    fetchClipList(false);
                    scheduleFetchClip();
                }
            };
        }
        else if (mFetchCounter == 1)
        {
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    --mFetchCounter;
                    fetchClipList(false);
                }
            };
        }

        // The handler is gone while the fragment is paused
        if ((runnable != null) && (mHandler != null))
        {
            mHandler.postDelayed(runnable, FETCH_CLIP_INTERVAL);
        }
    }

    private void fetchClipList(boolean disableRefreshButton)
    {
        // Runs one fetch on AsyncTask's default executor; a new task is needed each time because
        // an AsyncTask can only be executed once.
        FetchClipListTask task = new FetchClipListTask(disableRefreshButton);
        /* Execute the task */
        task.execute(new Void[0]);
    }


    /**
     * Presents three lists as one: user tags first, then the selected category's preset tags, then
     * the single untagged entry. All data lives in fragment fields, so callers must call
     * notifyDataSetChanged after changing any of those lists or mSelectedCategory.
     */
    public class CustomListAdapter extends BaseAdapter
    {
        private final Context mContext;

        CustomListAdapter(Context context)
        {
            this.mContext = context;
        }

        @Override
        public int getCount()
        {
            // Example: 2 user tags with football selected (4 tags) gives 2 + 4 + 1 = 7 rows.
            int count = 0;
            if (mUsersTagList != null)
            {
                count = count + mUsersTagList.size();
            }
            if ((mSelectedCategory >= 0) && (mSelectedCategory < mPitchCamTagList.size()))
            {
                List<TagListItem> selectedTagList = mPitchCamTagList.get(mSelectedCategory);
                count = count + selectedTagList.size();
            }
            if (mPredefinedTagList != null)
            {
                count = count + mPredefinedTagList.size();
            }
            return count;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Binds one row. The tag button always requests a replay. Edit and delete are shown
            // and enabled only for items with canDelete set, which holds only for user tags, so
            // the positions they use are indexes into mUsersTagList.
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ViewHolder viewHolder;

            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.auto_tag_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.mTagButton = (Button)convertView.findViewById(R.id.btn_tag);
                viewHolder.mEditButton = (ImageButton)convertView.findViewById(R.id.img_btn_edit_tag);
                viewHolder.mDeleteButton = (ImageButton)convertView.findViewById(R.id.img_btn_delete_tag);
                convertView.setTag(viewHolder);
            }
            else
                viewHolder = (ViewHolder)convertView.getTag();

            TagListItem listItem = (TagListItem)getItem(position);
            final String tag = listItem.getTag();
            final boolean canDelete = listItem.canDelete();

            viewHolder.mTag = tag;
            viewHolder.mPosition = position;
            // The untagged entry has an empty tag and is labelled as a plain replay; pressing it
            // sends only the session tag.
            viewHolder.mTagButton.setText(tag.isEmpty() ? "Create Replay (no tag)" : tag);
            viewHolder.mTagButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Button theButton = (Button)v;
                    // The button is disabled by the task while its request runs and re-enabled
                    // when the result arrives.
                    HitTheButtonTask task = new HitTheButtonTask(theButton, tag);
                    /* And execute the task */
                    task.execute(new Void[0]);
                }
            });

            // The holder is attached to the button so the click handler reads the row's current
            // position, which is rebound on every getView.
            viewHolder.mEditButton.setTag(viewHolder);
            viewHolder.mEditButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ViewHolder viewHolder = (ViewHolder)v.getTag();
                    final int position = viewHolder.mPosition;
                    final EditText editTagText = new EditText(getActivity());
                    editTagText.setHint(R.string.edit_tag_dlg_hint);
                    // Reads the user tag directly; this is valid because the edit button is
                    // enabled only on user-tag rows, which occupy positions 0 up to the user-tag
                    // count.
                    editTagText.setText(mUsersTagList.get(position).getTag());
                    editTagText.addTextChangedListener(new TextWatcher()
                    {
                        private String mPreviousText;

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                            mPreviousText = s.toString();
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                        }

                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            if ((s.length() > 0) && (s.length() > mPreviousText.length()))
                            {
                                // Same undo-on-growth filter as the session-tag dialog: letters
                                // and spaces only, up to 80 characters.
                                if ((!s.toString().matches("[A-Za-z ]+")) || (s.length() > MAX_TAG_LENGTH))
                                {
                                    s.replace(0, s.length(), mPreviousText);
                                }
                            }
                        }
                    });

                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Editable value = editTagText.getText();
                                    String tag = value.toString();
                                    // The old tag is removed and the edited one reinserted at the
                                    // same index, keeping the order. Clearing the text therefore
                                    // deletes the tag. Example: editing "bad play" at index 1 to
                                    // "" leaves the list one shorter.
                                    mUsersTagList.remove(position);
                                    if (!tag.isEmpty())
                                    {
                                        mUsersTagList.add(position, new TagListItem(tag, true));
                                    }
                                    saveUsersTagList();
                                    notifyDataSetChanged();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    };
                    final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.caption_edit_tag_title)
                            .setMessage(R.string.caption_edit_tag_message)
                            .setView(editTagText)
                            .setPositiveButton(R.string.lbl_edit_tag_ok, dialogClickListener)
                            .setNegativeButton(R.string.lbl_edit_tag_cancel, dialogClickListener)
                            .create();
                    confirmDialog.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(COLOUR_BLACK);
                            confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(COLOUR_BLACK);
                        }
                    });
                    confirmDialog.show();
                }
            });
            viewHolder.mEditButton.setEnabled(canDelete);
            viewHolder.mEditButton.setVisibility((canDelete) ? View.VISIBLE : View.INVISIBLE);

            viewHolder.mDeleteButton.setTag(viewHolder);
            viewHolder.mDeleteButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The row's position is read from the holder only when Yes is pressed, and
                    // that user tag is then removed and the list saved and redrawn.
                    ViewHolder viewHolder = (ViewHolder)v.getTag();
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    int position = viewHolder.mPosition;
                                    mUsersTagList.remove(position);
                                    saveUsersTagList();
                                    notifyDataSetChanged();
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialog.cancel();
                                    break;
                            }
                        }
                    };
                    final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity())
                                                    .setTitle(R.string.caption_delete_tag_title)
                                                    .setMessage(R.string.caption_delete_tag_message)
                                                    .setPositiveButton(R.string.lbl_delete_tag_yes, dialogClickListener)
                                                    .setNegativeButton(R.string.lbl_delete_tag_no, dialogClickListener)
                                                    .create();
                    confirmDialog.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(COLOUR_BLACK);
                            confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(COLOUR_BLACK);
                        }
                    });
                    confirmDialog.show();
                }
            });
            viewHolder.mDeleteButton.setEnabled(canDelete);
            viewHolder.mDeleteButton.setVisibility((canDelete) ? View.VISIBLE : View.INVISIBLE);

            return convertView;
        }

        // May return null if we have a request for an item that covers both the user's list and the
        // category list but they take us past the end of the user's list AND past the end of the
        // selected category's list as well - as if the latter is extended into the "create" tag button...
        public Object getItem(int position)
        {
            Object item = null;

            // Maps a flat position onto the three lists. Example with 2 user tags and football (4
            // tags): 0 and 1 are user tags, 2 to 5 are football tags 0 to 3, and 6 gives
            // predefined index 6 - 2 - 4 = 0, the untagged entry.
            int numberOfUserTags = mUsersTagList.size();
            if ((position >= 0) && (position < numberOfUserTags))
            {
                item = mUsersTagList.get(position);
            }
            else
            {
                // When mSelectedCategory is out of range, positions past the user tags return
                // null, not even the untagged entry.
                if ((mSelectedCategory >= 0) && (mSelectedCategory < mPitchCamTagList.size()))
                {
                    List<TagListItem> list = mPitchCamTagList.get(mSelectedCategory);
                    int numberOfTagsInCategory = list.size();
                    int selectedCategoryTagIndex = (position - numberOfUserTags);
                    if ((selectedCategoryTagIndex >= 0) && (selectedCategoryTagIndex < numberOfTagsInCategory))
                    {
                        item = list.get(selectedCategoryTagIndex);
                    }
                    else
                    {
                        int predefinedTagIndex = (position - numberOfUserTags - numberOfTagsInCategory);
                        if ((predefinedTagIndex >= 0) && (predefinedTagIndex < mPredefinedTagList.size()))
                        {
                            item = mPredefinedTagList.get(predefinedTagIndex);
                        }
                    }
                }
            }
            return item;
        }
    }
    // View lookup cache
    private class ViewHolder
    {
        /**
         * Cached row views plus the tag and position last bound, read back by the edit and delete
         * handlers.
         */
        public Button mTagButton;
        public ImageButton mEditButton;
        public ImageButton mDeleteButton;
        public String mTag;
        public int mPosition;
    }

    /**
     * Asks the box to create a replay carrying the combined session and row tag. It keeps the
     * row's button disabled during the request and afterwards starts a five-step fetch chain so
     * the new clip appears in the panel.
     */
    private class HitTheButtonTask extends AsyncTask<Void, Void, Boolean>
    {
        private final Button mWhichButton;

        public HitTheButtonTask(Button whichButton, String tag)
        {
            this.mWhichButton = whichButton;
            this.mTag =  tag;
        }

        @Override
        protected void onPreExecute()
        {
            mWhichButton.setEnabled(false);
            // When the debug setting is on, the target host is shown before the request.
            if (AppSettings.showIPAddress())
            {
                String text = "IP Address: " + mIPAddress;
                Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The request carries the phone's clock as whole seconds since the Unix epoch.
            long unixTimeSeconds = System.currentTimeMillis() / 1000L;
            String theTags = mSessionTag;
            // Joins the tags with a comma only when both are non-empty. Examples: session "match
            // one" and tag "goal scored" give "match one,goal scored"; an empty session gives
            // "goal scored"; the untagged entry gives "match one"; with both empty the tags
            // parameter is empty.
            if (!mSessionTag.isEmpty() && !mTag.isEmpty())
            {
                theTags = theTags + ",";
            }
            theTags = theTags + mTag;

            // The URL is plain string concatenation: scheme, host, path with the timestamp, then
            // the tags parameter as built above.
            String url = HTTP_SCHEME_PREFIX + mIPAddress + HIT_BUTTON_PATH + unixTimeSeconds + TAGS_KEY + theTags;
            HttpGetRequest httpGetRequest = new HttpGetRequest(url);
            httpGetRequest.execute();
            return httpGetRequest.isResponseOK();
        }

        @Override
        protected void onPostExecute(Boolean ok)
        {
            mWhichButton.setEnabled(true);
            if (ok)
            {
                Toast.makeText(getActivity(), R.string.toast_create_action_replay_ok, Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(getActivity(), R.string.toast_create_action_replay_fail, Toast.LENGTH_SHORT).show();

            // Starts or restarts the countdown whatever the outcome, so the latest-clip panel is
            // polled five times over about 15 s after every press.
            mFetchCounter = MAX_FETCH_CLIP_COUNT;
            scheduleFetchClip();
        }

        private static final String HTTP_SCHEME_PREFIX = "http://";
        private static final String HIT_BUTTON_PATH = "/pressbuttonNoShow.php?phoneTime=";
        private static final String TAGS_KEY = "&tags=";
        private final String mTag;
    }

    /**
     * Downloads the box's clip list in the background and then redraws the latest-clip panel on
     * the main thread. Only manual refreshes disable and re-enable the refresh button.
     */
    private class FetchClipListTask extends AsyncTask<Void, Void, Void>
    {
        FetchClipListTask(boolean disableRefreshButton)
        {
            mDisableRefreshButton = disableRefreshButton;
        }
        @Override
        protected void onPreExecute()
        {
            if (AppSettings.showIPAddress())
            {
                String text = "IP Address: " + mIPAddress;
                Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                toast.show();
            }
            if (mDisableRefreshButton)
                mRefreshButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            String url = HTTP_SCHEME_PREFIX + mIPAddress + JSON_CLIP_LIST_PATH;
            // The parse result replaces mMarUnit even when it is null, which updateLatestClip then
            // shows as no clips found.
            mMarUnit = MarUnitJsonParser.createBralaLiaBox(mIPAddress, url);

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the main thread after the background parse has finished, so the views and
            // mMarUnit are read in order.
            updateLatestClip();
            if (mDisableRefreshButton)
                mRefreshButton.setEnabled(true);
        }

        private boolean mDisableRefreshButton;

        private static final String HTTP_SCHEME_PREFIX = "http://";
        private static final String JSON_CLIP_LIST_PATH = "/json/list.php";
    }

    /**
     * Fills the latest-clip panel from clip 0 of the last fetch, or shows the no-clips text with
     * blank fields when there is no result or no clip. The thumbnail is requested from the
     * downloader at list position 0 whenever the clip has a thumbnail URL.
     */
    private void updateLatestClip()
    {
        if (mMarUnit != null)
        {
            VideoClip clip = mMarUnit.getClip(0);
            if (clip == null)
            {
                mTVLatestClipTags.setText(R.string.lbl_no_clips_found);
                mTVLatestClipVenue.setText(R.string.blank);
                mTVLatestClipPitch.setText(R.string.blank);
                mTVLatestClipCamera.setText(R.string.blank);
                mTVLatestClipTimestamp.setText(R.string.blank);
            }
            else
            {
                // If tags are blank, show 'session name' instead:
                String tags = clip.getTags();
                if ((tags == null) || (tags.isEmpty()))
                {
                    String sessionName = clip.getSessionName();
                    if (sessionName == null)
                        mTVLatestClipTags.setText("");
                    else
                        mTVLatestClipTags.setText(sessionName);
                }
                else
                {
                    mTVLatestClipTags.setText(tags);
                }
                mTVLatestClipVenue.setText(clip.getVenueName());
                mTVLatestClipPitch.setText(clip.getPitchCamGroup());
                mTVLatestClipCamera.setText(clip.getPitchCamName());
                mTVLatestClipTimestamp.setText(MarFormatter.formatTimestamp(clip.getTimestamp()));

                String url = clip.getThumbnailURL();
                // Without a URL no request is made, so the thumbnail view keeps whatever image it
                // last showed.
                if (url != null)
                    mThumbnailDownloader.requestImage(mClipThumbnail, url, 0);
            }
        }
        else
        {
            mTVLatestClipTags.setText(R.string.lbl_no_clips_found);
            mTVLatestClipVenue.setText(R.string.blank);
            mTVLatestClipPitch.setText(R.string.blank);
            mTVLatestClipCamera.setText(R.string.blank);
            mTVLatestClipTimestamp.setText(R.string.blank);
        }
    }
}
