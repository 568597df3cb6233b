/*
 * Sets up process-wide services when the app starts and keeps a few static flags that other code
 * reads. onCreate stores this object as the shared instance. If the app's resources are present,
 * it then registers the job creator, sets the preference mode, and initialises and starts the news
 * and widget managers. getRequestQueue creates one Volley queue on first use and reuses it
 * afterwards. addToRequestQueue tags each request before handing it to that queue.
 */
package com.go.weather.gowidget.weatherwidget;

import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobManager;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.jobs.AppJobCreator;
import com.go.weather.gowidget.weatherwidget.news.NewsManager;
import com.go.weather.gowidget.weatherwidget.utils.NotificationScheduler;
import com.go.weather.gowidget.weatherwidget.widgets.WidgetManager;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class BaseApplication extends MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();
    public static boolean mainActivityCreated = false;
    private static BaseApplication instance = null;
    /**
     * Static, so it is shared across the process. Only markMainResumed and clearMainResumed change
     * it, and it starts false.
     */
    private static boolean mainResumed;
    private RequestQueue requestQueue;

    public static boolean isMainResumed() {
        return mainResumed;
    }

    public static void markMainResumed() {
        mainResumed = true;
    }

    public static void clearMainResumed() {
        mainResumed = false;
    }

    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // Uses the application context, so the queue is not tied to an activity. It is built once
        // and shared by every later request.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so every request carries a tag that Volley's
        // cancelAll(tag) can match.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any initialisation, so getInstance returns this object from this point on.
        instance = this;
        if (!isAppBeingReplaced()) {
            // JobManager.create must run before any job is scheduled or run. Registering the
            // creator here lets stored jobs be built when they fire.
            JobManager.create(this).addJobCreator(new AppJobCreator());
            SharedPreference.setPreferenceMode(this, SharedPreference.PreferenceMode.MODE_PRIVATE);
            NewsManager.init(this);
            NewsManager.start(this);
            WidgetManager.init(this);
            WidgetManager.start(this);
            // The ongoing notification is restored here only when the preference is on and the
            // device runs below Android O (API 26).
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                NotificationScheduler.showOngoingNotification(this);
            }
        }
    }

    // Resources are missing while the app is being replaced; the process is killed in that case.
    private boolean isAppBeingReplaced() {
        if (getResources() != null) {
            return false;
        }
        DebugLog.loge("app is replacing...kill");
        android.os.Process.killProcess(android.os.Process.myPid());
        return true;
    }
}
