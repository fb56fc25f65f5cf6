/*
 * Binder interface with three calls: move with an SmbItem, moveUp, and getPathFilesName, which
 * returns a list of strings. Only the Stub side is shown. It answers code 1 for move, 2 for moveUp
 * and 3 for getPathFilesName by calling the local implementation, and asBinder returns the Stub
 * itself. A caller must send the same codes with the token first, and for move an int presence
 * flag before the item.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IDiscoverSmbV2 extends IInterface {

    List<String> getPathFilesName();

    void moveUp();

    void move(SmbItem item);

    abstract class Stub extends Binder implements IDiscoverSmbV2 {

        private static final String DESCRIPTOR = "com.torrofen.printingsdk.IDiscoverSmbV2";
        static final int TRANSACTION_move = 1;
        static final int TRANSACTION_moveUp = 2;
        static final int TRANSACTION_getPathFilesName = 3;

        public Stub() {
            // The literal equals DESCRIPTOR, so the local lookup and enforceInterface use the same
            // string.
            this.attachInterface(this, "com.torrofen.printingsdk.IDiscoverSmbV2");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_move:
                    data.enforceInterface(DESCRIPTOR);
                    SmbItem _arg0;
                    // A 0 flag passes null to move; otherwise an SmbItem is read from the parcel.
                    if ((0 != data.readInt())) {
                        _arg0 = SmbItem.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.move(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_moveUp:
                    data.enforceInterface(DESCRIPTOR);
                    this.moveUp();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPathFilesName:
                    data.enforceInterface(DESCRIPTOR);
                    List<String> _result = this.getPathFilesName();
                    // The exception header comes before the list, so the caller must read both in
                    // that order.
                    reply.writeNoException();
                    reply.writeStringList(_result);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
