/*
 * Static helpers that turn timestamps in seconds, byte counts and tag strings into display text,
 * and show error results as a short Toast. Every date pattern is formatted with Locale.US in the
 * device's default time zone, and the AM/PM marker is lower-cased wherever a pattern prints one.
 * The static mToast is shared by both showErrorMessage overloads, so a new message cancels the one
 * still on screen.
 */
package com.bralalia.android.app;

import android.content.Context;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MarFormatter {

    private static final int MS_PER_SECOND = 1000;
    private static final String TIME_FORMAT = "EEE dd MMMM yyyy HH:mm";
    private static final String SESSION_TIMESTAMP_FORMAT = "dd/MM/yy h:mma";
    private static final String TIMESTAMP_FORMAT = "EEE dd/MM/yy h:mma";
    private static final String DATE_FORMAT = "EEEE dd MMMM yyyy";

    private static Toast mToast;

    public static String formatTimestamp(long timestamp) {
        // timestamp is a long, so the multiplication runs in long arithmetic and 1700000000
        // seconds becomes 1700000000000 ms without int overflow.
        Date startDate = new Date(MS_PER_SECOND * timestamp);
        SimpleDateFormat sf = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        // Locale.US prints the marker as AM or PM; the replaces turn "3:05PM" into "3:05pm".
        return sf.format(startDate).replace("AM", "am").replace("PM", "pm");

    }

    public static String formatDate(long timestamp) {
        Date startDate = new Date(MS_PER_SECOND * timestamp);
        SimpleDateFormat sf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return sf.format(startDate);
    }

    public static String formatTime(long timestamp) {
        Date startDate = new Date(MS_PER_SECOND * timestamp);
        // This pattern uses the 24-hour HH field with no marker, so no case change is needed.
        SimpleDateFormat sf = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        return sf.format(startDate);
    }

    /**
     * Both ends use "dd/MM/yy h:mma" with lower-case am/pm and are joined with " - ".
     */
    public static String formatSessionTimes(long startTime, long endTime) {
        final StringBuilder sb = new StringBuilder();
        // Start and end are formatted separately with the full pattern, so an end on a different
        // day still shows its own date.
        Date startDate = new Date(MS_PER_SECOND * startTime);
        SimpleDateFormat sfStart = new SimpleDateFormat(SESSION_TIMESTAMP_FORMAT, Locale.US);
        String formattedStart = sfStart.format(startDate).replace("AM", "am").replace("PM", "pm");

        Date endDate = new Date(MS_PER_SECOND * endTime);
        SimpleDateFormat sfEnd = new SimpleDateFormat(SESSION_TIMESTAMP_FORMAT, Locale.US);


        sb.append(formattedStart);
        sb.append(" - ");
        sb.append(sfEnd.format(endDate).replace("AM", "am").replace("PM", "pm"));

        return sb.toString();
    }

    public static String formatFileSize(int size) {

        String formattedSize;
        // Units are 1024-based; GB is 1073741824, which still fits in an int, so the largest int
        // size reads as about "2.00 GB".
        final int KB = 1024;
        final int MB = KB * KB;
        final int GB = MB * KB;

        if(size < KB) {
            // Zero and negative sizes also land here, giving "0 bytes" or "-3 bytes"; only exactly
            // 1 takes the singular.
            String unit = size == 1 ? "byte" : "bytes";
            formattedSize = String.format(Locale.US, "%d %s", size, unit);
        }
        else if(size < MB) {
            // 1536 / 1024 = 1.5, giving "1.5 K".
            double k = size / (double)KB;
            formattedSize = String.format(Locale.US, "%.1f K", k);
        }
        else if(size < GB) {
            // 5242880 / 1048576 = 5.0, giving "5.00 MB".
            double mb = size / (double)MB;
            formattedSize = String.format(Locale.US, "%.2f MB", mb);
        } else {
            double gb = size / (double)GB;
            formattedSize = String.format(Locale.US, "%.2f GB", gb);
        }

        return formattedSize;
    }

    public static String formatTags(String tags) {

        final StringBuilder sb = new StringBuilder();
        boolean separatorRequired = false;
        // Splits on runs of whitespace and commas. A leading separator leaves an empty first
        // piece, which the length check drops, so " a, b  c" becomes "a,b,c".
        String[] tagArray = tags.split("[\\s,]+");
        for(String tag : tagArray) {

            if(tag.length() > 0) {

                // The flag puts a comma between tags only, never before the first one.
                if(!separatorRequired) {
                    separatorRequired = true;
                } else {
                    sb.append(",");
                }
                sb.append(tag);
            }
        }

        return sb.toString();
    }

    public static String formatTagsWithSpaces(String tags) {

        final StringBuilder sb = new StringBuilder();
        boolean separatorRequired = false;
        // Only whitespace separates tags here, so commas stay inside them and "a,b   c" becomes
        // "a,b c". Trimming first avoids an empty leading piece.
        String[] tagArray = tags.trim().split("[\\s]+");
        for(String tag : tagArray) {

            tag = tag.trim();
            if(tag.length() > 0) {

                if(!separatorRequired) {
                    separatorRequired = true;
                } else {
                    sb.append(" ");
                }
                sb.append(tag);
            }
        }

        return sb.toString();
    }

    public static void showErrorMessage(Context ctx, WebResult result, String screenTitle) {

        // A null context or result shows nothing.
        if( (ctx!= null) && (result != null) ) {

            final StringBuilder sb = new StringBuilder();

            int resultCode = result.getResultCode();
            String reason = result.getFailureReason();

            // The login hint replaces the coded text only when all three conditions hold; an auth
            // failure while logged in, or with no title, falls through to the coded message.
            if((resultCode == WebResult.RESULT_AUTH_INVALID) && (screenTitle != null) && (!AppSettings.isUserLoggedIn(ctx))) {

                sb.append("To access ");
                sb.append(screenTitle);
                sb.append(" restart the app and log in");

            } else {

                // Builds "(code) reason" and adds ": message" when getErrorMessage() is not empty.
                // That value is dereferenced, so it must not be null.
                sb.append("(");
                sb.append(resultCode);
                sb.append(") ");
                sb.append(reason);

                String errorMessage = result.getErrorMessage();

                if( !errorMessage.isEmpty() ) {
                    sb.append(": ");
                    sb.append(errorMessage);
                }
            }

            // Cancels the previous error toast so messages don't queue up behind each other.
            if(mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(ctx, sb.toString(), Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    public static void showErrorMessage(Context ctx, WebHttpResponse httpResponse) {

        // Nothing is shown for a response whose code counts as OK.
        if( (ctx!= null) && (httpResponse != null) && !httpResponse.isResponseCodeOK() ) {

            int responseCode = httpResponse.getResponseCode();
            String responseMessage = httpResponse.getResponseMessage();
            StringBuilder sb = new StringBuilder();

            // Response Code <= 0 indicates client-side error
            if(responseCode <= 0) {
                sb.append("Could not access server!");
            }
            else {
                // For example, 503 with the message "Service Unavailable" gives "(503) Service
                // Unavailable".
                sb.append("(");
                sb.append(responseCode);
                sb.append(") ");
                if(responseMessage != null) {
                    sb.append(responseMessage);
                } else {
                    sb.append("Error accessing server!");
                }
            }

            if(mToast != null) {
                mToast.cancel();
            }
            mToast = Toast.makeText(ctx, sb.toString(), Toast.LENGTH_SHORT);
            mToast.show();

        }
    }
}
