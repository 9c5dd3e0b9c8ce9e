/*
 * Replays a notification file through the listener in a Robolectric environment and prints, for
 * each line, what was spoken and which events were broadcast. Its static helpers are shared with
 * the tests: they build WhatsApp-style notifications, read the ongoing notification, run
 * Text_To_Speech with each intent the listener started, drain the listener's broadcasts and change
 * settings through the real preference screen. speak and events both consume what they report, so
 * a later call sees only newer output.
 */
package com.evvitro.voicenotificationsfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Robolectric is the phone. Run as
 * mvn -q test -Dtest=Phone -Dnotifications=FILE [-Dsettings=FILE] [-Dringer=normal|silent|vibrate]
 * It does the phone's part: creates the listener, sets the settings on MainActivity's screen,
 * posts WhatsApp's notifications, runs Text_To_Speech for each text the listener hands it
 * and completes the engine's init. The tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {

        // Created before any setting changes, so changes made on the screen reach it by broadcast
        // just as they do on a phone.
        MyAccessibilityService listener = Robolectric.buildService(MyAccessibilityService.class).create().get();
        System.out.println("ongoing: " + ongoing());

        if (System.getProperty("settings") != null) {

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Each line splits at its first "=", so a value may contain "="; "contatti = Marco,
            // Sara" sets contatti to "Marco, Sara". Lines without "=" are skipped.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("settings")))) {
                if (line.contains("=")) {
                    set(activity, line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                }
            }
            PreferenceScreen screen = activity.getPreferenceScreen();
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference p = screen.getPreference(i);
                // Every row must be a checkbox or a text entry; any other kind fails the cast.
                Object value = p instanceof CheckBoxPreference ? ((CheckBoxPreference) p).isChecked() : ((EditTextPreference) p).getText();
                System.out.println("setting: " + p.getKey() + " = " + value);
            }
            System.out.println("ongoing: " + ongoing());

        }

        // Any value but silent or vibrate, including no property, gives normal.
        String ringer = System.getProperty("ringer", "normal");
        ((AudioManager) application().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(ringer.equals("silent")
                ? AudioManager.RINGER_MODE_SILENT : ringer.equals("vibrate") ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("notifications")))) {

            System.out.println("posted: " + line);
            // Tab-separated: title first, then the texts, so "Famiglia\tx\tAnna @ Famiglia: ci
            // sono" posts two text lines. A line that is exactly "removed" reports a removal
            // instead.
            String[] fields = line.split("\t");
            if (line.equals("removed")) {
                listener.onNotificationRemoved(whatsapp("", ""));
            } else {
                listener.onNotificationPosted(whatsapp(fields[0], Arrays.copyOfRange(fields, 1, fields.length)));
            }
            // Printed right after each line so the output pairs with the line that caused it.
            for (String spoken : speak()) System.out.println("spoken: " + spoken);
            for (String event : events()) System.out.println("event: " + event.replace("\n", " | "));

        }

    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    static StatusBarNotification whatsapp(String title, String... texts) {
        return notification("com.whatsapp", title, texts);
    }

    /** A notification as WhatsApp posts it: more than one text goes to android.textLines. */
    static StatusBarNotification notification(String pkg, String title, String... texts) {
        Notification n = new Notification();
        n.extras.putCharSequence("android.title", title);
        // read("Marco", (String) null) passes one null text, which lands in android.text as null;
        // zero texts give an empty android.textLines.
        if (texts.length == 1) {
            n.extras.putCharSequence("android.text", texts[0]);
        } else {
            n.extras.putCharSequenceArray("android.textLines", texts);
        }
        // Id and post time do not vary with the content; only package, title and texts differ
        // between posts.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The listener's ongoing notification, as `title | text`, or none. */
    static String ongoing() {
        // A cancelled or never-shown notification gives null, reported as "none".
        Notification n = shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MyAccessibilityService.id_foreground);
        return n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Runs Text_To_Speech with every intent the listener started, completes the engine's init, returns what it spoke. */
    static List<String> speak() {
        ServiceController<Text_To_Speech> tts = null;
        int startId = 0;
        // One service instance takes every queued start, and start ids rise from 1, so the last
        // utterance's id matches the latest start.
        for (Intent call; (call = shadowOf(application()).getNextStartedService()) != null; ) {
            if (tts == null) tts = Robolectric.buildService(Text_To_Speech.class, call).create();
            tts.withIntent(call).startCommand(0, ++startId);
        }
        // No started intent means the listener asked for nothing to be spoken.
        if (tts == null) return new ArrayList<>();
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Success is reported here by hand, which releases the texts the service held; idling then
        // runs the utterance callbacks so stopSelf happens before destroy.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        tts.destroy();
        // Read from the engine's shadow after destroy, which still holds the list.
        return shadowOf(engine).getSpokenTextList();
    }

    /** The notification_event of each NOTIFICATION_LISTENER_SERVICE broadcast since the last call. */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent i : shadowOf(application()).getBroadcastIntents()) {
            // Only this action counts, but the clear below drops every broadcast.
            if (i.getAction().equals("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE")) events.add(i.getStringExtra("notification_event"));
        }
        shadowOf(application()).clearBroadcastIntents();
        return events;
    }

    /** Sets an entry on the settings screen as a user does: a tap on its row, and for a text its dialog's OK. */
    static void set(MainActivity activity, String key, String value) {
        Preference p = activity.findPreference(key);
        // A checkbox already in the wanted state is left alone, since a tap would flip it; any
        // value other than "true", ignoring case, means unchecked.
        if (p instanceof CheckBoxPreference && ((CheckBoxPreference) p).isChecked() == Boolean.parseBoolean(value)) return;
        ListView list = activity.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matched by identity, so the click lands on the row bound to this preference.
            if (list.getAdapter().getItem(i) == p) list.performItemClick(null, i, i);
        }
        // The tap opened the dialog; OK sends the text through the preference's change handling
        // and saves it.
        if (p instanceof EditTextPreference) {
            ((EditTextPreference) p).getEditText().setText(value);
            ((AlertDialog) ((EditTextPreference) p).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Delivers any broadcast the change sent before the caller checks its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
