/*
 * Measures elapsed time in milliseconds from the monotonic nanosecond clock: start marks a point,
 * milliseconds reads the running total live, and stop freezes it.
 */
package com.bralalia.android.app;

public class Timer
{
    private static final long NANOS_PER_MILLI = 1000 * 1000;
    private boolean mIsStarted = false;
    private long mStartMilliseconds = 0;
    private long mElapsedMilliseconds = 0;

    public void start()
    {
        mStartMilliseconds = getCurrentMilliseconds();
        mIsStarted = true;
    }

    public boolean isStarted()
    {
        return mIsStarted;
    }

    public void stop()
    {
        if( mIsStarted )
        {
            // E.g. a start at 5000 ms and a stop at 5250 ms keep 250. A later start restarts from
            // zero.
            mElapsedMilliseconds = getCurrentMilliseconds() - mStartMilliseconds;
            mIsStarted = false;
        }
    }

    public long milliseconds()
    {
        return mIsStarted ? getCurrentMilliseconds() - mStartMilliseconds : mElapsedMilliseconds;
    }

    private long getCurrentMilliseconds()
    {
        return System.nanoTime() / NANOS_PER_MILLI;
    }
}
