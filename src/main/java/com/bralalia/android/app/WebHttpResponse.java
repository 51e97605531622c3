package com.bralalia.android.app;

/**
 * Represents a response from the web.
 */
public class WebHttpResponse {
    private final String mContent;
    private final int mResponseCode;
    private final String mResponseMessage;

    /**
     * Values are stored as given and never change afterwards.
     */
    public WebHttpResponse(String content, int responseCode, String responseMessage) {
        mContent = content;
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
    }

    /**
     * Get the content returned from a web response.
     * @return the content returned from a web response.
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Gets the response code.
     * @return the response code.
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Gets the response message.
     * @return the response message.
     */
    public String getResponseMessage() {
        return mResponseMessage;
    }

    /**
     * The response code from an HTTP request is considered to be successful if the
     * value is in the range 200 to 299.
     */
    public boolean isResponseCodeOK() {
        // Covers the whole 2xx range, e.g. 204 counts as OK while 304 does not. The content is not
        // checked.
        return mResponseCode >= 200 & mResponseCode < 300;
    }
}
