/*
 * Draws the audio waveform as a connected line. setPlayer creates a Visualizer on a session, and
 * its waveform callback hands each capture to setUpBytes. setUpBytes stores the capture and
 * invalidates the view, and onDraw turns the stored bytes into line segments scaled to the view.
 * getFFT reads the same Visualizer's FFT on demand and needs setPlayer to have run first.
 */
package elrolio.com.audioPlugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;

import com.chibde.BaseVisualizer;

public class CustomLineVisualizer extends BaseVisualizer {
    private Rect rect = new Rect();
    private float[] points;
    /**
     * Stroke as a fraction of the view height; setStrokeWidth keeps it between 0.005 and 0.05.
     */
    private float strokeWidth = 0.005f;

    public CustomLineVisualizer(Context context) {
        super(context);
    }

    public CustomLineVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLineVisualizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {

    }

    /**
     * Clamps value to 1..10 and scales it by 0.005: 4 gives 0.02, so a view 500 pixels high draws
     * 10-pixel lines.
     */
    public void setStrokeWidth(int value) {
        if(value > 10) {
            strokeWidth = 0.005f * 10;
        }else if(value < 1) {
            strokeWidth = 0.005f;
        }else {
            strokeWidth = 0.005f * value;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes != null) {
            // The buffer grows only when a capture is longer than before, so equal-size captures
            // reuse it; each segment takes 4 floats.
            if (points == null || points.length < bytes.length * 4) {
                points = new float[bytes.length * 4];
            }
            paint.setStrokeWidth(getHeight()*strokeWidth);
            rect.set(0, 0, getWidth(), getHeight());
            // Samples are unsigned 8-bit with 128 as silence, and adding 128 then casting to byte
            // recentres them around 0. Example at height 300: sample 192 becomes 64, giving y =
            // 150 + 64*100/128 = 200.
            for (int i = 0; i < bytes.length - 1; i++) {
                points[i * 4] = rect.width() * i / (bytes.length - 1);
                points[i * 4 + 1] = (rect.height() / 2
                        + ((byte) (bytes[i] + 128)) * (rect.height() / 3) / 128);
                points[i * 4 + 2] = rect.width() * (i + 1) / (bytes.length - 1);
                points[i * 4 + 3] = (rect.height() / 2
                        + ((byte) (bytes[i + 1] + 128)) * (rect.height() / 3) / 128);

            }
            canvas.drawLines(points, paint);
        }
        super.onDraw(canvas);
    }
    /**
     * @param audioSessionId for visualizing certain audio session audio. if 0 it will visualize all audio/sound.
     *                       "audioSessionId = mediaPlayer.getAudioSessionId()"
     */
    @Override
    public void setPlayer( int audioSessionId ) {

        visualizer = new Visualizer(audioSessionId);

        visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
        visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);

        // Uses the smallest supported capture size, so each frame has fewer points to draw.
        int captureSize = visualizer.getCaptureSizeRange()[0];
        visualizer.setCaptureSize(captureSize);

        // Waveform capture only, at half the maximum rate; each capture replaces the drawn data.
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int i) {
                setUpBytes(bytes);
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int i) {
            }
        }, visualizer.getMaxCaptureRate() / 2, true, false);

        visualizer.setEnabled(true);

    }


    /**
     * Keeps the array reference and schedules onDraw through invalidate.
     */
    public void setUpBytes(byte[] bytes) {
        this.bytes = bytes;

        invalidate();
    }

    public byte[] getFFT(){
        // Needs setPlayer to have run first; the buffer matches the current capture size.
        byte[] fft = new byte[visualizer.getCaptureSize()];
        visualizer.getFft(fft);


        return fft;
    }

}
