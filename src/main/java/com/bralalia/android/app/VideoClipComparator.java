package com.bralalia.android.app;

import java.util.Comparator;

/**
 * Create a comparator so the videos list can be sorted easily.
 */
public class VideoClipComparator implements Comparator<VideoClip> {
    /**
     * Compares two clips for the purpose of sorting, newest first.
     * @param clip1 the left clip in the comparison.
     * @param clip2 the right clip in the comparison.
     * @return A negative integer, zero, or a positive integer as the left is greater than, equal to, or
     *                 less than the right.
     */
    @Override
    public int compare(VideoClip clip1, VideoClip clip2) {
        // Stays 0 when both boot and timestamp match, so such clips compare as equal.
        int ret = 0;
        // Order is top down:
        // (1) boot
        // (2) timestamp
        if (clip1.getBoot() < clip2.getBoot()) {
            ret = -1;
        }
        else if (clip1.getBoot() > clip2.getBoot()) {
            ret = 1;
        }
        else {
            if (clip1.getTimestamp() < clip2.getTimestamp()) {
                ret = -1;
            }
            else if (clip1.getTimestamp() > clip2.getTimestamp()) {
                ret = 1;
            }
        }
        // Negating turns the ascending boot-then-timestamp order into newest first. A higher boot
        // always sorts ahead, whatever the timestamps.
        return -ret;
    }
}
