/*
 * Supplies a RecyclerView with one row per Link, each inflated from a layout that holds an image
 * and a title. Binding fills the title, loads the image URL through Picasso unless it is the empty
 * string, and attaches a click handler that reports the row position to the ItemClickListener
 * given at construction. The caller can then turn that position into a URL through getUrlAt.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.callback.ItemClickListener;
import app.coupon.model.Link;
import com.squareup.picasso.Picasso;
import jp.co.kintetsudept.app.kintetsudept.R;

public class LinksAdapter extends RecyclerView.Adapter<LinksAdapter.LinkViewHolder> {
    private Context context;
    private ArrayList<Link> links;
    private ItemClickListener clickListener;
    private LayoutInflater inflater;
    private LinkViewHolder lastHolder;

    public LinksAdapter(Context context, ArrayList<Link> links, ItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.links = links;
        this.clickListener = listener;
    }

    @Override
    public LinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.activity_links_sell_view, parent, false);
        lastHolder = new LinkViewHolder(view);
        return lastHolder;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        if (this.links != null) {
            return this.links.size();
        }
        return 0;
    }

    /**
     * Reads straight from the list with no bounds or null check, so position must be one the
     * adapter currently shows.
     */
    public String getUrlAt(int position) {
        return this.links.get(position).getUrl();
    }

    @Override
    public void onBindViewHolder(LinkViewHolder holder, int position) {
        // Skips filling the row when the list is null, the position is out of range or the entry
        // is null; the row still gets its click handler below.
        if (this.links != null && this.links.size() > position && this.links.get(position) != null) {
            holder.title.setText(this.links.get(position).getTitle());
            // An empty image URL skips the Picasso load and leaves the ImageView as it is.
            if (!"".equals(this.links.get(position).getImageUrl())) {
                Picasso.with(this.context).load(this.links.get(position).getImageUrl())
                        .into(holder.image);
            }
        }
        // Set on every bind, replacing the listener from the row's previous position; it reports
        // the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(v, position);
            }
        });
    }

    /**
     * Looks up the image and title views once per inflated row, so binding does not search the
     * view tree again.
     */
    class LinkViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;

        public LinkViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.imageButton);
            this.title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
