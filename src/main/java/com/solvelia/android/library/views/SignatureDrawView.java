package com.solvelia.android.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A canvas for finger-drawn strokes, one Path per stroke. The DrawListener hears when each stroke
 * begins and ends.
 */
public class SignatureDrawView extends View {
    private final List<Path> strokes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawListener listener;

    public SignatureDrawView(Context context) {
        super(context);
    }

    public SignatureDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param strokePx the stroke width in pixels
     * @param listener told when each stroke begins and ends
     */
    public void init(int strokePx, DrawListener listener) {
        this.listener = listener;
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokePx);
        // Round caps make a plain tap leave a dot.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Path stroke = new Path();
                stroke.moveTo(event.getX(), event.getY());
                strokes.add(stroke);
                listener.onDrawBegan();
                break;
            case MotionEvent.ACTION_MOVE:
                strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                strokes.get(strokes.size() - 1).lineTo(event.getX(), event.getY());
                listener.onDrawEnded();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Path stroke : strokes) {
            canvas.drawPath(stroke, paint);
        }
    }

    public void clear() {
        strokes.clear();
        invalidate();
    }

    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    /**
     * @return the strokes on a transparent bitmap the size of the view, or null when nothing is
     * drawn
     */
    public Bitmap getImage() {
        if (isEmpty()) {
            return null;
        }
        Bitmap image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(image));
        return image;
    }

    public interface DrawListener {
        void onDrawBegan();

        void onDrawEnded();
    }
}
