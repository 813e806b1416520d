/*
 * Draws a colour picker square for one hue, with saturation running left to right from 0 to 1 and
 * value from 1 at the top to 0 at the bottom. Touches move the selection and tell the listener the
 * new colour. The gradient is cached in a bitmap that setHue, setColor or a size change cause to
 * be rebuilt. setHue notifies the listener and setColor does not.
 */
package com.nortatra.lightalchemy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorSquareView extends View {

    /**
     * Hue is in degrees; sat and value range from 0 to 1.
     */
    private float hue = 270f;
    private float sat = 1f;
    private float value = 1f;

    /**
     * Cache of the painted gradient; null forces onDraw to repaint it pixel by pixel.
     */
    private Bitmap bitmap;
    private Paint paint, pointerPaint;

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private OnColorChangedListener listener;

    public ColorSquareView(Context context) {
        super(context);
        init();
    }

    public ColorSquareView(Context context, AttributeSet attrs) {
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

    public void setOnColorChangedListener(OnColorChangedListener l) {
        listener = l;
    }

    public void setHue(float h) {
        hue = h;
        bitmap = null;
        invalidate();
        notifyColor();
    }

    /**
     * Does not notify the listener, so setting the colour from code causes no change callback.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hue = hsv[0];
        sat = hsv[1];
        value = hsv[2];

        bitmap = null;
        invalidate();
    }

    public int getSelectedColor() {
        return Color.HSVToColor(new float[]{hue, sat, value});
    }

    private void notifyColor() {
        if (listener != null) {
            listener.onColorChanged(getSelectedColor());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() <= 0 || getHeight() <= 0) return;

        // The cached bitmap is also rebuilt when the view has been laid out at another size.
        if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            for (int y = 0; y < getHeight(); y++) {
                // For example, with height 101 the top row gets v = 1 and row 100 gets v = 0.
                float v = 1f - (y / (float) (getHeight() - 1));
                for (int x = 0; x < getWidth(); x++) {
                    float s = x / (float) (getWidth() - 1);
                    int color = Color.HSVToColor(new float[]{hue, s, v});
                    bitmap.setPixel(x, y, color);
                }
            }
        }

        canvas.drawBitmap(bitmap, 0, 0, paint);

        // Maps the selection back to pixels: width 200 and sat 0.5 put the pointer at x 100.
        float px = sat * getWidth();
        float py = (1f - value) * getHeight();

        pointerPaint.setColor(Color.WHITE);
        // Two rings, white inside and black outside, keep the pointer visible on light and dark
        // colours.
        canvas.drawCircle(px, py, 18, pointerPaint);

        pointerPaint.setColor(Color.BLACK);
        canvas.drawCircle(px, py, 23, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN || e.getAction() == MotionEvent.ACTION_MOVE) {
            // Clamps the touch to the view, so dragging outside pins sat and value to 0..1.
            float x = Math.max(0, Math.min(e.getX(), getWidth()));
            float y = Math.max(0, Math.min(e.getY(), getHeight()));

            sat = x / getWidth();
            value = 1f - (y / getHeight());

            invalidate();
            notifyColor();
            return true;
        }
        // Other actions are consumed too, so the view keeps the whole gesture.
        return true;
    }
}
