/*
 * Drives LockScreenReceiver directly with a screen-on intent in three states of the shared
 * preferences and audio mode, checking what it stops, starts or asks for. A new receiver is built
 * for each call, so each result depends only on the application's saved state and the audio
 * manager. The audio focus listener is taken from the shadow's last focus request and called by
 * hand, which plays the system's answer to that request.
 */
package com.go.weather.gowidget.weatherwidget.receiver;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.go.weather.gowidget.weatherwidget.AppTestBase;
import com.go.weather.gowidget.weatherwidget.database.ApplicationModules;
import com.go.weather.gowidget.weatherwidget.database.PreferenceHelper;
import com.go.weather.gowidget.weatherwidget.models.location.Address;
import com.go.weather.gowidget.weatherwidget.models.location.Geometry;
import com.go.weather.gowidget.weatherwidget.models.location.Location;
import com.go.weather.gowidget.weatherwidget.service.ServiceLockScreen;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LockScreenReceiverTest extends AppTestBase {

    @Test
    public void turnedOffOrDuringACallTheLockScreenStandsAsideAndWithoutAPlaceNothingStarts() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Intent screenOn = new Intent(Intent.ACTION_SCREEN_ON);

        // Turned off: the lock screen is stopped at once.
        new LockScreenReceiver().onReceive(app, screenOn);
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // With the lock screen turned off, the receiver stops the service without asking for audio
        // focus, so there is no focus request yet.
        assertNull(shadowOf(audio).getLastAudioFocusRequest());

        // On, but no place saved yet: nothing to show.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        new LockScreenReceiver().onReceive(app, screenOn);
        // Gaining focus is the path that would start the service, but with no saved address the
        // next assertion shows that nothing is started.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(shadowOf(app).getNextStartedService());

        // A call rings and takes the focus for a while: the lock screen goes.
        Address place = new Address();
        place.setFormatted_address("Lima, Peru");
        place.setGeometry(new Geometry(new Location(-12.05, -77.04)));
        ApplicationModules.addAddress(app, place);
        // Ringtone mode makes a call appear to be under way. The stop that follows the transient
        // focus loss is not seen at once, so the test polls for it with await.
        audio.setMode(AudioManager.MODE_RINGTONE);
        new LockScreenReceiver().onReceive(app, screenOn);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A one-slot array lets the lambda keep the intent it polled, because a lambda can only
        // capture effectively final locals.
        Intent[] stopped = new Intent[1];
        await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(ServiceLockScreen.class.getName(), stopped[0].getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
