/*
 * Listens to Android speech recognition and only reports outcomes: errors go to the debug log, and
 * recognized text goes to standard output. Every other callback is left empty.
 */
package com.cynelin.biathlon.sound;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

public class Voice implements RecognitionListener {

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        String errorMessage;
        // Two codes, no match and speech timeout, share one message. Any other error code is
        // logged as "FAILED".
        switch(error){
            case SpeechRecognizer.ERROR_NO_MATCH:                   errorMessage = "didn't recognize anything";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:             errorMessage = "didn't recognize anything";
                break;
            default:                                                errorMessage = "FAILED";
                break;
        }
        Log.d("ContentValues", errorMessage);

    }

    @Override
    public void onResults(Bundle bundle) {
        System.out.println( "onResults" );

        //get the texts
        ArrayList<String> matches = bundle
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        String out = "";
        // Each candidate is followed by a newline, so two matches "a" and "b" print as "a\nb\n".
        for ( String res : matches ) {
            out += res + "\n";
        }

        System.out.println(out);

    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

}
