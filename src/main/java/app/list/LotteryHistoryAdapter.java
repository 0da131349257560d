/*
 * Binds lottery history entries into list rows, one LotteryHistory per row, showing its date,
 * mile, result and either the used date or the expiry date.
 */
package app.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.coupon.model.LotteryHistory;
import jp.co.kintetsudept.app.kintetsudept.R;

public class LotteryHistoryAdapter extends ArrayAdapter<LotteryHistory> {

    private LayoutInflater inflater;

    /**
     * The resource id goes to ArrayAdapter, but getView inflates its own layout, so the inflater
     * is fetched once here.
     */
    public LotteryHistoryAdapter(Context context, int resource, List<LotteryHistory> items) {
        super(context, resource, items);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LotteryHistory item = getItem(position);

        // Recycled rows are reused, and every field below is rewritten on each bind so no text or
        // visibility carries over from a previous item.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_kmile_lottery_history, null);
        }

        LinearLayout mileBlock = convertView.findViewById(R.id.mile_block);
        // A new rounded background with 10 px corners and a 2 px transparent stroke is built for
        // each bind rather than shared between rows.
        GradientDrawable box = new GradientDrawable();
        box.setColor(convertView.getResources().getColor(R.color.green_blue));
        box.setCornerRadius(10);
        box.setStroke(2, Color.TRANSPARENT);
        mileBlock.setBackground(box);

        TextView date = convertView.findViewById(R.id.lottery_date);
        date.setText(item.getDate());

        TextView mile = convertView.findViewById(R.id.lottery_mile);
        mile.setText(String.valueOf(item.getMile()));

        TextView result = convertView.findViewById(R.id.lottery_result);
        result.setText(item.getResult());

        TextView expire = convertView.findViewById(R.id.expire_date);
        TextView used = convertView.findViewById(R.id.used_date);

        if (item.isUsed()) {
            expire.setVisibility(View.GONE);
            used.setVisibility(View.VISIBLE);
            used.setText(item.getUsedDate() + "　使用済み");
        } else {
            used.setVisibility(View.GONE);
            if (item.getExpireDate() != null) {
                expire.setVisibility(View.VISIBLE);
                expire.setText("ご使用期限：" + item.getExpireDate());
            } else {
                expire.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
