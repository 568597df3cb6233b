/*
 * Stand-in for MPAndroidChart (com.github.mikephil.charting), a chart renderer not served here:
 * a view that draws each line data set as a polyline through its entries, with the fill below it
 * and each value's formatted text above its point. x spans the data's x range; y spans the left
 * axis' minimum/maximum where set, else the data's y range. Axes, legend and description are
 * kept as settings only and never drawn; there is no animation and no touch handling.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private LineData data;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path fillPath = new Path();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    /** The entries are read on every draw, so this only asks for a redraw. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    // Touch, zoom and background settings: accepted, as the chart neither handles touch nor draws a grid.

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, while MPAndroidChart draws its no-data text.
        if (data == null || data.getDataSetCount() == 0) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;

        // Ranges over all entries, and the largest line width and value text, for the margins.
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float maxLine = 0f, maxText = 0f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
            maxLine = Math.max(maxLine, set.getLineWidth() * density);
            if (set.getValueFormatter() != null) {
                maxText = Math.max(maxText, set.getValueTextSize() * density);
            }
        }
        if (minX > maxX) {
            return; // no entries at all
        }
        // Without a set minimum or maximum, the lines span the exact data range, while
        // MPAndroidChart's y axis adds ten percent of space at the top and bottom.
        if (axisLeft.isAxisMinCustom()) {
            minY = axisLeft.getAxisMinimum();
        }
        if (axisLeft.isAxisMaxCustom()) {
            maxY = axisLeft.getAxisMaximum();
        }

        // Content area: room at the sides for centred texts and at the top for texts above points.
        float left = getPaddingLeft() + maxText + maxLine / 2f;
        float right = getWidth() - getPaddingRight() - maxText - maxLine / 2f;
        float top = getPaddingTop() + maxText * 1.5f + maxLine;
        float fillBottom = getHeight() - getPaddingBottom();
        float bottom = fillBottom - maxLine / 2f;
        if (right <= left || bottom <= top) {
            return;
        }
        float rangeX = maxX - minX;
        float rangeY = maxY - minY;

        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] px = new float[count];
            float[] py = new float[count];
            linePath.reset();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                px[i] = rangeX > 0f ? left + (e.getX() - minX) / rangeX * (right - left) : (left + right) / 2f;
                py[i] = rangeY > 0f ? bottom - (e.getY() - minY) / rangeY * (bottom - top) : (top + bottom) / 2f;
                if (i == 0) {
                    linePath.moveTo(px[i], py[i]);
                } else {
                    // Points are always joined by straight segments and no circles are drawn at
                    // them, while MPAndroidChart draws circles by default and can draw cubic or
                    // stepped lines.
                    linePath.lineTo(px[i], py[i]);
                }
            }

            if (set.isDrawFilledEnabled()) {
                float highest = py[0];
                for (int i = 1; i < count; i++) {
                    highest = Math.min(highest, py[i]);
                }
                drawFill(canvas, set, px[0], px[count - 1], highest, fillBottom);
            }

            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(linePath, linePaint);

            // Values are drawn only when the set returns a formatter, while MPAndroidChart
            // supplies a default formatter and follows the set's draw-values flag.
            IValueFormatter formatter = set.getValueFormatter();
            if (formatter != null) {
                textPaint.setColor(set.getValueTextColor());
                textPaint.setTextSize(set.getValueTextSize() * density);
                float lift = set.getLineWidth() * density / 2f + set.getValueTextSize() * density * 0.4f;
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    String text = formatter.getFormattedValue(e.getY(), e, s, viewPortHandler);
                    if (text != null) {
                        canvas.drawText(text, px[i], py[i] - lift, textPaint);
                    }
                }
            }
        }
    }

    /**
     * Fills the area between linePath and fillBottom with the set's drawable (stretched from the
     * highest point down to fillBottom and clipped to the area), else with its fill colour.
     */
    private void drawFill(Canvas canvas, ILineDataSet set, float firstX, float lastX, float highest,
            float fillBottom) {
        fillPath.set(linePath);
        fillPath.lineTo(lastX, fillBottom);
        fillPath.lineTo(firstX, fillBottom);
        fillPath.close();
        Drawable drawable = set.getFillDrawable();
        if (drawable != null) {
            int saved = canvas.save();
            canvas.clipPath(fillPath);
            drawable.setBounds((int) firstX, (int) highest, (int) Math.ceil(lastX), (int) Math.ceil(fillBottom));
            drawable.draw(canvas);
            canvas.restoreToCount(saved);
        } else {
            fillPaint.setColor(set.getFillColor());
            canvas.drawPath(fillPath, fillPaint);
        }
    }
}
