/*
 * Requests the event theme through the loader and forwards every callback, including the EventInfo
 * from jump, to the caller's listener without keeping any result. The single instance holds only
 * the loader, so repeated calls share it.
 */
package app.managers;

import android.content.Context;

import api.EventThemeFetcher;

import app.coupon.model.ApiResponse;
import app.coupon.model.EventInfo;
import app.listener.ImageListener;

public class NoticeManager {
    private static NoticeManager instance = null;

    private EventThemeFetcher loader = new EventThemeFetcher();

    private NoticeManager() {

    }

    public static NoticeManager getInstance() {
        if (instance == null) {
            instance = new NoticeManager();
        }
        return instance;
    }

    public void fetchNotices(Context context, ImageListener listener) {
        loader.fetch(context, new ImageListener() {
            @Override
            public void enter(ApiResponse response) {
                listener.enter(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }

            @Override
            public void jump(EventInfo eventInfo) {
                // The event info is passed on as received; nothing here stores it.
                listener.jump(eventInfo);
            }
        });
    }
}
