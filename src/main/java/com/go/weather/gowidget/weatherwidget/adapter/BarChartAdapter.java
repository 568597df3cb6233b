/*
 * Draws a horizontal series of daily temperature bars in a RecyclerView. Each item shows its max
 * and min labels, and its image's height is scaled within a 165 dp track from the item's max
 * temperature. The items list is held by reference. Each bind reads it by position, so the list
 * must stay unchanged between updates and notifications.
 */
package com.go.weather.gowidget.weatherwidget.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarChartViewHolder> {
    private Context context;
    private List<BarChartItem> items;

    public class BarChartViewHolder extends RecyclerView.ViewHolder {
        public ImageView chartImage;
        public TextView tempMaxText;
        public TextView tempMinText;

        public BarChartViewHolder(View itemView) {
            super(itemView);
            this.tempMaxText = (TextView) itemView.findViewById(R.id.tv_temp_max);
            this.tempMinText = (TextView) itemView.findViewById(R.id.tv_temp_min);
            this.chartImage = (ImageView) itemView.findViewById(R.id.iv_chart_item_daily);
        }
    }

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public BarChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BarChartViewHolder(LayoutInflater.from(this.context).inflate(R.layout.item_chart_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(BarChartViewHolder holder, int position) {
        StringBuilder minText = new StringBuilder();
        StringBuilder maxText = new StringBuilder();
        minText.append(" ").append(this.items.get(position).tempMin);
        maxText.append(" ").append(this.items.get(position).tempMax);
        // The degree mark is added only on API 21 and up. trim then drops the leading space, so
        // the label is the number with the mark, or the plain number on older devices.
        if (Build.VERSION.SDK_INT >= 21) {
            minText.append("ᵒ");
            maxText.append("ᵒ");
        }
        holder.tempMinText.setText(minText.toString().trim());
        holder.tempMaxText.setText(maxText.toString().trim());
        setBarHeight(holder.chartImage, this.items.get(position));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The height is the 165 dp track divided into progressMax steps, minus one step per degree the
     * item's tempMax sits below the overall max. For example, with a 330 px track, progressMax 10,
     * max 30 and tempMax 25, this gives 330 / 10 * (10 - 5) = 165 px. An item at the max fills the
     * whole track.
     */
    private void setBarHeight(View barView, BarChartItem item) {
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) barView.getLayoutParams();
            layoutParams.height = (UtilsLib.convertDPtoPixel(this.context, 165) / item.progressMax) * (item.progressMax - (item.max - item.tempMax));
            barView.setLayoutParams(layoutParams);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
}
