/*
 * Keeps the current page and scroll fraction from the pager's callbacks and turns them into the
 * place of one filled dot that slides over a row of outlined dots. setViewPager must be given an
 * adapter-backed pager first; until then the page count is zero, the view measures only its
 * padding plus a pixel across, and draws nothing. onMeasure and onDraw share one layout rule,
 * three radii between dot centres.
 */
package com.go.weather.gowidget.weatherwidget.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a plain ViewPager (page 0 is the first dot), with the dot of the
 * current page filled. Unlike CirclePageIndicator it assumes no padding pages.
 */
public class CirclePageIndicatorLockScreen extends View implements ViewPager.OnPageChangeListener {
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius, 4 dp in pixels; the gap between dot edges is one radius too.
     */
    private final float radius;
    private ViewPager viewPager;
    /**
     * Page the pager reports as selected or as the one a scroll starts from.
     */
    private int currentPage;
    /**
     * Fraction from 0 to 1 of the way from currentPage to the next page, used to slide the filled
     * dot.
     */
    private float positionOffset;

    public CirclePageIndicatorLockScreen(Context context) {
        this(context, null);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 4f * density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.GRAY);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.DKGRAY);
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * Binds the pager, which must already have its adapter.
     */
    public void setViewPager(ViewPager pager) {
        // Binding the same pager again returns at once, so this listener is never added twice.
        if (viewPager == pager) {
            return;
        }
        if (pager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        if (viewPager != null) {
            // Detached from the old pager so its scrolling no longer moves the dot.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        positionOffset = 0f;
        // The page count may differ, so the width is measured again.
        requestLayout();
        invalidate();
    }

    /**
     * The number of dots: the pager's page count, or 0 while no pager is bound.
     */
    private int getPageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Each dot takes two radii and each gap one, plus a pixel: 3 pages at radius 4 with no
        // padding give 24 + 8 + 1 = 33 px.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Centre-to-centre spacing is three radii; the row is centred in the view.
        float spacing = radius * 3f;
        float rowWidth = (count - 1) * spacing;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Width 33, no padding, radius 4 and 3 dots: rowWidth 24, left 4.5, centres at 4.5, 16.5
        // and 28.5.
        float left = getPaddingLeft() + (contentWidth - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, radius, strokePaint);
        }
        // Clamping to the last dot keeps the fill in the row if the count shrank; page 1 with
        // offset 0.5 at spacing 12 sits 18 px right of the first dot.
        float cx = left + (Math.min(currentPage, count - 1) + positionOffset) * spacing;
        canvas.drawCircle(cx, cy, radius, fillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Overwrites what onPageSelected set, so during a drag the fill follows the scroll.
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        positionOffset = 0f;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
