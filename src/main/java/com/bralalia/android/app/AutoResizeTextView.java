package com.bralalia.android.app;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {
	
	private static int MIN_TEXT_SIZE_DP = 14;
	private static int DEFAULT_MAX_WIDTH_PERCENT = 75;
	
	/**
	 * Initialised after the TextView constructor has applied the XML or style text size, so that
	 * size is the default maximum.
	 */
	private float mMaxTextSize = getTextSize();
	
	// Maximum size of the div that the text will wrap to as a percentage
	private int mMaxWidthPercent = DEFAULT_MAX_WIDTH_PERCENT;		

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle){
      super(context, attrs, defStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public AutoResizeTextView(Context context) {
      super(context);
    }
    
    /**
     * Sets the maximum size of the text in DP
     */
    public void setMaxTextSize(final int maxSizeInDp){
    	mMaxTextSize = convertDpToPx(maxSizeInDp);
    }
    
    public void setMaxWidthPercent(final int percent){
    	mMaxWidthPercent = percent;
    }
    
    /*
     * Refit the text whenever the size of this view changes.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // Only a size change refits the text here, so call resizeText() after changing the text.
      resizeText();
    }
    
    
    //This will resize the text in the TextView based on the text in the TextView, the available width of the view and also the maximum size of the text.
	public void resizeText() {		
    	
	    // A copy, so the view's own paint keeps its size until setTextSize below lays the text out again.
	    TextPaint textPaint = new TextPaint(this.getPaint());				    
	    
	    //Depending on how long the default text is it, does not always lead to a well formed fit (for the div inside its parent container). 
	    //Hence, decrease the size of the text within the textview.
	    String stringOfOneLine = this.getText().toString();
	    
	    //Start test with the Max size (in pixels)
	    float textSize = mMaxTextSize;
	    
	    textPaint.setTextSize(textSize);
	    
	    int viewWidth = this.getMeasuredWidth() - this.getCompoundPaddingLeft() - this.getCompoundPaddingRight();

	    //ONLY TAKE A PERCENTAGE OF THE TOTAL AVAILABLE WIDTH
	    viewWidth = ((mMaxWidthPercent * viewWidth) / 100);
	    
	    float actualTextWidth = 0;
	    // Before layout the measured width is 0, so the text size is left unchanged.
	    if (viewWidth > 0){
	    
	    	actualTextWidth = textPaint.measureText(stringOfOneLine);
	
		    float minTextSize = convertDpToPx(MIN_TEXT_SIZE_DP);
		    	// Test is to see whether width of text is greater than width of the container;
		    while ((textSize > minTextSize) && (actualTextWidth > viewWidth) ){
		    	// Steps of 2px can end below the minimum. At density 2 the minimum is 28.5px, so a
		    	// 33px start goes 31, 29, 27 and stops at 27.
		    	textSize = textSize - 2;
		    	textPaint.setTextSize(textSize);
		    	actualTextWidth = textPaint.measureText(stringOfOneLine);
		    }
	    
	    	// NB - setting text size to pixels rather than DP as saves time in converting again
	    	this.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(textSize)); 			
	    }
    }

	private float convertDpToPx(final int valueInDp) {
		final float scale = this.getResources().getDisplayMetrics().density;
		// Adds 0.5 but returns a float without rounding, so 14dp at density 2 gives 28.5px, not
		// 28.
		return valueInDp * scale + 0.5f;
	}

}
