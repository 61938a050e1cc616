/*
 * Drives the plug-ins once from end to end and prints results instead of asserting. The song comes
 * from -Daudio or writeTone and is made playable, and its first 1024 data bytes feed the
 * Visualizer captures both as a waveform and as a computed FFT. With the game's activity built,
 * AudioStreamPlugin plays and visualizes the song and the loudest FFT bin is printed. Then Router
 * is handed the same file as a pick, PluginClass2 is initialized, and the messages the game
 * received are printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import elrolio.com.audioPlugin.AudioStreamPlugin;
import elrolio.com.audioPlugin.ShadowCaptureRangeVisualizer;
import si.fensavo.nativemusicpicker.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The example: plays the Unity game's part under Robolectric, which plays the device's. Not a test:
 * run it with `mvn -B test -Dtest=UnityGameExample [-Daudio=path/to/song.wav]`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void run() throws Exception {
        File audio = System.getProperty("audio") != null ? new File(System.getProperty("audio")) : writeTone();
        // These are the 1024 bytes after a 44-byte header such as writeTone writes; copyOfRange
        // pads with zeros when the file is shorter than 1068 bytes.
        final byte[] samples = Arrays.copyOfRange(Files.readAllBytes(audio.toPath()), 44, 44 + 1024);

        // The device's part: it decodes the file, knows the audio types and feeds the Visualizer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MimeTypeMap types = MimeTypeMap.getSingleton();
        shadowOf(types).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        shadowOf(types).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        shadowOf(types).addExtensionMimeTypeMapping("ogg", "audio/ogg");
        ShadowVisualizer.VisualizerSource device = new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                System.arraycopy(samples, 0, waveform, 0, Math.min(samples.length, waveform.length));
                return 0;
            }

            @Override
            public int getFft(byte[] fft) {
                // Real DFT of the 8-bit samples, packed as Visualizer.getFft packs it.
                int n = fft.length;
                for (int k = 0; k <= n / 2; k++) {
                    double re = 0, im = 0;
                    for (int t = 0; t < n; t++) {
                        // & 0xff reads the byte as 0 to 255 and -128 centres it, so the silence
                        // level 128 adds nothing; the modulo repeats the samples if fft is longer
                        // than them.
                        double sample = (samples[t % samples.length] & 0xff) - 128;
                        re += sample * Math.cos(2 * Math.PI * k * t / n);
                        im -= sample * Math.sin(2 * Math.PI * k * t / n);
                    }
                    // Bins 0 and n/2 have no imaginary part, so their real parts share bytes 0 and
                    // 1; any other bin k uses bytes 2k and 2k+1, e.g. bin 56 at 112 and 113.
                    int at = k == 0 ? 0 : k == n / 2 ? 1 : 2 * k;
                    // Scaling by 2/n brings a sine of amplitude A centred on a bin out near A, and
                    // the clamp keeps the narrowing cast from wrapping.
                    fft[at] = (byte) Math.max(-128, Math.min(127, re * 2 / n));
                    if (k > 0 && k < n / 2) fft[at + 1] = (byte) Math.max(-128, Math.min(127, im * 2 / n));
                }
                return 0;
            }
        };

        // The game's activity, whose content holds Unity's player view.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout unityPlayerView = new FrameLayout(game);
        unityPlayerView.addView(new View(game));
        game.setContentView(unityPlayerView);
        UnityPlayer.currentActivity = game;

        AudioStreamPlugin._initiateFragment();
        // Idling commits the fragment transaction, after which the fragment is found under the id
        // it gave the player view.
        idle();
        AudioStreamPlugin plugin = (AudioStreamPlugin) game.getFragmentManager().findFragmentById(10101010);
        plugin._setUnityGameObjectNameAndMethodName("AudioVisualizer", "OnPluginMessage");
        plugin.setUpMediaPlayer(audio.getPath());
        idle();
        plugin.setUpPlayerVisualizer();
        // latest is the Visualizer that last got a capture listener, so the source is set only
        // after setUpPlayerVisualizer has made it.
        ShadowCaptureRangeVisualizer.latest.setSource(device);
        ShadowCaptureRangeVisualizer.latest.triggerDataCapture();
        plugin.barVisualization("#FF00C853", 32, 0, 0, 400, 200);
        // Set again in case barVisualization gave another Visualizer a listener; getFftMagnitudes
        // reads the capture that follows.
        ShadowCaptureRangeVisualizer.latest.setSource(device);
        ShadowCaptureRangeVisualizer.latest.triggerDataCapture();
        float[] magnitudes = plugin.getFftMagnitudes();
        int peak = 0;
        // Finds the index of the largest magnitude, with ties keeping the lower bin; for the
        // default tone that is near 440 Hz × 1024 / 8000 Hz ≈ 56.
        for (int k = 1; k < magnitudes.length; k++) if (magnitudes[k] > magnitudes[peak]) peak = k;
        System.out.println("getFftMagnitudes: " + magnitudes.length + " values, the loudest is bin " + peak
                + " at " + magnitudes[peak] + ", around it: " + Arrays.toString(Arrays.copyOfRange(magnitudes, Math.max(0, peak - 2), peak + 3)));

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Router router = Robolectric.buildActivity(Router.class, new Intent(game, Router.class).putExtra("multiple", false)).setup().get();
        // Answers the chooser Router started during setup with the file's Uri, which Router then
        // copies on a thread and reports to the game.
        shadowOf(router).receiveResult(shadowOf(router).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(audio)));

        PluginClass2 pluginClass2 = new PluginClass2();
        pluginClass2.Initialize(0);
        System.out.println("PluginClass2.GetState: " + pluginClass2.GetState());

        Thread.sleep(500); // Router copies the file on a thread of its own.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) System.out.println("game received " + item.msg);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second of a 440 Hz tone as an 8-bit mono 8 kHz WAV file. */
    static File writeTone() throws Exception {
        int rate = 8000;
        byte[] wav = new byte[44 + rate];
        java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Little-endian 44-byte PCM header: the RIFF size is 36 + data, then a 16-byte fmt chunk
        // (format 1, mono, 8000 Hz, 8000 bytes/s, align 1, 8 bits), then the data chunk of 8000
        // bytes.
        header.put("RIFF".getBytes()).putInt(36 + rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(rate);
        for (int t = 0; t < rate; t++) wav[44 + t] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * t / rate));
        File file = File.createTempFile("tone", ".wav");
        Files.write(file.toPath(), wav);
        return file;
    }
}
