// Stand-in for the audio visualizer library's SquareBarVisualizer (no registry here serves it):
// `density` columns of squares from the bottom, `gap` pixels apart, as many squares as the
// loudness of their part of the waveform.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class SquareBarVisualizer extends BarVisualizer {
    private int gap;

    public SquareBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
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
            float x = step * i + side / 2;
            for (float bottom = getHeight(); bottom - side >= getHeight() * (1 - level(i)); bottom -= step) {
                canvas.drawLines(new float[] {x, bottom, x, bottom - side}, paint);
            }
        }
    }
}
