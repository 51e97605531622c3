/*
 * Loads bitmaps from files on a background HandlerThread and hands each one back on the caller's
 * response handler. requestImage records the view's latest filename in a shared synchronized map
 * and queues a message for the thread. The thread decodes the file and posts a Runnable that gives
 * the bitmap to the ImageListener only if the map still holds that filename for the view.
 * clearQueue drops pending messages and all recorded requests.
 */
package com.bralalia.android.app;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailLoader extends HandlerThread
{
    private static final String TAG = "ThumbnailLoader";
    private static final int MESSAGE_IMAGE_LOAD = 0;
    /**
     * Latest requested filename per view. The caller's thread writes it, and both the loader and
     * response threads read it. A new request for a view replaces its older entry, so the older
     * result is then skipped.
     */
    private final Map<ClipThumbnailView, String> mImageRequestMap = Collections.synchronizedMap(new HashMap<ClipThumbnailView, String>());
    private final Handler mResponseHandler;
    /**
     * Assigned only in onLooperPrepared, so requestImage and clearQueue depend on the thread
     * having been started and its looper prepared.
     */
    private Handler mHandler;
    private ImageListener mImageListener;

    public interface ImageListener
    {
        void onImageLoaded( ClipThumbnailView imgView, Bitmap bm );
    }

    public ThumbnailLoader(Handler responseHandler)
    {
        super(TAG);
        mResponseHandler = responseHandler;
    }

    public void setImageListener(ImageListener listener)
    {
        mImageListener = listener;
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onLooperPrepared()
    {
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                case MESSAGE_IMAGE_LOAD:
                    ClipThumbnailView imgView = (ClipThumbnailView)msg.obj;
                    handleImageRequest(imgView);
                    break;
                }
            }
        };
    }

    public void requestImage(ClipThumbnailView imgView, String filename)
    {
        mImageRequestMap.put(imgView, filename);
        mHandler.obtainMessage( MESSAGE_IMAGE_LOAD, imgView ).sendToTarget();
    }

    private void handleImageRequest(final ClipThumbnailView imgView)
    {
        final String filename = mImageRequestMap.get(imgView);
        // A message left over after its request was delivered or cleared finds no filename.
        if( filename == null ) return;
        InputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(filename);
            // decodeStream returns null when the data cannot be decoded, and that null reaches the
            // listener unchanged.
            final Bitmap bm = BitmapFactory.decodeStream(inputStream);
            mResponseHandler.post(new Runnable(){
                @Override
                public void run()
                {
                    // Skip if the view has since been assigned a different image
                    if( mImageRequestMap.get(imgView) != filename) return;
                    mImageRequestMap.remove(imgView);
                    mImageListener.onImageLoaded(imgView, bm);
                }});
        }
        catch(FileNotFoundException e)
        {
            // A missing file is only logged: no callback is made, and the view's entry stays until
            // it is replaced or cleared.
            Log.d( TAG, e.getMessage() );
        }
        finally
        {
            if( inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch( IOException e )
                {
                    Log.d( TAG, e.getMessage() );
                }
            }
        }
    }

    public void clearQueue()
    {
        mHandler.removeMessages(MESSAGE_IMAGE_LOAD);
        mImageRequestMap.clear();
    }
}
