/*
 * Drives the notification listener with WhatsApp-style posts and checks two outputs: the texts
 * Text_To_Speech is asked to speak, gathered by Phone.speak, and the NOTIFICATION_LISTENER_SERVICE
 * broadcasts, gathered by Phone.events. The listener is created lazily on the first read, so
 * preferences set before it are in place at creation. The cases cover the phrasing for contacts
 * and groups, dropped durations, skipped calls and summaries, read-once memory, exclusion lists,
 * per-kind switches, ringer muting and the commands accepted by broadcast.
 */
package com.evvitro.voicenotificationsfree;

import static com.evvitro.voicenotificationsfree.Phone.application;
import static com.evvitro.voicenotificationsfree.Phone.events;
import static com.evvitro.voicenotificationsfree.Phone.ongoing;
import static com.evvitro.voicenotificationsfree.Phone.speak;
import static com.evvitro.voicenotificationsfree.Phone.whatsapp;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    /**
     * Kept between calls so later reads and onNotificationRemoved reach the same instance.
     */
    private MyAccessibilityService listener;

    private MyAccessibilityService start() {
        return listener = Robolectric.buildService(MyAccessibilityService.class).create().get();
    }

    /**
     * Booleans and strings use separate editor methods; any other type fails the String cast.
     */
    private void set(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(application()).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(application()).edit().putString(key, (String) value).commit();
        }
    }

    /** Posts a WhatsApp notification and returns what Text_To_Speech spoke of it. */
    private List<String> read(String title, String... texts) {
        // Created on first use only, so settings made earlier in the test apply from the start.
        if (listener == null) start();
        listener.onNotificationPosted(whatsapp(title, texts));
        // speak drains the started services, so each read returns only what this post caused.
        return speak();
    }

    private void command(String command) {
        // The same action MainActivity sends; idling the main looper delivers it before the next
        // assertion.
        Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER");
        i.putExtra("command", command);
        application().sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theListenerShowsItsOngoingNotificationUnlessSwitchedOff() {
        start();
        // The notification must be ongoing and open MainActivity when tapped.
        Notification n = shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("default_channel_id", n.getChannelId());
        assertEquals("Voice Notifications Free | Lettura dei messaggi di WhatsApp attiva", ongoing());
        assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        for (String key : asList("abilitanotifiche", "notificheonoff")) {
            // Each round cancels the previous notification, turns both switches on, turns one off
            // and creates a fresh listener, which must then show nothing.
            command("cancellanotifica");
            set("abilitanotifiche", true);
            set("notificheonoff", true);
            set(key, false);
            start();
            assertEquals(key, "none", ongoing());
        }
    }

    @Test
    public void aContactsMessageIsReadAndBroadcast() {
        assertEquals(asList("Messaggio da Marco .. Ciao, come stai?"), read("Marco", "Ciao, come stai?"));
        // The broadcast is limited to this app's package and carries title and text joined by a
        // newline.
        assertEquals(application().getPackageName(), shadowOf(application()).getBroadcastIntents().get(0).getPackage());
        assertEquals(asList("Marco\nCiao, come stai?"), events());
    }

    @Test
    public void voiceVideoAndAudioMessagesDropTheirLength() {
        // A trailing "(m:ss)" length is dropped from voice, video and audio messages, in groups
        // after the sender prefix too.
        assertEquals(asList("Messaggio da Marco .. Messaggio vocale"), read("Marco", "Messaggio vocale (0:05)"));
        assertEquals(asList("Messaggio da Marco .. Video"), read("Marco", "Video (0:12)"));
        assertEquals(asList("Messaggio dal gruppo Famiglia .. Luca: Messaggio vocale"), read("Famiglia", "Luca: Messaggio vocale (0:05)"));
        // With several text lines only the last is read, even when the others are just filler like
        // "x".
        assertEquals(asList("Messaggio dal gruppo  Famiglia . Anna  . Audio"), read("Famiglia", "x", "Anna @ Famiglia: Audio (0:07)"));
    }

    @Test
    public void aGroupsMessageIsRead() {
        assertEquals(asList("Messaggio dal gruppo Famiglia .. Luca: a cena alle otto"), read("Famiglia", "Luca: a cena alle otto"));
        assertEquals(asList("Famiglia\nLuca: a cena alle otto"), events());
    }

    @Test
    public void aSenderAtGroupLineIsReadGroupFirst() {
        // "Anna @ Famiglia: ci sono" is split at "@" and the first colon without trimming, which
        // gives " Famiglia . Anna  . ci sono" when spoken and " Famiglia Anna \nci sono" as the
        // event.
        assertEquals(asList("Messaggio dal gruppo  Famiglia . Anna  . ci sono"), read("Famiglia", "Luca @ Famiglia: vengo", "Anna @ Famiglia: ci sono"));
        assertEquals(asList(" Famiglia Anna \nci sono"), events());
        // Only the first colon separates sender and message, so "nota: scrivi a ..." stays whole;
        // a contact's single text containing "@" is not read at all.
        assertEquals(asList("Messaggio dal gruppo  Famiglia . Anna  . nota: scrivi a luca@example.com"), read("Famiglia", "x", "Anna @ Famiglia: nota: scrivi a luca@example.com"));
        assertEquals(emptyList(), read("Marco", "scrivimi a marco@example.com"));
    }

    @Test
    public void callsAndWhatsAppsSummariesAreNotRead() {
        // Incoming calls, missed video calls, WhatsApp's own summary and a null text produce
        // neither speech nor broadcast.
        assertEquals(emptyList(), read("Chiamata in arrivo", "Marco"));
        assertEquals(emptyList(), read("Marco", "Videochiamata persa"));
        assertEquals(emptyList(), read("WhatsApp", "3 messaggi da 2 chat"));
        assertEquals(emptyList(), read("Marco", (String) null));
        assertEquals(emptyList(), events());
    }

    @Test
    public void aMessageIsReadOnceUntilWhatsAppsNotificationIsRemoved() {
        // The same title and text is read only once; after one removal both the contact's and the
        // group's message are read again, though only Marco's notification was removed.
        assertEquals(1, read("Marco", "Ciao, come stai?").size());
        assertEquals(emptyList(), read("Marco", "Ciao, come stai?"));
        assertEquals(1, read("Famiglia", "x", "Anna @ Famiglia: ci sono").size());
        assertEquals(emptyList(), read("Famiglia", "x", "Anna @ Famiglia: ci sono"));

        listener.onNotificationRemoved(whatsapp("Marco", "Ciao, come stai?"));
        assertEquals(1, read("Marco", "Ciao, come stai?").size());
        assertEquals(1, read("Famiglia", "x", "Anna @ Famiglia: ci sono").size());
    }

    @Test
    public void nameOnlyFollowsTheContactsAndTheGroupsSwitch() {
        set("pronuncia testo", false);
        assertEquals(asList("Messaggio da Marco"), read("Marco", "Ciao"));
        assertEquals(asList("Messaggio dal gruppo Famiglia .. Luca: ciao"), read("Famiglia", "Luca: ciao"));

        set("pronuncia testo", true);
        set("pronuncia testo gruppi", false);
        assertEquals(asList("Messaggio da Marco .. Ciao!"), read("Marco", "Ciao!"));
        assertEquals(asList("Messaggio dal gruppo Famiglia"), read("Famiglia", "Luca: ciao!"));
        // The name-only form of a "Sender @ Group" line still names the sender.
        assertEquals(asList("Messaggio dal gruppo  Famiglia . Anna "), read("Famiglia", "x", "Anna @ Famiglia: ci sono"));
    }

    @Test
    public void excludedContactsAndGroupsAreNotReadButStillBroadcast() {
        set("escludi contatti", true);
        set("contatti", "Marco, Sara");
        set("escludi gruppi", true);
        set("gruppi", "Famiglia");
        // "contatti" is a comma-separated list; listed names are neither read nor skipped from the
        // broadcast, while unlisted contacts and groups read normally.
        assertEquals(emptyList(), read("Marco", "Ciao"));
        assertEquals(emptyList(), read("Famiglia", "Luca: ciao"));
        assertEquals(emptyList(), read("Famiglia", "x", "Anna @ Famiglia: ci sono"));
        assertEquals(asList("Marco\nCiao", "Famiglia\nLuca: ciao", " Famiglia Anna \nci sono"), events());

        assertEquals(asList("Messaggio da Luca .. Buongiorno"), read("Luca", "Buongiorno"));
        assertEquals(asList("Messaggio dal gruppo Lavoro .. Luca: riunione"), read("Lavoro", "Luca: riunione"));
    }

    @Test
    public void contactsOrGroupsSilencedAreNotReadButStillBroadcast() {
        set("notifiche audio", false);
        // "notifiche audio" silences contacts only and "notifiche audio gruppi" groups only; all
        // five posts still broadcast.
        assertEquals(emptyList(), read("Marco", "Ciao"));
        assertEquals(1, read("Famiglia", "Luca: ciao").size());

        set("notifiche audio", true);
        set("notifiche audio gruppi", false);
        assertEquals(1, read("Marco", "Ciao!").size());
        assertEquals(emptyList(), read("Famiglia", "Luca: ciao!"));
        assertEquals(emptyList(), read("Famiglia", "x", "Anna @ Famiglia: ci sono"));
        assertEquals(5, events().size());
    }

    @Test
    public void muteSilencesReadingButNotTheBroadcast() {
        AudioManager am = (AudioManager) application().getSystemService(Context.AUDIO_SERVICE);
        // With "mute" on, silent and vibrate modes stop reading; in normal mode "ismute" stops it
        // while "mutephone" is on; every post still broadcasts.
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(emptyList(), read("Marco", "Uno"));
        am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(emptyList(), read("Marco", "Due"));
        set("mute", false);
        assertEquals(1, read("Marco", "Tre").size());

        am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        set("ismute", true);
        assertEquals(emptyList(), read("Marco", "Quattro"));
        set("mutephone", false);
        assertEquals(1, read("Marco", "Cinque").size());
        assertEquals(5, events().size());
    }

    @Test
    public void theMasterSwitchAndOtherAppsLeaveNothing() {
        start();
        // A post from another package produces nothing, and with "notificheonoff" off even
        // WhatsApp's posts leave no speech or broadcast.
        listener.onNotificationPosted(Phone.notification("com.example.chat", "Marco", "Ciao"));
        set("notificheonoff", false);
        assertEquals(emptyList(), read("Marco", "Ciao"));
        assertEquals(emptyList(), events());
    }

    @Test
    public void commandsRemoveShowAndList() {
        start();
        // "list" is answered with a single broadcast whose event is "canc".
        command("cancellanotifica");
        assertEquals("none", ongoing());
        command("creanotifica");
        assertEquals("Voice Notifications Free | Lettura dei messaggi di WhatsApp attiva", ongoing());
        command("list");
        assertEquals(asList("canc"), events());
    }

}
