package com.google.android.gms.internal.measurement;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the measurement library's Binder stub base (not served here): it checks the
 * interface token of each call and hands the call to m0, which a service overrides.
 */
public class p0_2 extends Binder implements IInterface {
    protected p0_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return m0(code, data, reply, flags);
    }

    protected boolean m0(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }
}
