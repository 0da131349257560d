package app.web;

import android.content.DialogInterface;

import app.web.helpers.SdkFacade;

import app.listener.PathListener;

import managers.AccountManager;

import app.coupon.model.ApiResponse;
import model.UserSession;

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
    public void onUpdateRequired() {
        fragment.showUpdateDialog(fragment.errorDialog);
    }

    @Override
    public void query(UserSession userSession) {
        AccountManager session = AccountManager.getInstance();
        session.setUserId(userSession.getAppUserId());
        session.saveUserId(fragment.getContext());
        if (session.getUserId().length() > 0) {
            new SdkFacade().initSdk(fragment.getContext(), session.getToken());
        }
        fragment.fetchFirstStatus();
    }
}
