/*
 * Carries one guide page's description text and image resource id, and can be written into a
 * Parcel so it fits into a fragment's argument Bundle. writeToParcel writes the string and then
 * the int, and the Parcel constructor must read them back in that same order.
 */
package com.go.weather.gowidget.weatherwidget.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

public class GuideStep implements Parcelable{
    public String description;

    public int imageRes;

    public GuideStep(String description, int imageRes) {
        this.description = description;
        this.imageRes = imageRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeInt(this.imageRes);
    }

    protected GuideStep(Parcel in) {
        this.description = in.readString();
        this.imageRes = in.readInt();
    }

    /**
     * Android looks up this static CREATOR to rebuild GuideStep objects from a Parcel.
     */
    public static final Parcelable.Creator<GuideStep> CREATOR = new Parcelable.Creator<GuideStep>() {
        @Override
        public GuideStep createFromParcel(Parcel source) {
            return new GuideStep(source);
        }

        @Override
        public GuideStep[] newArray(int size) {
            return new GuideStep[size];
        }
    };
}
