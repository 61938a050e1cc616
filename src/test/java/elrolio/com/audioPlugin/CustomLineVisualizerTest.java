/*
 * Checks CustomLineVisualizer against one captured waveform: on a 300 px tall view each sample
 * byte -1 is drawn at y 249. Stroke widths outside a range are clamped (20 becomes 15, 0 becomes
 * 1.5), and getFFT returns the FFT bytes of the same capture.
 */
package elrolio.com.audioPlugin;

import static elrolio.com.audioPlugin.AudioStreamPluginTest.capture;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomLineVisualizerTest {

    @Test
    public void drawsTheCapturedWaveformWithAClampedStrokeWidthAndReadsTheFft() {
        CustomLineVisualizer view = new CustomLineVisualizer(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 100, 300);
        // setPlayer creates the Visualizer that capture feeds, so it must come before capture.
        view.setPlayer(0);
        capture((byte) -1, (byte) 9);

        view.setStrokeWidth(20);
        AudioStreamPluginTest.RecordingCanvas canvas = new AudioStreamPluginTest.RecordingCanvas();
        view.onDraw(canvas);
        // Sample 255 is near full scale: 150 + 127 * 100 / 128 = 249 on a 300 px tall view.
        assertEquals(249, canvas.lines[1], 0);
        assertEquals(249, canvas.lines[3], 0);
        assertEquals(15, canvas.strokeWidth, 0.001);

        view.setStrokeWidth(0);
        view.onDraw(canvas);
        assertEquals(1.5, canvas.strokeWidth, 0.001);

        assertEquals(9, view.getFFT()[0]);
    }
}
