/*
 * Binds a list of Announcement items to grid rows inflated from one layout, one holder per row.
 * Each bound row shows the item's summary text and a Picasso image, taken either from the item's
 * category string or from a bundled drawable. Taps pass the row position to the ItemClickListener
 * given to the constructor, and long presses tint the row. lastHolder always refers to the holder
 * that onCreateViewHolder made last.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callback.ItemClickListener;
import app.coupon.model.Announcement;
import com.squareup.picasso.Picasso;
import jp.co.kintetsudept.app.kintetsudept.R;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {


    private LayoutInflater inflater;
    private ArrayList<Announcement> cards;
    private Context context;
    private ItemClickListener clickListener;

    /**
     * Reassigned on every onCreateViewHolder call, so it points at the newest holder, which need
     * not be the one shown.
     */
    private CardViewHolder lastHolder = null;


    public CardsAdapter(Context context, ArrayList<Announcement> cards, ItemClickListener clickListener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.cards = cards;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero rows, so RecyclerView never calls onBindViewHolder for
        // it.
        if (this.cards != null) {
            return this.cards.size();
        } else {
            return 0;
        }
    }


    /**
     * Returns the item's getName() value. A null list or a position outside 0..size-1 throws,
     * because there is no guard like the one in onBindViewHolder.
     */
    public String getCardUrl(int position) {

        return cards.get(position).getName();
    }



    @Override
    public void onBindViewHolder(final CardViewHolder holder, final int position) {

        // When the list is null, too short or holds null at this position, the content is left as
        // the recycled holder last showed it, but the click listeners below are still set.
        if (this.cards != null && this.cards.size() > position && this.cards.get(position) != null) {
            holder.container.setBackgroundColor(context.getResources().getColor(R.color.background_color));
            holder.nameText.setText(this.cards.get(position).getSummary());

            // A nonzero priority loads the image from getCategory() at scale 1. Zero loads the
            // drawable at scale 0.5. Both branches set the scale because a recycled holder keeps
            // the scale from its previous row.
            if(cards.get(position).getPriority() != 0) {
                Picasso.with(context).load(this.cards.get(position).getCategory()).into(holder.cardImage);
                holder.cardImage.setScaleX(1f);
                holder.cardImage.setScaleY(1f);
            }else{
                Picasso.with(context).load(R.drawable.menber_plus).into(holder.cardImage);
                holder.cardImage.setScaleX(0.5f);
                holder.cardImage.setScaleY(0.5f);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when this row was bound, not one looked up at
                // click time.
                clickListener.onItemClick(v,position);
            }
        });


        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed. The tint goes on the whole
                // item view, while binding resets only the inner container's color.
                v.setBackgroundColor(0x4622788F);

                return false;
            }

        });
    }



    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return lastHolder = new CardViewHolder(inflater.inflate(R.layout.activity_cards_add_sell_view, parent, false));
    }

    class CardViewHolder extends RecyclerView.ViewHolder{


        View container;
        TextView nameText;
        ImageView cardImage;

        public CardViewHolder(View view){
            super(view);

            // The three views are found once per holder, so binding never searches the layout.
            container = (LinearLayout) view.findViewById(R.id.add_cards_LinearLayout);
            nameText = (TextView) view.findViewById(R.id.cards_name);
            cardImage = (ImageView) view.findViewById(R.id.CardimageButton);

        }
    }


}
