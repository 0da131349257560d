/*
 * Rebinds one view holder, first to the add-card entry and then to a real card, and reads the
 * image's scale each time. The expected 0.5 and then 1 on both axes show that a reused holder
 * doesn't keep the half size.
 */
package app.list;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;

import app.coupon.model.Announcement;
import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A card cell's image: half size for the add-card cell, full size again when its holder shows a card. */
@RunWith(RobolectricTestRunner.class)
public class CardsAdapterTest {

    @Test
    public void aHolderOfTheAddCardCellShowsACardAtFullSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<Announcement> cards = new ArrayList<>(Arrays.asList(
                new Announcement("", "", "会員証を追加", 0),
                new Announcement("card1", "http://127.0.0.1:9/card.png", "ポイントカード", 1)));
        CardsAdapter adapter = new CardsAdapter(activity, cards, (view, position) -> { });
        CardsAdapter.CardViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // Looked up once because the same holder is bound twice, so both binds act on this view.
        View image = holder.itemView.findViewById(R.id.CardimageButton);
        adapter.onBindViewHolder(holder, 0);
        assertEquals(0.5f, image.getScaleX(), 0f);
        adapter.onBindViewHolder(holder, 1);
        // Y is checked too, since both axes must return to full size.
        assertEquals(1f, image.getScaleX(), 0f);
        assertEquals(1f, image.getScaleY(), 0f);
    }
}
