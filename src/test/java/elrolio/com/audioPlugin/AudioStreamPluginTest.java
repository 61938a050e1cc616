/*
 * Plays a Unity game's part against AudioStreamPlugin under Robolectric and checks what the
 * plug-in shows and what it sends back. Before each test, startGame builds the activity and player
 * view, starts the fragment and sets the object and method that receive messages. The static
 * helpers are reused by the other test classes: they read those messages, feed the Visualizer last
 * given a listener and record the lines a view draws. Each message reads Object.Method: text.
 */
package elrolio.com.audioPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chibde.BaseVisualizer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamPluginTest {

    Activity game;
    FrameLayout unityPlayerView;
    AudioStreamPlugin plugin;

    /** The game's part: its activity holds Unity's player view, then it starts the plug-in. */
    @Before
    public void startGame() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        unityPlayerView = new FrameLayout(game);
        unityPlayerView.addView(new View(game));
        game.setContentView(unityPlayerView);
        // currentActivity is static and outlives a test, so each test points it at its own
        // activity before the fragment starts.
        UnityPlayer.currentActivity = game;
        AudioStreamPlugin._initiateFragment();
        // Idling commits the fragment so that findFragmentById finds it under the id it gave the
        // player view.
        shadowOf(Looper.getMainLooper()).idle();
        plugin = (AudioStreamPlugin) game.getFragmentManager().findFragmentById(10101010);
        plugin._setUnityGameObjectNameAndMethodName("Game", "OnPluginMessage");
    }

    /** What the game received through UnityPlayer.UnitySendMessage. */
    public static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
        return messages;
    }

    /**
     * Feeds the Visualizer that last got a listener: a waveform of unsigned 8-bit `level` (0 is
     * full scale, -128 silence) and the given FFT bytes.
     */
    public static void capture(final byte level, final byte... fft) {
        // latest is static, so this feeds whichever Visualizer got a listener most recently in the
        // test; call it after the step that creates the one meant.
        ShadowVisualizer visualizer = ShadowCaptureRangeVisualizer.latest;
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, level);
                return 0;
            }

            @Override
            public int getFft(byte[] bytes) {
                // Copies only the given bytes (none when fft is empty) and leaves the rest of the
                // array as it was; more bytes than the array holds throw.
                System.arraycopy(fft, 0, bytes, 0, fft.length);
                return 0;
            }
        });
        visualizer.triggerDataCapture();
    }

    /** Records the lines a view draws, and the colour and stroke width it draws them with. */
    static class RecordingCanvas extends Canvas {
        float[] lines;
        int color;
        float strokeWidth;

        @Override
        public void drawLines(float[] points, Paint paint) {
            lines = points;
            color = paint.getColor();
            strokeWidth = paint.getStrokeWidth();
        }
    }

    @Test
    public void initiateFragmentAddsTheLayoutUnderTheFirstLeafsParent() {
        // The plug-in gives the player view, the parent of its only leaf, the id 10101010 and adds
        // its inflated layout to it.
        assertEquals(10101010, unityPlayerView.getId());
        assertSame(unityPlayerView, plugin.getView().getParent());
        assertTrue(plugin.getView().findViewById(R.id.visualizerLine) instanceof BaseVisualizer);
    }

    @Test
    public void callbacksAreDroppedWhileANameIsEmpty() {
        plugin._setUnityGameObjectNameAndMethodName("", "OnPluginMessage");
        // Nothing is granted here, so each check would send PermissionNotGranted if both names
        // were set.
        plugin._checkMicrophonrPermission();
        plugin._setUnityGameObjectNameAndMethodName("Game", "");
        plugin._checkMicrophonrPermission();
        assertEquals(List.of(), received());
        plugin._setUnityGameObjectNameAndMethodName("Other", "OnOther");
        plugin._checkMicrophonrPermission();
        assertEquals(List.of("Other.OnOther: PermissionNotGranted"), received());
    }

    @Test
    public void defaultVisualizerReportsSetUpOnItsFirstCaptureOnly() {
        plugin.setUpDefaultVisualizer();
        assertEquals(List.of(), received());
        // Two captures give only one message, because just the first capture after setup reports.
        capture((byte) 0);
        capture((byte) 0);
        assertEquals(List.of("Game.OnPluginMessage: AudioVisualizerSetUpComplete"), received());
        // A second setup reports again on its next capture, making two messages in all.
        plugin.setUpDefaultVisualizer();
        capture((byte) 0);
        assertEquals(2, received().size());
    }

    @Test
    public void mediaPlayerPlaysAFileAndItsSessionIsVisualized() {
        // Preparing missing.mp3 throws IOException, and the plug-in sends nothing for it, as the
        // single message below shows.
        ShadowMediaPlayer.addException(DataSource.toDataSource("missing.mp3"), new IOException("not found"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer as it is created, in order, so index 1 is the one for song.mp3
        // after the failed one at 0.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        plugin.setUpMediaPlayer("missing.mp3");
        plugin.setUpMediaPlayer("song.mp3");
        // Idling runs preparation; the plug-in then reports AudioPlayerPrepared and starts
        // playing.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Game.OnPluginMessage: AudioPlayerPrepared"), received());
        assertTrue(players.get(1).isPlaying());

        plugin.setUpPlayerVisualizer();
        // The setup message comes only with the first capture, after AudioPlayerPrepared, hence
        // index 1.
        capture((byte) 0);
        assertEquals("Game.OnPluginMessage: AudioVisualizerSetUpComplete", received().get(1));
    }

    @Test
    public void fftMagnitudesComeFromTheLatestCaptureAndAreZerosWithoutVisualizer() {
        // Without a visualizer the magnitudes are zeros, not an error.
        assertEquals(0, plugin.getFftMagnitudes()[1], 0);
        plugin.setUpDefaultVisualizer();
        // FFT bytes 10, -7, 3, 4 work out as follows: byte 0 is bin 0's real part and byte 1 is
        // bin 512's, while any other bin k uses bytes 2k and 2k+1. So the magnitudes are 10, then
        // hypot(3, 4) = 5, then 0 for bin 2, and |-7| = 7 for bin 512, giving 513 bins from 1024
        // bytes.
        capture((byte) 0, (byte) 10, (byte) -7, (byte) 3, (byte) 4);
        float[] magnitudes = plugin.getFftMagnitudes();
        assertEquals(513, magnitudes.length);
        assertArrayEquals(new float[] {10, 5, 0}, new float[] {magnitudes[0], magnitudes[1], magnitudes[2]}, 0);
        assertEquals(7, magnitudes[512], 0);
        plugin.stopVisualizer();
        assertEquals(0, plugin.getFftMagnitudes()[1], 0);
    }

    @Test
    public void eachVisualizationShowsItsViewInPlaceOfTheLastAndDrawsTheAudio() {
        String colour = "#80FF0000";
        int[] ids = {R.id.visualizerLine, R.id.visualizerBar, R.id.visualizerCircle, R.id.visualizerSquareBar, R.id.visualizerLineBar};
        Runnable[] visualizations = {
                () -> plugin.lineVisualization(colour, 4, 5, 6, 200, 100),
                () -> plugin.barVisualization(colour, 20, 5, 6, 200, 100),
                () -> plugin.circleVisualization(colour, 4, 5, 6, 200, 100, 1.5f),
                () -> plugin.squareBarVisualization(colour, 20, 5, 6, 200, 100, 1),
                () -> plugin.lineBarVisualization(colour, 20, 5, 6, 200, 100)};
        View previous = null;
        for (int i = 0; i < ids.length; i++) {
            visualizations[i].run();
            View view = game.findViewById(ids[i]);
            assertEquals(View.VISIBLE, view.getVisibility());
            // Each visualization must hide the one shown before it.
            if (previous != null) assertEquals(View.GONE, previous.getVisibility());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // The last four arguments become width 200, height 100 and left and top margins 5 and
            // 6.
            assertArrayEquals(new int[] {200, 100, 5, 6}, new int[] {params.width, params.height, params.leftMargin, params.topMargin});

            // A laid-out size and one capture give the view something to draw; without them lines
            // may stay null and the length check would throw.
            view.layout(0, 0, 200, 100);
            capture((byte) 0);
            RecordingCanvas canvas = new RecordingCanvas();
            view.draw(canvas);
            // Color.parseColor keeps the 0x80 alpha, so the paint colour must match exactly, alpha
            // included.
            assertEquals(Color.parseColor(colour), canvas.color);
            assertTrue(canvas.lines.length > 0);
            previous = view;
        }
        plugin.stopVisualizer();
        assertEquals(View.GONE, previous.getVisibility());
    }

    @Test
    public void minusOneAndEmptyColourKeepTheLayoutDefaults() {
        // Width -1 leaves both width and height at MATCH_PARENT although height is 100, margins of
        // -1 stay 0, and the empty colour leaves R.color.myColor1 on the paint.
        plugin.barVisualization("", -1, -1, -1, -1, 100);
        View view = game.findViewById(R.id.visualizerBar);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0},
                new int[] {params.width, params.height, params.leftMargin, params.topMargin});
        capture((byte) 0);
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        assertEquals(game.getColor(R.color.myColor1), canvas.color);
    }

    @Test
    public void microphonePermissionIsReportedAndAGrantedRequestAnswersGranted() {
        assertFalse(plugin._checkMicrophonrPermission());
        plugin.requestMicPermission();
        // requestMicPermission starts the platform's request-permissions activity rather than
        // answering by itself.
        assertTrue(shadowOf(game).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        // The permission is granted before the result arrives, so the check afterwards passes; the
        // result sends PermissionGranted and that check sends it a second time.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugin.onRequestPermissionsResult(10, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(plugin._checkMicrophonrPermission());
        assertEquals(List.of("Game.OnPluginMessage: PermissionNotGranted", "Game.OnPluginMessage: PermissionGranted",
                "Game.OnPluginMessage: PermissionGranted"), received());
    }

    @Test
    public void aDeniedMicrophoneShowsTheSettingsDialogWhichChecksAgainOnReturn() {
        // A denied result sends nothing yet and shows a dialog that cannot be dismissed by
        // cancelling.
        plugin.onRequestPermissionsResult(10, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission Required", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());

        // The positive button opens this package's app details settings, and idling runs the
        // click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:elrolio.com.audioPlugin", settings.getDataString());
        assertNull(shadowOf(game).getNextStartedActivity());
        // Coming back from settings without the permission asks for it again instead of reporting.
        shadowOf(game).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(game).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        assertEquals(List.of(), received());

        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the same click and return report PermissionGranted.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Game.OnPluginMessage: PermissionGranted"), received());
    }
}
