// Stand-in for the audio visualizer library's LineVisualizer (no registry here serves it): the
// captured waveform drawn as one line across the view.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.chibde.BaseVisualizer;

public class LineVisualizer extends BaseVisualizer {

    public LineVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStrokeWidth(int strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes == null) return;
        int segments = bytes.length - 1;
        float[] points = new float[segments * 4];
        for (int i = 0; i < segments; i++) {
            for (int end = 0; end < 2; end++) {
                // Unsigned 8-bit samples with 128 as silence, centred on the middle of the view.
                points[i * 4 + end * 2] = getWidth() * (i + end) / (float) segments;
                points[i * 4 + end * 2 + 1] = getHeight() / 2f * (1 + (byte) (bytes[i + end] + 128) / 128f);
            }
        }
        canvas.drawLines(points, paint);
    }
}
