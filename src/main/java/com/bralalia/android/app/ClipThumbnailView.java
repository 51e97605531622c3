package com.bralalia.android.app;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class ClipThumbnailView extends View {
	
	private final static String TAG = "ClipThumbnailView";
	private static boolean SHOW_THUMBNAILS = true;
	
	private boolean mIsFavourite;
	private Bitmap mFavouriteBitmap;
	
	private boolean mIsClaimed;
	private Bitmap mClaimedBitmap;
	
	private Bitmap mBitmap;
	private Bitmap mScaledBitmap;
	private boolean mScaledBitmapChanged;	 
	
	public ClipThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ClipThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClipThumbnailView(Context context) {
		super(context);
	}

	public void setImageResource(final int resId) {
		Resources resources = getContext().getResources();
		if (SHOW_THUMBNAILS){
			Bitmap bitMap = BitmapFactory.decodeResource(resources, resId, null);
			setImageBitmap(bitMap);
		}
		else{
			mBitmap = BitmapFactory.decodeResource(resources, R.mipmap.video_placeholder, null);
		}
	}
	
	/**
	 * With SHOW_THUMBNAILS false the given bitmap is ignored, but the scaled copy is still marked
	 * for rebuild.
	 */
	public void setImageBitmap(final Bitmap bitmap) {
		if (SHOW_THUMBNAILS){
			mBitmap = bitmap;
		}
		mScaledBitmapChanged = true;						// Need to refresh the scaled bitmap so that it scales with to the size of this view
		mScaledBitmap = null;								// Clear the existing scaled bitmap so it doesn't get reused.
		invalidate();
	}	
	
	public void setFavouriteBitmap(final int resourceIntID) {			
		Resources resources = getContext().getResources();
		mFavouriteBitmap = BitmapFactory.decodeResource(resources, resourceIntID, null);
		invalidate();
	}	
	
	public void setClaimedBitmap(final int resourceIntID) {			
		Resources resources = getContext().getResources();
		mClaimedBitmap = BitmapFactory.decodeResource(resources, resourceIntID, null);
		invalidate();
	}		
	
	public void setIsFavourite(final boolean isFavourite) {
		// Invalidates only when the flag actually changes.
		if (mIsFavourite!=isFavourite){
			mIsFavourite = isFavourite;
			invalidate();
		}
	}	
	
	public void setIsClaimed(final boolean isClaimed) {
		if (mIsClaimed!=isClaimed){
			mIsClaimed = isClaimed;
			invalidate();
		}
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		final int viewWidth = this.getWidth();
		final int viewHeight = this.getHeight();
		Log.d(TAG, "onDraw() - W=" + viewWidth + ", H=" + viewHeight);
		if (mBitmap!= null){
			// Nothing is drawn until layout gives the view a non-zero size.
			if ((viewWidth>0) && (viewHeight>0)){
				
				// Scale the bitmap correctly
				final int bitmapWidth = mBitmap.getWidth();
				final int bitmapHeight = mBitmap.getHeight();
				
				int newWidth; 
				int newHeight;
				
				// Fit inside the view while keeping the aspect ratio (compared by cross-multiplying)
				if ((bitmapHeight*viewWidth) > (bitmapWidth*viewHeight)){
					newHeight = viewHeight;
					newWidth = (newHeight * bitmapWidth) / bitmapHeight;
				}
				else{
					newWidth = viewWidth;
					newHeight = (newWidth * bitmapHeight) / bitmapWidth ;
				}

				// Scaling is deferred to draw time because the view size is known only then. The
				// scaled copy is rebuilt after each setImageBitmap call and when the view's size
				// calls for a copy of another size.
				if (mScaledBitmapChanged || ((mScaledBitmap != null) && ((mScaledBitmap.getWidth() != newWidth) || (mScaledBitmap.getHeight() != newHeight)))){
					// Create a new scaled bitmap
					mScaledBitmap = Bitmap.createScaledBitmap(mBitmap, newWidth, newHeight, false);
					mScaledBitmapChanged = false;
				}
				
				if (mScaledBitmap != null){						// Should always be the case if you call setImageBitmap
					// Integer division happens before the float conversion, so an odd gap loses
					// half a pixel: (100-56)/2 = 22.
					final float leftPos = (viewWidth-newWidth)/2;
					final float topPos = (viewHeight-newHeight)/2;
					canvas.drawBitmap(mScaledBitmap, leftPos, topPos, null);
					
					// Draw the favourite if necessary
					if (mIsFavourite && (mFavouriteBitmap!=null)){
						// The favourite icon sits at the top-left corner of the scaled image.
						canvas.drawBitmap(mFavouriteBitmap, leftPos, topPos, null);
					}
					
					if (mIsClaimed && (mClaimedBitmap!=null)){
						// Position to the top right
						final float claimedLeftPos = viewWidth - leftPos - mClaimedBitmap.getWidth();
						canvas.drawBitmap(mClaimedBitmap, claimedLeftPos, topPos, null);
						
					}
				}
			}
		}
	}
	
}
