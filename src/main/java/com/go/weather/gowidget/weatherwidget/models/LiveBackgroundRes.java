/*
 * Two int resource ids travel together, one for a colour background and one for a video
 * background. Each can be read and replaced through its own getter and setter. The constructor
 * stores both as given, with no check, so zero or any other int is kept.
 */
package com.go.weather.gowidget.weatherwidget.models;

/**
 * Holds the colour and video background resources
 */
public class LiveBackgroundRes {

    private int colorBackgroundRes;
    private int videoBackgroundRes;

    public LiveBackgroundRes(int colorBackgroundRes, int videoBackgroundRes) {
        this.colorBackgroundRes = colorBackgroundRes;
        this.videoBackgroundRes = videoBackgroundRes;
    }

    public int getColorBackgroundRes() {
        return colorBackgroundRes;
    }

    public void setColorBackgroundRes(int colorBackgroundRes) {
        this.colorBackgroundRes = colorBackgroundRes;
    }

    public int getVideoBackgroundRes() {
        return videoBackgroundRes;
    }

    public void setVideoBackgroundRes(int videoBackgroundRes) {
        this.videoBackgroundRes = videoBackgroundRes;
    }
}
