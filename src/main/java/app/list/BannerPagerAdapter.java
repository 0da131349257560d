/*
 * Feeds a ViewPager with one image page per topic, but reports loopFactor copies of the list so a
 * pager started at getStartPosition can be swiped both ways for a while before it reaches an end.
 * realPosition folds every virtual position back to a real topic index. This happens when a page
 * is built and in the per-position getters that read the shown topic's fields. A tap on a page
 * passes the real index to the BannerClickListener.
 */
package app.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import com.squareup.picasso.Picasso;
import app.listener.BannerClickListener;
import app.coupon.model.Topic;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

/**
 * Pages one list of topics, repeated loopFactor times so swiping seems endless in both
 * directions.
 */
public class BannerPagerAdapter extends PagerAdapter {
    private Context context;
    private BannerClickListener bannerClickListener;
    private ArrayList<Topic> topics;
    /**
     * Number of pages the pager sees: 1 for zero or one topic, otherwise topics.size() *
     * loopFactor, e.g. 4 topics give 12.
     */
    private int virtualCount;
    private int startOffset;    // ｽﾀｰﾄ時の開始位置

    /**
     * Integer division makes loopFactor / 2 equal 1 here, so the start offset is one whole copy of
     * the list.
     */
    private static int loopFactor = 3;  // 無限に見せるための繰返し数

    public BannerPagerAdapter(Context context, ArrayList<Topic> topics, BannerClickListener bannerClickListener)
    {
        this.context = context;
        this.topics = topics;
        this.bannerClickListener = bannerClickListener;

        // With zero or one topic there is nothing to loop, so a single page at offset 0 is
        // reported; with zero topics instantiateItem then returns null for it.
        if (topics.size() <= 1) {
            startOffset = 0;
            virtualCount = 1;
        }
        else {
            // With 4 topics this is 4 * 1 = 4, the first topic of the middle copy, leaving a full
            // copy to swipe back through.
            startOffset = topics.size() * (loopFactor / 2);

            // 無限に見せるためサイズを膨らませる
            virtualCount = topics.size() * loopFactor;
        }
    }

    @Override
    public int getCount() {
        return virtualCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Only true for an empty list, because realPosition is otherwise below size; the pager
        // then gets null instead of a view.
        if (realPosition(position) >= topics.size()) {
            return null;
        }

        String url = topics.get(realPosition(position)).getCarrier();

        ImageView imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        Picasso.with(context).load(url).centerInside().transform(new RoundedCornersTransformation(20, 0)).resize(640, 360).into(imageView);

        // クリックイベントを登録する
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // クリックしたバナーの実際の位置を渡す
                bannerClickListener.onBannerClick(view, realPosition(position));
            }
        });

        container.addView(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page object, so equality of the two
        // identifies the page.
        return view.equals(object);
    }

    /**
     * Drops every topic URL from Picasso's cache so that the next page build loads the images
     * again.
     */
    public void invalidateImages(Context context)
    {
        for (Topic topic : topics) {
            String url = topic.getCarrier();
            Picasso.with(context).invalidate(url);
        }
    }

    /**
     * 仮想的な位置から実際のインデックスを得る
     */
    private int realPosition(int position)
    {
        // Maps a virtual position into 0..size-1, e.g. position 9 with 4 topics gives 9 % 4 = 1;
        // an empty list maps to 0.
        return topics.size() == 0 ? 0 : position % topics.size();
    }

    /**
     * バナーのいいね状態を返す
     *
     * @param position ページャー位置
     * @return is_favorite
     */
    public int getLikeFlag(int position)
    {
        // This and the getters below return 0 or an empty string for a null or empty list instead
        // of indexing into it.
        if (topics != null && topics.size() > 0) {
            return topics.get(realPosition(position)).getTransfers();
        }

        return 0;
    }

    /**
     * バナーのＩＤを得る
     *
     * @param position ページャー位置
     * @return itemId
     */
    public int getItemId(int position)
    {
        if (topics != null && topics.size() > 0) {
            return topics.get(realPosition(position)).getPriority();
        }

        return 0;
    }

    /**
     * バナーグループIDを得る
     *
     * @param position ページャー位置
     * @return group id
     */
    public int getItemGroup(int position)
    {
        if (topics != null && topics.size() > 0) {
            return topics.get(realPosition(position)).getPriceCap();
        }

        return 0;
    }

    /**
     * バナーのリンクを得る
     *
     * @param position ページャー位置
     * @return link
     */
    public String getItemLink(int position)
    {
        if (topics != null && topics.size() > 0) {
            return topics.get(realPosition(position)).getOrigin();
        }

        return "";
    }

    /**
     * バナーのTitleタグを得る
     *
     * @param position ページャー位置
     * @return title
     */
    public String getItemTitle(int position)
    {
        if (topics != null && topics.size() > 0) {
            return topics.get(realPosition(position)).getDestination();
        }

        return "";
    }

    /**
     * 実際の件数を得る
     *
     * @return 実際の件数
     */
    public int getDataCount()
    {
        // Counts distinct topics, unlike getCount, which counts the repeated virtual pages.
        if (topics != null) {
            return topics.size();
        }

        return 0;
    }

    /**
     * ｽﾀｰﾄ時の開始位置を得る
     *
     * @return start offset
     */
    public int getStartPosition()
    {
        return startOffset;
    }
}
