/*
 * Binds a list of AppUser items to single-title rows in a RecyclerView and reports row clicks to
 * an ItemClickListener. The constructor keeps the caller's list reference, so items that the
 * caller adds later appear once the rows are bound again.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.coupon.model.AppUser;
import app.callback.ItemClickListener;
import jp.co.kintetsudept.app.kintetsudept.R;

public class SettlementAdapter extends RecyclerView.Adapter<SettlementAdapter.ViewHolder> {

    private ViewHolder holder;
    private LayoutInflater inflater;
    private ItemClickListener listener;
    private ArrayList<AppUser> items;

    private Context context;

    // ViewHolderのインナークラス
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;


        // ctor
        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.settei_title);

        }

    }

    public SettlementAdapter(Context context, ArrayList<AppUser> items, ItemClickListener listener){
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        holder = new ViewHolder(inflater.inflate(R.layout.activity_settellment_list_sell_view, parent, false));
        return holder;
    }

    @Override
    public void onBindViewHolder(final SettlementAdapter.ViewHolder holder, int position) {

        // When no item matches the position, the row is left with the title it had from an earlier
        // bind.
        if (items != null && items.size() > position) {
            if(items.get(position) != null){
                holder.title.setText(items.get(position).getUserId());

            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // position is the bind-time value captured by this listener.
                listener.onItemClick(v, position);
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty one.
        return (items != null ? items.size() : 0);
    }

}
