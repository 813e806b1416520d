/*
 * Draws a horizontal rainbow bar for picking a hue from 0 to 360 degrees, with a ring marking the
 * current hue. Touching or dragging maps the x position to a hue and reports it to the listener,
 * while setHue from code only redraws. The gradient is built on first draw and cleared by
 * onSizeChanged so it always spans the current width.
 */
package com.nortatra.lightalchemy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HueSliderView extends View {

    private LinearGradient gradient;
    private Paint paint, pointerPaint;
    /**
     * Degrees, 0 to 360; the pointer position is derived from it.
     */
    private float hue = 270f;

    public interface OnHueChangedListener {
        void onHueChanged(float hue);
    }

    private OnHueChangedListener listener;

    public HueSliderView(Context context) {
        super(context);
        init();
    }

    public HueSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(5);
        pointerPaint.setColor(Color.WHITE);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setOnHueChangedListener(OnHueChangedListener l) {
        listener = l;
    }

    /**
     * Does not call the listener, so syncing from code causes no feedback loop.
     */
    public void setHue(float h) {
        hue = h;
        invalidate();
    }

    public float getHue() {
        return hue;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient spans the old width, so it is rebuilt on the next draw.
        gradient = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() <= 0 || getHeight() <= 0) return;

        if (gradient == null) {
            // Seven evenly spaced stops (positions null) 60 degrees apart, with red at both ends
            // so 0 and 360 look the same, matching the linear x-to-hue mapping.
            int[] colors = {
                    Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
                    Color.BLUE, Color.MAGENTA, Color.RED
            };
            gradient = new LinearGradient(0, 0, getWidth(), 0, colors, null,
                    Shader.TileMode.CLAMP);
        }

        paint.setShader(gradient);
        // A corner radius of half the height gives the bar round ends.
        canvas.drawRoundRect(new RectF(0,0,getWidth(),getHeight()),
                getHeight()/2f, getHeight()/2f, paint);

        // pointer
        float x = (hue / 360f) * getWidth();

        pointerPaint.setColor(Color.WHITE);
        // The rings are wider than the bar by 4 and 9 pixels so they stand out around it.
        canvas.drawCircle(x, getHeight()/2f, getHeight()/2f + 4, pointerPaint);

        pointerPaint.setColor(Color.BLACK);
        canvas.drawCircle(x, getHeight()/2f, getHeight()/2f + 9, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            float x = Math.max(0, Math.min(e.getX(), getWidth()));
            // For example, a touch halfway across gives hue 180.
            hue = (x / getWidth()) * 360f;
            invalidate();

            if (listener != null) listener.onHueChanged(hue);
            return true;
        }
        return true;
    }
}
