// Stands in for the device's Visualizer capture range, which is the host's to give: under
// Robolectric getCaptureSizeRange() is null and getMaxCaptureRate() 0, and the device's getFft
// takes only an array of the capture size. Registered for every test
// and the example through robolectric.properties; all else is Robolectric's ShadowVisualizer.
// `latest` is the Visualizer that last got a capture listener, for feeding it audio.
package elrolio.com.audioPlugin;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class ShadowCaptureRangeVisualizer extends ShadowVisualizer {

    public static ShadowCaptureRangeVisualizer latest;

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[] {128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }

    @Override
    @Implementation
    protected int native_getFft(byte[] fft) {
        return fft.length == native_getCaptureSize() ? super.native_getFft(fft) : Visualizer.ERROR_BAD_VALUE;
    }

    @Override
    @Implementation
    protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate, boolean waveform, boolean fft) {
        latest = this;
        return super.setDataCaptureListener(listener, rate, waveform, fft);
    }
}
