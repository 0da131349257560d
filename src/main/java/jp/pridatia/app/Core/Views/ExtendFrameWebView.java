/*
 * Frame that holds one ExtendWebView built on demand: initWebView creates it for the given
 * activity and adds it filling the frame. getExWebView returns it, or null before the first
 * initWebView.
 */
package jp.pridatia.app.Core.Views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ExtendFrameWebView extends FrameLayout {
    private ExtendWebView webView;
    Activity activity;

    public ExtendFrameWebView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Always returns 0. Each call adds another web view and keeps a reference only to the newest.
     */
    public int initWebView(Activity activity){
        this.activity = activity;
        webView = new ExtendWebView(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        this.addView(webView);
        return 0;
    }

    public ExtendWebView getExWebView(){
        return webView;
    }
}
