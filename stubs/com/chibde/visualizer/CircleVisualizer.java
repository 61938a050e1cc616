// Stand-in for the audio visualizer library's CircleVisualizer (no registry here serves it): a
// line out from a circle at the centre for each waveform sample, its radius scaled by the
// radius multiplier.
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.chibde.BaseVisualizer;

public class CircleVisualizer extends BaseVisualizer {
    private float radiusMultiplier = 1;

    public CircleVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRadiusMultiplier(float radiusMultiplier) {
        this.radiusMultiplier = radiusMultiplier;
    }

    public void setStrokeWidth(int strokeWidth) {
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bytes == null) return;
        float radius = Math.min(getWidth(), getHeight()) / 4f * radiusMultiplier;
        float[] points = new float[bytes.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            double angle = 2 * Math.PI * i / bytes.length;
            float outer = radius * (1 + Math.abs((byte) (bytes[i] + 128)) / 128f);
            points[i * 4] = getWidth() / 2f + radius * (float) Math.cos(angle);
            points[i * 4 + 1] = getHeight() / 2f + radius * (float) Math.sin(angle);
            points[i * 4 + 2] = getWidth() / 2f + outer * (float) Math.cos(angle);
            points[i * 4 + 3] = getHeight() / 2f + outer * (float) Math.sin(angle);
        }
        canvas.drawLines(points, paint);
    }
}
