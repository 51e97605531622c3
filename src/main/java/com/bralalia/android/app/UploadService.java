/*
 * Runs uploads of session photos, session comments and video clips, one intent at a time, on the
 * IntentService worker thread. Callers use the static startAction helpers, which pack arguments
 * into intent extras; onHandleIntent unpacks them by action and calls the matching handler. Each
 * handler shows an in-progress notification and calls WebAPI. It then replaces that notification,
 * under the same id, with the result and advances the id. Clip uploads also store the returned
 * clip URL in the database and send a local result broadcast, and the database upload state is
 * reset when the service is destroyed.
 */
package com.bralalia.android.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UploadService extends IntentService
{
    private static final String TAG = "UploadService";

    private static final int NOTIFY_UPLOAD_COMPLETED = 1;
    /**
     * Action names and extra keys only have to match between the start helpers and onHandleIntent.
     */
    private static final String ACTION_UPLOAD_VIDEO_CLIP = "com.bralalia.android.app.action.upload_video_clip";

    private static final String ACTION_UPLOAD_SESSION_PHOTO = "com.bralalia.android.app.action.upload_sesion_photo";
    private static final String ACTION_UPLOAD_SESSION_COMMENT = "com.bralalia.android.app.action.upload_session_comment";

    /**
     * Each extra is read back with the getter of the type it was stored as, since a getter of
     * another type returns its default.
     */
    private static final String EXTRA_PARAM_DB_CLIP_ID = "com.bralalia.android.app.extra.db_clip_id";
    private static final String EXTRA_PARAM_TOKEN = "com.bralalia.android.app.extra.token";
    private static final String EXTRA_PARAM_TAGS = "com.bralalia.android.app.extra.tags";
    private static final String EXTRA_PARAM_MAR_NAME = "com.bralalia.android.app.extra.marName";
    private static final String EXTRA_PARAM_PITCH = "com.bralalia.android.app.extra.pitch";
    private static final String EXTRA_PARAM_VENUE = "com.bralalia.android.app.extra.venue";
    private static final String EXTRA_PARAM_SESSION_NAME = "com.bralalia.android.app.extra.sessionName";
    private static final String EXTRA_PARAM_SESSION_ID = "com.bralalia.android.app.extra.session_id";
    private static final String EXTRA_PARAM_LOCATION = "com.bralalia.android.app.extra.location";
    private static final String EXTRA_PARAM_TIMESTAMP = "com.bralalia.android.app.extra.timestamp";
    private static final String EXTRA_PARAM_PATHNAME = "com.bralalia.android.app.extra.pathname";
    private static final String EXTRA_PARAM_FILENAME = "com.bralalia.android.app.extra.filename";
    private static final String EXTRA_PARAM_URI = "com.bralalia.android.app.extra.uri";
    private static final String EXTRA_PARAM_REMOTE_FILENAME = "com.bralalia.android.app.extra.remote_filename";
    private static final String EXTRA_PARAM_COMMENT = "com.bralalia.android.app.extra.comment";
    private static final String EXTRA_PARAM_CATEGORY = "com.bralalia.android.app.extra.category";

    private static final String EXTRA_PARAM_VIDEO_PATH = "com.bralalia.android.app.extra.video_path";
    /**
     * Action of the local broadcast sent after every clip upload attempt, carrying boolean extra
     * "success" and String extra "videoPath"; receivers register with this constant.
     */
    public static final String INTENT_ACTION_UPLOAD_VIDEO_RESULT = "\"com.bralalia.android.app.action.upload_video_result";

	/**
	 * Shared by the in-progress and result notifications of one upload, then incremented. It is an
	 * instance field, so a newly created service starts again at 1.
	 */
	private int mNotificationId = 1;

    /**
     * Starts this service to upload a photo for the given session. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUploadSessionPhoto(Context context, String token, long sessionId, Uri uri, String remoteFilename, String category )
    {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(ACTION_UPLOAD_SESSION_PHOTO);
        intent.putExtra(EXTRA_PARAM_TOKEN, token);
        intent.putExtra(EXTRA_PARAM_SESSION_ID, sessionId);
        // The Uri travels as its string form and is rebuilt with Uri.parse in onHandleIntent.
        intent.putExtra(EXTRA_PARAM_URI, uri.toString());
        intent.putExtra(EXTRA_PARAM_REMOTE_FILENAME, remoteFilename);
        intent.putExtra(EXTRA_PARAM_CATEGORY, category);
        context.startService(intent);
    }

    public static void startActionUploadSessionComment(Context context, String token, long sessionId, String comment, String category )
    {
        Intent intent = new Intent(context, UploadService.class);
        intent.setAction(ACTION_UPLOAD_SESSION_COMMENT);
        intent.putExtra(EXTRA_PARAM_TOKEN, token);
        intent.putExtra(EXTRA_PARAM_SESSION_ID, sessionId);
        intent.putExtra(EXTRA_PARAM_COMMENT, comment);
        intent.putExtra(EXTRA_PARAM_CATEGORY, category);
        context.startService(intent);
    }
    
    public static void startActionUploadVideoClip(Context context, String token, long dbClipId, String tags, String marName, String pitch, String venue, String sessionName, int sessionId, String location, String timestamp, String pathname, String filename, String videoPath )
    {
    	Intent intent = new Intent(context, UploadService.class);
    	intent.setAction(ACTION_UPLOAD_VIDEO_CLIP);
    	intent.putExtra(EXTRA_PARAM_TOKEN, token);
    	intent.putExtra(EXTRA_PARAM_DB_CLIP_ID, dbClipId);
    	intent.putExtra(EXTRA_PARAM_TAGS, tags);
    	intent.putExtra(EXTRA_PARAM_MAR_NAME, marName);
    	intent.putExtra(EXTRA_PARAM_PITCH, pitch);
    	intent.putExtra(EXTRA_PARAM_VENUE, venue);
    	intent.putExtra(EXTRA_PARAM_SESSION_NAME, sessionName);
    	// sessionId is an int here but a long in the photo and comment helpers, so onHandleIntent
    	// reads this extra with getIntExtra.
    	intent.putExtra(EXTRA_PARAM_SESSION_ID, sessionId);
    	intent.putExtra(EXTRA_PARAM_LOCATION, location);
    	intent.putExtra(EXTRA_PARAM_TIMESTAMP, timestamp);
    	intent.putExtra(EXTRA_PARAM_PATHNAME, pathname);
    	intent.putExtra(EXTRA_PARAM_FILENAME, filename);
    	intent.putExtra(EXTRA_PARAM_VIDEO_PATH, videoPath);
    	context.startService(intent);
    }

    public UploadService()
    {
        super("UploadService");
    }
    
	@Override
	public void onDestroy()
	{
		// IntentService stops itself once it has handled every queued intent, so this normally
		// runs after the last upload. The row count from resetUploadState is only logged.
		super.onDestroy();
		DatabaseHelper db = DatabaseHelper.get(this.getApplicationContext());
		int rowsAffected = db.resetUploadState();
        Log.d( TAG, "Database Updated: rowsAffected=" + rowsAffected );
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread; an intent whose action matches none of the three branches is
        // ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if( ACTION_UPLOAD_SESSION_PHOTO.equals(action) )
            {
                final String token = intent.getStringExtra(EXTRA_PARAM_TOKEN);
                final long sessionId = intent.getLongExtra( EXTRA_PARAM_SESSION_ID, 0);
                final String uriString = intent.getStringExtra( EXTRA_PARAM_URI );
                final Uri uri = Uri.parse(uriString);
                final String remoteFilename = intent.getStringExtra( EXTRA_PARAM_REMOTE_FILENAME );
                final String category = intent.getStringExtra( EXTRA_PARAM_CATEGORY);
                // 0 is the default for a missing session id, so such requests are dropped without
                // a notification.
                if( sessionId != 0 )
                {
                    handleActionUploadSessionPhoto(token, sessionId, uri, remoteFilename, category);
                }
            }
            else if( ACTION_UPLOAD_SESSION_COMMENT.equals( action ))
            {
                final String token = intent.getStringExtra(EXTRA_PARAM_TOKEN);
                final long sessionId = intent.getLongExtra( EXTRA_PARAM_SESSION_ID, 0);
                final String comment = intent.getStringExtra( EXTRA_PARAM_COMMENT );
                final String category = intent.getStringExtra( EXTRA_PARAM_CATEGORY);
                if( sessionId != 0 )
                {
                    handleActionSessionComment(token, sessionId, comment, category);
                }
            }
            else if (ACTION_UPLOAD_VIDEO_CLIP.equals(action))
            {
            	final String token = intent.getStringExtra(EXTRA_PARAM_TOKEN);
            	// -1 marks a missing clip id; any id of 0 or more is accepted.
            	final long dbClipId =  intent.getLongExtra( EXTRA_PARAM_DB_CLIP_ID, -1);
            	final String tags = intent.getStringExtra( EXTRA_PARAM_TAGS);
            	final String marName = intent.getStringExtra( EXTRA_PARAM_MAR_NAME);
            	final String pitch = intent.getStringExtra( EXTRA_PARAM_PITCH );
            	final String venue = intent.getStringExtra( EXTRA_PARAM_VENUE );
            	final String sessionName = intent.getStringExtra( EXTRA_PARAM_SESSION_NAME);
            	// Read as int to match the int stored by startActionUploadVideoClip; getLongExtra
            	// here would return its default.
            	final int sessionId = intent.getIntExtra( EXTRA_PARAM_SESSION_ID, 0 );
            	final String location = intent.getStringExtra( EXTRA_PARAM_LOCATION );
            	final String timestamp = intent.getStringExtra( EXTRA_PARAM_TIMESTAMP);
            	final String pathname = intent.getStringExtra( EXTRA_PARAM_PATHNAME );
            	final String filename = intent.getStringExtra( EXTRA_PARAM_FILENAME );
            	final String videoPath = intent.getStringExtra( EXTRA_PARAM_VIDEO_PATH );
            	
            	if( dbClipId >= 0){
            		handleActionUploadVideoClip(token, dbClipId, tags, marName, pitch, venue, sessionName, sessionId, location, timestamp, pathname, filename, videoPath);
            	}
            }
        }
    }

    private void handleActionUploadSessionPhoto( String token, long sessionId, Uri imageUri, String remoteFilename, String category )
    {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("My Action Replay")
                .setContentText("Uploading photo for session " + sessionId + "...")
                .setSmallIcon(R.mipmap.ic_cloud_upload_white_36dp)
                .build();
        // Posting under the same id here and again at the end replaces this progress notice with
        // the result instead of adding a second one.
        nm.notify(mNotificationId, notification);
        
        boolean success = false;
        String notificationText = "";
        try
        {
        	// openInputStream throws FileNotFoundException when the content cannot be opened, and
        	// that is the only exception caught here.
        	InputStream inputStream = getContentResolver().openInputStream(imageUri);
        	// For a photo, the two text slots are null and the stream, remote filename and
        	// category fill the last three.
        	WebHttpResponse response = WebAPI.uploadSessionContent(token, sessionId, null, null, inputStream, remoteFilename, category);
        	// Success needs all three: a response, an OK HTTP code, and a parsed WebResult
        	// reporting OK. Every other path keeps success false and sets a failure text.
        	if( response != null )
        	{
        		if( response.isResponseCodeOK() )
        		{
        			WebResult result = new WebResult();
        			result.parse( response.getContent() );
        			if( result.isOK() )
        			{
        				success = true;
        				notificationText = "Photo for session " + sessionId + " uploaded OK";
        			}
        			else
        			{
        				notificationText = "Failed to upload photo for session " + sessionId;
        			}
        		}
        		else
        		{
        			notificationText = "Failed to upload photo for session " + sessionId;
        		}
        	}
        	else
        	{
        		notificationText = "Failed to upload photo for session " + sessionId;
        	}
        }
        catch(FileNotFoundException fe )
        {
        	Log.d( TAG, "FileNotFoundException!", fe );
        	notificationText = "Failed to upload photo. Image could not be found.";
        }

        notification = new NotificationCompat.Builder(this)
                .setContentTitle("My Action Replay")
                .setContentText(notificationText)
                .setSmallIcon(success ? R.mipmap.ic_cloud_done_white_36dp : R.mipmap.ic_error_outline_white_36dp)
                .build();
        nm.notify(mNotificationId, notification);
        // Advancing the id keeps the next upload's notifications from replacing this result.
        ++mNotificationId;
    }
    
    private void handleActionSessionComment( String token, long sessionId, String comment, String category )
    {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("My Action Replay")
                .setContentText("Uploading comment for session " + sessionId + "...")
                .setSmallIcon(R.mipmap.ic_cloud_upload_white_36dp)
                .build();
        nm.notify(mNotificationId, notification);
        
        boolean success = false;
        String notificationText = "";
    	// Text-only variant: comment and category fill slots three and four, and the image slots
    	// are null. Unlike the photo path, no exception is caught here.
    	WebHttpResponse response = WebAPI.uploadSessionContent(token, sessionId, comment, category, null, null, null);
    	if( response != null )
    	{
    		if( response.isResponseCodeOK() )
    		{
    			WebResult result = new WebResult();
    			result.parse( response.getContent() );
    			if( result.isOK() )
    			{
    				success = true;
    				notificationText = "Comment for session " + sessionId + " uploaded OK";
    			}
    			else
    			{
    				notificationText = "Failed to upload comment for session " + sessionId;
    			}
    		}
    		else
    		{
    			notificationText = "Failed to upload comment for session " + sessionId;
    		}
    	}
    	else
    	{
    		notificationText = "Failed to upload comment for session " + sessionId;
    	}

        notification = new NotificationCompat.Builder(this)
        .setContentTitle("My Action Replay")
        .setContentText(notificationText)
        .setSmallIcon(success ? R.mipmap.ic_cloud_done_white_36dp : R.mipmap.ic_error_outline_white_36dp)
        .build();
        nm.notify(mNotificationId, notification);
        ++mNotificationId;
    }

    private void handleActionUploadVideoClip( String token, long dbClipId, String tags, String marName, String pitch, String venue, String sessionName, int sessionId, String location, String timestamp, String pathname, String filename, String videoPath )
    {
    	final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	Notification notification = new NotificationCompat.Builder(this)
    	.setContentTitle("My Action Replay")
    	.setContentText("Uploading Clip...")
    	.setSmallIcon(R.mipmap.ic_cloud_upload_white_36dp)
    	.build();
    	nm.notify(mNotificationId, notification);

    	boolean success = false;
    	// Stays empty unless the upload succeeds, and is written to the database either way.
    	String clipURL = "";
    	String notificationText = "";
    	WebHttpResponse response = WebAPI.upload(token, tags, marName, pitch, venue, sessionName, sessionId, location, timestamp, pathname, filename);
    	if( response != null )
    	{
    		String content = response.getContent();
    		// Logged before the status check, so failed responses also show their body and code.
    		Log.d( TAG, "Content=[" + content + "]");
    		Log.d( TAG, "Response = " + response.getResponseCode());
    		
    		if( response.isResponseCodeOK() )
    		{
    			WebUploadResult result = new WebUploadResult();
    			result.parse( response.getContent() );
    			if( result.isOK() )
    			{
    				success = true;
    				clipURL = result.getClipURL();
    				notificationText = "Clip Uploaded OK";
    			}
    			else
    			{
    				notificationText = "Clip Upload Failed";
    				// E.g. a reason "too large" makes the text "Clip Upload Failed: too large"; a
    				// null reason leaves the plain text.
    				String failureReason = result.getFailureReason();
    				if( failureReason != null )
    				{
    					notificationText += ": " + failureReason;
    				}
    			}
    		}
    		else
    		{
    			notificationText = "Clip Upload Failed";
    			// Same suffix rule as above, using the HTTP response message when the status is
    			// not OK.
    			String responseMessage = response.getResponseMessage();
				if( responseMessage != null )
				{
					notificationText += ": " + responseMessage;
				}    			
    		}
    	}
    	else
    	{
    		notificationText = "Clip Upload Failed";
    	}

    	DatabaseHelper db = DatabaseHelper.get(this.getApplicationContext());
        // On failure this stores the empty clipURL in the clip's row.
        int rowsAffected = db.updateClipURL( dbClipId, clipURL );
        Log.d( TAG, "Database Updated: rowsAffected=" + rowsAffected );
        // The broadcast goes out before the result notification and carries the videoPath given to
        // startActionUploadVideoClip.
        sendBroadcast( success, videoPath );

        notification = new NotificationCompat.Builder(this)
                .setContentTitle("My Action Replay")
                .setContentText(notificationText)
                .setSmallIcon(success ? R.mipmap.ic_cloud_done_white_36dp : R.mipmap.ic_error_outline_white_36dp)
                .build();
        nm.notify(mNotificationId, notification);
        ++mNotificationId;
    }

    private void sendBroadcast(boolean success, String videoPath)
    {
    	Intent broadcast = new Intent(INTENT_ACTION_UPLOAD_VIDEO_RESULT);
    	broadcast.putExtra("success", success);
    	broadcast.putExtra( "videoPath", videoPath );
    	// LocalBroadcastManager delivers only to receivers registered within this app's process.
    	LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

}
