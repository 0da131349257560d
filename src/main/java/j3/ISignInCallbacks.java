/*
 * A binder interface with one callback taking a SignInResponse, which SignInCallbacksStub calls
 * for incoming transactions.
 */
package j3;

import android.os.IInterface;

/**
 * The sign-in callbacks that SignInCallbacksStub receives (its interface descriptor names them).
 * Only the sign-in response, code 8, is handed on.
 */
public interface ISignInCallbacks extends IInterface {
    void onSignInResponse(SignInResponse response);
}
