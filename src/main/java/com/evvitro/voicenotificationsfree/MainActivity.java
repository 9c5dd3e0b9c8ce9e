/*
 * Shows the settings screen built from the preferences resource, and when the "abilitanotifiche"
 * switch changes it broadcasts a command asking the notification listener to create or cancel its
 * ongoing notification.
 */
package com.evvitro.voicenotificationsfree;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class MainActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // The cast to Boolean needs this key to hold a checkbox-style value, and returning true
        // lets the new value be saved.
        findPreference("abilitanotifiche").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER");
                i.putExtra("command", (Boolean) newValue ? "creanotifica" : "cancellanotifica");
                sendBroadcast(i);

                return true;

            }

        });

    }

}
