/*
 * Picks a colour by touch from up to three parts: a saturation and value square, a hue bar to its
 * right, and an optional alpha bar under both. layoutParts places the parts as rectangles, onDraw
 * paints them from those rectangles, and onTouchEvent maps touch points back through the same
 * rectangles. The colour is kept in fHsv and iAlpha, and both setColor and touches write it. Each
 * write then goes through changed(), which repaints the view and pushes getColor() to vNewColor
 * when a panel has been attached.
 */
package com.eltera.brel.colorpick;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: saturation across and value down the square, hue down the bar at its
 * right and, while the alpha slider is visible, alpha along the bar below.
 */
public class ColorPickerView extends View {
	private static final float BAR_DP = 30f;							// width of the hue and alpha bars
	private static final float GAP_DP = 8f;								// space between the parts
	/**
	 * The seven stops are 60 degrees apart, so stop 0 (hue 0) and stop 6 (hue 360) are both red
	 * and the bar wraps back to the colour it starts with.
	 */
	private static final int[] HUES = new int[7];						// the hue bar's stops, red to red
	static {
		for (int i = 0; i < HUES.length; i++) {
			HUES[i] = Color.HSVToColor(new float[] { 60f * i, 1f, 1f });
		}
	}

	/**
	 * This field is package-private so the dialog can attach its panel after inflating; while it
	 * is null, changed() only repaints.
	 */
	View vNewColor;														// panel that shows the colour being picked
	/**
	 * The array uses the layout of Color.colorToHSV: hue from 0 to 360, then saturation and value
	 * from 0 to 1.
	 */
	private float[] fHsv = new float[3];
	private int iAlpha = 0xff;
	private boolean bAlphaVisible = false;
	private RectF rfSatVal = new RectF(), rfHue = new RectF(), rfAlpha = new RectF();
	/**
	 * The part is chosen on ACTION_DOWN and kept for the rest of the gesture, so a drag that
	 * leaves the part still changes it, clamped at its edge.
	 */
	private RectF rfTouched;											// the part that the touch began on
	private Paint paDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint paMark = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paMark.setStyle(Paint.Style.STROKE);
		paMark.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
		paMark.setColor(Color.WHITE);
	}

	public void setAlphaSliderVisible(boolean bVisible) {
		bAlphaVisible = bVisible;
		// The layout is redone at once because the square and the hue bar give up their lower
		// strip to the alpha bar.
		layoutParts(getWidth(), getHeight());
		invalidate();
	}

	public void setColor(int color) {
		Color.colorToHSV(color, fHsv);
		iAlpha = Color.alpha(color);
		changed();
	}

	/**
	 * The picked colour; without the alpha slider it is opaque.
	 */
	public int getColor() {
		// iAlpha is kept while the slider is hidden, so showing the slider again brings back the
		// last alpha.
		return Color.HSVToColor(bAlphaVisible ? iAlpha : 0xff, fHsv);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		layoutParts(w, h);
	}

	private void layoutParts(int w, int h) {
		float fDens = getResources().getDisplayMetrics().density;
		float fBar = BAR_DP * fDens, fGap = GAP_DP * fDens;
		// For example, at density 2 the bar is 60 px and the gap 16 px, so with h = 500 the square
		// and hue bar end at 424 and the alpha bar spans 440 to 500.
		float fBottom = bAlphaVisible ? h - fBar - fGap : h;
		rfSatVal.set(0, 0, w - fBar - fGap, fBottom);
		rfHue.set(w - fBar, 0, w, fBottom);
		// The alpha rectangle is set even while it is hidden; onDraw and onTouchEvent check
		// bAlphaVisible before using it.
		rfAlpha.set(0, h - fBar, w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int iHue = Color.HSVToColor(new float[] { fHsv[0], 1f, 1f });
		Shader shSat = new LinearGradient(rfSatVal.left, 0, rfSatVal.right, 0, Color.WHITE, iHue, Shader.TileMode.CLAMP);
		Shader shVal = new LinearGradient(0, rfSatVal.top, 0, rfSatVal.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
		// Multiplying the white-to-black vertical gradient with the white-to-hue horizontal one
		// gives white at the top left, the pure hue at the top right and black along the bottom.
		paDraw.setShader(new ComposeShader(shVal, shSat, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(rfSatVal, paDraw);
		paDraw.setShader(new LinearGradient(0, rfHue.top, 0, rfHue.bottom, HUES, null, Shader.TileMode.CLAMP));
		canvas.drawRect(rfHue, paDraw);
		// This mapping is the inverse of the touch mapping: s = 0.5 and v = 0.25 on a 200 × 200
		// square put the ring at (100, 150).
		float fX = rfSatVal.left + fHsv[1] * rfSatVal.width();
		float fY = rfSatVal.top + (1f - fHsv[2]) * rfSatVal.height();
		canvas.drawCircle(fX, fY, rfHue.width() / 4f, paMark);
		fY = rfHue.top + fHsv[0] / 360f * rfHue.height();
		canvas.drawLine(rfHue.left, fY, rfHue.right, fY, paMark);
		if (bAlphaVisible) {
			int iOpaque = Color.HSVToColor(fHsv);
			paDraw.setShader(new LinearGradient(rfAlpha.left, 0, rfAlpha.right, 0, iOpaque & 0x00ffffff, iOpaque, Shader.TileMode.CLAMP));
			canvas.drawRect(rfAlpha, paDraw);
			fX = rfAlpha.left + iAlpha / 255f * rfAlpha.width();
			canvas.drawLine(fX, rfAlpha.top, fX, rfAlpha.bottom, paMark);
		}
		// Clearing the shader leaves paDraw without a stale gradient after each draw.
		paDraw.setShader(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float fX = event.getX(), fY = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			rfTouched = null;
			if (rfSatVal.contains(fX, fY)) {
				rfTouched = rfSatVal;
			} else if (rfHue.contains(fX, fY)) {
				rfTouched = rfHue;
			} else if (bAlphaVisible && rfAlpha.contains(fX, fY)) {
				rfTouched = rfAlpha;
			}
		}
		// Returning false on a down outside every part declines the gesture, so the view gets no
		// further events for it.
		if (rfTouched == null) {
			return false;
		}
		// Both fractions run from 0 to 1 across the touched part, even when the finger has moved
		// outside it.
		float fPartX = clamp((fX - rfTouched.left) / rfTouched.width());
		float fPartY = clamp((fY - rfTouched.top) / rfTouched.height());
		if (rfTouched == rfSatVal) {
			fHsv[1] = fPartX;
			fHsv[2] = 1f - fPartY;
		} else if (rfTouched == rfHue) {
			// A touch at the very bottom would give 360, so the hue is capped just below the range
			// end that colorToHSV uses.
			fHsv[0] = Math.min(359.9f, 360f * fPartY);
		} else {
			// For example, a touch halfway along gives 127.5, which rounds to 128.
			iAlpha = Math.round(255f * fPartX);
		}
		changed();
		return true;
	}

	private static float clamp(float f) {
		return Math.max(0f, Math.min(1f, f));
	}

	private void changed() {
		if (vNewColor != null) {
			vNewColor.setBackgroundColor(getColor());
		}
		invalidate();
	}
}
