package com.bralalia.android.app;

/**
 * Static constants used across classes for HTTP requests and responses, etc.
 *
 */

public class HttpConf {

	public static final 	String MY_ACTION_REPLAY_WEBSITE                = "http://www.videoportal.example/";
	
	/**
	 * Both connect and read timeouts are 10 seconds.
	 */
	public static final 	int    CONNECT_TIMEOUT_MS                     = 10000;
	public static final 	int    READ_TIMEOUT_MS                        = 10000;
	/**
	 * Buffer sizes are 8 KiB and 64 KiB.
	 */
	public static final 	int    DEFAULT_BUFFER_SIZE                    = 8*1024;
	public static final 	int    DEFAULT_LARGE_BUFFER_SIZE              = 64*1024;
	
	public static final 	String HTTP_PREFIX                            = "http://";
	public static final 	String REQUEST_METHOD_GET                     = "GET";
}
