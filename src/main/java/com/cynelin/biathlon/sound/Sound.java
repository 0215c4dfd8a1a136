package com.cynelin.biathlon.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

/**
 * Sine tone generator. While play is true, a background thread streams the tone to an AudioTrack.
 * The frequency can be changed during playback.
 */
public class Sound {

    private float frequency = 440.f;
    // Audio Constants
    private int SAMPLE_RATE = 8000;
    private Boolean active = false;
    private volatile Boolean play = false;
    private Boolean released = true;
    private float _angleIncrement = 0;
    private float _currentAngle = 0;
    private List<Float> frequencies;
    public static float min_frequency = 200.f;
    public static float max_frequency = 1000.0f;
    private double value;

    public Sound(){
        setFrequencies();
    }


    public void setFrequency(float frequency){
        this.frequency = frequency;
    }

    public void setPlay(Boolean play){
        this.play = play;
    }

    public Boolean getPlay(){
        return play;
    }

    public Boolean getReleased(){
        return released;
    }

    public void stop(){
        play = false;
    }

    public void start(){
        // Without this guard a second call would start a second playback thread writing to its own
        // track.
        if(play) return;
        play = true;
        // Playback loops until stopped, so run it on its own thread

        final Thread thread = new Thread(new Runnable() {
            public void run() {
                playTone();

            }
        });
        thread.start();
    }

    public short[] tick() {

        // Each tick returns half a second of audio: 8000 / 2 = 4000 samples.
        short[] samp = new short[SAMPLE_RATE/2];
        for (int i = 0; i < SAMPLE_RATE/2; i++) {
            short sampp = (short)(Short.MAX_VALUE * (float)Math.sin(_currentAngle));
            // Phase step per sample, for example 2π·440/8000 ≈ 0.3456 rad. It is recomputed for
            // every sample, so a new frequency takes effect inside the current buffer.
            float angleIncrement = 2 * (float) Math.PI * frequency / SAMPLE_RATE;
            _angleIncrement = angleIncrement;
            // The phase carries over between ticks so buffers join without a jump. Wrapping at 2π
            // keeps the float angle small, so sin keeps its precision during long playback.
            _currentAngle = (_currentAngle + angleIncrement) % (2 * (float) Math.PI);

            samp[i] = sampp;
        }
        return samp;
    }

    public void playTone() {
        released = false;
        // Get the minimum buffer size required for the successful creation of an AudioTrack object.
        int buffsize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        // Initialize an AudioTrack object.
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,  AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);

        // Generate the samples.
        audioTrack.play();
        short samples[] = new short[buffsize];
        // In stream mode write blocks until the data is queued, so playback paces this loop. The
        // loop stops at most one buffer after stop().
        while(play) {
            short[] samp = tick();
            audioTrack.write(samp, 0, samp.length);
        }
        audioTrack.release();
        // Set only after the track is released, so callers can wait on getReleased() before
        // starting again.
        released = true;


    }

    /**
     * Plays w Hz for d seconds at a fixed 8000 Hz sample rate and blocks the caller. ns =
     * ceil(d·8000); d = 0.5 gives 4000 samples, with a 200-sample ramp at each end.
     */
    public static void xplayTone(double w, double d) {
        double fs = 8000.0;
        int ns= (int)Math.ceil(d*fs);
        double[] within = new double[ns];
        byte[] soundsource = new byte[2*ns];
        int n, b;
        b=0;

        //fill signal list with w (frequency )
        for(n=0;n<ns;n++){within[n] = Math.sin(2*w*Math.PI*n/fs);}
        for(n=0;n<ns/20;n++){ //fade in over the first twentieth
            short data = (short) (within[n] * Short.MAX_VALUE * n / (ns/20));
            // Low byte first: 16-bit PCM is little-endian.
            soundsource[b++] = (byte) (data & 0x00ff);
            soundsource[b++] = (byte) ((data& 0xff00) >>> 8);
        }
        for(;n<ns-(ns/20);n++){ //all in between signal
            short dataa = (short) (within[n] * Short.MAX_VALUE);
            soundsource[b++] = (byte) (dataa & 0x00ff);
            soundsource[b++] = (byte) ((dataa& 0xff00) >>> 8);
        }
        for(;n<ns;n++){ //fade out over the last twentieth
            short datab = (short) (within[n] * Short.MAX_VALUE * (ns-n) / (ns/20));
            soundsource[b++] = (byte) (datab& 0x00ff);
            soundsource[b++] = (byte) ((datab& 0xff00) >>> 8);
        }
        AudioTrack audioTrack = null;

        try{
            // Get the minimum buffer size required for the successful creation of an AudioTrack object
            // Initialize an AudioTrack object.
            int buffsize= AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);

            // Generate the samples.
            audioTrack.play();
            audioTrack.write(soundsource, 0, soundsource.length);

        }
        catch(Exception e)
        {
        }
        // Runs after both success and an ignored failure.
        if(audioTrack!=null) audioTrack.release();
    }

    public void setFrequencies(){
        frequencies = new ArrayList<>();
        for(int i = 0; i < 100; i ++) {
            // 1.010101 ≈ 100/99, so i = 0 gives 200 and i = 99 gives 200 + 792·1.010101 = 1000.
            float frequency = min_frequency + (max_frequency-min_frequency)*i/100*1.010101f;
            // Rounded to whole hertz but kept as float.
            frequencies.add(Math.round(frequency)*1.f);
        }
    }

    /**
     * Only a list of exactly 10 values is used; other sizes change nothing. The mean is truncated
     * to an index into the 100-step table, and means outside [0, 100) are ignored. A mean of 49.7
     * gives index 49, which is 596 Hz.
     */
    public void setFrequency(List<Float> points){
        // Basic Moving Average over 10 values
        float sum = 0;
        for(float f: points) sum+=f;
        if(points.size() == 10) {
            sum = sum / points.size();
            if(sum >= 0 && sum < frequencies.size()) {
                float frequency = frequencies.get((int) sum);
                setFrequency(frequency);
            }
        }
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
