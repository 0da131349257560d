/*
 * Shows each StationInfo of a list as a one-line cell whose text is the entry's address, and
 * passes cell taps to a BannerClickListener along with the position captured at bind time. The
 * list is held by reference rather than copied, so changes made by its owner appear after a notify
 * call. The getters read single fields of the entry at a position.
 */
package app.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.listener.BannerClickListener;
import app.coupon.model.StationInfo;
import jp.co.kintetsudept.app.kintetsudept.R;

public class TopicAdapter extends RecyclerView.Adapter<TopicAdapter.TopicViewHolder> {
	class TopicViewHolder extends RecyclerView.ViewHolder {
		TextView title;

		public TopicViewHolder(View v) {
			super(v);
			title = ((TextView)v.findViewById(R.id.info_title));
		}
	}

	private ArrayList<StationInfo>  topics;
	private BannerClickListener listener;
	private LayoutInflater inflater;
	/**
	 * Cleared whenever position 0 is bound, and then each bound holder is appended to it.
	 */
	private ArrayList<TopicViewHolder> holders = new ArrayList<TopicViewHolder>();
	private TopicViewHolder currentHolder;

	public TopicAdapter(Context context, ArrayList<StationInfo>  data, BannerClickListener listener) {
		inflater = LayoutInflater.from(context);
		this.topics = data;
		this.listener = listener;
	}

	@Override
	public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		currentHolder = new TopicViewHolder(inflater.inflate(R.layout.activity_topic_top_list_view_cell, parent, false));
		return currentHolder;
	}

	@Override
	public void onBindViewHolder(TopicViewHolder holder, final int position) {
		// A position past the end of the list, or a null entry, keeps the cell's previous text but
		// still gets a click listener.
		if (topics != null && topics.size() > position && topics.get(position) != null) {
			// String.format turns a null address into the text "null", where setText(null) would
			// show an empty cell.
			holder.title.setText(String.format("%s", topics.get(position).getAddress()));

			if (position == 0) {
				holders.clear();
			}

			holders.add(holder);
		}

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener receives the position from bind time, not the holder's current
				// adapter position.
				listener.onBannerClick(v, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null list counts as empty.
		return topics != null ? topics.size() : 0;
	}

	public int getTopicId(int position){
		// Returns the entry's sort order, or 0 when the list is null. An index outside the list
		// throws.
		return ( topics != null ) ? topics.get(position).getSortOrder() : 0 ;
	}

	public String getTopicTitle(int position) {
		return topics.get(position).getAddress();
	}

	public String getTopicSubtitle(int position) {
		return topics.get(position).getName();
	}
}
