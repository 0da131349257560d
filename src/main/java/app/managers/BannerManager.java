/*
 * Fetches the link list through the loader and keeps the last result for getBanners, while observe
 * and invalidate pass through unchanged. The single instance is created on the first getInstance
 * call, and its list starts empty.
 */
package app.managers;

import android.content.Context;

import api.LinkListApi;

import app.card.LinkList;
import app.coupon.model.ApiResponse;
import app.listener.BorderListener;

public class BannerManager {
    private static BannerManager instance = null;

    private LinkListApi loader = new LinkListApi();
    private LinkList banners = new LinkList();

    private BannerManager() {

    }

    public static BannerManager getInstance() {
        if (instance == null) {
            instance = new BannerManager();
        }
        return instance;
    }

    public void fetchBanners(Context context, BorderListener listener) {
        loader.getLinks(context, new BorderListener() {
            @Override
            public void observe(ApiResponse response) {
                listener.observe(response);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }

            @Override
            public void keep(LinkList settings) {
                // Stored before forwarding, so getBanners already returns this list while the
                // caller's keep runs.
                banners = settings;
                listener.keep(settings);
            }
        });
    }

    public LinkList getBanners() {
        return banners;
    }

}
