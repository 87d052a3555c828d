/*
 * FrameLayout that paints a scrim drawable over the system-window insets. fitSystemWindows stores
 * the insets and requests a redraw. draw then paints up to four edge strips over the children. The
 * drawable comes from the view's styled attributes and is tied to the view only while attached, so
 * it can request invalidation.
 */
package cloud.torviria.muhammadayyub;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect bounds = new Rect();
    private OnInsetsCallback callback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a
                = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        // The scrim is the first attribute of the styleable. It can be null when the attribute is
        // not set.
        scrim = a.getDrawable(0);
        a.recycle();
        // Drawing starts off and is switched on only once insets arrive and a scrim is present.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            int restoreCount = canvas.save();
            // Translating by the scroll offset keeps the strips fixed to the visible edges when
            // the content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Example: a 1080x1920 view with insets top 63 and bottom 126 gets strips 0–63 and
            // 1794–1920. The side strips span only 63–1794, so corners are not painted twice, and
            // zero side insets give empty strips.
            bounds.set(0, 0, width, insets.top);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            bounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(bounds);
            scrim.draw(canvas);

            canvas.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Keeps its own copy of the insets. Returning true marks them handled, so they are not
        // passed on further.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable invalidate this view, for example when its state changes. The link
            // is dropped again on detach.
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

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.callback = callback;
    }

    public static interface OnInsetsCallback {
    }
}
