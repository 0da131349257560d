/*
 * A horizontally scrolling row of equal-width text tabs follows a ViewPager's pages. setViewPager
 * moves the page-change listener and the adapter observer to the new pager and rebuilds the row.
 * buildTabs makes one TextView per page title whenever the adapter reports a change, and select
 * recolours the tabs, scrolls the chosen one into view and asks for a redraw. onDraw paints thin
 * dividers between tabs and a bar under the tab at selected, so the colour setters only need to
 * recolour or invalidate.
 */
package androidx.core.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The app's own tab strip for a ViewPager (the layouts name it in this package; androidx has no
 * such class): one tab per page title, the tabs share the width, a tap selects the page, and the
 * selected tab is underlined and drawn in the selected text colour.
 */
public class CustomPageSlidingTabStrip extends HorizontalScrollView {

    /**
     * The scroll view's only child. All of its children are TextViews, which select and
     * setTextSize cast without checking.
     */
    private final LinearLayout tabs;
    private final Paint paint = new Paint();
    private ViewPager pager;
    /**
     * Index of the underlined tab. It may point past the last tab, and then onDraw draws no
     * indicator.
     */
    private int selected;
    private int textColor = 0xFF666666;
    private int selectedTextColor = 0xFF000000;
    private int indicatorColor = 0xFF666666;
    private int dividerColor = 0x1A000000;
    /**
     * Kept in pixels. The constructor sets 12 dp, for example 12 * 2.0 + 0.5 = 24.5, cut to 24 px
     * by the int cast at density 2.0.
     */
    private int textSize;

    /**
     * Rebuilds every tab whenever the adapter's data changes, since both the titles and the count
     * may differ.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            buildTabs();
        }
    };

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public CustomPageSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the row to the scroll view's width when the tabs would be narrower, so the
        // weighted tabs share the full width.
        setFillViewport(true);
        // A ViewGroup skips onDraw unless this is cleared, and then the dividers and indicator
        // would not appear.
        setWillNotDraw(false);
        tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textSize = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching first stops the old pager's adapter and page changes from still rebuilding or
        // reselecting this strip.
        if (pager != null && pager.getAdapter() != null) pager.getAdapter().unregisterDataSetObserver(observer);
        if (pager != null) pager.removeOnPageChangeListener(pageListener);
        pager = viewPager;
        // viewPager must not be null. Its adapter is read only now, so an adapter set on the pager
        // later gets no observer and no tabs until setViewPager is called again.
        pager.addOnPageChangeListener(pageListener);
        if (pager.getAdapter() != null) pager.getAdapter().registerDataSetObserver(observer);
        buildTabs();
    }

    private void buildTabs() {
        // Rebuilding drops the old tabs with their click listeners. Each new listener captures its
        // own position, so every tab keeps its own page.
        tabs.removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 splits the row evenly: four tabs in a 400 px row get 100 px
            // each.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Applies the colours to the new tabs for the pager's current item, which need not be the
        // tab selected before.
        select(pager == null ? 0 : pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextColor(i == position ? selectedTextColor : textColor);
        }
        // Scrolls so the tab's left edge sits at the strip's left edge. A position past the last
        // tab gives null and no scroll.
        View tab = tabs.getChildAt(position);
        if (tab != null) smoothScrollTo(tab.getLeft(), 0);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(dividerColor);
        // Dividers go only between tabs, so n tabs get n-1. Each one is one dp wide, centred on
        // the tab's right edge, and covers the middle half of the height.
        for (int i = 0; i < tabs.getChildCount() - 1; i++) {
            View tab = tabs.getChildAt(i);
            canvas.drawRect(tab.getRight() - density / 2, height / 4f, tab.getRight() + density / 2, height * 3 / 4f, paint);
        }
        View tab = tabs.getChildAt(selected);
        if (tab == null) return;
        paint.setColor(indicatorColor);
        // The indicator is 3 dp tall along the bottom edge: at density 2.0 and height 96 it covers
        // y 90 to 96.
        canvas.drawRect(tab.getLeft(), height - 3 * density, tab.getRight(), height, paint);
    }

    public void setTextColor(int color) {
        textColor = color;
        // Calling select again with the current index reapplies both colours, and it also
        // smooth-scrolls back to that tab.
        select(selected);
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        select(selected);
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    /** Text size in pixels. */
    public void setTextSize(int px) {
        textSize = px;
        // Also stored in textSize, so tabs made by later rebuilds get the same size.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            ((TextView) tabs.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        }
    }
}
