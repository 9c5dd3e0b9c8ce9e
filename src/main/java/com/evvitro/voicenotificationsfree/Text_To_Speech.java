/*
 * A started foreground service that speaks the "call" text of each start intent through the
 * platform speech engine. Engine setup is asynchronous, so starts that arrive before onInit
 * reports success are held in two parallel lists and replayed in arrival order once it does. Each
 * utterance is tagged with its start id, and its completion or error passes that id to
 * stopSelf(int). If init fails, the service stops and the held texts are never spoken.
 */
package com.evvitro.voicenotificationsfree;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Locale;

public class Text_To_Speech extends Service implements TextToSpeech.OnInitListener {

    public static final int id_foreground = 101;

    private TextToSpeech tts;
    private boolean pronto = false;
    /**
     * Parallel to inattesaId: index i of one belongs with index i of the other, and both grow only
     * while pronto is false.
     */
    private final ArrayList<String> inattesa = new ArrayList<>();
    private final ArrayList<Integer> inattesaId = new ArrayList<>();
    private Notification notification;

    @Override
    public void onCreate() {

        super.onCreate();

        // Channels exist only from API 26; on older versions the builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel("tts_channel_id", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        }

        notification = new NotificationCompat.Builder(this, "tts_channel_id")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.txtnotifiche))
                .setSmallIcon(R.drawable.scimmia)
                .build();

        // The engine reports to onInit on this service when it is ready or has failed.
        tts = new TextToSpeech(this, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {

                // stops only once the last start is spoken
                stopSelf(Integer.parseInt(utteranceId));

            }

            @Override
            public void onError(String utteranceId) {

                // An error counts as a finished utterance so the service still stops instead of
                // staying in the foreground.
                onDone(utteranceId);

            }

        });

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Called on every start with the same id, so the one notification is reused rather than
        // stacked.
        startForeground(id_foreground, notification);

        if (pronto) {

            parla(intent.getStringExtra("call"), startId);

        } else {

            inattesa.add(intent.getStringExtra("call"));
            inattesaId.add(startId);

        }

        // START_NOT_STICKY: a killed process is not restarted with a null intent, which
        // getStringExtra would otherwise meet.
        return START_NOT_STICKY;

    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {

            tts.setLanguage(Locale.ITALIAN);
            pronto = true;

            // QUEUE_ADD in parla keeps these held texts in their original order ahead of any later
            // start.
            for (int i = 0; i < inattesa.size(); i++) {

                parla(inattesa.get(i), inattesaId.get(i));

            }

            inattesa.clear();
            inattesaId.clear();

        } else {

            // stopSelf without an id stops regardless of pending starts.
            stopSelf();

        }

    }

    private void parla(String text, int startId) {

        // The start id goes in as a string so onDone can turn it back with Integer.parseInt; any
        // non-numeric id would throw there.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(startId));

    }

    @Override
    public void onDestroy() {

        // Releases the engine; it must come before super so the engine is not left bound.
        tts.shutdown();
        super.onDestroy();

    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;

    }

}
