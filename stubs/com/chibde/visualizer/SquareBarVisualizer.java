// Stand-in for the audio visualizer library's SquareBarVisualizer (no registry here serves it):
// `density` columns of squares from the bottom, `gap` pixels apart, as many squares as the
// loudness of their part of the waveform.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.chibde.BaseVisualizer;

public class SquareBarVisualizer extends BaseVisualizer {
    private int density = 16;
    private int gap;

    public SquareBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes == null) return;
        float step = getWidth() / (float) density;
        float side = Math.max(1, step - gap);
        paint.setStrokeWidth(side);
        for (int i = 0; i < density; i++) {
            float level = Math.abs((byte) (bytes[i * bytes.length / density] + 128)) / 128f;
            float x = step * i + side / 2;
            for (float bottom = getHeight(); bottom - side >= getHeight() * (1 - level); bottom -= step) {
                canvas.drawLines(new float[] {x, bottom, x, bottom - side}, paint);
            }
        }
    }
}
