/*
 * Plays a looping alarm sound, using either the device's default alarm tone through MediaPlayer or
 * a melody synthesized in memory and played from a static AudioTrack. play chooses the source from
 * the saved setting and falls back to the other source if the first fails. Both paths use alarm
 * audio attributes and try to route output to the built-in speaker. An instance holds at most the
 * player it started; stop, or the next play call, releases it.
 */
package com.dalrivo.alarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Plays the alarm sound: either the system alarm tone or a generated melodic
 * tone, falling back to the other one if playback fails.
 */
public final class AlarmTonePlayer {
    private static final int SAMPLE_RATE = 44100;
    /**
     * At 105 beats per minute a beat lasts about 0.571 s, which is 25,200 samples at 44,100 Hz.
     */
    private static final double BEAT_SECONDS = 60.0 / 105.0;

    private static final String TAG = "DalrivoAlarm";
    private MediaPlayer mediaPlayer;
    private AudioTrack audioTrack;

    public void play(Context context, String savedTone) {
        // Any earlier sound is released first, so repeated play calls never leave two players
        // running.
        stop();
        // Example: with "system", a working system tone returns here. If it fails, the melody is
        // tried and, if that also fails, the system tone is tried once more. Any other value
        // starts with the melody.
        if (AlarmConfig.TONE_SYSTEM.equals(savedTone) && playSystemTone(context)) return;
        if (!playMelodicTone(context)) playSystemTone(context);
    }

    private boolean playSystemTone(Context context) {
        try {
            Uri uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            // This falls back to the ringtone when no default alarm URI is available.
            if (uri == null) uri = Settings.System.DEFAULT_RINGTONE_URI;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.setAudioAttributes(alarmAttributes());
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            // The speaker preference is set after prepare and before start.
            preferBuiltInSpeaker(context, mediaPlayer);
            mediaPlayer.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unable to play the system alarm tone", e);
            // Clearing the half-built player lets a later fallback or stop run without touching a
            // broken instance.
            releaseMediaPlayer();
            return false;
        }
    }

    private boolean playMelodicTone(Context context) {
        try {
            short[] samples = createMelody();
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(alarmAttributes())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(samples.length * Short.BYTES)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            preferBuiltInSpeaker(context, audioTrack);
            int written = audioTrack.write(samples, 0, samples.length);
            // A short write would loop a truncated melody, so it is treated as a failure and the
            // fallback path takes over.
            if (written != samples.length) {
                throw new IllegalStateException(
                        "Only wrote " + written + " melody samples");
            }
            // A loop count of -1 repeats the whole buffer until the track is stopped.
            audioTrack.setLoopPoints(0, samples.length, -1);
            audioTrack.play();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Unable to play the melodic alarm tone", e);
            releaseAudioTrack();
            return false;
        }
    }

    private static AudioAttributes alarmAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                .build();
    }

    static short[] createMelody() {
        // E6 G6 B6 A6 | E6 G6 C7 B6 | G6 A6 D7 C7 | A6 G6 E6 B6, one beat each.
        final double[] frequencies = {
                1318.51, 1567.98, 1975.53, 1760.00,
                1318.51, 1567.98, 2093.00, 1975.53,
                1567.98, 1760.00, 2349.32, 2093.00,
                1760.00, 1567.98, 1318.51, 1975.53
        };
        // Here 44,100 × 60 / 105 = 25,200 samples per note, so the 16 notes fill 403,200 samples.
        final int noteSamples = (int) Math.round(SAMPLE_RATE * BEAT_SECONDS);
        final int totalSamples = noteSamples * frequencies.length;
        short[] pcm = new short[totalSamples];
        // Each note sounds for the first 82% of its beat, then rests.
        final int decay = (int) (noteSamples * 0.82);
        // The carrier phase accumulates across all notes and keeps running during the rests, so
        // the carrier has no phase jumps at note boundaries.
        double arpeggioPhase = 0.0;
        for (int note = 0; note < frequencies.length; note++) {
            double frequency = frequencies[note];
            int start = note * noteSamples;
            for (int local = 0; local < noteSamples; local++) {
                int i = start + local;
                double time = i / (double) SAMPLE_RATE;
                // Linear attack over 793 samples and release over the last
                // 3528 sounding samples avoid clicks between notes.
                double envelope = local < 793
                        ? (local / 793.0) : 1.0;
                int remaining = decay - local;
                // With decay at 20,664, the release covers local 17,137 to 20,663 and falls
                // linearly to zero just before the rest.
                if (remaining < 3528) {
                    envelope = Math.min(envelope, remaining / 3528.0);
                }
                double melody = 0.0;
                if (local < decay) {
                    double localTime = local / (double) SAMPLE_RATE;
                    // The second term, with π instead of 2π, sounds one octave below the note.
                    melody = envelope * (
                            0.62 * Math.sin(2.0 * Math.PI * frequency * localTime)
                            + 0.38 * Math.sin(Math.PI * frequency * localTime));
                }
                // Triangle sweep of the carrier between 620 and 1520 Hz
                // with a 2.4 s period.
                double lfo = time % 2.4 / 2.4;
                // This folds the sawtooth in [0, 1) into a triangle in [0, 0.5], which the next
                // line scales to 620 to 1520 Hz.
                if (lfo >= 0.5) lfo = 1.0 - lfo;
                double arpeggioFrequency = lfo * 2.0 * 900.0 + 620.0;
                arpeggioPhase += 2.0 * Math.PI * arpeggioFrequency / SAMPLE_RATE;
                // Wrapping keeps the phase small so the sine arguments do not lose precision over
                // the long buffer.
                if (arpeggioPhase > 2.0 * Math.PI) {
                    arpeggioPhase -= 2.0 * Math.PI;
                }
                double arpeggio = 0.82 * Math.sin(arpeggioPhase)
                        + 0.18 * Math.sin(2.0 * arpeggioPhase);
                // Short fade-in at the start of the buffer.
                double fade = Math.min(1.0, i / 2425.5);
                double mixed = fade * (melody * 0.55 + arpeggio * 0.72);
                // Soft clipping, normalized so full scale maps to 94% of the range.
                mixed = Math.tanh(mixed * 1.22);
                // Dividing by tanh(1.22) maps an input of 1.0 to exactly 0.94 of full scale.
                pcm[i] = (short) Math.round(mixed / Math.tanh(1.22) * Short.MAX_VALUE * 0.94);
            }
        }
        return pcm;
    }

    private static AudioDeviceInfo findBuiltInSpeaker(Context context) {
        AudioManager audio = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return null;
        // The first built-in speaker found is used. When none exists, null leaves routing to the
        // system.
        for (AudioDeviceInfo device : audio.getDevices(
                AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                return device;
            }
        }
        return null;
    }

    /**
     * A refused preference is only logged, and playback continues on the default route.
     */
    private static void preferBuiltInSpeaker(Context context, AudioTrack track) {
        AudioDeviceInfo device = findBuiltInSpeaker(context);
        if (device != null && !track.setPreferredDevice(device)) {
            Log.w(TAG, "Unable to force alarm tone to the built-in speaker");
        }
    }

    private static void preferBuiltInSpeaker(Context context, MediaPlayer player) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            // MediaPlayer.setPreferredDevice is only available from API 28.
            return;
        }
        AudioDeviceInfo device = findBuiltInSpeaker(context);
        if (device != null && !player.setPreferredDevice(device)) {
            Log.w(TAG, "Unable to force system alarm to the built-in speaker");
        }
    }
    public void stop() {
        releaseAudioTrack();
        releaseMediaPlayer();
    }

    private void releaseAudioTrack() {
        if (audioTrack == null) return;
        try {
            // Pausing before flush discards queued data. Exceptions thrown on a never-started
            // track are ignored, so release always runs.
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.stop();
        } catch (IllegalStateException ignored) {
            // Releasing is enough if the track was never started.
        }
        audioTrack.release();
        audioTrack = null;
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer == null) return;
        // stop can fail if the player never reached a started or prepared state. release and the
        // null reset run anyway.
        try { mediaPlayer.stop(); } catch (IllegalStateException ignored) { }
        mediaPlayer.release();
        mediaPlayer = null;
    }
}
