/*
 * Plain holder for one radar menu entry, set once by the constructor and read through public
 * fields.
 */
package com.go.weather.gowidget.weatherwidget.models.radar;

/**
 * One radar layer in the drop menu. type is the id compared with the stored radar type; icon and
 * iconActive are drawable ids for the normal and selected item.
 */
public class RadarType {
    public String title;
    /**
     * PreferenceHelper.getRadarType returns "" when nothing is chosen, so an entry whose type is
     * "" would match that unset state.
     */
    public String type;
    public int icon;
    public int iconActive;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
