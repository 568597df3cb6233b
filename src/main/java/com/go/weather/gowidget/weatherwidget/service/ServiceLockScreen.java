/*
 * Runs the weather overlay as a foreground service. onCreate posts the ongoing notification and
 * registers the screen receiver, and each onStartCommand posts the notification again and calls
 * showLockScreen. The overlay state is lockView, pager and adapter: showLockScreen fills all
 * three, and hideLockScreen with releasePager clears them, so a later start builds a fresh
 * overlay. The pager adapter calls back into this service through three listener interfaces.
 * Touches on the unlock bar or an hourly list hold the pager, while the leave buttons and the
 * unlock slide hide the overlay. onDestroy undoes the receiver, the overlay and the notification
 * in turn.
 */
package com.go.weather.gowidget.weatherwidget.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.go.weather.gowidget.weatherwidget.MainActivity;
import com.go.weather.gowidget.weatherwidget.R;
import com.go.weather.gowidget.weatherwidget.adapter.LockScreenPagerAdapter;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.weather.WeatherEntity;
import com.go.weather.gowidget.weatherwidget.receiver.LockScreenReceiver;
import com.go.weather.gowidget.weatherwidget.utils.AppContextHelper;
import com.go.weather.gowidget.weatherwidget.utils.ExternalLinks;
import com.go.weather.gowidget.weatherwidget.utils.NotificationChecker;
import com.go.weather.gowidget.weatherwidget.utils.WeatherFormatter;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnPageActionListener;
import com.go.weather.gowidget.weatherwidget.weather.listeners.OnViewToggleListener;
import com.utility.DebugLog;

import java.util.List;

/**
 * The weather lock screen. While the lock screen is on, this service runs in the foreground and
 * shows the LockScreenPagerAdapter pages for the first saved address (with its cached weather) in
 * a full-screen overlay window over the lock screen. Every start shows the overlay again, and the
 * LockScreenReceiver registered here starts it each time the screen turns on or off. Sliding the
 * unlock bar hides the overlay; the service keeps running until it is stopped.
 */
public class ServiceLockScreen extends Service implements OnViewToggleListener, OnPageActionListener,
        LockScreenPagerAdapter.LockScreenListener {

    /**
     * Serves both as the foreground notification's id and as the request code of its
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = 1109;
    /**
     * Used by the builder on every version, but only O and later create a channel under this id.
     */
    private static final String CHANNEL_ID = "weather_lock_screen";

    private WindowManager windowManager;
    private LockScreenReceiver screenReceiver;
    /**
     * The overlay's root view while it is on screen, else null.
     */
    private View lockView;
    private ViewPager pager;
    private LockScreenPagerAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppContextHelper.wrap(newBase));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once here; both adding and removing the overlay window go through it.
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Comes first, so the service is in the foreground as soon as it exists.
        startInForeground();
        registerScreenReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start through startForegroundService must be answered with startForeground every time.
        startInForeground();
        showLockScreen();
        // START_STICKY asks the system to recreate the service after killing it; a restart may
        // pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, hence
        // the catch; the field is then cleared so it is not tried twice.
        if (screenReceiver != null) {
            try {
                unregisterReceiver(screenReceiver);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            screenReceiver = null;
        }
        // Removes the window while the service still exists, so the overlay and the adapter's tick
        // updates do not outlive it.
        hideLockScreen();
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    private void startInForeground() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on; NotificationCompat ignores the channel id on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.lock_screen_channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        // The same request code and flag on every start make the notification reuse one
        // PendingIntent that opens MainActivity.
        PendingIntent openApp = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_lock_screen)
                .setContentTitle(getString(R.string.lock_screen_notification_title))
                .setContentText(getString(R.string.lock_screen_notification_text))
                .setContentIntent(openApp)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        // Called on every start with the same id, so the notification is replaced in place rather
        // than added again.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Screen on/off can only be received by a receiver registered at runtime; it stays registered
     * while the service runs.
     */
    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new LockScreenReceiver();
        // Registered once per service instance; onDestroy unregisters it, so a recreated service
        // registers afresh.
        registerReceiver(screenReceiver, filter);
    }

    /**
     * Puts the overlay on screen for the first saved address, built afresh from its cached weather.
     * Nothing is shown while no address is saved, and an overlay already on screen is left as it is.
     */
    private void showLockScreen() {
        // Both screen-on and screen-off start the service, so this guard keeps a second start from
        // stacking another window.
        if (lockView != null) {
            return;
        }
        List<Address> addresses = ApplicationModules.getAddressList(this);
        // With no saved address nothing is built and lockView stays null, so the next start tries
        // again.
        if (addresses.isEmpty()) {
            return;
        }
        Address address = addresses.get(0);
        // The weather comes from the stored cache, not from the network, so the pages show what
        // was last saved for that address id.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
        try {
            // Inflated with no parent because the window manager becomes its parent in addView.
            View view = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
            pager = view.findViewById(R.id.vp_lock_screen);
            // The service is passed three times, once for each listener interface the adapter
            // calls back.
            adapter = new LockScreenPagerAdapter(this, weather, address.getFormatted_address(), this, this,
                    this, new NotificationChecker(this), pager);
            pager.setAdapter(adapter);
            // lockView is set only after addView succeeds, so a refused window leaves the service
            // in the not-shown state and nothing later tries to remove it.
            windowManager.addView(view, overlayParams());
            lockView = view;
        } catch (Exception e) {
            // Without the overlay permission the window is refused.
            DebugLog.loge(e);
            // Frees the adapter and pager built above, since with lockView still null nothing else
            // would release them.
            releasePager();
        }
    }

    /**
     * Takes the overlay off screen and lets go of its pages (their tick receiver included).
     */
    private void hideLockScreen() {
        // With no window shown this skips removal, so overlapping calls from onRefresh, the
        // buttons and onDestroy do no harm.
        if (lockView != null) {
            try {
                windowManager.removeView(lockView);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Cleared even when removal failed, so the next showLockScreen builds a new overlay.
            lockView = null;
        }
        // Runs whether or not a window was shown, which also covers a pager left over from a
        // failed show.
        releasePager();
    }

    private void releasePager() {
        if (adapter != null) {
            // Stops the adapter's time-tick updates before the adapter is dropped.
            adapter.unregisterTimeTick();
            adapter = null;
        }
        if (pager != null) {
            // Removing the adapter destroys the pages.
            pager.setAdapter(null);
            pager = null;
        }
    }

    /**
     * A full-screen window that shows over the lock screen: an application overlay from O on, a
     * system error window before.
     */
    @SuppressWarnings("deprecation")
    private WindowManager.LayoutParams overlayParams() {
        // On O and later TYPE_APPLICATION_OVERLAY is the window type apps may use for overlays;
        // either type needs the overlay permission.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        // No FLAG_NOT_FOCUSABLE is set, so the window takes touch and key input; TRANSLUCENT lets
        // the layout's transparent areas show what lies beneath.
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * The unlock bar was slid to its end (or the lock screen was turned off): the overlay goes.
     */
    @Override
    public void onRefresh() {
        hideLockScreen();
    }

    /**
     * A finger is on the unlock bar: the pager leaves the gesture to the bar.
     */
    @Override
    public void onHide() {
        holdPager();
    }

    /**
     * A finger is on an hourly list: the pager leaves the gesture to the list.
     */
    @Override
    public void onShow() {
        holdPager();
    }

    private void holdPager() {
        if (pager != null) {
            // Asks the pager and its parents not to intercept the current gesture; the request
            // ends with that gesture, so each new touch must ask again.
            pager.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * The camera, share and rate buttons leave the lock screen: the overlay goes and the chosen
     * screen opens. The settings dialog opening (true) and closing (false) needs nothing here.
     */
    @Override
    public void onViewToggled(View view, boolean newState) {
        // Any other view id, the settings dialog included, falls to default and changes nothing.
        switch (view.getId()) {
            case R.id.iv_camera_lock:
                // The overlay goes first so the screen about to open is not covered by it.
                hideLockScreen();
                openCamera();
                break;
            case R.id.iv_share_details_lock:
                hideLockScreen();
                ExternalLinks.shareApp(this);
                break;
            case R.id.iv_rate_details_lock:
                hideLockScreen();
                WeatherFormatter.rateApp(this);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the still-image camera; while the device is locked, its secure variant.
     */
    private void openCamera() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as unlocked, which picks the plain camera action.
        boolean locked = keyguardManager != null && keyguardManager.isKeyguardLocked();
        // The secure action exists from JELLY_BEAN_MR1 on; it opens the camera over the lock
        // screen without unlocking.
        String action = locked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE
                : MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA;
        Intent intent = new Intent(action);
        // A Service has no task of its own, so the activity needs a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }
}
