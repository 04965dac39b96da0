/*
 * Draws a tab-shaped button rotated to read from bottom to top, with its text and colors taken
 * from VisitService's app settings. The constructor and updateView measure the label and write the
 * tab size into the static VERTICAL_TEXT_WIDTH and VERTICAL_TEXT_HEIGHT. onDraw then uses those
 * sizes for two stacked rounded shapes and the label. Because the sizes are static, every instance
 * shares the values computed last. updateView re-reads the settings when they change and asks for
 * a new layout and redraw.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.evdedex.mobile.android.service.visit.VisitService;
import com.evdedex.mobile.android.ui.PxDpConverter;

public class VerticalTextView extends TextView {
	public static int VERTICAL_TEXT_WIDTH = 240;
	public static int VERTICAL_TEXT_HEIGHT = 70;
	
	private ShapeDrawable[] mDrawables;
	private TextPaint paint;
	
	private int textColor;
	private String tabText;
	private int tabTextWidth;
	private int textPadding;
	private PxDpConverter pxDp;
	
	public VerticalTextView(final Context context) {
		super(context, null);

		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		pxDp = new PxDpConverter(dm);
		
		tabText = VisitService.getAppSettings().getButtonText();
		// Labels longer than 30 characters are cut to the first 30 plus an ellipsis, so a
		// 35-character label becomes 33 characters.
		if (tabText.length()>30) {
			tabText = tabText.substring(0, 30) + "...";
	  	}
		
		// Settings hold colors as hex digits without the '#', so it is added before parsing; a
		// malformed value makes parseColor throw.
		int tabColor = Color.parseColor("#" + VisitService.getAppSettings().getButtonTint());
		textColor = Color.parseColor("#" + VisitService.getAppSettings().getButtonTextColor());
		
		
		paint = getPaint();
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(pxDp.dpToPx(20.0F));
		tabTextWidth = Math.round(paint.measureText(tabText));
		textPadding = pxDp.dpToPx(30.0F);
		// Width is the measured label plus 30dp of padding, matching onDraw, which places the
		// centered text at tabTextWidth/2 plus 15dp.
		VERTICAL_TEXT_WIDTH = tabTextWidth + textPadding;
		VERTICAL_TEXT_HEIGHT = pxDp.dpToPx(35.0F);
		
		
		setFocusable(true);		
		 
        // Only the first four radii, the top-left and top-right corner pairs, are rounded at 18px,
        // which gives a tab with a square bottom edge.
        float[] outerR = new float[] {18, 18, 18, 18, 0, 0, 0, 0};   
        RectF inset = new RectF(5, 5, 5, 5);
     
        mDrawables = new ShapeDrawable[2];
       
        mDrawables[0] = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        mDrawables[0].getPaint().setColor(tabColor);
        mDrawables[0].getPaint().setAlpha(168);
        
        // The second shape is a ring inset 5px from the fill on every side, drawn at low alpha as
        // a faint outline.
        mDrawables[1] = new ShapeDrawable(new RoundRectShape(outerR, inset, new float[] {18, 18, 18, 18, 0, 0, 0, 0}));
        mDrawables[1].setAlpha(48);

	}
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec ) {
        // Measure with swapped dimensions since the view is drawn rotated
        super.onMeasure( heightMeasureSpec, widthMeasureSpec );
        // The results of the swapped measure are swapped back, so the reported width is the text's
        // measured height and the reported height is its width.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth() );
    }
	
	@Override
	protected void onDraw(final Canvas canvas) {
		
		 int x = 0;
		 int y = 0;
		 int w = VERTICAL_TEXT_WIDTH;
		 int h = VERTICAL_TEXT_HEIGHT;
		 
		 // Moving down by the view height and then rotating -90 degrees turns the drawing's x axis
		 // upward along the left edge, so the text runs from bottom to top.
		 canvas.translate(0, getHeight());
		 canvas.rotate(-90);
		 
		 mDrawables[0].setBounds( x, y, x + w, y + h);
		 mDrawables[0].draw(canvas);

		 // The outline extends 2dp below the fill's bottom edge.
		 mDrawables[1].setBounds(x, y, x + w, y + h + pxDp.dpToPx(2.0F));
		 mDrawables[1].draw(canvas);
		 
        paint.setColor(textColor);
        
		// With center alignment, x is the label midpoint after the 15dp left padding, and the
		// baseline sits 9dp above the bottom of the tab.
		canvas.drawText(tabText, x + tabTextWidth/2 + pxDp.dpToPx(15.0F), y + h - pxDp.dpToPx(9.0F), paint);
        
		final TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());
		textPaint.drawableState = getDrawableState();

		canvas.save();
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
	
	@Override
	public CharSequence getText(){
		// Returns the stored, possibly truncated tab label.
		return tabText;
	}
	
	public void updateView(){
		tabText = VisitService.getAppSettings().getButtonText();
		if (tabText.length()>30) {
			tabText = tabText.substring(0, 30) + "...";
	  	}
		
		int tabColor = Color.parseColor("#" + VisitService.getAppSettings().getButtonTint());
		textColor = Color.parseColor("#" + VisitService.getAppSettings().getButtonTextColor());

		 
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(pxDp.dpToPx(20.0F));
		tabTextWidth = Math.round(paint.measureText(tabText));
		textPadding = pxDp.dpToPx(30.0F);
		VERTICAL_TEXT_WIDTH = tabTextWidth + textPadding;
		VERTICAL_TEXT_HEIGHT = pxDp.dpToPx(35.0F);
		
		
		setFocusable(true);		

        mDrawables[0].getPaint().setColor(tabColor);
        mDrawables[0].getPaint().setAlpha(168);
        
        mDrawables[1].setAlpha(48);
	    
        // requestLayout asks for a new measure pass, and invalidate schedules onDraw with the new
        // label and colors.
        requestLayout();
        invalidate();
	}

}
