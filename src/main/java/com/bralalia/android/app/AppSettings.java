package com.bralalia.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Static accessors over one private SharedPreferences file, plus input validators. Every write
 * uses commit(), which writes synchronously on the calling thread.
 */
public class AppSettings {

	private static final String EMPTY_STRING      = "";
	private static final String NO_PREFERRED_VENUE = "None";						// USED TO DETERMINE NO VENUE HAS BEEN SET BY THE USER

	public final static String PITCH_CAM_THUMB_CACHE     = "pitch-thumb-cache";
	public final static String WEB_SESSIONS_THUMB_CACHE  = "sessions-thumb-cache";
	public final static String WEB_CLIPS_THUMB_CACHE     = "clips-thumb-cache";
				
	/**
	 * Every accessor reads and writes this one file. Renaming it or any key below leaves earlier
	 * saved values unreachable.
	 */
	private static final String PREFS_NAME = "BralaLiaSettings";
	
	// Preference keys
	// These are used to ID preferences stored using the preference manager
	private static final String PREFERRED_VENUE_KEY 		 = "myVenue";
	private static final String OVERRIDE_MAR_IP_ADDRESS_KEY  = "userDefinedIPAddress";					// Allows the user to override the settings Ip address of the BralaLia server
	private static final String USER_EMAIL_KEY               = "UserEmail";
	private static final String AUTH_TOKEN_KEY               = "authToken";
	private static final String USE_DEFAULT_IP_ADDRESS_KEY	 = "useDefaultIPAddress";					// Identifies whether the default IP address should be used
	private static final String USE_EXTERNAL_VIDEO_PLAYER_KEY = "useExternalVideoPlayer";				// Identifies whether BralaLia video clips should be played inside the App or externally identifies via the URI
	private static final String USE_EXTERNAL_YOUTUBE_PLAYER_KEY = "useExternalYouTubePlayer";			// Identifies whether YouTube videos clips should be played inside the App or externally identifies via the URI
	private static final String USER_CHANNEL_KEY 			 = "UserChannel";
	private static final String PHONE_CAM_COUNTER 			 = "PhoneCamCount";
	
	// Default settings values
	public static final String DEFAULT_PRIMARY_MAR_IP_ADDRESS = "192.168.1.11";
	/**
	 * One or more letters, digits, underscores or dots, so the empty string fails.
	 */
	public static final String CHANNEL_REGEX  			     = "[A-Za-z0-9_.]+";
	
	public static final String TEST_EMAIL = "test@bralalia.com";
	public static final String TEST_EMAIL_SHORTHAND = "@@@";
	
	/**
	 * Constant false, so showIPAddress() always returns false.
	 */
	private static final boolean SHOW_IP_ADDRESS = false;				// Used to identify whether the user can override the IP address MAR server
	
	// Regular expressions for validating items
	private static final String EMAIL_REGEX      = "[^@]+@[^@]+";   // must be something @ something
	private static final String IP_ADDRESS_REGEX = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}";		// Dotted IPv4 address, each part 0-255
	
	private static final String FILES_MOVED_KEY              = "filesMoved";
			
	// Private constructor to prevent instantiation of this utility class
	private AppSettings() {
	}
	
	/**
	 * Logout only stores an empty token, which isUserLoggedIn treats as logged out.
	 */
	public static void logoutUser(final Context context){
		setAuthToken(context.getApplicationContext(), "");
	}
	
	/**
	 * Returns 0 when nothing has been counted yet.
	 */
	public static int getPhoneCamCount(final Context context){
		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				
		// How many PhoneCams have we recorded in the app?
		int count = settings.getInt(PHONE_CAM_COUNTER, 0);
		
		return count;
		
	}
		
	/**
	 * Returns the count from before the increment. With nothing stored, the first call returns 0
	 * and saves 1, and the next returns 1 and saves 2.
	 */
	public static int incPhoneCamCount(final Context context){
		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				
		// How many PhoneCams have we recorded in the app?
		int count = settings.getInt(PHONE_CAM_COUNTER, 0);
		
		//increment to new value
		SharedPreferences.Editor edit = settings.edit();
		edit.putInt(PHONE_CAM_COUNTER, count+1);
		
		// Save the value
		edit.commit();
		
		return count;
		
	}
	
	public static String getAuthToken(final Context context) {		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(AUTH_TOKEN_KEY, EMPTY_STRING);
				
	}
	
	public static String getOverrideIPAddress(final Context context) {		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Falls back to DEFAULT_PRIMARY_MAR_IP_ADDRESS when no override has been saved.
		return settings.getString(OVERRIDE_MAR_IP_ADDRESS_KEY, DEFAULT_PRIMARY_MAR_IP_ADDRESS);
				
	}	
	
	public static boolean getUseDefaultIPAddress(final Context context) {		
		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return settings.getBoolean(USE_DEFAULT_IP_ADDRESS_KEY, true);	// Use default IP address by default
		
	}		

	public static boolean getUseExternalVideoPlayer(final Context context) {		
		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return settings.getBoolean(USE_EXTERNAL_VIDEO_PLAYER_KEY, false);
		
	}
	
	public static boolean getUseExternalYouTubePlayer(final Context context) {		
		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return settings.getBoolean(USE_EXTERNAL_YOUTUBE_PLAYER_KEY, false);
		
	}

	public static String getUserChannel(final Context context) {		
		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		return settings.getString(USER_CHANNEL_KEY, EMPTY_STRING);
		
	}
	
	public static String getUserEmail(final Context context) {		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(USER_EMAIL_KEY, EMPTY_STRING);      //defaults to blank string, so we can detect this has not been previously set
	}
	
	public static String getPreferredVenue(final Context context) {		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(PREFERRED_VENUE_KEY, NO_PREFERRED_VENUE); 		//defaults to "None" unless it has been previously set
	}
		
	/**
	 * setOldCacheHasBeenCleared writes this flag only as true, and nothing here resets it.
	 */
	public static boolean hasOldCacheBeenCleared(final Context context) {		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(FILES_MOVED_KEY, false);
	}
	
	public static void setOldCacheHasBeenCleared(final Context context) {		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(FILES_MOVED_KEY, true);

		// Save the value
		edit.commit();
	}
		
	/**
	 * No validation here. Passing null to putString removes the key, so getPreferredVenue then
	 * reads "None" again.
	 */
	public static void setPreferredVenue(final Context context, final String venue){		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(PREFERRED_VENUE_KEY, venue);

		// Save the value
		edit.commit();				
	}
			
	public static boolean isEmailValid(final String emailAddress)
	{
		boolean isValid = false;
		if (emailAddress != null)
		{
			isValid = emailAddress.matches(EMAIL_REGEX);
		}
		return isValid;

	}
	
	public static boolean isIPAddressValid(final String ipAddress)
	{
		boolean isValid = false;
		if (ipAddress != null)
		{
			isValid = ipAddress.matches(IP_ADDRESS_REGEX);
		}
		return isValid;

	}
	
	public static boolean isUserLoggedIn(final Context context){
		boolean valid = false;
		// Check that we have an authtoken
		
		final Context applicationContext = context.getApplicationContext();
		String authToken = getAuthToken(applicationContext);
		
		// getAuthToken defaults to "", so a token never saved and one cleared by logoutUser both
		// read as logged out.
		if (authToken.length()>0)
		{
			valid = true;
		}
				
		return valid;
	}	

	/**
	 * Unlike the other validators this needs a non-null password, since trim() is called on it
	 * directly. Surrounding spaces don't count: "  ab  " trims to "ab", length 2, and fails.
	 */
	public static boolean isPasswordValid(final String password)
	{
		boolean isValid = true;
		
		final String trimmedPassword = password.trim();
		
		// Validate the password - just a simple length character check
		if (trimmedPassword.length()<4)
		{
			isValid = false;
		}
		return isValid;

	}
	
	public static boolean isChannelValid(final String channel)
	{
		boolean isValid = false;
		if (channel != null)
		{
			 isValid = channel.matches(CHANNEL_REGEX);
		}
		return isValid;

	}
			
	
	public static void setAuthToken(final Context context, final String authToken)
	{		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(AUTH_TOKEN_KEY, authToken);

		// Save the value		
		edit.commit();
	}
	
	/**
	 * An address that fails isIPAddressValid is dropped without notice, and the previously stored
	 * override stays.
	 */
	public static void setOverrideIPAddress(final Context context, final String ipAddress)
	{
		// Only config the preference if it will pass validation
		if (isIPAddressValid(ipAddress)) {
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(OVERRIDE_MAR_IP_ADDRESS_KEY, ipAddress);

			// Save the value		
			edit.commit();
		}
	}
	
	public static void setUseDefaultIPAddress(final Context context, final boolean useDefaultIpAddress)
	{
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(USE_DEFAULT_IP_ADDRESS_KEY, useDefaultIpAddress);

			// Save the value		
			edit.commit();
		
	}	

	public static void setUseExternalVideoPlayer(final Context context, final boolean useExternalVideoPlayer)
	{		
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(USE_EXTERNAL_VIDEO_PLAYER_KEY, useExternalVideoPlayer);

			// Save the value		
			edit.commit();
		
	}
	
	public static void setUseExternalYouTubePlayer(final Context context, final boolean useExternalYouTubePlayer)
	{		
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean(USE_EXTERNAL_YOUTUBE_PLAYER_KEY, useExternalYouTubePlayer);

			// Save the value		
			edit.commit();
		
	}

	/**
	 * An invalid or null email is not stored, and the old value stays.
	 */
	public static void setUserEmail(final Context context, final String userEmail)
	{
		if (isEmailValid(userEmail)) {
			SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit();
			edit.putString(USER_EMAIL_KEY, userEmail);

			// Save the value		
			edit.commit();		
		}
	}	
	
	/**
	 * Stored as given. Unlike setUserEmail, no validator is applied here.
	 */
	public static void setUserChannel(final Context context, final String channelName)
	{		
		SharedPreferences settings = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(USER_CHANNEL_KEY, channelName);

		// Save the value		
		edit.commit();		
	}	
	
	public static boolean showIPAddress()
	{
		return SHOW_IP_ADDRESS;
	}
	
	/**
	 * basePath is joined to the folder names without a separator, so it must end with one.
	 * listFiles() returns null for a missing directory. Each loop has its own try, so one missing
	 * folder does not stop the others. Only direct children are deleted, and a non-empty
	 * subdirectory stays.
	 */
	public static void clearCache(final String basePath){
	    File cameraVidCacheDir = new File(basePath + PITCH_CAM_THUMB_CACHE);
	    File webSessionCacheDir = new File(basePath + WEB_SESSIONS_THUMB_CACHE);
	    File webClipCacheDir = new File(basePath + WEB_CLIPS_THUMB_CACHE);

	    try{
	    for (final File file : cameraVidCacheDir.listFiles()) file.delete();
	    } catch (Exception e){}
	    try{
	    for (final File file : webSessionCacheDir.listFiles()) file.delete();
	    } catch (Exception e){}
	    try{
	    for (final File file : webClipCacheDir.listFiles()) file.delete();
	    } catch (Exception e){}
	}
	
}
