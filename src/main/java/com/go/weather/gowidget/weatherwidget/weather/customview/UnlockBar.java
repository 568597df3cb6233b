/*
 * Draws the track, hint and thumb from a single offset field and updates that field from touch
 * events. A drag begins only on a down inside the thumb, which also stops the parent from taking
 * the gesture; moves clamp the offset to the track; up or cancel resets it and, on a far enough
 * up, calls the listener. Every constructor runs init, so colours and text are set before the
 * first draw.
 */
package com.go.weather.gowidget.weatherwidget.weather.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.go.weather.gowidget.weatherwidget.R;

/**
 * A slide-to-unlock bar: a rounded track with a round thumb at its left end and a hint text. The
 * thumb follows the finger; let go past 80% of the track and the listener is told to unlock,
 * otherwise the thumb springs back. Either way the thumb returns to the start.
 */
public class UnlockBar extends View {

    /**
     * Told once per completed slide.
     */
    public interface OnUnlockListener {
        void onUnlock();
    }

    /**
     * Share of maxOffset the thumb must reach on release; with 288 px of travel, 230.4 px or more
     * unlocks.
     */
    private static final float UNLOCK_FRACTION = 0.8f;
    /**
     * Preferred height in dp, turned into pixels in onMeasure; the parent's spec can still
     * override it.
     */
    private static final int DEFAULT_HEIGHT_DP = 56;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private OnUnlockListener onUnlockListener;
    private String hintText = "";
    /**
     * How far the thumb has been dragged from its start, in pixels.
     */
    private float thumbOffset;
    /**
     * Finger x minus the offset at touch down, so x - downX keeps the thumb under the same point
     * of the finger while it moves.
     */
    private float downX;
    /**
     * True from a down on the thumb until the matching up or cancel; moves and releases outside
     * that are ignored.
     */
    private boolean dragging;

    public UnlockBar(Context context) {
        super(context);
        init();
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Sets up the colours and the hint, and puts the thumb back at the start.
     */
    public void init() {
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(ContextCompat.getColor(getContext(), R.color.lock_unlock_track));
        thumbPaint.setColor(ContextCompat.getColor(getContext(), R.color.lock_unlock_thumb));
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.lock_text_primary));
        textPaint.setTextSize(16 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        hintText = getResources().getString(R.string.lock_slide_to_unlock);
        // Because init is public, a later call also drops a drag in progress and puts the thumb
        // back at rest.
        dragging = false;
        thumbOffset = 0;
        invalidate();
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.onUnlockListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed from dp; the width takes whatever size the spec gives, or the suggested
        // minimum when unspecified.
        int height = Math.round(DEFAULT_HEIGHT_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float thumbRadius() {
        // The thumb fills the padded height: 56 dp at density 2 with no padding is 112 px, a
        // radius of 56.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /**
     * The furthest the thumb can travel: the track width less the thumb.
     */
    private float maxOffset() {
        // Clamped at zero so a bar narrower than its thumb has no travel; width 400, no padding
        // and radius 56 give 288 px.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius());
    }

    private float thumbCenterX() {
        return getPaddingLeft() + thumbRadius() + thumbOffset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = thumbRadius();
        trackRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint);
        // Subtracting half of descent plus ascent centres the glyphs vertically on the track.
        float textY = trackRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        // Shifting right by one radius centres the text in the part of the track the resting thumb
        // leaves free.
        canvas.drawText(hintText, trackRect.centerX() + radius, textY, textPaint);
        canvas.drawCircle(thumbCenterX(), trackRect.centerY(), radius, thumbPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a slide.
                if (Math.abs(event.getX() - thumbCenterX()) > thumbRadius()) {
                    return false;
                }
                dragging = true;
                downX = event.getX() - thumbOffset;
                if (getParent() != null) {
                    // Stops a scrolling parent from intercepting the horizontal drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    return false;
                }
                // Clamped to 0 through maxOffset; downX 30 and x 500 with 288 px of travel give
                // 288.
                thumbOffset = Math.max(0, Math.min(maxOffset(), event.getX() - downX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                boolean unlocked = event.getActionMasked() == MotionEvent.ACTION_UP
                        && maxOffset() > 0 && thumbOffset >= maxOffset() * UNLOCK_FRACTION;
                dragging = false;
                thumbOffset = 0;
                invalidate();
                // The reset happens first, so the bar is already back at rest when the listener
                // runs.
                if (unlocked && onUnlockListener != null) {
                    onUnlockListener.onUnlock();
                }
                return true;
            default:
                // Other actions, such as extra pointers, are consumed only while a drag is active.
                return dragging;
        }
    }
}
