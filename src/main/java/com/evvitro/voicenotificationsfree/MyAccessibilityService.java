/*
 * Listens to posted WhatsApp notifications and takes the title and latest text line of each. It
 * drops call and system notices, and for each new message asks the Text_To_Speech service to read
 * an announcement aloud and broadcasts the sender and text inside the app. onCreate must run
 * first: it fills the static prefs that onNotificationPosted reads, registers a command receiver
 * and may start an ongoing foreground notification. Each posted message first refreshes the time
 * fields and the mute flag. It is then checked against history strings kept in SharedPreferences,
 * which onNotificationRemoved resets so that repeated texts become speakable again.
 */
package com.evvitro.voicenotificationsfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class MyAccessibilityService extends NotificationListenerService {

    /**
     * Registered in onCreate and unregistered in onDestroy; both calls use this same instance, so
     * it must stay assigned for the life of the service.
     */
    private NLServiceReceiver servicereciver;

    public int notify = 11;
    /**
     * Set in onCreate; showNotification fetches its own NotificationManager rather than using this
     * field.
     */
    public NotificationManager nManager = null;

    /**
     * Id passed to startForeground; the ongoing notification is posted under it, and
     * stopForeground(true) in the receiver removes it.
     */
    public static final int id_foreground = 100;
    /**
     * Static, so the nested receiver and every callback share the one instance assigned in
     * onCreate; until onCreate runs it holds null.
     */
    public static SharedPreferences prefs;

    /**
     * Title and text of the WhatsApp notification being handled; overwritten on every post, so
     * they only describe the most recent one.
     */
    public static String contatto, testo;
    /**
     * Last entries appended to the group-sender history and the plain history;
     * onNotificationRemoved empties both.
     */
    public static String text1 = "", text2 = "";
    /**
     * In-memory copies of the two history strings, reloaded from prefs at the start of every
     * handled notification; each is a concatenation of earlier texts that contains() checks
     * against to skip repeats.
     */
    public static String testoprovvisorio = "", testoprovvisorio1 = "";
    /**
     * Filled by tempo(): giorno and mese hold Italian day and month names, orachiamata the time of
     * day, data the day of the month and anno the year.
     */
    public String giorno;
    public static String mese;
    public static String orachiamata;
    public static int data;
    public static int anno;
    /**
     * Last announcement handed to the speech service; rebuilt before every textToSpeeck call.
     */
    public static String whatsapp = "";

    /**
     * Set by verifica() on each post; when true no announcement is spoken, but the broadcast and
     * the history update still happen.
     */
    public static boolean mute;

    @Override
    public void onCreate() {

        super.onCreate();

        servicereciver = new NLServiceReceiver();

        IntentFilter filter = new IntentFilter();
        // Only this action reaches NLServiceReceiver; it differs from the
        // NOTIFICATION_LISTENER_SERVICE action the service broadcasts on, so the service does not
        // receive its own events.
        filter.addAction("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER");
        registerReceiver(servicereciver, filter);

        // Must be assigned before any notification arrives, because onNotificationPosted and the
        // helper methods read prefs directly.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Both switches default to true, so a fresh install shows the ongoing notification; with
        // either off it is skipped here, though a later 'creanotifica' command still shows it.
        if (prefs.getBoolean("abilitanotifiche", true) && prefs.getBoolean("notificheonoff", true)) {

            showNotification();

        }

    }

    private void showNotification() {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; on older releases NotificationCompat
        // ignores the channel id set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Objects.requireNonNull(notificationManager);
            // Created only once; if the channel already exists, calling createNotificationChannel
            // again would not change its importance or sound, so the existing settings are kept.
            if (notificationManager.getNotificationChannel("default_channel_id") == null) {

                // Low importance together with the disabled lights, vibration and sound lets the
                // ongoing notification sit in the shade silently.
                NotificationChannel notificationChannel = new NotificationChannel("default_channel_id", "Default Channel", NotificationManager.IMPORTANCE_LOW);

                notificationChannel.enableLights(false);
                notificationChannel.setLightColor(Color.GREEN);
                notificationChannel.enableVibration(false);
                notificationChannel.setDescription("no sound");
                notificationChannel.setSound(null, null);
                notificationChannel.setShowBadge(false);

                notificationManager.createNotificationChannel(notificationChannel);

            }

        }

        // Tapping the notification opens MainActivity; SINGLE_TOP reuses the activity when it is
        // already on top instead of stacking another copy.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,PendingIntent.FLAG_ONE_SHOT);
        // The drawable is decoded at full size and then scaled to 128x128 without filtering for
        // the large icon; the small icon uses the same resource id directly.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.scimmia);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setTicker(getString(R.string.app_name))
                .setContentText(getString(R.string.txtnotifiche))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.scimmia)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true) .setChannelId("default_channel_id")
                .setAutoCancel(false)
                .build();

        // These flags keep the notification from being swiped away or removed by clear-all,
        // matching setOngoing(true) on the builder.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        // Promotes the service to the foreground under id_foreground; calling this again, for
        // example from the 'creanotifica' command, replaces the same notification rather than
        // adding another.
        startForeground(id_foreground, notification);


    }

    /**
     * Pairs with the registration in onCreate; unregistering a receiver that is not registered
     * throws IllegalArgumentException, so the two must stay matched.
     */
    public void onDestroy() {

        super.onDestroy();
        unregisterReceiver(servicereciver);


    }

    /**
     * Keeps the superclass start behaviour; no extras of the start intent are read.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Handles a post in stages: master switch, package check, time and mute refresh, history
     * reload, title and text extraction, and the call-notice filter. It then takes one of three
     * routes by the shape of the text: 'sender: message' under a group title, 'sender @ group:
     * message', or a plain one-to-one message. Every route that accepts a message broadcasts it
     * and appends it to a history string, whether or not it was spoken.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        // Master switch; when it is off, posted notifications are ignored entirely, history
        // included.
        if (prefs.getBoolean("notificheonoff", true)) {


            // Only notifications whose package is exactly com.whatsapp are handled.
            if (sbn.getPackageName().equals("com.whatsapp")) {


                // tempo and verifica run before any parsing so that the time fields and the mute
                // flag describe this notification.
                tempo();

                verifica();

                // The keys end in a space, and every read and write uses the same spelling; the
                // default is the key text itself, so a history that was never written still holds
                // that placeholder string.
                testoprovvisorio = prefs.getString("testoprovvisorio ", "testoprovvisorio ");
                testoprovvisorio1 = prefs.getString("testoprovvisorio1 ", "testoprovvisorio1 ");

                // Used as the group name by the group routes and as the sender by the plain route.
                contatto = sbn.getNotification().extras.getCharSequence("android.title").toString();

                CharSequence[] righe;
                // Bundled notifications carry several lines in textLines; otherwise android.text
                // is used, with an empty string when it is absent.
                righe = sbn.getNotification().extras.getCharSequenceArray("android.textLines");

                if (righe == null) {

                    testo = Objects.toString(sbn.getNotification().extras.getCharSequence("android.text"), "");

                } else {

                    // Only the last line is taken, so earlier lines of a bundled notification are
                    // never announced from this post.
                    testo = righe[righe.length - 1].toString();

                }

                // Rejects the post when the title contains any of the call or WhatsApp strings, or
                // the text contains any of the incoming-call, call, ongoing-video-call or
                // video-sending strings. All are case-insensitive substring checks, so a message
                // that merely quotes one of those words is dropped too.
                if (!contatto.toLowerCase().contains(getString(R.string.chiamata_in_arrivo).toLowerCase()) && !contatto.toLowerCase().contains(getString(R.string.chiamata_vocale_persa).toLowerCase()) && !contatto.toLowerCase().contains(getString(R.string.chiamate_vocali_perse).toLowerCase()) && !contatto.toLowerCase().contains(getString(R.string.videochiamata_persa).toLowerCase()) && !contatto.toLowerCase().contains(getString(R.string.videochiamate_perse).toLowerCase()) && !contatto.toLowerCase().contains(getString(R.string.videochiamata_in_arrivo).toLowerCase()) && !contatto.toLowerCase().contains(getString(R.string.chiamate_perse).toLowerCase()) && !contatto.toLowerCase().contains(getString(R.string.whatsapp).toLowerCase()) && !testo.toLowerCase().contains(getString(R.string.videochiamata_in_arrivo).toLowerCase()) && !testo.toLowerCase().contains(getString(R.string.chiamata_in_arrivo).toLowerCase()) && !testo.toLowerCase().contains(getString(R.string.chiamata_in).toLowerCase()) && !testo.toLowerCase().contains(getString(R.string.chiamata).toLowerCase()) && !testo.toLowerCase().contains(getString(R.string.videochiamata_in_corso).toLowerCase()) && !testo.toLowerCase().contains(getString(R.string.invio_video).toLowerCase())) {

                    // Group route: text such as 'Anna: hello' under a group title. The title is
                    // spoken as the group and the whole text, sender prefix included, as the
                    // message. Titles containing 'WhatsApp' fall through to the later routes.
                    if (testo.contains(": ") && !testo.contains("@") && !contatto.contains("WhatsApp")) {

                        // Substring check against everything stored so far: 'Anna: hi' is skipped
                        // once 'Anna: hi there ' is in the history.
                        if (!testoprovvisorio.contains(testo)) {

                            // Group exclusions are one free-text string; a group counts as
                            // excluded when the lowercased list contains the lowercased title
                            // anywhere inside it.
                            String esclusioni = prefs.getString("gruppi", getString(R.string.escludi_gruppi_custom));

                            // Voice messages are detected by the voice-message string followed by
                            // ' (0', i.e. a duration starting with zero. For example, text 'X
                            // (0:05)' has length 8, and substring(0, 1) keeps 'X'.
                            if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " (0")) {

                                // drop the trailing duration, e.g. " (0:05)"
                                String testoBreve = testo.substring(0, testo.length() - 7);

                                // Speaking needs the phone not muted and group audio on; with
                                // 'escludi gruppi' off, every group is announced.
                                if (!mute && prefs.getBoolean("notifiche audio gruppi", true)) {

                                    if (prefs.getBoolean("escludi gruppi", false)) {

                                        if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                            // 'pronuncia testo gruppi' decides whether the message
                                            // is read after the group name or only the group name
                                            // is announced.
                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testoBreve;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    } else {

                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testoBreve;

                                            textToSpeeck(whatsapp);

                                        } else {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;

                                            textToSpeeck(whatsapp);

                                        }

                                    }

                                }

                                // Broadcast limited to this app's own package, carrying 'title
                                // newline text' in notification_event; it is sent even when the
                                // announcement was muted or excluded.
                                Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                i.setPackage(getPackageName());
                                i.putExtra("notification_event", contatto + "\n" + testoBreve);
                                sendBroadcast(i);

                                // The full text, not testoBreve, is appended with a trailing
                                // space, so a repost of the same message and duration is caught by
                                // the history check.
                                text2 = testo + " ";

                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background, so the next notification already reads
                                // the new history.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                editor.apply();

                            } else if (testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " (0") || testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " (0")) {

                                // drop the trailing duration, e.g. " (0:05)"
                                String testoBreve = testo.substring(0, testo.length() - 7);

                                // Video and audio attachments use the same ' (0' duration test,
                                // seven-character trim and speaking rules as voice messages; only
                                // the detected string differs.
                                if (!mute && prefs.getBoolean("notifiche audio gruppi", true)) {

                                    if (prefs.getBoolean("escludi gruppi", false)) {

                                        if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testoBreve;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    } else {

                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testoBreve;

                                            textToSpeeck(whatsapp);

                                        } else {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;

                                            textToSpeeck(whatsapp);

                                        }

                                    }
                                }

                                Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                i.setPackage(getPackageName());
                                i.putExtra("notification_event", contatto + "\n" + testoBreve);
                                sendBroadcast(i);

                                text2 = testo + " ";

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                editor.apply();

                            } else {
                                // Plain text in a group: the whole text is spoken without
                                // trimming.
                                if(!mute){

                                    if (prefs.getBoolean("notifiche audio gruppi", true)) {

                                        if (prefs.getBoolean("escludi gruppi", false)) {

                                            if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                                if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                                    whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testo;

                                                    textToSpeeck(whatsapp);

                                                } else {

                                                    whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;

                                                    textToSpeeck(whatsapp);

                                                }

                                            }

                                        } else {

                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto + " .. " + testo;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + contatto;

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    }

                                }

                                Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                i.setPackage(getPackageName());
                                i.putExtra("notification_event", contatto + "\n" + testo);
                                sendBroadcast(i);

                                text2 = testo + " ";

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                editor.apply();

                            }

                        }

                    } else if (testo.contains("@") && testo.substring(testo.indexOf("@")).contains(": ")) {

                        // Handles text such as 'Anna @ Family: hi'. Splitting once on the first
                        // '@' gives 'Anna ' and ' Family: hi'; splitting the rest once on the
                        // first ': ' gives ' Family' and 'hi'. The condition above guarantees both
                        // separators exist, so index 1 is present in each array.
                        String[] dasplittare = testo.split("@", 2);

                        String[] dasplittare1 = dasplittare[1].split(": ", 2);

                        // This route keeps its own history and checks only the message part, 'hi'
                        // in the example, so the same words from another sender or group are also
                        // skipped.
                        if (!testoprovvisorio1.contains(dasplittare1[1])) {

                            String esclusioni = prefs.getString("gruppi", getString(R.string.escludi_gruppi_custom));

                            if (dasplittare1[1].toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " (0")) {

                                // drop the trailing duration, e.g. " (0:05)"
                                String testoBreve = dasplittare1[1].substring(0, dasplittare1[1].length() - 7);

                                if (!mute && prefs.getBoolean("notifiche audio gruppi", true)) {

                                    if (prefs.getBoolean("escludi gruppi", false)) {

                                        // The group part keeps a leading space from the split, so
                                        // it is trimmed before the exclusion lookup; the spoken
                                        // text keeps it untrimmed.
                                        if (!esclusioni.toLowerCase().contains(dasplittare1[0].trim().toLowerCase())) {

                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                                // Announced as group, sender, then message: for the
                                                // example, ' Family', 'Anna ' and 'hi' follow the
                                                // group string, separated by ' . '.
                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0] + " . " + testoBreve;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0];

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    } else {

                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0] + " . " + testoBreve;

                                            textToSpeeck(whatsapp);

                                        } else {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0];

                                            textToSpeeck(whatsapp);

                                        }

                                    }

                                }

                                // The broadcast puts 'group sender' on the first line and the
                                // trimmed message on the second.
                                Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                i.setPackage(getPackageName());
                                i.putExtra("notification_event", dasplittare1[0] + " " + dasplittare[0] + "\n" + testoBreve);
                                sendBroadcast(i);

                                // The whole original text is appended with no separator between
                                // entries, unlike the plain history.
                                text1 = testo;

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("testoprovvisorio1 ", testoprovvisorio1 + text1);
                                editor.apply();

                            } else if (dasplittare1[1].toLowerCase().contains(getString(R.string.video).toLowerCase() + " (0") || dasplittare1[1].toLowerCase().contains(getString(R.string.audio).toLowerCase() + " (0")) {

                                // drop the trailing duration, e.g. " (0:05)"
                                String testoBreve = dasplittare1[1].substring(0, dasplittare1[1].length() - 7);

                                // Same duration test and trim as the voice branch above, applied
                                // to video and audio attachments in this '@' form.
                                if (!mute && prefs.getBoolean("notifiche audio gruppi", true)) {

                                    if (prefs.getBoolean("escludi gruppi", false)) {

                                        if (!esclusioni.toLowerCase().contains(dasplittare1[0].trim().toLowerCase())) {

                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0] + " . " + testoBreve;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0];

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    } else {

                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0] + " . " + testoBreve;

                                            textToSpeeck(whatsapp);

                                        } else {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0];

                                            textToSpeeck(whatsapp);

                                        }

                                    }
                                }

                                Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                i.setPackage(getPackageName());
                                i.putExtra("notification_event", dasplittare1[0] + " " + dasplittare[0] + "\n" + testoBreve);
                                sendBroadcast(i);

                                text1 = testo;

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("testoprovvisorio1 ", testoprovvisorio1 + text1);
                                editor.apply();

                            } else {

                                // Plain text from a sender in a group: the message part after ': '
                                // is spoken untrimmed.
                                if (!mute && prefs.getBoolean("notifiche audio gruppi", true)) {

                                    if (prefs.getBoolean("escludi gruppi", false)) {

                                        if (!esclusioni.toLowerCase().contains(dasplittare1[0].trim().toLowerCase())) {

                                            if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0] + " . " + dasplittare1[1];

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0];

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    } else {

                                        if (prefs.getBoolean("pronuncia testo gruppi", true)) {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0] + " . " + dasplittare1[1];

                                            textToSpeeck(whatsapp);

                                        } else {

                                            whatsapp = getString(R.string.messaggio_gruppo) + " " + dasplittare1[0] + " . " + dasplittare[0];

                                            textToSpeeck(whatsapp);

                                        }

                                    }

                                }

                                Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                i.setPackage(getPackageName());
                                i.putExtra("notification_event", dasplittare1[0] + " " + dasplittare[0] + "\n" + dasplittare1[1]);
                                sendBroadcast(i);

                                text1 = testo;

                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("testoprovvisorio1 ", testoprovvisorio1 + text1);
                                editor.apply();

                            }

                        }


                    } else if (!testo.contains("@") && !contatto.contains("@")) {

                        // Remaining route: neither the text nor the title contains '@'. It shares
                        // the plain history with the group route, so a text already recorded there
                        // is not announced again here.
                        if (!testoprovvisorio.contains(testo)) {

                            // Text with ': ' reaches this point only when the title contains
                            // 'WhatsApp', because otherwise the group route took it; the part
                            // before ': ' is then spoken as the sender.
                            if (testo.contains(": ")) {

                                // On this route the contact list and the 'notifiche audio',
                                // 'escludi contatti' and 'pronuncia testo' switches replace the
                                // group ones.
                                String esclusioni = prefs.getString("contatti", getString(R.string.escludi_contatti_custom));

                                // Split once, so any later ': ' stays in the message: 'Anna: note:
                                // 5' gives 'Anna' and 'note: 5'.
                                String[] dasplittare = testo.split(": ", 2);

                                if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " (0")) {

                                    // drop the trailing duration, e.g. " (0:05)"
                                    String testoBreve = dasplittare[1].substring(0, dasplittare[1].length() - 7);

                                    // The seven-character trim above is taken from the message
                                    // part after ': ', not from the full text.
                                    if (!mute && prefs.getBoolean("notifiche audio", true)) {

                                        if (prefs.getBoolean("escludi contatti", false)) {

                                            // The exclusion lookup uses the notification title,
                                            // not the sender split from the text.
                                            if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                                if (prefs.getBoolean("pronuncia testo", true)) {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0] + " .. " + testoBreve;

                                                    textToSpeeck(whatsapp);

                                                } else {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0];

                                                    textToSpeeck(whatsapp);

                                                }

                                            }

                                        } else {

                                            if (prefs.getBoolean("pronuncia testo", true)) {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0] + " .. " + testoBreve;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0];

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    }

                                    Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                    i.setPackage(getPackageName());
                                    i.putExtra("notification_event", dasplittare[0] + "\n" + testoBreve);
                                    sendBroadcast(i);

                                    // The history keeps the full text, sender prefix and duration
                                    // included.
                                    text2 = testo + " ";

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                    editor.apply();

                                } else if (testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " (0") || testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " (0")) {

                                    // drop the trailing duration, e.g. " (0:05)"
                                    String testoBreve = dasplittare[1].substring(0, dasplittare[1].length() - 7);

                                    if (!mute && prefs.getBoolean("notifiche audio", true)) {

                                        if (prefs.getBoolean("escludi contatti", false)) {

                                            if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                                if (prefs.getBoolean("pronuncia testo", true)) {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0] + " .. " + testoBreve;

                                                    textToSpeeck(whatsapp);

                                                } else {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0];

                                                    textToSpeeck(whatsapp);

                                                }

                                            }

                                        } else {

                                            if (prefs.getBoolean("pronuncia testo", true)) {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0] + " .. " + testoBreve;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0];

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    }

                                    Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                    i.setPackage(getPackageName());
                                    i.putExtra("notification_event", dasplittare[0] + "\n" + testoBreve);
                                    sendBroadcast(i);

                                    text2 = testo + " ";

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                    editor.apply();

                                } else {

                                    if (!mute && prefs.getBoolean("notifiche audio", true)) {

                                        if (prefs.getBoolean("escludi contatti", false)) {

                                            if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                                if (prefs.getBoolean("pronuncia testo", true)) {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0] + " .. " + dasplittare[1];

                                                    textToSpeeck(whatsapp);

                                                } else {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0];

                                                    textToSpeeck(whatsapp);

                                                }

                                            }

                                        } else {

                                            if (prefs.getBoolean("pronuncia testo", true)) {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0] + " .. " + dasplittare[1];

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + dasplittare[0];

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    }

                                    Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                    i.setPackage(getPackageName());
                                    i.putExtra("notification_event", dasplittare[0] + "\n" + dasplittare[1]);
                                    sendBroadcast(i);

                                    text2 = testo + " ";

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                    editor.apply();

                                }

                            } else {

                                // No ': ' in the text: a one-to-one chat, where the title is the
                                // sender and the text is the message.
                                String esclusioni = prefs.getString("contatti", getString(R.string.escludi_contatti_custom));

                                if (testo.toLowerCase().contains(getString(R.string.messaggio_vocale).toLowerCase() + " (0")) {

                                    // drop the trailing duration, e.g. " (0:05)"
                                    String testoBreve = testo.substring(0, testo.length() - 7);

                                    if (!mute && prefs.getBoolean("notifiche audio", true)) {

                                        if (prefs.getBoolean("escludi contatti", false)) {

                                            if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                                if (prefs.getBoolean("pronuncia testo", true)) {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testoBreve;

                                                    textToSpeeck(whatsapp);

                                                } else {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;

                                                    textToSpeeck(whatsapp);

                                                }

                                            }

                                        } else {

                                            if (prefs.getBoolean("pronuncia testo", true)) {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testoBreve;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    }

                                    Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                    i.setPackage(getPackageName());
                                    i.putExtra("notification_event", contatto + "\n" + testoBreve);
                                    sendBroadcast(i);


                                    // Stored as 'sender: text ' so that entries have the same
                                    // shape as those the group route stores.
                                    text2 = contatto + ": " + testo + " ";

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                    editor.apply();

                                } else if (testo.toLowerCase().contains(getString(R.string.video).toLowerCase() + " (0") || testo.toLowerCase().contains(getString(R.string.audio).toLowerCase() + " (0")) {

                                    // drop the trailing duration, e.g. " (0:05)"
                                    String testoBreve = testo.substring(0, testo.length() - 7);

                                    // Same trim and speaking rules as the voice branch just above,
                                    // applied to video and audio attachments.
                                    if (!mute && prefs.getBoolean("notifiche audio", true)) {

                                        if (prefs.getBoolean("escludi contatti", false)) {

                                            if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                                if (prefs.getBoolean("pronuncia testo", true)) {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testoBreve;

                                                    textToSpeeck(whatsapp);

                                                } else {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;

                                                    textToSpeeck(whatsapp);

                                                }

                                            }

                                        } else {

                                            if (prefs.getBoolean("pronuncia testo", true)) {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testoBreve;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    }

                                    Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                    i.setPackage(getPackageName());
                                    i.putExtra("notification_event", contatto + "\n" + testoBreve);
                                    sendBroadcast(i);


                                    text2 = contatto + ": " + testo + " ";

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                    editor.apply();

                                } else {
                                    if (!mute && prefs.getBoolean("notifiche audio", true)) {

                                        if (prefs.getBoolean("escludi contatti", false)) {

                                            if (!esclusioni.toLowerCase().contains(contatto.toLowerCase())) {

                                                if (prefs.getBoolean("pronuncia testo", true)) {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testo;

                                                    textToSpeeck(whatsapp);

                                                } else {

                                                    whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;

                                                    textToSpeeck(whatsapp);

                                                }

                                            }

                                        } else {

                                            if (prefs.getBoolean("pronuncia testo", true)) {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto + " .. " + testo;

                                                textToSpeeck(whatsapp);

                                            } else {

                                                whatsapp = getString(R.string.messaggio_contatto) + " " + contatto;

                                                textToSpeeck(whatsapp);

                                            }

                                        }

                                    }

                                    // The broadcast carries the title as sender and the whole
                                    // text, since there is no prefix to strip.
                                    Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                                    i.setPackage(getPackageName());
                                    i.putExtra("notification_event", contatto + "\n" + testo);
                                    sendBroadcast(i);


                                    text2 = contatto + ": " + testo + " ";

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("testoprovvisorio ", testoprovvisorio + text2);
                                    editor.apply();

                                }
                            }

                        }

                    }


                }

            }

        }

    }

    /**
     * Handles commands sent by broadcast in the 'command' extra; each comparison calls equals on
     * that extra, so every sender must include it.
     */
    class NLServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 'creanotifica' shows the ongoing notification and enters the foreground again, for
            // example after the user turns notifications back on.
            if (intent.getStringExtra("command").equals("creanotifica")) {

                showNotification();

            } else if (intent.getStringExtra("command").equals("cancellanotifica")) {

                // Passing true also removes the notification that startForeground posted.
                stopForeground(true);

            } else if (intent.getStringExtra("command").equals("list")) {

                // 'list' is answered with a 'canc' event on the listener-service action; unlike
                // the message broadcasts, this one names no target package.
                Intent i = new Intent("com.evvitro.voicewhatsappfree.NOTIFICATION_LISTENER_SERVICE");
                i.putExtra("notification_event", "canc");
                sendBroadcast(i);

            }
        }
    }

    /**
     * Hands the announcement to the Text_To_Speech service in the 'call' extra. From Android O on
     * it is started as a foreground service, which Android requires to call startForeground
     * shortly after it starts.
     */
    public void textToSpeeck(String text) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent call = new Intent(this, Text_To_Speech.class);
            call.putExtra("call", text);
            startForegroundService(call);

        } else {

            Intent call = new Intent(this, Text_To_Speech.class);
            call.putExtra("call", text);
            startService(call);

        }

    }

    /**
     * Phone-level override: when 'mutephone' is on (the default), mute takes the stored 'ismute'
     * value, which defaults to false. verifica calls it only after setting mute to false.
     */
    public void verificaphone() {

        if (prefs.getBoolean("mutephone", true)) {

            mute = prefs.getBoolean("ismute", false);

        }

    }

    /**
     * Decides mute for the current notification. With the 'mute' pref on (the default), silent and
     * vibrate ringer modes mute the announcement, and normal mode defers to verificaphone; with it
     * off, the ringer mode is ignored.
     */
    public void verifica() {

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (prefs.getBoolean("mute", true)) {

            switch (am.getRingerMode()) {

                case AudioManager.RINGER_MODE_SILENT:

                    mute = true;

                    break;

                case AudioManager.RINGER_MODE_NORMAL:

                    mute = false;

                    verificaphone();

                    break;

                case AudioManager.RINGER_MODE_VIBRATE:

                    mute = true;

                    break;

            }

        } else {

            mute = false;

            verificaphone();

        }

    }

    /**
     * Records when the notification arrived: the time as kk:mm:ss, where kk counts hours 1 to 24,
     * so five minutes past midnight reads 24:05:00. It also records the day of the month, the
     * year, and Italian day and month names.
     */
    public void tempo() {

        Date currentTime = new Date();
        currentTime.setHours(currentTime.getHours());
        SimpleDateFormat formatter3 = new SimpleDateFormat("kk:mm:ss", Locale.getDefault());
        orachiamata = formatter3.format(currentTime);
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7 and MONTH from JANUARY=0, so every possible
        // value maps to exactly one name below.
        int dow = c.get(Calendar.DAY_OF_WEEK);
        int month = c.get(Calendar.MONTH);
        data = c.get(Calendar.DATE);
        anno = c.get(Calendar.YEAR);

        if (dow == Calendar.SUNDAY) giorno = "Domenica";
        else if (dow == Calendar.MONDAY) giorno = "Lunedi";
        else if (dow == Calendar.TUESDAY) giorno = "Martedi";
        else if (dow == Calendar.WEDNESDAY) giorno = "Mercoledi";
        else if (dow == Calendar.THURSDAY) giorno = "Giovedi";
        else if (dow == Calendar.FRIDAY) giorno = "Venerdi";
        else if (dow == Calendar.SATURDAY) giorno = "Sabato";

        if (month == Calendar.JANUARY) mese = "Gennaio";
        else if (month == Calendar.FEBRUARY) mese = "Febbraio";
        else if (month == Calendar.MARCH) mese = "Marzo";
        else if (month == Calendar.APRIL) mese = "Aprile";
        else if (month == Calendar.MAY) mese = "Maggio";
        else if (month == Calendar.JUNE) mese = "Giugno";
        else if (month == Calendar.JULY) mese = "Luglio";
        else if (month == Calendar.AUGUST) mese = "Agosto";
        else if (month == Calendar.SEPTEMBER) mese = "Settembre";
        else if (month == Calendar.OCTOBER) mese = "Ottobre";
        else if (month == Calendar.NOVEMBER) mese = "Novembre";
        else if (month == Calendar.DECEMBER) mese = "Dicembre";

    }

    /**
     * Any removed WhatsApp notification resets both histories, so messages seen before can be
     * announced again when WhatsApp reposts them.
     */
    public void onNotificationRemoved(StatusBarNotification sbn) {

        if (sbn.getPackageName().equals("com.whatsapp")) {

            SharedPreferences.Editor editor = prefs.edit();
            // The written value equals the default used when reading, so a reset history and one
            // that was never written look the same.
            editor.putString("testoprovvisorio ", "testoprovvisorio ");
            editor.putString("testoprovvisorio1 ", "testoprovvisorio1 ");
            editor.apply();

            // Only the last entries are cleared here; testoprovvisorio and testoprovvisorio1 are
            // reloaded from prefs on the next post.
            text1 = "";
            text2 = "";

        }

    }

}
