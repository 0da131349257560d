/*
 * Binds a list of Ticket objects into card rows and sends row taps to a CouponClickListener. Each
 * row gets getSeatCode as its title, a fixed "イベントカレンダー" label linked to getArrival, a Picasso
 * thumbnail loaded from getTitle, and a heart icon drawn from getPrice. A price of 0 shows the
 * empty heart and any other value shows the filled one. updateFavorite and toggleFavorite write
 * that flag back into the shared Ticket list and redraw the heart on the holder they are given.
 * The next bind of the row redraws the heart from the same flag.
 */
package app.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callback.CouponClickListener;
import app.coupon.model.Ticket;
import com.squareup.picasso.Picasso;
import jp.co.kintetsudept.app.kintetsudept.R;

public class CardAdapter extends RecyclerView.Adapter<CardAdapter.CardViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The list is stored as passed, not copied, so flag writes reach the caller's Tickets. A null
     * list makes getItemCount return 0.
     */
    private ArrayList<Ticket> items = null;
    private CouponClickListener listener = null;
    private boolean toggled;
    /**
     * Cleared whenever position 0 binds, and appended on each bind of a non-null item. A recycled
     * holder that is bound again can therefore appear more than once.
     */
    private ArrayList<CardAdapter.CardViewHolder> holders = new ArrayList<CardAdapter.CardViewHolder>();
    /**
     * Holds the holder created most recently by onCreateViewHolder.
     */
    private CardViewHolder lastHolder = null;

    public CardAdapter(Context context, ArrayList<Ticket> items, CouponClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.toggled = false;
    }


    /**
     * Stores mode as the flag; any nonzero mode shows the filled heart (on the holder, when the row
     * has one).
     */
    public void updateFavorite(int pos, int mode, CardAdapter.CardViewHolder holder) {
        items.get(pos).setPrice(mode);
        // With no holder, only the flag changes. The heart then follows the flag on the row's next
        // bind.
        if (holder == null) return;
        if (items.get(pos).getPrice() == 0) {
            holder.heartIcon.setImageResource(R.drawable.store_heart_00);

        } else {
            holder.heartIcon.setImageResource(R.drawable.store_heart_01);
        }
    }

    /**
     * Only a flag of exactly 1 counts as set here. For example, 1 becomes 0 with the empty heart,
     * while 0 or 2 becomes 1 with the filled heart and the animation. Unlike updateFavorite,
     * holder must be non-null.
     */
    public void toggleFavorite(int pos, CardAdapter.CardViewHolder holder) {

        if (items.get(pos).getPrice() == 1) {
            holder.heartIcon.setImageResource(R.drawable.store_heart_00);
            items.get(pos).setPrice(0);
        } else {
            holder.heartIcon.setImageResource(R.drawable.store_heart_01);
            animateHeart(holder);
            items.get(pos).setPrice(1);

        }
        toggled = !toggled;
    }

    private void animateHeart(CardAdapter.CardViewHolder holder) {
        // The heart runs the animation loaded from the scale_animation resource.
        Animation viewAnimation = AnimationUtils.loadAnimation(context,
                R.anim.scale_animation);
        ScaleAnimation scale = new ScaleAnimation(1.0f, 4.0f, 1.0f, 4.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(2000);
        scale.setRepeatCount(0);
        scale.setFillAfter(false);
        holder.heartIcon.startAnimation(viewAnimation);
    }

    @Override
    public void onBindViewHolder(CardAdapter.CardViewHolder holder, int position) {
        // Content is bound only when the list exists, the position is in range and the item is
        // non-null. Otherwise the recycled views keep their earlier content, but the click
        // listeners below are still installed.
        if (items != null && items.size() > position && items.get(position) != null) {
            holder.titleView.setText(items.get(position).getSeatCode());

            holder.linkView.setTextColor(context.getResources().getColor(R.color.pridatiaBlue));
            holder.linkView.setLinkTextColor(context.getResources().getColor(R.color.pridatiaBlue));

            SpannableStringBuilder sp = new SpannableStringBuilder("イベントカレンダー");
            // The span runs from 0 to 9, which covers all nine characters of the label.
            sp.setSpan(new URLSpan(items.get(position).getArrival()), 0, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            sp.setSpan(new ForegroundColorSpan(0xff2020ff),
                    0, "イベントカレンダー".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            ClickableSpan clickableSpan = new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // An empty arrival string makes the tap do nothing. Otherwise the string is
                    // parsed and opened with ACTION_VIEW from the widget's context.
                    if (items.get(position).getArrival().length() > 0) {
                        Uri uri = Uri.parse(items.get(position).getArrival());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        widget.getContext().startActivity(intent);
                    }
                }

            };
            sp.setSpan(clickableSpan, 0, "イベントカレンダー".length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            holder.linkView.setText(sp);

            // Without LinkMovementMethod the TextView does not pass taps to its clickable spans.
            holder.linkView.setMovementMethod(LinkMovementMethod.getInstance());

            if (items.get(position).getPrice() == 0) {
                holder.heartIcon.setImageResource(R.drawable.store_heart_00);

            } else {
                holder.heartIcon.setImageResource(R.drawable.store_heart_01);
            }
            // An empty title skips the Picasso load, and the thumb view is not reset in that case.
            if (!"".equals(items.get(position).getTitle())) {
                Picasso.with(context).load(items.get(position).getTitle()).into(holder.thumbView);
            }
            // Binding the top row starts the holders list over.
            if(position == 0){
                holders.clear();
            }
            holders.add(holder);
        }

        holder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound, and that value is the one
                // reported on tap.
                listener.onItemSelected(v, position);
            }
        });
        holder.heartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter does not change the flag here. The listener gets the item's
                // quantity, its current flag and a constant 0.
                listener.onCardAction(v, position, items.get(position).getQuantity(), items.get(position).getPrice(), 0);
            }
        });

    }

    @Override
    public CardAdapter.CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against parent for layout parameters, but not attached; RecyclerView attaches
        // it.
        CardAdapter.CardViewHolder holder = new CardViewHolder(inflater.inflate(R.layout.activity_stores_sell_view, parent, false));
        lastHolder = holder;
        return holder;


    }

    public int getFavoriteFlag(int position) {
        // Unlike getItemNumber, this has no null-list fallback.
        return items.get(position).getPrice();
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    public int getItemNumber(int position) {
        if (items != null) {
            // A null list gives 0. An out-of-range position still throws from ArrayList.get.
            return items.get(position).getQuantity();
        } else {
            return 0;
        }
    }

    /**
     * Looks up its four views once by id so that binding does not search the layout again.
     */
    class CardViewHolder extends RecyclerView.ViewHolder {

        ImageView heartIcon;
        ImageView thumbView;
        TextView titleView;
        TextView linkView;

        public CardViewHolder(View itemView) {
            super(itemView);
            heartIcon = itemView.findViewById(R.id.okiniiriimageView);
            thumbView = itemView.findViewById(R.id.imageButton);
            titleView = itemView.findViewById(R.id.tag_title);
            linkView = itemView.findViewById(R.id.linktext);
        }
    }
}
