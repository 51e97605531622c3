package com.bralalia.android.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment which presents the Find Session screen.
 */
public class FindSessionsFragment extends Fragment implements MainActivity.FragmentStateInterface {
    /**
     * Tag for every Log.d call in this class, including the inner task.
     */
    private static final String TAG = "FindSessionsFragment";

    // Holder class for a date spanning Year, Month, Day
    private class DateHolder
    {
        public int mYear;
        public int mMonth;
        public int mDay;

        public DateHolder(int year, int month, int day) {
            mYear = year;
            mMonth = month;
            mDay = day;
        }
    }

    // Holder class for a time spanning HourOfDay and Minute
    private class TimeHolder
    {
        public int mHourOfDay;
        public int mMinute;

        public TimeHolder(int hourOfDay, int minute) {
            mHourOfDay = hourOfDay;
            mMinute = minute;
        }
    }

    /**
     * Label of the extra first pitch entry. It is also kept in mSelectedPitch to remember that
     * entry, but the search is sent null instead of this text.
     */
    private final static String ANY_PITCH = "ANY";

    // State string keys
    private final static String KEY_JSON_VENUE_LIST = "JsonVenueList";
    private final static String KEY_START_DATE_YEAR = "StartDateYear";
    private final static String KEY_START_DATE_MONTH = "StartDateMonth";
    private final static String KEY_START_DATE_DAY = "StartDateDay";
    private final static String KEY_START_TIME_HOUR_OF_DAY = "StartTimeHourOfDay";
    private final static String KEY_START_TIME_MINUTE = "StartTimeMinute";
    private final static String KEY_END_DATE_YEAR = "EndDateYear";
    private final static String KEY_END_DATE_MONTH = "EndDateMonth";
    private final static String KEY_END_DATE_DAY = "EndDateDay";
    private final static String KEY_END_TIME_HOUR_OF_DAY = "EndTimeHourOfDay";
    private final static String KEY_END_TIME_MINUTE = "EndTimeMinute";
    private final static String KEY_SELECTED_VENUE = "SelectedVenue";
    private final static String KEY_SELECTED_PITCH = "SelectedPitch";
    
    /**
     * restoreState sets this only when both saved years are above 1970. Keys missing from the
     * bundle read as 0, so a bundle filled only by setPreferredVenue still gets the
     * yesterday-to-now defaults.
     */
    private boolean mTimeValid = false;                     // True if Start and End date & times have been initialised
    private DateHolder mStartDate = new DateHolder(0,0,0);  // Selected search start date
    private DateHolder mEndDate = new DateHolder(0,0,0);    // Selected search end date
    private TimeHolder mStartTime = new TimeHolder(0,0);    // Selected search start time
    private TimeHolder mEndTime = new TimeHolder(0,0);      // Selected search end time
    /**
     * Null while a download runs (FetchVenueListTask clears it). The spinner listeners do nothing
     * while it is null, and onResume starts a new download.
     */
    private WebVenueListResult mVenueListResult;            // Original venue list object  
    /**
     * Kept so the list can be re-parsed in onResume and saved with the screen state without
     * fetching again.
     */
    private String mJsonVenueList;                          // JSON venue list string

    // View elements
    private ProgressBar mProgressBar;
    private LinearLayout mMainLayout;
    private Spinner mVenueListSpinner;
    private Spinner mPitchListSpinner;
    private Button mPickStartDateButton;
    private Button mPickStartTimeButton;
    private Button mPickEndDateButton;
    private Button mPickEndTimeButton;
    private Button mFindSessionsButton;
    private String mSelectedVenue;          // Currently selected venue name
    private String mSelectedPitch;          // Currently selected pitch name
    
    private NavigationDrawerFragment.NavigationDrawerCallbacks mCallback; // Callback interface

    /**
     * Prefill the preferred search venue name.
     */
    public static void setPreferredVenue(Bundle outState, String venueName) {
        // Uses the same key that restoreState reads. The named venue is selected once the venue
        // list has loaded, and the first venue is used if no name matches.
        outState.putString(KEY_SELECTED_VENUE, venueName);
    }
    
    /**
     * Save the current state of the screen.
     */
    @Override
    public void saveState(Bundle outState) {
        // A null bundle is ignored, so saving is a no-op rather than a crash.
        if (outState != null) {
            outState.putString(KEY_JSON_VENUE_LIST, mJsonVenueList);
            outState.putInt(KEY_START_DATE_YEAR, mStartDate.mYear);
            outState.putInt(KEY_START_DATE_MONTH, mStartDate.mMonth);
            outState.putInt(KEY_START_DATE_DAY, mStartDate.mDay);
            outState.putInt(KEY_START_TIME_HOUR_OF_DAY, mStartTime.mHourOfDay);
            outState.putInt(KEY_START_TIME_MINUTE, mStartTime.mMinute);
            outState.putInt(KEY_END_DATE_YEAR, mEndDate.mYear);
            outState.putInt(KEY_END_DATE_MONTH, mEndDate.mMonth);
            outState.putInt(KEY_END_DATE_DAY, mEndDate.mDay);
            outState.putInt(KEY_END_TIME_HOUR_OF_DAY, mEndTime.mHourOfDay);
            outState.putInt(KEY_END_TIME_MINUTE, mEndTime.mMinute);
            outState.putString(KEY_SELECTED_VENUE, mSelectedVenue);
            outState.putString(KEY_SELECTED_PITCH, mSelectedPitch);
        }
    }

    /**
     * Restore the current state of the screen.
     */
    @Override
    public void restoreState(Bundle inState) {
        if (inState != null) {
            mJsonVenueList = inState.getString(KEY_JSON_VENUE_LIST);
            mStartDate.mYear = inState.getInt(KEY_START_DATE_YEAR);
            mStartDate.mMonth = inState.getInt(KEY_START_DATE_MONTH);
            mStartDate.mDay = inState.getInt(KEY_START_DATE_DAY);
            mStartTime.mHourOfDay = inState.getInt(KEY_START_TIME_HOUR_OF_DAY);
            mStartTime.mMinute = inState.getInt(KEY_START_TIME_MINUTE);
            mEndDate.mYear = inState.getInt(KEY_END_DATE_YEAR);
            mEndDate.mMonth = inState.getInt(KEY_END_DATE_MONTH);
            mEndDate.mDay = inState.getInt(KEY_END_DATE_DAY);
            mEndTime.mHourOfDay = inState.getInt(KEY_END_TIME_HOUR_OF_DAY);
            mEndTime.mMinute = inState.getInt(KEY_END_TIME_MINUTE);
            // Zero years from an empty or partial bundle fail this test, which makes onCreateView
            // rebuild the default range.
            mTimeValid = (mStartDate.mYear > 1970 && mEndDate.mYear > 1970); // Only valid if saved state contains a valid year
            mSelectedVenue = inState.getString(KEY_SELECTED_VENUE);
            mSelectedPitch = inState.getString(KEY_SELECTED_PITCH);
            Log.d(TAG, "mSelectedVenue = " + mSelectedVenue);
            Log.d(TAG, "mSelectedPitch = " + mSelectedPitch);
        }
    }
    
    // Make sure that the main activity implements the required callback interface.
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG,"onAttach()");
        try {
            // The search button reports through this callback, so a host activity that lacks it
            // fails here on attach rather than on the first search.
            mCallback = (NavigationDrawerFragment.NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationDrawerFragment.NavigationDrawerCallbacks");
        }
    }

    /**
     * Create the screen content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restore the last known state of the screen, if previously saved
        restoreState(savedInstanceState);
        
        // Inflate the fragment layout        
        View rootView = inflater.inflate(R.layout.fragment_find_sessions, container, false);

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        mMainLayout = (LinearLayout) rootView.findViewById(R.id.find_session_layout);

        // Register the venue list spinner change listener
        mVenueListSpinner = (Spinner) rootView.findViewById(R.id.spinner_venue_list);
        // Runs when a venue is picked, including the selection made by setVenueAdapter. The pitch
        // list always depends on the venue, so it is rebuilt every time.
        mVenueListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String oldVenue = mSelectedVenue;
                if (mVenueListResult != null) {
                    WebVenue v = mVenueListResult.getSite(position);
                    mSelectedVenue = v.getName();
                    Log.d(TAG, "mSelectedVenue = " + mSelectedVenue);
                }
                // Reset pitch name if venue has changed
                if (!mSelectedVenue.equals(oldVenue))
                    mSelectedPitch = "";
                // Reset the pitch list
                setPitchAdapter(); 
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        // Register the pitch list spinner change listener
        mPitchListSpinner = (Spinner) rootView.findViewById(R.id.spinner_pitch_list);
        // Turns the spinner position back into a group name. It must follow the same 'ANY'-first
        // layout that setPitchAdapter builds.
        mPitchListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mVenueListResult != null) {
                    int venueIndex = mVenueListSpinner.getSelectedItemPosition();
                    WebVenue v = mVenueListResult.getSite(venueIndex);
                    // With two or more groups, position 0 is 'ANY' and position p is group p-1.
                    // For example, position 2 is getGroup(1).
                    if (v.getNumberOfGroups() > 1) {            // Venues with more than 1 group contain an 'ANY' pitch group at the beginning
                        if (position == 0)
                            mSelectedPitch = ANY_PITCH;
                        else
                            mSelectedPitch = v.getGroup(position - 1);
                    }
                    else {                                      // Venue with only 1 group defaults to that group as the only one
                        mSelectedPitch = v.getGroup(0);
                    }
                    Log.d(TAG, "mSelectedPitch = " + mSelectedPitch);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Find date/time pick controls
        mPickStartDateButton = (Button) rootView.findViewById(R.id.btn_start_date);
        mPickStartTimeButton = (Button) rootView.findViewById(R.id.btn_start_time);
        mPickEndDateButton = (Button) rootView.findViewById(R.id.btn_end_date);
        mPickEndTimeButton = (Button) rootView.findViewById(R.id.btn_end_time);

        // restoreState has already run at this point, so saved dates take precedence over these
        // defaults.
        if (!mTimeValid) {
            // Initialise the default search date/time range
            // using yesterday and today's date as a good default to cover the most recent session
            Calendar c;
            
            // Start date is yesterday
            c = Calendar.getInstance();
            // Calendar.add rolls over month and year, so on the first of a month this gives the
            // last day of the previous month.
            c.add(Calendar.DAY_OF_MONTH, -1);
            // Default start date is yesterday at 0600hrs
            mStartDate.mYear = c.get(Calendar.YEAR);
            mStartDate.mMonth = c.get(Calendar.MONTH);
            mStartDate.mDay = c.get(Calendar.DATE);
            mStartTime.mHourOfDay = 6;
            mStartTime.mMinute = 0;
            
            // End date is now
            c = Calendar.getInstance();
            mEndDate.mYear = c.get(Calendar.YEAR);
            mEndDate.mMonth = c.get(Calendar.MONTH);
            mEndDate.mDay = c.get(Calendar.DATE);
            mEndTime.mHourOfDay = c.get(Calendar.HOUR_OF_DAY);
            mEndTime.mMinute = c.get(Calendar.MINUTE);
            
            mTimeValid = true;
        }
        
        // Draws the saved or default value on the button before any picker is opened. The dialogs
        // below start from the same held values.
        setDate(mPickStartDateButton, mStartDate, mStartDate.mYear, mStartDate.mMonth, mStartDate.mDay);
        // Register a listener to call a date picker dialog when Start Date is clicked
        mPickStartDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Set the new text and saved value
                                setDate(mPickStartDateButton, mStartDate, year, monthOfYear, dayOfMonth);
                            }
                        },
                        
                        // Set the default displayed date                        
                        mStartDate.mYear, 
                        mStartDate.mMonth, 
                        mStartDate.mDay);
                
                dialog.show();
            }
        });

        setTime(mPickStartTimeButton, mStartTime, mStartTime.mHourOfDay, mStartTime.mMinute);
        // Register a listener to call a time picker dialog when Start Time is clicked
        mPickStartTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mPickStartTimeButton.setOnClickListener()");
                // The final 'true' shows the picker in 24-hour mode, matching the "%02d:%02d"
                // button text.
                TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                setTime(mPickStartTimeButton, mStartTime, hourOfDay, minute);
                            }
                        },
                        
                        // Set the default displayed time                        
                        mStartTime.mHourOfDay,
                        mStartTime.mMinute,
                        true);
                
                dialog.show();
            }
        });

        setDate(mPickEndDateButton, mEndDate, mEndDate.mYear, mEndDate.mMonth, mEndDate.mDay);
        // Register a listener to call a date picker dialog when End Date is clicked
        mPickEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Set the new text and saved value
                                setDate(mPickEndDateButton, mEndDate, year, monthOfYear, dayOfMonth);
                            }
                        },
                        
                        // Set the default displayed date                        
                        mEndDate.mYear, 
                        mEndDate.mMonth, 
                        mEndDate.mDay);
                
                dialog.show();
            }
        });

        setTime(mPickEndTimeButton, mEndTime, mEndTime.mHourOfDay, mEndTime.mMinute);
        // Register a listener to call a time picker dialog when End Time is clicked
        mPickEndTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mPickEndTimeButton.setOnClickListener()");
                TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                setTime(mPickEndTimeButton, mEndTime, hourOfDay, minute);
                            }
                        },
                        
                        // Set the default displayed time                        
                        mEndTime.mHourOfDay,
                        mEndTime.mMinute,
                        true);
                
                dialog.show();
            }
        });

        mFindSessionsButton = (Button) rootView.findViewById(R.id.btn_find_sessions);
        // Register a listener to call the search operation and notify the parent
        mFindSessionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Transform the entered/selected data into Venue, Pitch, StartDate, EndDate format
                int venueIndex = mVenueListSpinner.getSelectedItemPosition();
                // The pitch index is mapped the same way as in the pitch listener. A null pitch
                // means either the single group or 'ANY'.
                int pitchIndex = mPitchListSpinner.getSelectedItemPosition();
                WebVenue v = mVenueListResult.getSite(venueIndex);
                String venue = v.getName();
                String pitch = null;
                if (v.getNumberOfGroups() == 1)         // Only 1 pitch -> no 'ANY' pitch
                    pitch = null;
                else {                                  // Otherwise the first pitch is "ANY"
                    // Index 0 is the 'ANY' entry and leaves pitch null. Index p sends group p-1.
                    if (pitchIndex >0)
                        pitch = v.getGroup(pitchIndex-1);
                }
                // Both bounds are sent as seconds since the epoch, taken in the device's default
                // time zone.
                long startDate = makeUnixDate(mStartDate.mYear, mStartDate.mMonth, mStartDate.mDay, mStartTime.mHourOfDay, mStartTime.mMinute);
                long endDate = makeUnixDate(mEndDate.mYear, mEndDate.mMonth, mEndDate.mDay, mEndTime.mHourOfDay, mEndTime.mMinute);
                
                mCallback.onSessionSearch(venue, pitch, startDate, endDate);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // If we have no venue list download it from the server.
        // Otherwise if the result was NOT a valid response then re-download
        boolean requestDownload = false;
        // A list that failed to parse counts as missing and is fetched again.
        if (mVenueListResult == null)
            requestDownload = true;
        else if (!mVenueListResult.isOK())
            requestDownload = true;
        if (requestDownload) {
            FetchVenueListTask fetchTask = new FetchVenueListTask();
            fetchTask.execute();
        } else {
            // The views are rebuilt, so the adapters are refilled from the stored JSON without
            // going back to the server.
            parseJsonVenueList();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveState(outState);
    }

    /**
     * Formats the specified date and time and returns it as a UNIX date.
     */
    long makeUnixDate(int year, int month, int day, int hourOfDay, int minute)
    {
        // Starts from the current instant, so SECOND and MILLISECOND are cleared below. Without
        // that, the result would carry whatever seconds the clock happened to show.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long millis = c.getTimeInMillis();
        // Integer division drops the milliseconds. For example, 1,700,000,000,000 ms becomes
        // 1,700,000,000 s.
        return millis / 1000;           // Return UNIX timestamp into seconds
    }

    /**
     * Formats the specified date and time into the button and saved values.
     */
    private void setDate(Button button, DateHolder dateHolder, int year, int month, int day)
    {
        // Indexed by a zero-based month: 0 gives "Jan" and 11 gives "Dec". Any value outside 0..11
        // throws ArrayIndexOutOfBoundsException.
        String[] lookupMonth = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
        // Day 5 and month 2 render as "05 Mar" followed by the four-digit year.
        String dt = String.format("%02d %s %04d", day, lookupMonth[month], year);
        dateHolder.mYear = year;
        dateHolder.mMonth = month;
        dateHolder.mDay = day;
        button.setText(dt);
    }
    
    /**
     * Formats the specified time into the button and saved values.
     */
    private void setTime(Button button, TimeHolder timeHolder, int hourOfDay, int minute)
    {
        // Hour 6 and minute 0 render as "06:00".
        String tm = String.format("%02d:%02d", hourOfDay, minute);
        timeHolder.mHourOfDay = hourOfDay;
        timeHolder.mMinute = minute;
        button.setText(tm);
    }

    /**
     * Enable / disable the main screen controls.
     */
    private void enableControls(boolean enabled) {
        mVenueListSpinner.setEnabled(enabled);
        mPitchListSpinner.setEnabled(enabled);
        mPickStartDateButton.setEnabled(enabled);
        mPickStartTimeButton.setEnabled(enabled);
        mPickEndDateButton.setEnabled(enabled);
        mPickEndTimeButton.setEnabled(enabled);
        mFindSessionsButton.setEnabled(enabled);
    }
    
    /**
     * Fill the venue list using the full site list from the server.
     */
    private void setVenueAdapter() {
        Log.d(TAG, "setVenueAdapter()");
        
        // Does nothing until a venue list exists.
        if (mVenueListResult != null) {
            int venueCount = mVenueListResult.getNumberOfSites();
            int venueSelect = 0;
            List<String> list = new ArrayList<String>();
            for (int n=0; n<venueCount; n++) {
                WebVenue v = mVenueListResult.getSite(n);
                String name = v.getName();
                list.add(name);
                // The last matching name wins. If nothing matches, the first venue (index 0) is
                // kept.
                if (name.equals(mSelectedVenue))
                    venueSelect = n;
            }
            
            Context context = getActivity();
            // The fragment may have been detached by the time the download finishes, and then
            // there is no context to build the adapter.
            if (context != null) {
                ArrayAdapter<String> dataAdapter
                    = new ArrayAdapter<String>(context, R.layout.spinner_textview_search, list);
                dataAdapter.setDropDownViewResource(R.layout.spinner_textview_search);
                mVenueListSpinner.setAdapter(dataAdapter);
                
                // Select the venue that corresponds to the preferred venue if one has been set
                if (venueCount > 0)
                    mVenueListSpinner.setSelection(venueSelect, false);
            }
        }
    }

    /**
     * Fill the pitch list using the pitch data from the currently selected venue.
     */
    private void setPitchAdapter() {
        Log.d(TAG, "setPitchAdapter()");
        
        if (mVenueListResult != null) {
            int pitchCount;
            int pitchSelect = 0;
            List<String> list = new ArrayList<String>();
            
            int selectedSite = mVenueListSpinner.getSelectedItemPosition();
            WebVenue v = mVenueListResult.getSite(selectedSite);
            if (v != null) {
                pitchCount = v.getNumberOfGroups();
                // Any count other than exactly one gets the 'ANY' entry first. That includes zero,
                // where the list holds only 'ANY'.
                if (pitchCount != 1)
                    list.add(ANY_PITCH);                
                for (int n=0; n<pitchCount; n++) {
                    String name = v.getGroup(n);
                    list.add(name);
                    // An empty mSelectedPitch (set when the venue changes) matches no group, so
                    // the selection stays at position 0.
                    if (name.equals(mSelectedPitch)) {
                        if (pitchCount != 1)
                            pitchSelect = n+1; // Offset needed to cope with 'any' pitch item
                        else
                            pitchSelect = n;
                    }
                }
                // If we found an 'any' selection then overrule actual selection
                if (ANY_PITCH.equals(mSelectedPitch))
                    pitchSelect = 0;
            }
            
            Context context = getActivity();
            if (context != null) {
                ArrayAdapter<String> dataAdapter
                    = new ArrayAdapter<String>(context, R.layout.spinner_textview_search, list);
                dataAdapter.setDropDownViewResource(R.layout.spinner_textview_search);
                mPitchListSpinner.setAdapter(dataAdapter);
                
                // Select the pitch that corresponds to the preferred pitch if one has been set
                mPitchListSpinner.setSelection(pitchSelect, false);
            }
        }
    }

    private void parseJsonVenueList() {
        Log.d(TAG,"parseJsonVenueList()");
        
        // Re-parse the stored JSON string
        mVenueListResult = new WebVenueListResult();
        // Replaces the previous result on every call. The controls are enabled only when the parse
        // succeeds; otherwise they keep their current state.
        mVenueListResult.parse(mJsonVenueList);
        if (mVenueListResult.isOK()) {
            // Update the venues list
            setVenueAdapter();
            enableControls(true);
        }
    }
    
    /**
     * Background Task to fetch a list of sites from the server
     */
    private class FetchVenueListTask extends SimpleTask {
        private WebHttpResponse mHttpResponse = null;
        
        public FetchVenueListTask() {
            super(FindSessionsFragment.this.getActivity(), null);
            // Clearing the result here means no listener or later onResume acts on a stale list
            // while the request is in flight.
            mVenueListResult = null;
        }
        
        @Override
        protected void onStart() {
            Log.d(TAG,"FetchVenueListTask.onStart()");
            
            // Make the progress bar visible
            mMainLayout.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            
            enableControls(false);
        }

        @Override
        protected void onProcess() {
            mHttpResponse = WebAPI.getSites();
        }
        
        @Override
        protected void onFinish() {
            // Make the progress bar gone
            mProgressBar.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.VISIBLE);

            boolean ok = mHttpResponse.isResponseCodeOK();
            // A good HTTP code can still carry content that fails to parse. That case shows the
            // parse error instead.
            if (ok) {
                // Save the JSON string and re-parse it
                mJsonVenueList = mHttpResponse.getContent();
                parseJsonVenueList();
                
                // Display error if not OK
                if (mVenueListResult != null && !mVenueListResult.isOK())
                    MarFormatter.showErrorMessage(FindSessionsFragment.this.getActivity(), mVenueListResult, null);               
            }

            // Display error if not OK
            if (!ok) {
                MarFormatter.showErrorMessage(FindSessionsFragment.this.getActivity(), mHttpResponse);
                // A failed request leaves the controls disabled. The list is requested again on
                // the next onResume, since the result is still null.
                enableControls(false);
            }
        }
    }
}
