/*
 * Builds a drop menu that lists radar types in a two-column grid and keeps the chosen type in
 * PreferenceHelper. On construction it inflates its layout and loads the types from
 * RadarTypeProvider. If no preference is stored, it falls back to the first type. It then wires
 * the adapter with itself as click listener. A pick is accepted only while the network is
 * connected; it is then saved, shown as selected and passed on to RadarActivity.
 */
package com.go.weather.gowidget.weatherwidget.activities.radar.dropmenu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.activities.radar.adapter.RadarTypeAdapter;
import com.go.weather.gowidget.weatherwidget.base.BaseWidget;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.radar.RadarType;
import com.go.weather.gowidget.weatherwidget.radar.overlay.RadarTypeProvider;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseWidget implements RadarTypeListener {
    private View contentView;
    private RecyclerView recyclerView;
    private RadarTypeAdapter adapter;
    private List<RadarType> radarTypes;
    private Context context;
    private String radarType;
    /**
     * Receives each accepted radar type selection.
     */
    private com.go.weather.gowidget.weatherwidget.activities.radar.RadarActivity radarActivity;

    public RadarDropMenuView(Context context, com.go.weather.gowidget.weatherwidget.activities.radar.RadarActivity listener) {
        super(context);
        this.radarTypes = new ArrayList<>();
        this.radarActivity = listener;
        this.radarType = "";
        this.context = context;
        // initView must run after the fields above are set, since it uses context and the
        // radarTypes list.
        this.initView();
    }

    public void initView() {
        this.contentView = LayoutInflater.from(this.context).inflate(R.layout.subview_drop_menu, null);
        this.addView(this.contentView);
        // Types must be loaded before setupView, because the adapter receives the current
        // radarType when it is constructed.
        this.loadRadarTypes();
        this.setupView();
    }

    private void loadRadarTypes() {
        this.radarTypes.clear();
        this.radarTypes.addAll(RadarTypeProvider.loadRadarTypes(this.context));

        this.radarType = PreferenceHelper.getRadarType(this.context);
        // With no stored choice, the first provided type becomes the default and is saved, so
        // later reads return the same value. This requires the provider to return at least one
        // type, since get(0) is called.
        if (this.radarType.isEmpty()) {
            this.radarType = this.radarTypes.get(0).type;
            PreferenceHelper.setRadarType(this.context, this.radarType);
        }
    }

    @Override
    protected void setupView() {
        this.adapter = new RadarTypeAdapter(this.context, this.radarTypes, this, this.radarType);
        this.recyclerView = (RecyclerView) this.contentView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager lm = new GridLayoutManager(this.context, 2);
        this.recyclerView.setLayoutManager(lm);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // Without a connection the pick is rejected with a toast, and nothing is saved or
        // highlighted.
        if (!UtilsLib.isNetworkConnect(this.context)) {
            UtilsLib.showToast(this.context, this.context.getString(R.string.network_not_found));
            return;
        }
        this.radarType = type.type;
        PreferenceHelper.setRadarType(this.context, this.radarType);
        // The adapter only reports clicks, so the highlight is moved here.
        this.adapter.setSelectedType(this.radarType);
        this.radarActivity.onRadarTypeSelected(type);
    }
}
