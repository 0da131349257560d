/*
 * Supplies the pages of a ViewPager from a list of tab entries and relays the pages' callbacks to
 * whichever listeners the chosen constructor stored. Tabs are appended with addTab before the
 * adapter is attached, and getCount, getPageTitle and getItem all read that same list by position.
 * Every page built here gets this adapter as its listener, so a page's click reaches the adapter
 * first, which records lastPosition and then forwards it outward. Because getItemPosition answers
 * POSITION_NONE, a data-set change makes the pager rebuild every page through getItem.
 */
package app.list;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import app.listener.BannerClickListener;
import app.callback.CouponClickListener;
import app.callback.ItemClickListener;

public class CouponPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter implements View.OnClickListener, ItemClickListener, CouponClickListener, BannerClickListener
{
    /**
     * Tab entries in page order; the page at position i is built from tabs.get(i).
     */
    private ArrayList<LinkItem> tabs;
    public int lastPosition;
    private ItemClickListener pageClickListener;
    private CouponClickListener pageSelectListener;
    private BannerClickListener tabSelectListener;
    /**
     * Changed only in getItem's rank 2 branch, to the position of a tab whose title equals the
     * literal checked there.
     */
    public int generalTabIndex = 0;

    public void setGeneralTabIndex(int index)
    {
        generalTabIndex = index;
    }

    /**
     * Each constructor fills one or two of the three listener fields and leaves the rest null. The
     * handlers below test each field for null, so a callback with no matching listener is dropped.
     */
    public CouponPagerAdapter(FragmentManager fm, ItemClickListener psListener)
    {
        super(fm);

        tabs = new ArrayList<LinkItem>();
        lastPosition = 0;

        generalTabIndex = 0;

        pageClickListener = psListener;
    }

    public CouponPagerAdapter(FragmentManager fm, CouponClickListener psListener)
    {
        super(fm);

        tabs = new ArrayList<LinkItem>();
        lastPosition = 0;

        generalTabIndex = 0;

        pageSelectListener = psListener;
    }

    public CouponPagerAdapter(FragmentManager fm, CouponClickListener psListener, BannerClickListener tsListener)
    {
        super(fm);

        tabs = new ArrayList<LinkItem>();
        lastPosition = 0;

        generalTabIndex = 0;

        pageSelectListener = psListener;
        tabSelectListener = tsListener;
    }

    /**
     * Serves both ItemClickListener and CouponClickListener, which share this signature. The
     * position is stored in lastPosition, then passed to the coupon listener and the item listener
     * in that order; with the constructors shown, at most one of those two is non-null.
     */
    @Override
    public void onItemClick(View v, int position)
    {
        lastPosition = position;

        if(pageSelectListener != null)
        {
            pageSelectListener.onItemClick(v, position);
        }

        if(pageClickListener != null)
        {
            pageClickListener.onItemClick(v, lastPosition);
        }
    }

    @Override
    public void onItemSelected(View v, int position)
    {

    }

    public void onItemLongClick(View v, int position)
    {

    }

    /**
     * Banner clicks also update lastPosition but go only to the banner listener, which only the
     * three-argument constructor sets.
     */
    @Override
    public void onBannerClick(View v, int position)
    {
        lastPosition = position;

        if(tabSelectListener != null)
        {
            tabSelectListener.onBannerClick(v, position);
        }
    }

    /**
     * Card actions go only to the coupon listener; an adapter built with an ItemClickListener
     * drops them.
     */
    @Override
    public void onCardAction(View v, int position, int id, int action, int count)
    {
        if(pageSelectListener != null)
        {
            pageSelectListener.onCardAction(v, position, id, action, count);
        }
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Picks the page class by the tab's rank: 5 or any unlisted rank gives an ItemListFragment, 4
     * a StoreFragment, 3 a CouponListFragment and 2 an ItemListFragment2. Each page is told its
     * own position and gets this adapter as its listener.
     */
    @Override
    public Fragment getItem(int position)
    {
        LinkItem linkItem = tabs.get(position);

        if(5 == linkItem.rank)
        {
            ItemListFragment fragment = new ItemListFragment();
            fragment.setTabIndex(position);
            fragment.setListener(this);
            return fragment;
        }
        else if(4 == linkItem.rank)
        {
            StoreFragment fragment = new StoreFragment();
            fragment.setActionListener(this);
            fragment.setFilterMode(position);
            return fragment;
        }
        else if(3 == linkItem.rank)
        {
            CouponListFragment fragment = new CouponListFragment();
            fragment.setListType(position);
            fragment.setItemListener(this);
            return fragment;
        }
        else if(2 == linkItem.rank)
        {
            ItemListFragment2 fragment = new ItemListFragment2();
            fragment.setListeners(this, this);
            fragment.setTopicIndex(position);

            // Scans every tab title and, for each exact match, records that index on the adapter
            // and on the new page; if several match, the last one wins.
            for(int i = 0; i < this.getCount(); i++)
            {
                CharSequence text = this.getPageTitle(i);
                if(text.equals("総合"))
                {
                    this.setGeneralTabIndex(i);
                    fragment.setCurrentTopic((int)(i));
                }
            }

            Bundle arguments = new Bundle();
            fragment.setArguments(arguments);

            return fragment;
        }
        else
        {
            ItemListFragment fragment = new ItemListFragment();
            fragment.setTabIndex(position);
            fragment.setListener(this);
            return fragment;
        }
    }

    /**
     * Returning POSITION_NONE for every page makes notifyDataSetChanged discard and recreate all
     * pages rather than keep any at an old position.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return PagerAdapter.POSITION_NONE;
    }


    /**
     * The screens build their pages again through getItem, with the listeners and settings it gives;
     * the pages of a saved pager are not taken back into a new adapter.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
    }

    @Override
    public int getCount()
    {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return tabs.get(position).title;
    }

    public void addTab(LinkItem item)
    {
        tabs.add(item);
    }

    /**
     * Removes the head entry once per original size, so a list of 3 shrinks 3, 2, 1, 0.
     */
    public void clearTabs()
    {
        int offset = 0;
        int count = tabs.size();

        for(int i = 0; i < count; i++)
        {
            tabs.remove(offset);
        }
    }
}
