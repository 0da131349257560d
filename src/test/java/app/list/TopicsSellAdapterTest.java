/*
 * Checks TopicsSellAdapter's binding in two ways. First, it uses a real RecyclerView in a bare
 * activity to see the layout height a sizeless topic gets. Then it uses a holder created and bound
 * by hand twice, to see that rebinding clears what the earlier topic left behind. The topics are
 * built by the topic helper, with a publish time of now so that the badge logic sees them as new.
 */
package app.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.coupon.model.Tag;
import app.coupon.model.Topic;
import jp.co.kintetsudept.app.kintetsudept.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What a topic cell shows: its own item's image size, and nothing of the item a reused cell showed before. */
@RunWith(RobolectricTestRunner.class)
public class TopicsSellAdapterTest {

    @Test
    public void cellsTakeTheirOwnItemsImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The publish time uses the format yyyyMMddHHmmss and is set to now, so the first topic
        // shows its new badge, as asserted below.
        String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        // The first topic has an image and a size of 320 by 240; the second has an empty image and
        // a size of zero.
        ArrayList<Topic> topics = new ArrayList<>(List.of(topic(1, "http://127.0.0.1/topic1.png", now, 320, 240),
                topic(2, "", now, 0, 0)));
        TopicsSellAdapter adapter = new TopicsSellAdapter(activity, topics, null);

        // The second item gives no image size, so its picture keeps its own height.
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper runs the layout pass that creates and binds the visible holders.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView second = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_view);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, second.getLayoutParams().height);

        // A cell that showed a new topic's picture, bound again to a topic without one.
        TopicsSellAdapter.TopicViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(holder, 0);
        // A drawable is set here as though the image loader had finished for the first topic.
        holder.image.setImageDrawable(new ColorDrawable(0xFF0000FF)); // the picture once loaded
        assertEquals(View.VISIBLE, holder.newBadge.getVisibility());
        // Rebinding to the imageless topic must drop the old drawable and hide the badge.
        adapter.onBindViewHolder(holder, 1);
        assertNull(holder.image.getDrawable());
        assertEquals(View.GONE, holder.newBadge.getVisibility());
    }

    private static Topic topic(int id, String image, String publishedAt, int width, int height) {
        // The Topic constructor takes height before width, so the helper passes them in that
        // order.
        return new Topic(id, "", image, "本店", "トピック" + id, publishedAt, 0, 0, new ArrayList<Tag>(),
                height, width, "", 0, false, false);
    }
}
