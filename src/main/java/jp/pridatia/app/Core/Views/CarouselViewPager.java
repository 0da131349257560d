/*
 * Banner carousel pager that uses reflection to swap ViewPager's private scroller for one taking a
 * fixed 1000 ms with an ease-out curve whenever the user is not dragging. A page-change listener
 * turns the fixed duration off and stops auto-advance when a drag starts. At idle it turns both
 * back on, but auto-advance only if setAutoMove(true) was called; auto-advance moves one page
 * every 3000 ms through a Handler. When its width changes, it resizes its height and side padding
 * from that width and the screen's shape, and it expects a BannerPagerAdapter.
 */
package jp.pridatia.app.Core.Views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import app.list.BannerPagerAdapter;

import java.lang.reflect.Field;

public class CarouselViewPager extends ViewPager {
    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        initScroller();
    }

    // カスタムスクローラ(スクロールにかかる時間を一定にするCustomDurationScroller)
    private FixedDurationScroller scroller;

    private void initScroller() {
        // 速度が一定に設定されたスクローラー
        Interpolator interpolator = t -> decelerateInterpolate(t);
        scroller = new FixedDurationScroller(getContext(), interpolator);
        // This reaches the private field mScroller of the androidx ViewPager; if the field is
        // absent, the catch leaves the stock scroller in place.
        try {
            // スクローラーを設定
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            mScroller.set(this, scroller);
        } catch (Exception e) {
            // The pager keeps its own scroller; the sizing and auto-advance listeners below are
            // still installed.
            Log.w("CarouselViewPager", "fixed-duration scroller not installed", e);
        }

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    // At idle, the next programmatic scroll uses the fixed duration again;
                    // startAutoMove does nothing if a loop is already scheduled.
                    case ViewPager.SCROLL_STATE_IDLE:
                        scroller.setFixedDuration(true);
                        if (autoMoveEnabled) startAutoMove();
                        break;
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // While dragging, and during the settle that follows release, the scroller
                        // uses the duration ViewPager asks for.
                        scroller.setFixedDuration(false);
                        stopAutoMove();
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs only when the width changes. The setLayoutParams below lays out again with
                // the same width, so this block does not repeat.
                if(view.getWidth() != oldRight-oldLeft) {
                    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();

                    double carouselHeight = 640.0;
                    int width, height;
                    double baseRatio = 1.6;
                    height = displayMetrics.heightPixels;
                    width = displayMetrics.widthPixels;
                    // Both sides are ints, so the quotient is truncated: 2400/1080 gives 2 and
                    // picks 1.4, while 1920/1080 gives 1 and keeps 1.6.
                    if (height/width > 1.6) {
                        baseRatio = 1.4;
                    }

                    ViewGroup.LayoutParams layoutParam = getLayoutParams();
                    // For a 1080 px width: 1080*360/(640*1.6) gives 379 px of height, or 433 px
                    // with ratio 1.4.
                    layoutParam.height = (int) (view.getWidth() * 360 / (carouselHeight * baseRatio));
                    layoutParam.width = view.getWidth();
                    setLayoutParams(layoutParam);

                    // ページ間のマージン(dp)
                    float density = displayMetrics.density;
                    // With width 1080 and ratio 1.6, pxWidth is 675 and each side gets (675*0.6)/2
                    // = 202 px of padding, leaving 676 px for the current page.
                    double pxWidth = view.getWidth() / baseRatio;

                    // 左右スペース
                    int space = (int) (pxWidth * (baseRatio - 1) / 2);
                    setPadding(space, 0, space, 0);

                    // 余白
                    setPageMargin((int) (density * 10.0f + 0.5f));

                    // Posted so it runs after the new layout. Jumping to the previous page and
                    // back realigns the scroll offset to the new page width; page 0 is not
                    // realigned.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate();
                            requestLayout();
                            int page = getCurrentItem();
                            if (page > 0) {
                                setCurrentItem(page - 1, false);
                                setCurrentItem(page, false);
                            }
                        }
                    });
                }
            }
        });
    }
    // 速度が一定に設定されたスクローラー（CustomDurationScroller) 内部クラス
    private class FixedDurationScroller extends Scroller {

        private boolean fixedDuration = true;

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public void setFixedDuration(boolean useFixedDuration) {
            fixedDuration = useFixedDuration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            if(fixedDuration) super.startScroll(startX, startY, dx, dy, 1000);  // スクロールにかかる時間を一定
            else super.startScroll(startX, startY, dx, dy);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            if(fixedDuration) super.startScroll(startX, startY, dx, dy, 1000);  // スクロールにかかる時間を一定
            else super.startScroll(startX, startY, dx, dy, duration);
        }
    }

    // スクロールの速度をだんだん小さくする
    private static float decelerateInterpolate(float t){
        // Equals 1 - (1 - t)^5: it is 0 at t=0, 1 at t=1 and already 0.96875 at t=0.5, so the
        // motion slows sharply toward the end.
        return (t-1)*(t-1)*(t-1)*(t-1)*(t-1) + 1;
    }

    // 自動で動かすかハンドラ
    private boolean autoMoveEnabled = false;
    private Handler autoMoveHandler;
    private void startAutoMove() {
        // A non-null handler marks a loop as scheduled, so repeated calls start only one. new
        // Handler() binds to the calling thread's looper.
        if(autoMoveHandler == null) {
            autoMoveHandler = new Handler();
            autoMoveHandler.postDelayed(getRunnable(), 3000);
        }
    }
    private void stopAutoMove() {
        if(autoMoveHandler != null) {
            autoMoveHandler.removeCallbacksAndMessages(null);
            autoMoveHandler = null;
        }
    }
    private Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                BannerPagerAdapter pagerAdapter = (BannerPagerAdapter) getAdapter();
                if(pagerAdapter != null) {
                    int page = getCurrentItem() + 1;
                    // Example: with start position 10, data count 3 and current page 12, page 13
                    // becomes 10. The pager jumps to 9 without animation and then animates to 10,
                    // so the move still runs forward.
                    if (page >= pagerAdapter.getStartPosition() + pagerAdapter.getDataCount()) {
                        page -= pagerAdapter.getDataCount();
                        setCurrentItem(page - 1, false);
                    }
                    setCurrentItem(page, true);

                    // Reposts only while the handler is set, so stopAutoMove ends the loop; with
                    // no adapter the runnable does not repost.
                    if (autoMoveHandler != null) {
                        autoMoveHandler.postDelayed(this, 3000);
                    }
                }
            }
        };
    }
    private boolean stopped = false;
    public void setAutoMove(boolean autoMove) {
        // The flag is read again at each idle state, and auto-advance restarts there only when it
        // is true.
        autoMoveEnabled = autoMove;
        if(autoMove)
            startAutoMove();
        else
            stopAutoMove();
    }
}
