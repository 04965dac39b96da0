/*
 * Draws a child view inside a rounded, translucent gray frame, with a rounded black fill behind
 * the child. The constructor sets both backgrounds and nests the child in a padded wrapper.
 * maxWidth is separate: it returns 90% of a width and keeps half the leftover as LEFT_PADDING.
 */
package com.evdedex.mobile.android.ui.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.ui.PxDpConverter;

public class GrayBorder extends RelativeLayout
{
	/**
	 * Stays 0 until maxWidth is called.
	 */
	double LEFT_PADDING;

	PxDpConverter pxDp;
	public GrayBorder(Context context, View child, PxDpConverter pxDp)
	{
		super(context);
		this.pxDp=pxDp;
		
		RelativeLayout child_wrapper = new RelativeLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		// The inner rectangle, inset by 2 on every side, is cut out of the shape, so only a
		// rounded ring with 6-unit outer and 5-unit inner corners is painted gray.
		RoundRectShape grayBorder = new RoundRectShape
				(new float[] {6, 6, 6, 6, 6, 6, 6, 6}
					, new RectF(2, 2, 2, 2)
					, new float[] {5, 5, 5, 5, 5, 5, 5, 5});
		ShapeDrawable blockBorderBO = new ShapeDrawable(grayBorder);
		blockBorderBO.getPaint().setColor(Color.GRAY);
		blockBorderBO.getPaint().setAlpha(168); //65% opaque
		blockBorderBO.getPaint().setStrokeWidth(2);
		setBackgroundDrawable(blockBorderBO);
		
		RoundRectShape blockBO = new RoundRectShape
				(new float[] {6, 6, 6, 6, 6, 6, 6, 6}
					, null
					, null);
		ShapeDrawable blockFillBO = new ShapeDrawable(blockBO);
		int bg = 0xCC000000; // black, 80% opaque
		
		blockFillBO.getPaint().setColor(bg);
		
		child.setBackgroundDrawable(blockFillBO);
		
		
		// Keeps the child 0.5 dp in from the wrapper's edges on every side.
		pxDp.setPaddingDp (child_wrapper, 0.5f, 0.5f, 0.5f, 0.5f);
		child_wrapper.addView(child, new RelativeLayout.LayoutParams (LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		this.addView(child_wrapper, params);
	}
	
	public double maxWidth(double width)
	{
    	double coef;
    	coef = 0.9;
    	// For example, a width of 400 returns 360 and sets LEFT_PADDING to (400 - 360) / 2 = 20,
    	// which centres the narrower width.
    	double ret = width * coef;
    	LEFT_PADDING = (width-ret)/2;

    	return ret;
	}

}
