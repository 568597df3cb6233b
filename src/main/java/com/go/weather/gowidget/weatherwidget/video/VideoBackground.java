/*
 * Drives a VideoView from one field, the resource id last chosen. start registers the prepare and
 * error callbacks, so it must run before the first play for looping and muting to apply. play
 * either loads a new raw resource through an android.resource URI built from the package name, or
 * resumes the current one; pause and resume never change the chosen id.
 */
package com.go.weather.gowidget.weatherwidget.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import com.utility.DebugLog;

/**
 * Plays the home screen's live background: a silent video from res/raw, looping. Zero stands for
 * "no video chosen yet" and plays nothing.
 */
public class VideoBackground {

    private final VideoView videoView;
    private final String packageName;
    /**
     * The id last given to switchVideo; play compares against it so the same video is not loaded
     * again.
     */
    private int currentVideoRes = 0;

    public VideoBackground(VideoView videoView, String packageName) {
        this.videoView = videoView;
        this.packageName = packageName;
    }

    /**
     * Makes every video loop, muted, once it is prepared.
     */
    public void start() {
        videoView.setOnPreparedListener(this::onPrepared);
        videoView.setOnErrorListener(this::onError);
    }

    /**
     * Plays the given video, switching to it only when it is not the current one.
     */
    public void play(int videoRes) {
        if (videoRes != currentVideoRes) {
            switchVideo(videoRes);
        } else {
            resume();
        }
    }

    public void switchVideo(int videoRes) {
        currentVideoRes = videoRes;
        // Zero is still recorded, so a later play(0) goes to resume, which then does nothing.
        if (videoRes == 0) {
            videoView.stopPlayback();
            return;
        }
        videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + videoRes));
        videoView.start();
    }

    public void resume() {
        // Starts only when a video is chosen and not already running, so repeated calls do nothing
        // extra.
        if (currentVideoRes != 0 && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    public void pause() {
        if (videoView.isPlaying()) {
            videoView.pause();
        }
    }

    private void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.setLooping(true);
        mediaPlayer.setVolume(0f, 0f);
    }

    /**
     * A video that cannot be played leaves the colour background showing, without the system's
     * error dialog.
     */
    private boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        DebugLog.loge("video background error " + what + "/" + extra);
        // currentVideoRes keeps the failed id, so play with that id calls resume instead of
        // loading it again.
        return true;
    }
}
