/*
 * LinearLayout that paints a scrim drawable over the system-window insets, the same way as
 * ScrimInsetsFrameLayout and from the same styleable. fitSystemWindows stores the insets, turns
 * drawing on when a scrim exists and posts a redraw. draw then paints top, bottom, left and right
 * strips after the children, translated by the scroll offset. The drawable's callback is set on
 * attach and cleared on detach.
 */
package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    private Rect bounds = new Rect();
    private OnInsetsCallback callback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
        // Reads the ScrimInsetsFrameLayout styleable, so both layouts take the same XML attribute.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }

        scrim = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows sees a scrim and turns it back on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int restoreCount = canvas.save();
            // The translation follows the scroll offset, so the strips stay on the visible edges.
            // The side strips run only between the top and bottom insets. For example, height 1920
            // with top 63 and bottom 126 gives sides spanning 63–1794, so corners are painted
            // once.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            // Undoes the translation, leaving the canvas as super.draw left it.
            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A private copy is stored. Returning true consumes the insets so they are not applied
        // further.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Attaching links the drawable to this view so it can request redraws.
            // onDetachedFromWindow breaks that link.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final OnInsetsCallback callback) {
        this.callback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
