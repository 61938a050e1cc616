// Stand-in for the audio visualizer library's BarVisualizer (no registry here serves it):
// `density` bars rising from the bottom, each as tall as the loudness of its part of the waveform.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.chibde.BaseVisualizer;

public class BarVisualizer extends BaseVisualizer {
    protected int density = 50;

    public BarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDensity(int density) {
        this.density = density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes == null) return;
        float barWidth = getWidth() / (float) density;
        float[] points = new float[density * 4];
        for (int i = 0; i < density; i++) {
            points[i * 4] = points[i * 4 + 2] = barWidth * (i + 0.5f);
            points[i * 4 + 1] = getHeight();
            points[i * 4 + 3] = getHeight() * (1 - level(i));
        }
        paint.setStrokeWidth(barWidth * 0.8f);
        canvas.drawLines(points, paint);
    }

    /** Loudness 0..1 of bar i's part of the waveform (unsigned 8-bit samples, 128 silence). */
    protected float level(int i) {
        return Math.abs((byte) (bytes[i * bytes.length / density] + 128)) / 128f;
    }
}
