/*
 * Checks the speech service on its own: texts started before init are held and then spoken in
 * order together with later ones, the service stops itself with the last start id once they
 * finish, destroy shuts the engine down, and an init error stops the service without speaking.
 */
package com.evvitro.voicenotificationsfree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class Text_To_SpeechTest {

    /**
     * A fresh controller per test, created but not started; each call supplies its own start id.
     */
    private final ServiceController<Text_To_Speech> tts = Robolectric.buildService(Text_To_Speech.class).create();

    private void call(String text, int startId) {
        tts.withIntent(new Intent().putExtra("call", text)).startCommand(0, startId);
    }

    @Test
    public void speaksEachTextInOrderHoldingThoseBeforeTheEngineIsReadyThenStops() {
        call("uno", 1);
        call("due", 2);
        ShadowService service = shadowOf(tts.get());
        assertEquals(Text_To_Speech.id_foreground, service.getLastForegroundNotificationId());
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing reaches the engine before init reports success.
        assertEquals(asList(), engine.getSpokenTextList());

        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        call("tre", 3);
        assertEquals(asList("uno", "due", "tre"), engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        // Idling runs the completion callbacks; the last, id 3, is what stopSelf ends with.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStoppedBySelf());
        assertEquals(3, service.getStopSelfId());

        tts.destroy();
        assertTrue(engine.isShutdown());
    }

    @Test
    public void stopsWhenTheEngineFails() {
        call("uno", 1);
        // An init error stops the service even though "uno" is still waiting.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(tts.get()).isStoppedBySelf());
        assertEquals(asList(), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
    }

}
