package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves: a small working slide-in menu
 * written from what the app calls. attachToActivity moves the activity's content into this view
 * and setMenu puts a layout behind it. showMenu slides the content aside, all but the behind
 * offset, and the menu in from the side setMode names (0 left, 1 right); showContent slides them
 * back. While the menu shows and sliding is enabled, a tap on the strip of content closes it.
 * Swipes on the content never open the menu (the app sets the touch mode "none").
 */
public class SlidingMenu extends FrameLayout {
    /** attachToActivity: slide the activity's content (the only style this stand-in has). */
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private static final int DURATION = 250;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final Paint shadowPaint = new Paint();
    private int mode = 0;
    private int touchModeAbove;
    private float behindScrollScale = 0.33f;
    private float fadeDegree = 0f;
    private int behindOffset = 0;
    private int shadowWidth = 0;
    private boolean slidingEnabled = true;
    private boolean showing = false;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(View.INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 0: the menu is on the left, 1: on the right. */
    public void setMode(int mode) {
        this.mode = mode;
        setBehindOffset(behindOffset);
    }

    /** How touches on the content may open the menu; this stand-in opens it only by showMenu. */
    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    /** How far the menu moves for each pixel the content moves (1: together with it). */
    public void setBehindScrollScale(float scale) {
        this.behindScrollScale = scale;
    }

    /** How faded the menu starts when it slides in (0: not at all, 1: from transparent). */
    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
    }

    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, so the content view's children always move; in the library,
        // SLIDING_WINDOW (0) moves the window's decor content instead, action bar included.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            above.addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, behind, true);
    }

    /** The width in pixels of the content that stays in view while the menu shows. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        behind.setPadding(mode == 1 ? offset : 0, 0, mode == 1 ? 0 : offset, 0);
    }

    /** A shadow of the given colour, width pixels wide, along the edge of the moved content. */
    public void setShadow(int color, int width) {
        shadowPaint.setColor(color);
        shadowWidth = width;
        invalidate();
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showMenu() {
        if (showing) return;
        showing = true;
        float distance = (getWidth() - behindOffset) * (mode == 1 ? -1 : 1);
        behind.setTranslationX(-distance * behindScrollScale);
        behind.setAlpha(1f - fadeDegree);
        behind.setVisibility(View.VISIBLE);
        behind.animate().translationX(0).alpha(1f).setDuration(DURATION);
        above.animate().translationX(distance).setDuration(DURATION)
                .setUpdateListener(animation -> invalidate())
                .withEndAction(() -> {
                    if (openedListener != null) openedListener.onOpened();
                });
    }

    /** Closes the menu, sliding the content back when animate is true, at once otherwise. */
    public void showContent(boolean animate) {
        if (!showing) return;
        showing = false;
        if (closeListener != null) closeListener.onClose();
        float distance = (getWidth() - behindOffset) * (mode == 1 ? -1 : 1);
        int duration = animate ? DURATION : 0;
        behind.animate().translationX(-distance * behindScrollScale).alpha(1f - fadeDegree).setDuration(duration);
        above.animate().translationX(0).setDuration(duration)
                .setUpdateListener(animation -> invalidate())
                .withEndAction(() -> {
                    behind.setVisibility(View.INVISIBLE);
                    if (closedListener != null) closedListener.onClosed();
                });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return showing && slidingEnabled && onContent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!(showing && slidingEnabled && onContent(event))) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) showContent(true);
        return true;
    }

    private boolean onContent(MotionEvent event) {
        float left = above.getTranslationX();
        return event.getX() >= left && event.getX() < left + getWidth();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float moved = above.getTranslationX();
        if (shadowWidth <= 0 || moved == 0) return;
        float edge = moved < 0 ? getWidth() + moved : moved;
        canvas.drawRect(moved < 0 ? edge : edge - shadowWidth, 0, moved < 0 ? edge + shadowWidth : edge,
                getHeight(), shadowPaint);
    }
}
