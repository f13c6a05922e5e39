/*
 * Horizontal progress bar that draws the reached part, the percentage as a number, and the rest
 * of the bar (mic level, GIF progress, used storage).
 */
package com.renlavio.cloneryk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * The percentage text sits just past the end of the reached part and moves with it.
 */
public class NumberProgressBar extends View {
	private int max = 100;
	private int progress = 0;
	private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float barHeight;
	private final float gap;

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
		gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		reachedPaint.setColor(Color.rgb(255, 61, 0));
		unreachedPaint.setColor(Color.rgb(204, 204, 204));
		textPaint.setColor(Color.rgb(255, 61, 0));
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
	}

	/**
	 * Values of 0 or less are ignored, so max stays positive for the divisions in onDraw.
	 */
	public void setMax(int max) {
		if (max > 0) {
			this.max = max;
			invalidate();
		}
	}

	public void setProgress(int progress) {
		// Clamped to the range 0 to max.
		this.progress = Math.max(0, Math.min(progress, max));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Tall enough for the taller of bar and text, plus padding; resolveSize fits this to the
		// parent's spec.
		int h = (int) Math.max(barHeight, textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Integer division truncates: a progress of 2 with a max of 3 shows 66%.
		String text = progress * 100 / max + "%";
		float textWidth = textPaint.measureText(text);
		float left = getPaddingLeft();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float centerY = getHeight() / 2f;
		// Only the width left after the text and its two gaps is scaled. With width 200, text 30
		// and gap 3, that leaves 164, so progress 50 of 100 ends at left+82.
		float reachedEnd = left + (width - textWidth - 2 * gap) * progress / max;
		if (reachedEnd > left)
			canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
		// Subtracting half of descent+ascent (ascent is negative) centres the text vertically on
		// centerY.
		canvas.drawText(text, reachedEnd + gap, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		float unreachedStart = reachedEnd + textWidth + 2 * gap;
		// Skipped once the text reaches the right edge.
		if (unreachedStart < left + width)
			canvas.drawRect(unreachedStart, centerY - barHeight / 2, left + width, centerY + barHeight / 2, unreachedPaint);
	}
}
