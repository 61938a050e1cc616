/*
 * Checks under Robolectric that PluginClass2 reports OK once initialized, returns the waveform and
 * FFT bytes of the latest Visualizer capture, and shows PrintString's text as a toast after the
 * main looper runs.
 */
import static elrolio.com.audioPlugin.AudioStreamPluginTest.capture;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginClass2Test {

    @Test
    public void initializeCapturesWaveformAndFftAndPrintStringShowsAToast() {
        PluginClass2 plugin = new PluginClass2();
        plugin.Initialize(0);
        assertEquals("OK", plugin.GetState());

        // Every waveform byte becomes 5 and the first FFT byte 7, so index 0 of each array shows
        // the plug-in read this capture.
        capture((byte) 5, (byte) 7);
        assertEquals(1024, plugin.GetCurrentData1().length);
        assertEquals(5, plugin.GetCurrentData1()[0]);
        assertEquals(7, plugin.GetCurrentData2()[0]);

        plugin.PrintString(RuntimeEnvironment.getApplication(), "Hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }
}
