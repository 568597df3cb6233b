/*
 * Draws one circle per real page of a bound ViewPager and a filled circle marking the current
 * page. It follows the pager through its own page-change callbacks, which update currentPage,
 * positionOffset and selectedPage and then invalidate. With a WeatherPagerAdapter, the count is
 * the address count and pager positions are shifted by one padding page at each end. In snap mode
 * the fill sits on selectedPage; otherwise it slides with the scroll fraction. Styling comes from
 * XML attributes with resource defaults. Callbacks are forwarded to an optional listener with
 * unmapped positions.
 */
package com.go.weather.gowidget.weatherwidget.weather.indicator;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.go.weather.gowidget.weatherwidget.AppResources;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.adapter.WeatherPagerAdapter;

public class CirclePageIndicator extends View implements PageIndicator {
    private boolean centered;
    /**
     * The real page index the fill follows while scrolling.
     */
    private int currentPage;
    private final Paint fillPaint;
    private float lastMotionX;
    private int activePointerId;
    /**
     * 0 lays the circles out horizontally using the width; 1 lays them out vertically using the
     * height.
     */
    private int orientation;
    private final Paint pagePaint;
    private ViewPager.OnPageChangeListener pageListener;
    /**
     * The fraction of the scroll past currentPage that is used for the non-snap fill.
     */
    private float positionOffset;

    /**
     * The offset drawn on the previous scroll callback; it lets the last page hold the fill back
     * while settling.
     */
    private float previousOffset;
    private float radius;
    /**
     * The last state reported by the pager; it starts at 0, which is SCROLL_STATE_IDLE.
     */
    private int scrollState;
    /**
     * The page the fill is drawn on in snap mode.
     */
    private int selectedPage;

    private boolean snap;

    private final Paint strokePaint;
    private int touchSlop;
    private ViewPager viewPager;

    /**
     * Carries currentPage through a view state save and restore.
     */
    static class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int savedPosition;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads in the same order writeToParcel writes: the superclass state first, then the
            // position.
            this.savedPosition = in.readInt();
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.savedPosition);
        }
    }

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // ANTI_ALIAS_FLAG smooths circle edges.
        this.pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.lastMotionX = -1.0f;
        this.activePointerId = -1;
        // In edit mode, resources and attributes are skipped, so the paints keep their default
        // colors and radius stays 0.
        if (!isInEditMode()) {
            Resources res = getResources();
            int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
            int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
            int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
            int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
            float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
            float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
            boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
            boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);
            // The numeric indices are positions in the styleable array. Each read falls back to
            // the resource default loaded above.
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.CirclePageIndicator, defStyle, 0);
            this.centered = a.getBoolean(2, defaultCentered);
            this.orientation = a.getInt(0, defaultOrientation);
            this.pagePaint.setStyle(Paint.Style.FILL);
            this.pagePaint.setColor(a.getColor(4, defaultPageColor));
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setColor(a.getColor(7, defaultStrokeColor));
            this.strokePaint.setStrokeWidth(a.getDimension(8, defaultStrokeWidth));
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setColor(a.getColor(3, defaultFillColor));
            this.radius = a.getDimension(5, defaultRadius);
            this.snap = a.getBoolean(6, defaultSnap);
            Drawable background = a.getDrawable(1);
            if (background != null) {
                // The background changes only when the attribute supplies a drawable.
                setBackgroundDrawable(background);
            }
            // Recycled after the last read, because a TypedArray must not be read once it is
            // recycled.
            a.recycle();
            this.touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
        }
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setPageColor(int pageColor) {
        this.pagePaint.setColor(pageColor);
        invalidate();
    }

    public int getPageColor() {
        return this.pagePaint.getColor();
    }

    public void setFillColor(int fillColor) {
        this.fillPaint.setColor(fillColor);
        invalidate();
    }

    public int getFillColor() {
        return this.fillPaint.getColor();
    }

    /**
     * Only 0 and 1 are accepted. A layout is requested because onMeasure swaps width and height by
     * orientation.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case 0:
            case 1:
                this.orientation = orientation;
                requestLayout();
                return;
            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public int getOrientation() {
        return this.orientation;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokePaint.setColor(strokeColor);
        invalidate();
    }

    public int getStrokeColor() {
        return this.strokePaint.getColor();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getStrokeWidth() {
        return this.strokePaint.getStrokeWidth();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public float getRadius() {
        return this.radius;
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    /**
     * Returns 0 with no pager, which makes onDraw draw nothing. With a WeatherPagerAdapter it
     * returns the address count rather than the pager's page count.
     */
    private int getRealCount() {
        if (this.viewPager != null) {
            int count = this.viewPager.getAdapter().getCount();
            if (this.viewPager.getAdapter() instanceof WeatherPagerAdapter) {
                return ((WeatherPagerAdapter) this.viewPager.getAdapter()).getAddressCount();
            }
            return count;
        }
        return 0;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.viewPager != null) {
            int count = getRealCount();
            if (count != 0) {
                // If the page is out of range, the view moves to the last real index and returns
                // without drawing. setCurrentItem invalidates, so the circles are drawn on the
                // next pass.
                if (this.currentPage >= count) {
                    setCurrentItem(count - 1);
                    return;
                }
                int longSize;
                int longPaddingBefore;
                int longPaddingAfter;
                int shortPaddingBefore;
                // The long axis runs along the row of circles and the short axis across it.
                if (this.orientation == 0) {
                    longSize = getWidth();
                    longPaddingBefore = getPaddingLeft();
                    longPaddingAfter = getPaddingRight();
                    shortPaddingBefore = getPaddingTop();
                } else {
                    longSize = getHeight();
                    longPaddingBefore = getPaddingTop();
                    longPaddingAfter = getPaddingBottom();
                    shortPaddingBefore = getPaddingLeft();
                }
                // Centers are 3 radii apart, one diameter plus a gap of one radius. Example:
                // radius 4 gives 12.
                float dX = this.radius * 3.0f;
                float dY = shortPaddingBefore + this.radius;
                float pageFillRadius = this.radius;
                // left is the center of the first circle along the long axis.
                float left = longPaddingBefore + this.radius;
                if (this.centered) {
                    // Example: width 200, no padding, 3 pages, radius 4 give left = 4 + 100 - 18 =
                    // 86, so centers fall at 86, 98 and 110.
                    left += (longSize - longPaddingBefore - longPaddingAfter) / 2.0f;
                    left -= count * dX / 2.0f;
                }
                if (this.strokePaint.getStrokeWidth() > 0.0f) {
                    // The fill shrinks by half the stroke width so it ends where the stroke
                    // begins. Example: radius 4 and stroke 2 give a fill of 3 and a stroke
                    // covering 3 to 5.
                    pageFillRadius -= this.strokePaint.getStrokeWidth() / 2.0f;
                }
                for (int iLoop = 0; iLoop < count; iLoop++) {
                    float drawLong = iLoop * dX;
                    drawLong += left;
                    float drawShort = dY;
                    // Page circles are skipped when their color is fully transparent.
                    if (this.pagePaint.getAlpha() > 0) {
                        canvas.drawCircle(this.orientation == 0 ? drawLong : drawShort, this.orientation == 0 ? drawShort : drawLong, pageFillRadius, this.pagePaint);
                    }
                    // The outline is drawn only when a positive stroke width has reduced the fill
                    // radius.
                    if (pageFillRadius != this.radius) {
                        canvas.drawCircle(this.orientation == 0 ? drawLong : drawShort, this.orientation == 0 ? drawShort : drawLong, this.radius, this.strokePaint);
                    }
                }
                // Example without snap: currentPage 1, offset 0.5 and dX 12 give cx 18, halfway
                // between the second and third circles.
                float cx = (this.snap ? this.selectedPage : this.currentPage) * dX;
                if (!this.snap) {
                    cx += this.positionOffset * dX;
                }
                // For vertical layout, the long and short coordinates swap places.
                canvas.drawCircle(this.orientation == 0 ? cx + left : dY, this.orientation == 0 ? dY : left + cx, this.radius, this.fillPaint);
            }
        }
    }

    /**
     * Consumes the touch sequence whenever a pager with at least one page is bound; it does not
     * move the pager.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (super.onTouchEvent(ev)) {
            return true;
        }
        int count = getRealCount();
        return this.viewPager != null && count != 0;
    }

    public void setViewPager(ViewPager view) {
        // Rebinding the same pager does nothing. A pager without an adapter throws before
        // viewPager changes, so the old binding remains.
        if (this.viewPager != view) {
            if (this.viewPager != null) {
                this.viewPager.addOnPageChangeListener(null);
            }
            if (view.getAdapter() == null) {
                throw new IllegalStateException("ViewPager does not have adapter instance.");
            }
            this.viewPager = view;
            this.viewPager.addOnPageChangeListener(this);
            invalidate();
        }
    }

    /**
     * The item goes to the pager unchanged and is recorded as currentPage; a pager must be bound
     * first.
     */
    public void setCurrentItem(int item) {
        if (this.viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        this.viewPager.setCurrentItem(item);
        this.currentPage = item;
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored before forwarding, because onPageScrolled and onPageSelected branch on it.
        this.scrollState = state;
        if (this.pageListener != null) {
            this.pageListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.currentPage = position;
        // The pager has a padding page at each end; map its position to the real page index.
        this.currentPage = position == 0 ? getRealCount() - 1 : position == getRealCount() + 1 ? 0 : position - 1;
        // Other pages take the offset as reported. On the last real page the offset changes only
        // while settling and never grows. Example: previous 0.2 and new 0.5 keep 0.2, while a new
        // 0.1 gives 0.1. While dragging, the old value stays.
        if (this.currentPage != getRealCount() - 1) {
            this.positionOffset = positionOffset;
        } else {
            if (this.currentPage == getRealCount() - 1 && this.scrollState == ViewPager.SCROLL_STATE_SETTLING) {
                this.positionOffset = positionOffset;
            }
            if (this.currentPage == getRealCount() - 1 && this.previousOffset < positionOffset && this.scrollState == ViewPager.SCROLL_STATE_SETTLING) {
                this.positionOffset = this.previousOffset;
            }
        }
        invalidate();
        // Saved after the adjustment, so it holds the offset actually drawn.
        this.previousOffset = this.positionOffset;
        if (this.pageListener != null) {
            // The listener receives the raw pager position, not the mapped page.
            this.pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Selection moves the fill only in snap mode or when idle; otherwise the scroll callbacks
        // place it. A pager must be bound.
        if (this.snap || this.scrollState == ViewPager.SCROLL_STATE_IDLE) {
            this.currentPage = position;
            if (this.viewPager.getAdapter() instanceof WeatherPagerAdapter) {
                // Maps the padded pager position to the real page, as onPageScrolled does. Example:
                // 3 addresses and pager position 4 give page 0.
                this.currentPage = position == 0 ? getRealCount() - 1 : position == getRealCount() + 1 ? 0 : position - 1;
            }
            // The snapped fill uses the real page.
            this.selectedPage = this.currentPage;
            invalidate();
        }
        if (this.pageListener != null) {
            // The raw pager position is forwarded.
            this.pageListener.onPageSelected(position);
        }
    }

    /**
     * In vertical layout measureWidth sizes the height, because it computes the long side.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.orientation == 0) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int width = MeasureSpec.getSize(measureSpec);
        // EXACTLY returns the given size. It is also returned when no pager is bound.
        if (mode == MeasureSpec.EXACTLY || this.viewPager == null) {
            return width;
        }
        int count = getRealCount();
        // Example: radius 4, 3 pages and no padding give 24 + 8 + 1 = 33. The int cast truncates
        // the sum.
        int result = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * this.radius + (count - 1) * this.radius + 1.0f);
        // AT_MOST caps the result at the offered size.
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(result, width);
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int height = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return height;
        }
        // Example: radius 4 and no padding give 9.
        int result = (int) (2.0f * this.radius + (getPaddingTop() + getPaddingBottom()) + 1.0f);
        if (mode == MeasureSpec.AT_MOST) {
            return Math.min(result, height);
        }
        return result;
    }

    /**
     * Sets both fields so that snap and non-snap drawing show the same page. The cast expects the
     * state produced by onSaveInstanceState.
     */
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.currentPage = savedState.savedPosition;
        this.selectedPage = savedState.savedPosition;
        requestLayout();
    }

    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        // Only currentPage is saved; selectedPage is rebuilt from it and the scroll offset is
        // lost.
        savedState.savedPosition = this.currentPage;
        return savedState;
    }
}
