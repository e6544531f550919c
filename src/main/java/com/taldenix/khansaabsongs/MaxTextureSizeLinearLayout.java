/*
 * A layout that, on its first hardware-accelerated draw, copies the canvas's maximum bitmap width
 * and height into TextureLimits and then stops drawing itself.
 */
package com.taldenix.khansaabsongs;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	// Used to get the maximum texture size
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, LinearLayout skips onDraw and the limits are never read.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maximumWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maximumHeight = canvas.getMaximumBitmapHeight();
		}
		// Drawing is turned off after one pass, so later frames skip onDraw. A software canvas
		// also ends it, leaving the limits unchanged.
		setWillNotDraw(true);
	}
}
