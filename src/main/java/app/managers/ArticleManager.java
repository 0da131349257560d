/*
 * Wraps the history loader so that each successful fetch also replaces the cached list that
 * getArticles returns. The attach and invalidate callbacks pass straight to the caller's listener.
 * One lazily created instance is shared by all callers, and its list starts empty rather than
 * null.
 */
package app.managers;

import android.content.Context;

import api.LotteryHistoryFetcher;

import app.card.LotteryHistoryList;
import app.listener.ShapeListener;
import app.coupon.model.ApiResponse;

/**
 * Singleton that caches the last LotteryHistoryList. LotteryHistoryFetcher parses into the list
 * that getArticles returns.
 */
public class ArticleManager {
    private static ArticleManager instance = null;

    private LotteryHistoryFetcher loader = new LotteryHistoryFetcher();
    private LotteryHistoryList articles = new LotteryHistoryList();

    private ArticleManager() {

    }

    public static ArticleManager getInstance() {
        if (instance == null) {
            instance = new ArticleManager();
        }
        return instance;
    }

    public LotteryHistoryList getArticles() {
        return articles;
    }

    public void fetchArticles(Context context, ShapeListener listener) {
        loader.fetch(context, new ShapeListener() {
            @Override
            public void attach(ApiResponse response) {
                listener.attach(response);
            }

            @Override
            public void handle(LotteryHistoryList articles) {
                // The cache is replaced before the caller is told, so a listener that calls
                // getArticles inside handle already sees the new list.
                ArticleManager.this.articles = articles;
                listener.handle(articles);
            }

            @Override
            public void invalidate() {
                listener.invalidate();
            }
        });
    }
}
