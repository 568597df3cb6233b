/*
 * Binds a list of radar types into cells that show each type's title and icon. The one whose type
 * string matches selectedType, ignoring case, gets the active icon, the active background and
 * black text; the rest get white text. Clicks are forwarded to the RadarTypeListener. The adapter
 * does not change the selection itself, so the owner must call setSelectedType, which rebinds
 * every row.
 */
package com.go.weather.gowidget.weatherwidget.activities.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.radar.dropmenu.RadarTypeListener;
import com.go.weather.gowidget.weatherwidget.models.radar.RadarType;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {
    private Context context;
    private List<RadarType> radarTypes;
    /**
     * Type key compared with RadarType.type; a value that matches no item leaves every cell in the
     * inactive style.
     */
    private String selectedType;
    private RadarTypeListener listener;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String type) {
        this.selectedType = type;
        // A full refresh is used because both the old and the new selected cells must be restyled.
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RadarTypeViewHolder vh, int position) {
        RadarType rt = radarTypes.get(position);
        vh.titleView.setText(rt.title);
        if (rt.type.equalsIgnoreCase(selectedType)) {
            vh.iconView.setImageResource(rt.iconActive);
            vh.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            vh.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            vh.iconView.setImageResource(rt.icon);
            vh.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            vh.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // Each bind installs a fresh listener that captures this row's item, so a recycled view
        // reports the item it currently shows.
        vh.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(rt);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single row layout; every item uses item_menu_drop.
        return 0;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    /**
     * Caches the three views found in item_menu_drop so binding avoids repeated lookups.
     */
    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
            iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
            container = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
