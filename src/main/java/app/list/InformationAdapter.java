/*
 * Shows each StationInfo of a list as a row with a title, a read mark and a date, and passes row
 * taps to an ItemClickListener along with the row's position. The list is held by reference rather
 * than copied, so entries the owning fragment appends show up after a notify call. setItemStatus,
 * updateReadStatus and clearItems change that same shared list, and the remaining getters return
 * one field of the entry at a given index.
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
import app.coupon.model.StationInfo;
import jp.co.kintetsudept.app.kintetsudept.R;

public class InformationAdapter extends RecyclerView.Adapter<InformationAdapter.InformationViewHolder> {
	private InformationViewHolder currentHolder;

	class InformationViewHolder extends RecyclerView.ViewHolder {
		TextView title;
    TextView date;
		ImageView readMark;

		public InformationViewHolder(View v) {
			super(v);
			readMark = (ImageView)v.findViewById(R.id.isRead);
			title = (TextView)v.findViewById(R.id.informations_title);
            date = (TextView)v.findViewById(R.id.informations_ymd);
		}
	}

	private ArrayList<StationInfo> items;
	private ItemClickListener listener;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Cleared whenever position 0 is bound, and then each bound holder is appended to it, so it
	 * lists the holders bound since the top row was last bound.
	 */
	private ArrayList<InformationViewHolder> holders = new ArrayList<InformationViewHolder>();

	public InformationAdapter(Context context, ArrayList<StationInfo> data, ItemClickListener listener) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.items = data;
		this.listener = listener;
	}

	@Override
	public InformationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		currentHolder = new InformationViewHolder(inflater.inflate(R.layout.activity_informations_list_sell_view, parent, false));
		return currentHolder;
	}

	@Override
	public void onBindViewHolder(InformationViewHolder holder, final int position) {
		// A row whose index is past the end of the list, or whose entry is null, keeps the
		// holder's previous text and mark but still gets a click listener.
		if (items != null && items.size() > position && items.get(position) != null) {

			// A status of 0 shows the read mark, and any other value hides it.
			if ( items.get(position).getStatus() == 0) {
				holder.readMark.setVisibility(View.VISIBLE);
			} else {
				holder.readMark.setVisibility(View.INVISIBLE);
			}

			holder.title.setText( items.get(position).getAddress() );

            // 表示用作成
            String year = items.get(position).getRegion().substring( 0, 4 );
            // getRegion must be at least 14 characters long, laid out as YYYYMMDDhhmmss; a shorter
            // value makes substring throw StringIndexOutOfBoundsException while the row is being
            // bound.
            String month = items.get(position).getRegion().substring( 4, 6 );
            String day = items.get(position).getRegion().substring( 6, 8 );
            String hour = items.get(position).getRegion().substring( 8, 10 );
            String minute = items.get(position).getRegion().substring( 10, 12 );
            String second = items.get(position).getRegion().substring( 12, 14 );

            // Only year, month and day are shown, so "YYYYMMDDhhmmss" becomes "YYYY.MM.DD".
            String dateText = year + "." + month + "." + day;
            holder.date.setText( dateText );

			if (position == 0) {
				holders.clear();
			}

			holders.add(holder);
		}

		// The listener receives the position captured when this row was bound, not the holder's
		// current adapter position.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(v, position);
			}
		});
	}

	/**
	 * Changes only the stored status, so the row keeps its old mark until it is rebound or
	 * updateReadStatus is called.
	 */
	public void setItemStatus( int listIndex, int status ) {
		items.get(listIndex).setStatus(status);
	}

	public void updateReadStatus(int listIndex, int status, InformationViewHolder holder) {
		// Status 1 hides the mark and every other value shows it. The holder's view is changed
		// directly, without a notify call.
		holder.readMark.setVisibility(status == 1 ? View.INVISIBLE : View.VISIBLE);

		items.get(listIndex).setStatus(status);
	}

	@Override
	public int getItemCount() {
		return items != null ? items.size() : 0;
	}

	public int getInformationCode(int listIndex) {
		// Returns the entry's platform count field. Every index-based getter here throws
		// IndexOutOfBoundsException for an index outside the list.
		return items.get(listIndex).getPlatformCount();
	}
	public int getReadFlag(int listIndex) {
		// Returns 0 when the list is null, instead of throwing.
		return (items != null) ? items.get(listIndex).getStatus() : 0;
	}
	public String getInformationTitle(int listIndex) {
		return items.get(listIndex).getKind();
	}
	public String getInformationDate(int listIndex) {
		return items.get(listIndex).getName();
	}

	/**
	 * The list is emptied in place, so any holder of the same list, such as the fragment that
	 * passed it in, sees it empty too. notifyItemRangeRemoved(0, len) receives the number of entries removed.
	 */
	public void clearItems() {
		int len = items.size();

		if (len > 0) {
			for (int i = 0; i < len; i++) {
				items.remove(0);
			}
		}

		notifyItemRangeRemoved(0, len);
	}

    public int getItemKind( int listIndex ) {
        return items.get(listIndex).getZoneId();
    }

	public int getItemFlag(int listIndex) {
		// Returns the entry's sort order. ItemListFragment.refreshItemState compares this value
		// with an item id to find the row to redraw.
		return (items != null) ? items.get(listIndex).getSortOrder() : 0;
	}
}
