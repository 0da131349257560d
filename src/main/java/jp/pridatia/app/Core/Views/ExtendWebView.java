/*
 * WebView that remembers whether its last load was a POST and with what body, so that reload can
 * resend the POST instead of turning it into a GET. loadUrl clears the flag and postUrl sets it;
 * reload uses them only when there is no back history.
 */
package jp.pridatia.app.Core.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class ExtendWebView extends WebView {
    // POST送信をした場合はTRUE
    private boolean isPost;
    // POSTデータ
    private byte[] postData;

    public ExtendWebView(Context context) {
        super(context);
    }

    public ExtendWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public void loadUrl(String url) {
        // GET送信の場合は変数を初期化しておく
        isPost = false;
        super.loadUrl(url);
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        /**
         * POST送信時のパラメータを保持
         * WebView#getUrl()ではURLのクエリ部を取得できない
         * （POST送信のURLしかない）ため、ExtendWebView#reload()で利用する
         */
        this.postData = postData;
        isPost = true;
        super.postUrl(url, postData);
    }

    @Override
    public void reload() {
        // With back history, the stock reload runs and the saved POST state is not used.
        if (!canGoBack()) {
            if (isPost) {
                // POST送信時のリロード
                Log.d("WebViewReload", getUrl());
                // Resends the saved body to the current URL, and postUrl sets the flag again.
                postUrl(getUrl(), postData);
            } else {
                // GET送信時のリロード
                loadUrl(getUrl());
            }
            // 履歴にリロード前のページが残るためクリア
            clearHistory();
        } else {
            super.reload();
        }
    }
}
