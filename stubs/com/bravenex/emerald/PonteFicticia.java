/*
 * Answers only the first transaction code. It records the flags, then replies once, one-way,
 * through the given callback with the fixed component and overlay binder.
 */
package com.bravenex.emerald;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the bridge app: the binder its WINDOW_OVERLAY service hands out. Its IBridge call
 * gets the launcher's callback binder and the bind flags, and hands back, through that
 * callback, the overlay binder it holds and the component that serves it. Installed with
 * {@link OverlayFicticio#instalar} under the bridge's package.
 */
final class PonteFicticia extends Binder {

    static final String BRIDGE = "amirz.aidlbridge.IBridge";
    static final String BRIDGE_CB = "amirz.aidlbridge.IBridgeCallback";

    final ComponentName origem;
    final IBinder overlay;
    /** As flags do último pedido; -1 se nenhum. */
    int flags = -1;

    PonteFicticia(ComponentName origem, IBinder overlay) {
        this.origem = origem;
        this.overlay = overlay;
        attachInterface(null, BRIDGE);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int f)
            throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) return super.onTransact(code, data, reply, f);
        data.enforceInterface(BRIDGE);
        IBinder cb = data.readStrongBinder();
        flags = data.readInt();
        Parcel p = Parcel.obtain();
        try {
            p.writeInterfaceToken(BRIDGE_CB);
            p.writeInt(1);
            origem.writeToParcel(p, 0);
            p.writeStrongBinder(overlay);
            cb.transact(FIRST_CALL_TRANSACTION, p, null, FLAG_ONEWAY);
        } finally {
            p.recycle();
        }
        return true;
    }
}
