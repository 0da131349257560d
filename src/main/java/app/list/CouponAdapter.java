/*
 * Binds a list of Coupon models to inflated coupon cells in a RecyclerView and offers per-index
 * getters for model fields. onBindViewHolder fills each cell at once with category icons, note,
 * mile badge, expiry label and date, like icon and count, publish date and image. It also posts a
 * delayed task that sizes the used overlay once the coupon layer has been measured. Taps on the
 * cell and on the like footer go to the CouponClickListener with the bound position. The update
 * methods let the caller refresh one holder's like icon, count or used state after changing the
 * model. The coupons list is shared with the caller and emptied in place by clearItems.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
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

import com.squareup.picasso.Picasso;
import app.callback.CouponClickListener;
import app.coupon.model.Coupon;
import app.coupon.model.Tag;
import app.web.SlidingMenuFragment;
import jp.co.kintetsudept.app.kintetsudept.R;

/**
 * Binds the coupon list to coupon cells. holders collects the holders bound since position 0 was
 * last bound.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Coupon> coupons;
    private ArrayList<CouponViewHolder> holders;
    /**
     * Set to the most recently created holder in onCreateViewHolder.
     */
    private CouponViewHolder lastHolder;

    private int pendingCount;
    private int removedCount;

    private CouponClickListener listener;

    public CouponAdapter(Context context, ArrayList<Coupon> coupons, CouponClickListener listener) {
        holders = new ArrayList<CouponViewHolder>();
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.coupons = coupons;
        this.listener = listener;

        pendingCount = 0;
        removedCount = 0;
    }

    /**
     * Looks up each child view once when the cell is inflated, so every later bind only changes
     * content and visibility.
     */
    class CouponViewHolder extends RecyclerView.ViewHolder {
        // カテゴリ一覧
        FlexboxLayout categoryLayout;

        // いいね
        LinearLayout favoriteFooter;

        // 背景
        FrameLayout couponLayer;

        // 使用済みレイヤー
        FrameLayout usedLayer;

        ImageView usedImage;

        // お気に入り画像
        ImageView favoriteImage;

        ImageView imageButton;

        // クーポン画像
        ImageView couponImage;

        // 商品名
        TextView mainText;

        /**
         * expirationText carries the coloured ended or days-left badge; expiredAtText shows the
         * expiry as year, month and day.
         */
        TextView expirationText;
        TextView expiredAtText;

        /**
         * Shows the publish date built from the station code in onBindViewHolder.
         */
        TextView dateText;

        // お気に入り数
        TextView favoriteCountText;

        // バッジ一覧
        FlexboxLayout badgeLayout;

        // マイル総合Icon
        RelativeLayout mileIcon;
        // マイルImage
        ImageView mileImage;
        // マイルポイント10の桁
        ImageView mileTensDigit;
        // マイルポイント1の桁
        ImageView mileOnesDigit;

        public CouponViewHolder(View itemView) {
            super(itemView);

            categoryLayout = (FlexboxLayout) itemView.findViewById(R.id.shopCategolistLayout);
            favoriteFooter = (LinearLayout) itemView.findViewById(R.id.iine_footer);
            favoriteImage = (ImageView) itemView.findViewById(R.id.iineimageView);
            couponLayer = (FrameLayout) itemView.findViewById(R.id.flCouponsLayer);
            usedLayer = (FrameLayout) itemView.findViewById(R.id.flUsedLayer);
            usedImage = (ImageView) itemView.findViewById(R.id.ivUsed);
            couponImage = (ImageView) itemView.findViewById(R.id.CouponsimageView);
            imageButton = (ImageView) itemView.findViewById(R.id.imageButton);
            mainText = (TextView) itemView.findViewById(R.id.main_text);
            expirationText = (TextView) itemView.findViewById(R.id.coupon_expiration);
            expiredAtText = (TextView) itemView.findViewById(R.id.expired_at);
            dateText = (TextView) itemView.findViewById(R.id.yymmdd);
            favoriteCountText = (TextView) itemView.findViewById(R.id.favorite_count_text);
            badgeLayout = (FlexboxLayout) itemView.findViewById(R.id.coupon_badges);

            mileIcon = (RelativeLayout) itemView.findViewById(R.id.mile_icon);
            mileImage = (ImageView) itemView.findViewById(R.id.mile_image);
            mileTensDigit = (ImageView) itemView.findViewById(R.id.mile_point_num_10);
            mileOnesDigit = (ImageView) itemView.findViewById(R.id.mile_point_num_1);
        }
    }

    /**
     * 左マージンを dp で設定する
     */
    private void applyLeftMarginDp(View view, double dp)
    {
        // Converts dp to pixels rounding half up, e.g. 5 dp at density 2.0 gives (int)(10 + 0.5) =
        // 10 px and 0.5 dp gives (int)(1 + 0.5) = 1 px. Only the left margin changes; the other
        // three are copied from the current params, which must be MarginLayoutParams for the cast
        // to succeed.
        int leftMarginPx = (int)((dp * context.getResources().getDisplayMetrics().density) + 0.5);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        params.setMargins(leftMarginPx, params.topMargin, params.rightMargin, params.bottomMargin);
        view.setLayoutParams(params);
    }

    // いいね画像の拡大アニメーション
    private void playScaleAnimation(CouponViewHolder holder) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_animation);
        ScaleAnimation anim = new ScaleAnimation(1, 4, 1, 4,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(2000);
        anim.setRepeatCount(0);
        anim.setFillAfter(false);
        holder.favoriteImage.startAnimation(animation);
    }

    /**
     * 商品のステータスを得る
     *
     * @param index インデックス
     * @return 商品ステータス
     */
    public int getCouponType(int index)
    {
        // Has no null or range check, so a null list or an index outside it throws; the getters
        // below that do not test the list behave the same way.
        Coupon coupon = coupons.get(index);
        return coupon.getStatusCode();
    }

    /**
     * お気に入りにされているカウントを得る
     *
     * @param index インデックス
     * @return お気に入りカウンタ
     */
    public int getFavoriteCount(int index)
    {
        Coupon coupon = coupons.get(index);
        return coupon.getPriceValue();
    }

    /**
     * 商品コードを得る
     *
     * @param index 商品インデックス
     * @return 商品コード
     */
    public String getCouponId(int index)
    {
        // Only a null list gives an empty string; the index must still be within the list.
        if (coupons != null) {
            Coupon coupon = coupons.get(index);
            return String.valueOf(coupon.getSeatTotal());
        } else {
            return "";
        }
    }

    /**
     * カテゴリ一覧を得る
     * 
     * @param index 商品インデックス
     * @return カテゴリ一覧
     */
    public ArrayList<Tag> getCategoryList(int index)
    {
        Coupon coupon = coupons.get(index);
        ArrayList<Tag> list = coupon.getSeats();        
        return list;
    }

    /**
     * 商品名を得る
     *
     * @param index 商品インデックス
     * @return 商品名
     */
    public String getCouponTitle(int index)
    {
        Coupon coupon = coupons.get(index);
        return coupon.getLineName();       
        
    }

    /**
     * お店の名前を得る
     * 
     * @param index 商品インデックス
     * @return お店の名前
     */
    public String getShopName(int index)
    {
        Coupon coupon = coupons.get(index);
        return coupon.getStartPoint();   
    }

    @Override
    public void onBindViewHolder(final CouponViewHolder holder, final int position) {
        // A missing or null coupon skips all content binding, but the two click listeners further
        // down are still attached.
        if (coupons != null && coupons.size() > position && coupons.get(position) != null) {
            final int n = position % 2;

            // Delayed half a second because the coupon layer normally has no measured size yet
            // while the cell is being bound.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The holder may have been rebound or moved meanwhile, so the coupon is the
                    // one at its position now.
                    final int at = holder.getBindingAdapterPosition();
                    // Stops if the holder is no longer bound or the list has shrunk, so the coupon
                    // lookup below cannot go out of range.
                    if (coupons == null || at == RecyclerView.NO_POSITION || at >= coupons.size()) {
                        return;
                    }

                    // 使用済みレイヤーをクーポンレイヤーと同じ大きさにする
                    int width = holder.couponLayer.getMeasuredWidth();
                    int height = holder.couponLayer.getMeasuredHeight();

                    // Layout has not finished yet: the same runnable posts itself again every 500
                    // ms until both sizes are nonzero, and the used layer stays hidden meanwhile.
                    if (width == 0 || height == 0) {
                        Handler handler = new Handler();
                        handler.postDelayed(this, 500);

                        return;
                    }

                    ViewGroup.LayoutParams layoutParams = holder.usedLayer.getLayoutParams();
                    layoutParams.width = width;
                    layoutParams.height = height;
                    holder.usedLayer.setLayoutParams(layoutParams);

                    // The used image becomes a square 60 percent of the shorter side, e.g. a 300
                    // by 200 px layer gives a 120 by 120 px image.
                    int diameter = width;
                    if (width > height) {
                        diameter = height;
                    }

                    layoutParams = holder.usedImage.getLayoutParams();
                    layoutParams.width = layoutParams.height = (int) ((float)diameter * 0.6);
                    holder.usedImage.setLayoutParams(layoutParams);

                    // Fare level 1 marks a used coupon, the same test that hides the expiry badge
                    // further down.
                    if (coupons.get(at).getFareLevel() == 1) {
                        holder.usedLayer.setVisibility(View.VISIBLE);
                    }
                }
            }, 500);

            // 計測が終わるまで使用済みレイヤーを隠す
            holder.usedLayer.setVisibility(View.GONE);

            //カテゴリ文字削除
            holder.categoryLayout.removeAllViews();

            // Each category with a non-empty label URL becomes one icon; the earlier
            // removeAllViews keeps a recycled cell from piling up icons from past binds.
            ArrayList<Tag> categories = getCategoryList(position); 
            for(int i = 0; i < categories.size(); i++){
                if(categories.get(i).label != null && categories.get(i).label.length() > 0){
                    ImageView imageView = new ImageView(context);
                    Picasso.with(context).load(categories.get(i).label).into(imageView);

                    // 17 dp rounded half up, e.g. (int)(17 * 2.0 + 0.5) = 34 px at density 2.0.
                    int size = (int)((17 * context.getResources().getDisplayMetrics().density) + 0.5F);
                    FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(size, size);
                    // The right and bottom margins of 3 are raw pixels, not dp.
                    layoutParams.setMargins(0, 0, 3, 3);
                    layoutParams.setAlignSelf(0);
                    imageView.setLayoutParams(layoutParams);
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                    holder.categoryLayout.addView(imageView);
                }
            }

            //注釈を追加********************************START
            holder.mainText.setText(coupons.get(position).getNote());

            // Points above 99 show as 99 and zero hides the badge; see showMileBadge.
            showMileBadge(holder, coupons.get(position).getPointCount());
            //注釈ここまで*****************************

            //期限追加**************START
            //有効期限日
            Date now = new Date();
            Date stationDate = new Date();

            //文字列をDate型に変換
            try {
                // The station name must match yyyyMMddHHmmss; if it fails to parse, the empty
                // catch leaves stationDate at the current time.
                stationDate = new SimpleDateFormat("yyyyMMddHHmmss").parse(coupons.get(position).getStationName());
            } catch (ParseException e) {}

            //日付をCalendar型に変換
            Calendar cal = Calendar.getInstance();
            cal.setTime(stationDate);

            //Date型に変換
            stationDate = cal.getTime();

            //時間が0だったら１日前に設定
            if ((cal.get(Calendar.HOUR_OF_DAY) == 0) && (cal.get(Calendar.MINUTE) == 0) && (cal.get(Calendar.SECOND) == 0)) {
                // An expiry at exactly midnight counts as the end of the day before, so the shown
                // date moves back one day; stationDate was already taken from the calendar, so the
                // expiry checks still use the parsed instant.
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }

            // These come from the possibly shifted calendar, so they follow the midnight rule;
            // Calendar months start at 0, hence the + 1.
            int y = cal.get(Calendar.YEAR);
            int mo = cal.get(Calendar.MONTH) + 1;
            int d = cal.get(Calendar.DAY_OF_MONTH);

            // 使用済みの場合は期限を表示しない
            if (coupons.get(position).getFareLevel() != 1) {
                //今日が有効期限日より超えているか判定
                if (now.after(stationDate) || coupons.get(position).isEnabled()) {
                    //終了表示
                    GradientDrawable drawable = new GradientDrawable();
                    // Reached when now is past the parsed expiry instant or isEnabled returns
                    // true; the label then shows the ended text on a black rounded badge.
                    drawable.setColor(Color.rgb(0, 0, 0));
                    drawable.setCornerRadius(10);
                    drawable.setStroke(2, 0xFFF6F6F6);

                    holder.expirationText.setText("終了しました");
                    holder.expirationText.setBackground(drawable);
                    holder.expirationText.setVisibility(View.VISIBLE);
                } else {
                    //有効期限から３日前を有効表示タイミングに
                    cal.add(Calendar.DAY_OF_MONTH, -3);
                    // cal may already be one day back for a midnight expiry, so the red badge
                    // appears from three days before the shown date onward.
                    if (now.after(cal.getTime())) {
                        Calendar cal2 = Calendar.getInstance();
                        cal2.setTime(now);

                        boolean isToday = false;
                        // Only the day of month of now is compared with the shown expiry day d.
                        int today = cal2.get(Calendar.DAY_OF_MONTH);

                        if (d == today) {
                            isToday = true;
                        }

                        // Whole days left to the parsed expiry instant, rounded down, plus one,
                        // e.g. 2.5 days left gives 2 + 1 = 3.
                        String daysLeft = String.valueOf(((stationDate.getTime() - now.getTime()) / (1000 * 60 * 60 * 24)) + 1);

                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setColor(Color.rgb(255, 0, 0));
                        drawable.setCornerRadius(10);
                        drawable.setStroke(2, 0xFFF6F6F6);

                        if (isToday) {
                            holder.expirationText.setText("ご利用期限　本日まで");
                        } else {
                            holder.expirationText.setText("ご利用期限　あと" + daysLeft + "日");
                        }

                        holder.expirationText.setBackground(drawable);
                        holder.expirationText.setVisibility(View.VISIBLE);

                    } else {
                        holder.expirationText.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.expirationText.setVisibility(View.GONE);
            }
            //期限表示*****************************END


            holder.favoriteCountText.setText(String.format("%,d", coupons.get(position).getPriceValue()));

            // Status 1 shows the liked image and any other status the not-liked one. Night mode
            // picks the dark variants.
            if (coupons.get(position).getStatusCode() != 1) {
                if (SlidingMenuFragment.isNightMode(context)) {
                    holder.favoriteImage.setImageResource(R.drawable.header_iine_dark_00);
                } else {
                    holder.favoriteImage.setImageResource(R.drawable.header_iine_00);
                }
            } else {
                if (SlidingMenuFragment.isNightMode(context)) {
                    holder.favoriteImage.setImageResource(R.drawable.header_iine_dark_01);
                } else {
                    holder.favoriteImage.setImageResource(R.drawable.header_iine_01);
                }
            }

            //期限年月日表示
            String ymd = y + "年" + mo + "月" + d + "日";
            // Uses y, mo and d after the midnight shift, while the badge decisions above use the
            // parsed instant.
            holder.expiredAtText.setText(ymd);

            //日付を表示用に整形
            String ymd1 = coupons.get(position).getStationCode().substring(0, 4);
            // The station code must have at least 14 characters laid out as year, month, day,
            // hour, minute and second, or substring throws; only year, month and day are shown.
            String ymd2 = coupons.get(position).getStationCode().substring(4, 6);
            String ymd3 = coupons.get(position).getStationCode().substring(6, 8);
            String ymd4 = coupons.get(position).getStationCode().substring(8, 10);
            String ymd5 = coupons.get(position).getStationCode().substring(10, 12);
            String ymd6 = coupons.get(position).getStationCode().substring(12, 14);

            // Drops one leading zero from month and day, e.g. a month of 04 and a day of 09 give
            // year/4/9; matches("0") checks that the first character is exactly zero.
            String publishedDate = ymd1 + "/" + ((ymd2.substring(0, 1).matches("0")) ? ymd2.substring(1, 2) : ymd2) + "/" + ((ymd3.substring(0, 1).matches("0")) ? ymd3.substring(1, 2) : ymd3);

            holder.dateText.setText(publishedDate);

            // An empty title skips the image load, so nothing new is loaded into couponImage for
            // that coupon.
            if (!"".equals(coupons.get(position).getTitle())) {
                Picasso.with(context).load(coupons.get(position).getTitle()).into(holder.couponImage);
            }

            if (position == 0) {
                holders.clear();
            }

            holders.add(holder);
        }

        // The listener uses the position captured at bind time and reads the coupon's seat count,
        // status and price value when the tap happens, not when it was bound.
        holder.favoriteFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCardAction(v, position, coupons.get(position).getSeatCount(), coupons.get(position).getStatusCode(), coupons.get(position).getPriceValue());
            }
        });

        // クーポンセルのクリックリスナを登録
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // クリックしたセルのポジションを渡す
                listener.onItemClick(v, position);
            }
        });
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with attachToRoot false because RecyclerView attaches the item view
        // itself.
        lastHolder = new CouponViewHolder(inflater.inflate(R.layout.activity_coupons_cell_view, parent, false));

        return lastHolder;
    }

    /**
     * マイル用アイコンを非表示
     */
    public void hideMileIcon(int position, CouponViewHolder holder)
    {
        // A null holder is ignored; only the mile icon's visibility changes.
        if (holder == null) {
            return;
        }

        holder.mileIcon.setVisibility(View.GONE);
    }

    /* offsetの位置のホルダーにいいねアイコンを反映
     *
     * @param offset 表示位置
     */
    public void updateLikeIcon(int offset, CouponViewHolder holder) {
        // Only the list is checked, so holder must be non-null; status 1 picks the liked image, as
        // in onBindViewHolder.
        if (coupons == null) {
            return;
        }

        if (coupons.get(offset).getStatusCode() == 1) {
            if (SlidingMenuFragment.isNightMode(context)) {
                holder.favoriteImage.setImageResource(R.drawable.header_iine_dark_01);
            } else {
                holder.favoriteImage.setImageResource(R.drawable.header_iine_01);
            }
        } else {
            if (SlidingMenuFragment.isNightMode(context)) {
                holder.favoriteImage.setImageResource(R.drawable.header_iine_dark_00);
            } else {
                holder.favoriteImage.setImageResource(R.drawable.header_iine_00);
            }
        }
    }

    /**
     * offsetの位置のホルダーにいいね数を反映
     *
     * @param offset 表示位置
     * @param newCount いいね数
     */
    public void updateFavoriteCount(int offset, int newCount, CouponViewHolder holder)
    {
        // The count is formatted with grouping separators, e.g. 12345 is shown as 12,345.
        if (holder == null) {
            return;
        }

        // The text comes from the model at offset, so that Coupon must already hold the new
        // count.
        holder.favoriteCountText.setText(String.format("%,d", coupons.get(offset).getPriceValue()));
    }

    /**
     * マイルアイコンを表示
     *
     */
    public void showMileBadge(CouponViewHolder holder, int pointCount)
    {
        // Capped at 99 so two digit images are enough, e.g. 150 points shows 99; a count of
        // exactly zero hides the whole badge.
        int mile = Math.min(99, pointCount);

        if (mile == 0) {
            holder.mileIcon.setVisibility(View.GONE);
            return;
        }

        Picasso.with(context).load(R.drawable.badge_has_mile).into(holder.mileImage);

        // 上限99まで2桁表示
        int n10 = (mile / 10);
        int n1 = (mile % 10);

        if (n10 > 0) {
            // Adding the digit to the id of badge_mile_num_0 selects that digit's image, which
            // requires the ten digit drawables to have consecutive ids in digit order.
            Picasso.with(context).load(R.drawable.badge_mile_num_0 + n10).into(holder.mileTensDigit);
            holder.mileTensDigit.setVisibility(View.VISIBLE);

            // 2桁の場合は桁間を詰める
            applyLeftMarginDp(holder.mileOnesDigit, 0.5);
        } else {
            holder.mileTensDigit.setVisibility(View.GONE);

            // 1桁の場合
            applyLeftMarginDp(holder.mileOnesDigit, 5);
        }

        Picasso.with(context).load(R.drawable.badge_mile_num_0 + n1).into(holder.mileOnesDigit);
        holder.mileIcon.setVisibility(View.VISIBLE);
    }

    /* offsetの位置のホルダーにいいねアイコンを反映
     *
     * @param offset 表示位置
     */
    public void updateLikeIconAnimated(int offset, CouponViewHolder holder) {
        // Picks the image the same way as updateLikeIcon, but checks the holder instead of the
        // list, and only a change to liked plays the scale animation.
        if (holder == null) {
            return;
        }

        if (coupons.get(offset).getStatusCode() == 1) {
            if (SlidingMenuFragment.isNightMode(context)) {
                holder.favoriteImage.setImageResource(R.drawable.header_iine_dark_01);
            } else {
                holder.favoriteImage.setImageResource(R.drawable.header_iine_01);
            }
            playScaleAnimation(holder);
        } else {
            if (SlidingMenuFragment.isNightMode(context)) {
                holder.favoriteImage.setImageResource(R.drawable.header_iine_dark_00);
            } else {
                holder.favoriteImage.setImageResource(R.drawable.header_iine_00);
            }
        }
    }

    /**
     * Shows the overlay right away without resizing it, so it depends on the size already set by
     * the delayed task in onBindViewHolder.
     */
    public void showUsedState(int offset, CouponViewHolder holder) {
        holder.usedLayer.setVisibility(View.VISIBLE);
        holder.expirationText.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return coupons != null ? coupons.size() : 0;
    }

    /**
     * 商品情報をクリアする
     */
    public void clearItems()
    {
        // Removes the items from the shared list in place, so the caller's list is emptied as
        // well. It then sends a single range-removed notice for the old size, e.g. 5 items give
        // notifyItemRangeRemoved(0, 5).
        if (coupons == null) {
            return;
        }

        if (coupons.size() == 0) {
            return;
        }

        int n = coupons.size();
        
        if (n > 0) {
            for(int i = 0; i < n; i++) {
                coupons.remove(0);
            }
        }

        notifyItemRangeRemoved(0, n);
    }

    /**
     * クーポンコードを得る
     *
     * @param index 商品インデックス
     * @return クーポンコード
     */
    public String getCouponCode(int index)
    {
        // Returns the seat count as text; only a null list gives an empty string.
        if (coupons != null) {
            Coupon coupon = coupons.get(index);
            return String.valueOf(coupon.getSeatCount());
        } else {
            return "";
        }
    }
}
