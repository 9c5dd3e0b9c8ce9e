/*
 * Opens the settings screen after the listener exists and checks three things: the stored
 * preferences equal exactly the expected defaults, toggling "abilitanotifiche" on the screen hides
 * and restores the listener's ongoing notification, and a text entry is saved through its dialog.
 */
package com.evvitro.voicenotificationsfree;

import static com.evvitro.voicenotificationsfree.Phone.application;
import static com.evvitro.voicenotificationsfree.Phone.ongoing;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theScreenListsEverySettingWithTheListenersDefaultsAndDrivesTheOngoingNotification() {
        // The listener must exist so the broadcast sent by the switch reaches something that
        // cancels or shows the notification.
        Robolectric.buildService(MyAccessibilityService.class).create();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Map<String, Object> defaults = new TreeMap<>();
        for (String key : new String[] {"notificheonoff", "abilitanotifiche", "notifiche audio", "pronuncia testo", "notifiche audio gruppi", "pronuncia testo gruppi", "mute", "mutephone"}) {
            defaults.put(key, true);
        }
        for (String key : new String[] {"escludi contatti", "escludi gruppi", "ismute"}) defaults.put(key, false);
        defaults.put("contatti", "");
        defaults.put("gruppi", "");
        // Both sides are TreeMaps, so order does not matter but any missing, extra or differently
        // typed key fails.
        assertEquals(defaults, new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(application()).getAll()));

        // Phone.set taps the row, so the change passes through MainActivity's listener and its
        // broadcast.
        Phone.set(activity, "abilitanotifiche", "false");
        assertEquals("none", ongoing());
        Phone.set(activity, "abilitanotifiche", "true");
        assertEquals("Voice Notifications Free | Lettura dei messaggi di WhatsApp attiva", ongoing());
        Phone.set(activity, "contatti", "Marco");
        assertEquals("Marco", PreferenceManager.getDefaultSharedPreferences(application()).getString("contatti", null));
    }

}
