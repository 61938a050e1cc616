// Stand-in for the audio visualizer library's LineBarVisualizer (no registry here serves it): a
// line across the middle with `density` bars above and below it, as long as the loudness of their
// part of the waveform.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class LineBarVisualizer extends BarVisualizer {

    public LineBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes == null) return;
        float middle = getHeight() / 2f;
        float barWidth = getWidth() / (float) density;
        float[] points = new float[(density + 1) * 4];
        for (int i = 0; i < density; i++) {
            float half = middle * level(i);
            points[i * 4] = points[i * 4 + 2] = barWidth * (i + 0.5f);
            points[i * 4 + 1] = middle - half;
            points[i * 4 + 3] = middle + half;
        }
        points[density * 4 + 1] = points[density * 4 + 3] = middle;
        points[density * 4 + 2] = getWidth();
        paint.setStrokeWidth(barWidth / 2);
        canvas.drawLines(points, paint);
    }
}
