/*
 * Shows a list of Topic items as RecyclerView rows. onBindViewHolder fills each row's title, shop
 * text, date, like count and icon, mile and coupon badges, category icons and main image, plus a
 * NEW badge for topics created within the last seven days. Each position is its own view type, so
 * onCreateViewHolder hands the position to TopicViewHolder, which reads that topic's image size to
 * set the image layout. Like taps and row taps go to the CouponClickListener with the bound
 * position. The caller then uses toggleLike, refreshLikeIcon, refreshIineCount, resetBadges and
 * recycleViewHolder to update or clear a row, and all of them read the shared topics list.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.coupon.model.Tag;
import app.coupon.model.Topic;
import app.managers.TopicManager;
import app.web.SlidingMenuFragment;
import com.squareup.picasso.Picasso;
import jp.co.kintetsudept.app.kintetsudept.R;
import app.callback.CouponClickListener;

/**
 * Binds Topic items to topic rows and reports like and row taps, with the bound position, to
 * the CouponClickListener.
 */
public class TopicsSellAdapter extends RecyclerView.Adapter<TopicsSellAdapter.TopicViewHolder> {

    /**
     * Built from the constructor's context and used to inflate every row layout.
     */
    private LayoutInflater inflater;
    /**
     * Stored as given, so changes the caller makes to this list show up here. Null is checked only
     * by getItemCount, getLikeFlag, getIineCount, onBindViewHolder and refreshLikeIcon.
     */
    private ArrayList<Topic> topics;
    private Context mContext;
    /**
     * Called without a null check by both click handlers, so it must be non-null before any row is
     * tapped.
     */
    private CouponClickListener mCouponClickListener;
    /**
     * One flag for the whole adapter, not one per row. Every bind and refreshLikeIcon overwrite it
     * with the like state of the topic they just handled, and toggleLike flips it.
     */
    private boolean isLiked;

    public TopicsSellAdapter(Context context, ArrayList<Topic> topics, CouponClickListener couponClickListener) {
        inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.topics = topics;
        this.mCouponClickListener = couponClickListener;
        isLiked = false;
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and adding 0.5 before truncating,
     * which rounds to the nearest pixel. At density 3.0, 5dp gives 15.5 and becomes 15, and 0.5dp
     * gives 2.0 and becomes 2. Only the left margin changes. The view's layout params must be
     * MarginLayoutParams, or the cast throws.
     */
    private void setLeftMarginDp(View v, double leftDp){
        int left = (int) (leftDp * mContext.getResources().getDisplayMetrics().density + 0.5);
        ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.setMargins(left, params.topMargin, params.rightMargin, params.bottomMargin);
        v.setLayoutParams(params);
    }

    /**
     * いいねボタンアニメーション
     */
    private void playLikeAnimation(TopicViewHolder holder){
        // Only this resource animation is started on the like icon.
        Animation animation = AnimationUtils.loadAnimation(mContext ,R.anim.scale_animation);
        //アニメーション拡大率を設定（RELATIVE_TO_SELF:自身のサイズに対する比率）
        //中心を基準に4倍に拡大する（このアニメーションは使用されない）
        ScaleAnimation animationX = new ScaleAnimation(1f, 4f ,1f,4f ,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        //アニメ時間
        animationX.setDuration(2000);
        //繰り返し回数
        animationX.setRepeatCount(0);
        //アニメーション後の状態を保持しない
        animationX.setFillAfter(false);
        //イイネボタンにアニメーションセット
        holder.iineIcon.startAnimation(animation);
    }

    /**
     * Caps the value at 99 because only a tens digit and a ones digit can be shown. A value of 0
     * hides the whole badge; resetBadges relies on this.
     */
    private void showMileBadge(TopicViewHolder topic, int milePoint){
        milePoint = Math.min(99, milePoint);

        if (milePoint == 0) {
            topic.mileIcon.setVisibility(View.GONE);
        } else {
            Picasso.with(mContext).load(R.drawable.badge_has_mile).into(topic.mileImage);

            // With 123 capped to 99, both digits are 9. With 42, the digits are 4 and 2. With 7,
            // the tens digit is 0, so its image is hidden.
            int ten = milePoint / 10;
            int one = milePoint % 10;
            //数字画像のリソースIDは0〜9の順に連続している
            if (ten > 0) {
                Picasso.with(mContext).load(R.drawable.badge_mile_num_0 + ten).into(topic.milePointTen);
                topic.milePointTen.setVisibility(View.VISIBLE);

                // When two digits show, the ones digit sits right after the tens digit. When it
                // shows alone, it is shifted 5dp right instead.
                setLeftMarginDp(topic.milePointOne, 0.5);
            } else {
                topic.milePointTen.setVisibility(View.GONE);
                setLeftMarginDp(topic.milePointOne, 5);
            }
            Picasso.with(mContext).load(R.drawable.badge_mile_num_0 + one).into(topic.milePointOne);
            topic.mileIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * getTopicId, getLikeFlag and getIineCount return the same three Topic values (priority,
     * transfers, price cap) that the like-tap handler passes to onCardAction.
     */
    public int getTopicId(int pos) {
        int post_id = topics.get(pos).getPriority();
        return post_id;
    }

    /**
     * Returns 0 when the list is null, but still throws for an index out of range.
     */
    public int getLikeFlag(int pos) {
        int likeFlag = 0;
        if(topics != null)
            likeFlag = topics.get(pos).getTransfers();
        return likeFlag;
    }

    public int getIineCount(int pos) {
        int iine_count = 0;
        if(topics != null)
            iine_count = topics.get(pos).getPriceCap();
        return iine_count;
    }

    /**
     * The tag list's labels are used as image URLs for the category icons.
     */
    public ArrayList<Tag> getBadgeList(int pos) {
        return topics.get(pos).getLegs();
    }

    public String getShopName(int pos) {
        return topics.get(pos).getRemark();
    }

    /**
     * TopicViewHolder reads this value and getImageHeight. If either is 0, the row image falls
     * back to wrap_content height.
     */
    public int getImageWidth(int pos) {
        return topics.get(pos).getStartHour();
    }

    public int getImageHeight(int pos) {
        return topics.get(pos).getEndHour();
    }

    public String getCategoryName(int pos) {
        return topics.get(pos).getDestination();
    }

    /**
     * Each position is its own view type, which TopicViewHolder reads as the index of the item
     * whose image size it takes.
     */
    @Override
    public int getItemViewType(int position) {
        // RecyclerView pools holders by view type, so a recycled holder only returns to the
        // position it was built for, and the image size set in its constructor stays valid.
        return position;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing the parent
        // still lets the layout's root params be resolved.
        View view = inflater.inflate(R.layout.activity_topics_list_view_sell, parent, false);
        return new TopicViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final TopicViewHolder holder, final int position) {

        // If the list is null or too short, the row content is left as it was, but the click
        // listeners below are still set.
        if (topics != null && topics.size() > position) {
            Topic topic = topics.get(position);
            if (topic != null) {
                holder.image.refreshDrawableState();

                // Formatting with "%s" shows a null arrival as the text "null" instead of
                // throwing.
                holder.title.setText(String.format("%s", topic.getArrival()));

                // The seat count is shown as the mile badge number.
                showMileBadge(holder, topic.getSeatCount());

                if (topic.isPaid()) {
                    Picasso.with(mContext).load(R.drawable.badge_has_coupon).into(holder.couponImage);
                    holder.couponImage.setVisibility(View.VISIBLE);
                } else {
                    holder.couponImage.setVisibility(View.GONE);
                }

                //カテゴリー指定
                holder.categoryLayout.removeAllViews();
                // The removeAllViews call just above stops a rebind from stacking icons on top of
                // earlier ones. Tags with a null or empty label are skipped.
                for (int i = 0; i < getBadgeList(position).size(); i++) {
                    if ( getBadgeList(position).get(i).label != null && getBadgeList(position).get(i).label.length() > 0) {
                        ImageView imageView = new ImageView(mContext);
                        Picasso.with(mContext)
                                .load(getBadgeList(position).get(i).label)
                                .fit()
                                .centerCrop()
                                .into(imageView);

                        int dp = 17;
                        // Each icon is a 17dp square. At density 2.0 that is 17×2+0.5 = 34.5,
                        // truncated to 34 px.
                        int w = (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);

                        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(w, w);
                        // These margins are raw pixels, not dp.
                        params.setMargins(0, 0, 5, 5);

                        imageView.setLayoutParams(params);

                        holder.categoryLayout.addView(imageView);
                    }
                }

                holder.shopName.setText(String.format("%s", topic.getOrigin()));

                // getNotice must be non-null and at least eight characters, starting yyyyMMdd, or
                // substring throws. A leading zero is dropped from month and day, so 07 becomes 7
                // and 10 stays 10, and the parts are joined with dots.
                String dateStr = topic.getNotice();
                String year = dateStr.substring(0, 4);
                String month = dateStr.substring(4, 6);
                // matches on a one-character string is true only when that character is 0.
                if (month.substring(0, 1).matches("0")) {
                    month = month.substring(1, 2);
                }
                String day = dateStr.substring(6, 8);
                if (day.substring(0, 1).matches("0")) {
                    day = day.substring(1, 2);
                }
                dateStr = year + "." + month + "." + day;
                holder.publishedDate.setText(dateStr);
                //いいね数
                holder.iineCount.setText(String.format("%,d", topic.getPriceCap()));

                // hasSingleTransfer selects the filled (liked) icon, and night mode selects the
                // dark version of either icon.
                if (!topic.hasSingleTransfer()) {
                    if (SlidingMenuFragment.isNightMode(mContext)) {
                        Picasso.with(mContext).load(R.drawable.header_iine_dark_00).into(holder.iineIcon);
                    } else {
                        Picasso.with(mContext).load(R.drawable.header_iine_00).into(holder.iineIcon);
                    }
                    isLiked = false;
                } else {
                    if (SlidingMenuFragment.isNightMode(mContext)) {
                        Picasso.with(mContext).load(R.drawable.header_iine_dark_01).into(holder.iineIcon);
                    } else {
                        Picasso.with(mContext).load(R.drawable.header_iine_01).into(holder.iineIcon);
                    }
                    isLiked = true;
                }

                // getCarrier is the main image URL. It must be non-null, and an empty value takes
                // the else branch, which clears the image.
                if (!topic.getCarrier().isEmpty()) {
                    Picasso.with(mContext)
                            .load(topic.getCarrier())
                            .into(holder.image);
                    // Reserved topics never show the NEW badge.
                    if(!topic.isReserved()) {
                        //NEWバッジ表示
                        //現在日時取得
                        Date nowDate = new Date();
                        //値を作成
                        Date createDate = new Date();
                        //作成日時
                        try {
                            String strCreateDate = topic.getNotice();
                            // Parses in the default time zone. Any parse failure is handled in the
                            // catch, which sets the epoch so the badge is not shown.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            //作成日時
                            createDate = sdf.parse(strCreateDate);
                        } catch (ParseException e) {
                            // An unreadable creation date counts as old, so no NEW badge.
                            createDate = new Date(0);
                        }
                        //作成日時+7日
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(createDate);
                        // The badge shows while now is not after creation plus seven calendar
                        // days. A topic created at 10:00 keeps its badge up to and including 10:00
                        // seven days later.
                        calendar.add(Calendar.DATE, 7);
                        //現在日時と7日を比べて前であれば表示
                        if (!nowDate.after(calendar.getTime())) {
                            Picasso.with(mContext).load(R.drawable.badge_new_topic).into(holder.newBadge);
                            holder.newBadge.setVisibility(View.VISIBLE);
                        } else {
                            holder.newBadge.setVisibility(View.GONE);
                        }
                    }
                    else {
                        holder.newBadge.setVisibility(View.GONE);
                    }
                } else {
                    // A reused holder drops the picture and NEW badge of the item it showed before.
                    Picasso.with(mContext).cancelRequest(holder.image);
                    holder.image.setImageDrawable(null);
                    holder.newBadge.setVisibility(View.GONE);
                }
                //ディスプレイ取得（結果は未使用）
                WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay();
            }
        }
        //いいねボタン タップ
        holder.iineFooter.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The handler uses the position captured at bind time and reads topics again on
                // each tap. If items shift, the row must be rebound before it is tapped.
                mCouponClickListener.onCardAction(view, position
                        , topics.get(position).getPriority()
                        , topics.get(position).getTransfers()
                        , topics.get(position).getPriceCap());
            }
        });
        //投稿 タップ
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Row taps report only the view and the bound position.
                mCouponClickListener.onItemClick(view, position);
            }
        });
    }

    /**
     * NEWバッジとマイルバッジを非表示にする
     */
    public void resetBadges(int position, TopicViewHolder holder){
        // A null holder is ignored. Otherwise the NEW badge is hidden, and showMileBadge with 0
        // hides the mile badge.
        if(holder == null){
            return;
        }
        //NEWバッジ
        holder.newBadge.setVisibility(View.GONE);
        //mileバッジ
        showMileBadge(holder, 0);
    }

    /**
     * いいねアイコン更新
     */
    public void refreshLikeIcon(int position, int state, TopicViewHolder holder) {
        // Sets the icon from the topic's current like state using setImageResource, which applies
        // it at once instead of through Picasso. The holder must be non-null.
        if(topics != null) {
            if (!topics.get(position).hasSingleTransfer()) {

                if (SlidingMenuFragment.isNightMode(mContext)) {
                    holder.iineIcon.setImageResource(R.drawable.header_iine_dark_00);
                } else {
                    holder.iineIcon.setImageResource(R.drawable.header_iine_00);
                }

                isLiked = false;
            } else {
                if (SlidingMenuFragment.isNightMode(mContext)) {
                    holder.iineIcon.setImageResource(R.drawable.header_iine_dark_01);
                } else {
                    holder.iineIcon.setImageResource(R.drawable.header_iine_01);
                }
                isLiked = true;
            }
        }
    }

    /**
     * いいね数更新
     */
    public void refreshIineCount(int position, int count, TopicViewHolder holder) {
        if(holder == null){
            return;
        }
        // The text comes from the topic's getPriceCap, so the Topic must already hold the new
        // count when this runs.
        holder.iineCount.setText(String.format("%,d", topics.get(position).getPriceCap()));
    }

    /**
     * いいねアイコン入れ替え処理
     */
    public void toggleLike(int position, int count, TopicViewHolder holder){
        //いいねOFFアイコン
        if (!topics.get(position).hasSingleTransfer()) {
            if(holder.iineIcon != null) {
                if (SlidingMenuFragment.isNightMode(mContext)) {
                    holder.iineIcon.setImageResource(R.drawable.header_iine_dark_00);
                } else {
                    holder.iineIcon.setImageResource(R.drawable.header_iine_00);
                }
            }
        //いいねONアイコン（アニメーションあり）
        } else {
            if(holder.iineIcon != null) {
                if (SlidingMenuFragment.isNightMode(mContext)) {
                    holder.iineIcon.setImageResource(R.drawable.header_iine_dark_01);
                } else {
                    holder.iineIcon.setImageResource(R.drawable.header_iine_01);
                }
            }
            playLikeAnimation(holder);
        }
        // Flips the adapter-wide flag whatever the topic's state is, so it can differ from what
        // the topic holds.
        isLiked = !isLiked;
        //いいねボタンの値を変更
        holder.iineCount.setText(String.format("%,d", topics.get(position).getPriceCap()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so RecyclerView binds nothing.
        if(topics != null)
            return topics.size();
        else
            return 0;
    }

    public void release() {

    }

    /**
     * For topic i, removes each tag icon URL and the main image URL from Picasso's cache and
     * clears the holder's views. The clearing runs inside the per-tag loop, so a topic with no
     * tags leaves the holder untouched. i must be a valid index.
     */
    public void recycleViewHolder(Context context, TopicViewHolder holder, int i){

        TopicManager.getInstance();
        if(holder == null){
            return;
        }


        if(holder.image == null){
            return;
        }

        // Only checks that the list is non-empty, not that i is within it.
        if(topics.size() > 0) {

            for (int j = 0; j < getBadgeList(i).size(); j++) {
                if ( getBadgeList(i).get(j).label != null && getBadgeList(i).get(j).label.length() > 0) {
                    Picasso.with(context).invalidate(getBadgeList(i).get(j).label);
                    holder.categoryLayout.removeAllViews();
                }
                // 元画像を削除
                Picasso.with(context).cancelRequest(holder.image);
                Picasso.with(context).invalidate(topics.get(i).getCarrier());

                holder.image.setBackground(null);
                holder.image.setImageDrawable(null);
                holder.categoryLayout.removeAllViews();
                holder.iineIcon.setImageDrawable(null);
                holder.iineCount.setText("");
                // Removes the like footer's child views. onBindViewHolder only sets a click
                // listener on the footer and does not add them back.
                holder.iineFooter.removeAllViews();
                holder.title.setText("");
                holder.shopName.setText("");
            }
        }
    }

    /**
     * An inner, non-static class, so its constructor can call the adapter's getImageWidth and
     * getImageHeight for the position passed as viewType.
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        FlexboxLayout badgesLayout;
        FlexboxLayout categoryLayout;
        ImageView newBadge;
        ImageView image;
        TextView title;
        TextView publishedDate;

        TextView shopName;

        ImageView iineIcon;
        TextView iineCount;
        LinearLayout iineFooter;

        RelativeLayout mileIcon;
        ImageView mileImage;
        ImageView milePointTen;
        ImageView milePointOne;
        ImageView couponImage;

        View rootView;

        public TopicViewHolder(View itemView, int viewType) {
            super(itemView);
            badgesLayout = (FlexboxLayout) itemView.findViewById(R.id.topic_badges);
            categoryLayout = (FlexboxLayout) itemView.findViewById(R.id.shopCategolistLayout);
            iineFooter = (LinearLayout) itemView.findViewById(R.id.iine_footer);
            shopName = (TextView)itemView.findViewById(R.id.shopCategolist);
            iineIcon = (ImageView) itemView.findViewById(R.id.iine);
            this.rootView = itemView;

            newBadge = (ImageView) itemView.findViewById(R.id.new_badge);
            image = (ImageView) itemView.findViewById(R.id.image_view);
            title = (TextView) itemView.findViewById(R.id.text);
            publishedDate = (TextView)itemView.findViewById(R.id.published);
            iineCount = (TextView) itemView.findViewById(R.id.iineNum);

            mileIcon = (RelativeLayout) itemView.findViewById(R.id.mile_icon);
            mileImage = (ImageView) itemView.findViewById(R.id.mile_image);
            milePointTen = (ImageView) itemView.findViewById(R.id.mile_point_num_10);
            milePointOne = (ImageView) itemView.findViewById(R.id.mile_point_num_1);
            couponImage = (ImageView) itemView.findViewById(R.id.has_coupon_image);

            // With adjustViewBounds on, a wrap_content height follows the loaded image's aspect
            // ratio.
            image.setAdjustViewBounds(true);

            //画像サイズ（viewTypeを位置として参照）
            ViewGroup.LayoutParams imageParams = (ViewGroup.LayoutParams) image.getLayoutParams();
            // viewType is the item's position. If either size is 0, the height wraps the content;
            // otherwise the height from the layout file is kept.
            if(getImageHeight(viewType) == 0 || getImageWidth(viewType) == 0) {
                imageParams = image.getLayoutParams();
                imageParams.height =  ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else{

                imageParams = image.getLayoutParams();
                imageParams.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            }


            // Whichever branch ran, the width always ends up match_parent.
            imageParams.width =  ViewGroup.LayoutParams.MATCH_PARENT;
            image.setLayoutParams(imageParams);
        }
    }
}
