/*
 * Binds coupons to new CouponAdapter holders and reads what a cell shows: the heart drawable's
 * resource, the expiry label's text or null when hidden, and the used layer's visibility after a
 * removal. coupon() stores the expiry timestamp in stationName and a fixed start stamp in
 * stationCode. stamp() gives a local time a number of days from now at a set clock time.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.coupon.model.Coupon;
import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What a coupon cell shows: the heart for the like state and the expiry label. */
@RunWith(RobolectricTestRunner.class)
public class CouponAdapterTest {

    @Test
    public void heartFollowsLikeStateAfterUnlike() {
        Coupon coupon = coupon(stamp(30, 23, 59, 59));
        // Status 1 shows the filled heart, header_iine_01.
        coupon.statusCode = 1;
        assertEquals(R.drawable.header_iine_01, heart(coupon));
        coupon.setStatusFromFlag(false); // as CouponUnlikeCallback does after an unlike
        assertEquals(R.drawable.header_iine_00, heart(coupon));
        // Status 0 also shows the empty heart.
        coupon.setStatusCode(0);
        assertEquals(R.drawable.header_iine_00, heart(coupon));
    }

    @Test
    public void expiryLabel() {
        // Days from now, and the label each gives: 0 or 1 at midnight gives 本日まで, 2 gives あと3日, -1
        // gives 終了しました, 10 is hidden.
        assertEquals("ご利用期限　本日まで", label(coupon(stamp(0, 23, 59, 59))));
        assertEquals("ご利用期限　本日まで", label(coupon(stamp(1, 0, 0, 0)))); // midnight ends the day before
        assertEquals("ご利用期限　あと3日", label(coupon(stamp(2, 23, 59, 59))));
        assertEquals("終了しました", label(coupon(stamp(-1, 23, 59, 59))));
        assertEquals(null, label(coupon(stamp(10, 23, 59, 59))));
        Coupon used = coupon(stamp(0, 23, 59, 59));
        // With fare level 1 the label is hidden even on the coupon's last day.
        used.setFareLevel(1);
        assertEquals(null, label(used));
        Coupon ended = coupon(stamp(10, 23, 59, 59));
        // With this set, a coupon 10 days from expiry still shows 終了しました.
        ended.setEnabled(true); // period
        assertEquals("終了しました", label(ended));
    }

    @Test
    public void usedLayerFollowsTheCouponTheCellShowsWhenSized() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Coupon used = coupon(stamp(10, 23, 59, 59));
        used.setFareLevel(1);
        ArrayList<Coupon> coupons = new ArrayList<>(List.of(coupon(stamp(10, 23, 59, 59)), used));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new CouponAdapter(activity, coupons, null));
        activity.setContentView(list);
        // 100 ms lets the list lay out and bind both cells, short of the 500 ms after binding when
        // used layers are sized.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

        // The first coupon goes before the cells' used layers are sized (500 ms after binding).
        coupons.remove(0);
        list.getAdapter().notifyItemRemoved(0);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // After the delayed sizing, the holder now at position 0 shows the used coupon, so its
        // used layer must be visible even though the holder first bound the unused one.
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.flUsedLayer).getVisibility());
    }

    private static Coupon coupon(String expiredAt) {
        Coupon coupon = new Coupon();
        coupon.note = "クーポン";
        coupon.title = "";
        coupon.stationName = expiredAt;
        coupon.stationCode = "20240401000000";
        return coupon;
    }

    /**
     * Uses the default time zone; add rolls over months and years, and the pattern gives 14 digits
     * with milliseconds dropped.
     */
    private static String stamp(int days, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
    }

    /**
     * Each call makes a new activity and a one-item adapter, so every check starts from a freshly
     * bound holder; the FrameLayout only serves as the parent for inflation.
     */
    private static CouponAdapter.CouponViewHolder bind(Coupon coupon) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CouponAdapter adapter = new CouponAdapter(activity, new ArrayList<>(List.of(coupon)), null);
        CouponAdapter.CouponViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    private static int heart(Coupon coupon) {
        // getCreatedFromResId gives the drawable's resource id, which the tests compare with
        // R.drawable constants.
        return shadowOf(bind(coupon).favoriteImage.getDrawable()).getCreatedFromResId();
    }

    /** The expiry label's text, or null when it is not shown. */
    private static String label(Coupon coupon) {
        TextView label = bind(coupon).expirationText;
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : null;
    }
}
