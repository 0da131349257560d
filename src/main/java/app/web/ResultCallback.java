/*
 * Routes the result of a profile update back into the web fragment. A failure shows the fragment's
 * error dialog, whose retry replays the stored URL through handleAppUrl. invalidate shows the
 * update dialog. Success saves the returned user id, initialises the SDK only if that id is
 * non-empty, and then starts the first favourites fetch.
 */
package app.web;

import android.content.DialogInterface;

import app.web.helpers.SdkFacade;

import app.listener.PathListener;


import app.coupon.model.ApiResponse;
import app.coupon.model.UserSession;

class ResultCallback implements PathListener {
    final SubWebViewFragment fragment;
    final String url;

    ResultCallback(SubWebViewFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void prepare(ApiResponse result) {
        DialogInterface.OnClickListener listener = new RetryClickListener(this);
        fragment.showErrorDialog(fragment.errorDialog, result, listener, true);
    }

    @Override
    public void invalidate() {
        fragment.showUpdateDialog(fragment.errorDialog);
    }

    @Override
    public void query(UserSession userSession) {
        app.managers.UserSession session = app.managers.UserSession.getInstance();
        session.setUserId(userSession.getAppUserId());
        session.saveUserId(fragment.getContext());
        if (session.getUserId().length() > 0) {
            new SdkFacade().initSdk(fragment.getContext(), session.getToken());
        }
        fragment.fetchFirstStatus();
    }
}
