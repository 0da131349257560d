/*
 * Implemented by TopicsFragment, which opens the topic page on any banner tap.
 */
package app.listener;

import android.view.View;

/** A banner of a carousel (or a row of a banner list) was tapped. */
public interface BannerClickListener {
    void onBannerClick(View view, int position);
}
