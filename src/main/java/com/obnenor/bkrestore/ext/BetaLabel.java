/*
 * Paints a filled triangle over the top-left corner of its bounds with the word Beta in bold text
 * written diagonally across it.
 */
package com.obnenor.bkrestore.ext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.obnenor.bkrestore.R;

public class BetaLabel extends Drawable {

	private Paint p;
	private Paint txtPaint = new Paint();
	
	public BetaLabel(Context c) {
		
		txtPaint.setAntiAlias(true);
		txtPaint.setFakeBoldText(true);
		txtPaint.setColor(c.getResources().getColor(R.color.white));
		txtPaint.setTextSize(c.getResources().getDimensionPixelSize(R.dimen.pro_txt_label));
		
		p = new Paint();
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setAntiAlias(true);
		p.setColor(c.getResources().getColor(R.color.ics_blue_dark));
		
	}
	
	@Override
	public void draw(Canvas c) {
		
		Rect r = getBounds();
		
		// Right and bottom serve as width and height, so the triangle assumes bounds starting at
		// 0,0.
		float w = r.right;
		int h = r.bottom;
		
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.moveTo(0, 0);
		path.lineTo(w, 0);
		path.lineTo(0, h);
		path.lineTo(0, 0);
		path.close();
		
		c.drawPath(path, p);
		
		c.save();
		// Rotating -45 degrees about the bounds' centre puts the text along the hypotenuse; with
		// 100x100 bounds and text 40 wide, it starts at x=30 with baseline y=44.
		c.rotate(-45f, w/2, r.bottom/2);
		c.drawText("Beta", (w/2) - (txtPaint.measureText("Beta")/2), (r.bottom/2) - 6, txtPaint);
		c.restore();
		
		
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
		
	}

	@Override
	public void setColorFilter(ColorFilter filter) {

	}

}
