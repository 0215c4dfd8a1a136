/*
 * Tests tone generation in Sound and the callbacks of Voice. Sound.tick is expected to return half
 * a second of a full-scale sine at 8000 samples per second, continuing the phase between calls,
 * and setFrequency changes the pitch from the mean of ten values. xplayTone is checked through the
 * bytes Robolectric's audio track receives, and Voice through its log entries and what it prints.
 */
package com.cynelin.biathlon.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * Reference sample: a full-scale sine at the given frequency with 8000 samples per second.
     */
    private static short expected(double frequency, int sample) {
        return (short) (Short.MAX_VALUE * Math.sin(2 * Math.PI * frequency * sample / 8000));
    }

    @Test
    public void tickGivesHalfASecondOfTheToneAndKeepsThePhase() {
        Sound sound = new Sound();
        short[] first = sound.tick();
        // 4000 samples at 8000 per second is half a second, starting at phase 0 with the default
        // 440 Hz.
        assertEquals(4000, first.length);
        assertEquals(0, first[0]);
        assertEquals(expected(440, 7), first[7], 3);
        // Sample 3 of the second tick must match sample 4003 of one continuous tone, so the phase
        // carries over between calls.
        assertEquals(expected(440, 4003), sound.tick()[3], 40);
    }

    @Test
    public void theMeanOfTenValuesPicksTheFrequency() {
        Sound sound = new Sound();
        // A mean of 49.7 gives 596 Hz, and 99.5 below gives 1000 Hz.
        sound.setFrequency(new ArrayList<>(Collections.nCopies(10, 49.7f)));
        assertEquals(expected(596, 5), sound.tick()[5], 3);

        sound = new Sound();
        sound.setFrequency(new ArrayList<>(Collections.nCopies(10, 99.5f)));
        assertEquals(expected(1000, 5), sound.tick()[5], 3);

        // nine values, or a mean outside 0 to 100, leave the tone as it is
        for (float mean : new float[]{100f, -1f}) {
            sound = new Sound();
            sound.setFrequency(new ArrayList<>(Collections.nCopies(10, mean)));
            assertEquals(expected(440, 5), sound.tick()[5], 3);
        }
        sound = new Sound();
        sound.setFrequency(new ArrayList<>(Collections.nCopies(9, 0f)));
        assertEquals(expected(440, 5), sound.tick()[5], 3);
    }

    private static short sample(byte[] pcm, int index) {
        // Low byte first, masked to unsigned; the high byte keeps its sign, so negative samples
        // decode correctly.
        return (short) ((pcm[2 * index] & 0xff) | (pcm[2 * index + 1] << 8));
    }

    @Test
    public void xplayToneWritesTheFadedToneAsLittleEndianPcm() {
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> written.add(audio));
        Sound.xplayTone(100, 0.5);
        // 0.5 s at 8000 samples per second is 4000 samples, written in one call as 8000 bytes.
        assertEquals(1, written.size());
        byte[] pcm = written.get(0);
        assertEquals(8000, pcm.length);
        assertEquals(0, pcm[0]);
        // sample 260 is past the fade-in and at sin(2π·100·260/8000) = 1
        assertEquals(Short.MAX_VALUE, sample(pcm, 260), 1);
        // the fade-out scales sample 3940 (also a crest) by 60/200
        assertEquals(Short.MAX_VALUE * 60 / 200, sample(pcm, 3940), 1);
        // Without fade-in, sample 10 would be sin(2π·100·10/8000) ≈ 0.71 of full scale; the fade
        // pushes it below 1/20.
        assertTrue(Math.abs(sample(pcm, 10)) < Short.MAX_VALUE / 20);
    }

    @Test
    public void voiceLogsErrorsAndPrintsResults() {
        Voice voice = new Voice();
        voice.onError(SpeechRecognizer.ERROR_NO_MATCH);
        voice.onError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        voice.onError(SpeechRecognizer.ERROR_NETWORK);
        // All three errors are logged under the tag "ContentValues".
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ContentValues");
        assertEquals(3, logs.size());
        assertEquals("didn't recognize anything", logs.get(0).msg);
        assertEquals("didn't recognize anything", logs.get(1).msg);
        assertEquals("FAILED", logs.get(2).msg);
        // No match and speech timeout share one message; a network error logs "FAILED" at debug
        // level.
        assertEquals(Log.DEBUG, logs.get(2).type);

        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("zehn", "zehn Schuss")));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture the printing and restored in finally, even if onResults
        // throws.
        System.setOut(new PrintStream(printed));
        try {
            voice.onResults(results);
        } finally {
            System.setOut(out);
        }
        // Prints "onResults", then each recognition result on its own line, then an empty line.
        assertEquals("onResults\nzehn\nzehn Schuss\n\n", printed.toString().replace(System.lineSeparator(), "\n"));
    }
}
