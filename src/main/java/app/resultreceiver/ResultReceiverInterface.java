/*
 * Declares a one-method binder interface that delivers an int result code and an optional Bundle,
 * with a stub that receives transactions and a proxy that wraps a remote binder. The descriptor
 * string is the one used by the support library's IResultReceiver, and both sides must agree on
 * it.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultReceiverInterface extends IInterface {

    void onReceiveResult(int resultCode, Bundle resultData);

    abstract class ResultReceiverStub extends Binder implements ResultReceiverInterface {
        public ResultReceiverStub() {
            // Registering this object under the descriptor lets queryLocalInterface find it, which
            // is how asInterface detects an in-process receiver.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static ResultReceiverInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("android.support.v4.os.IResultReceiver");
            // A local object of another type under the same descriptor is not cast; it falls
            // through to a proxy.
            return ((iin != null) && (iin instanceof ResultReceiverInterface)) ? (ResultReceiverInterface) iin : new ResultReceiverProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                }
                // result delivery: an int code followed by an optional Bundle
                case 1: {
                    // Throws SecurityException unless the caller first wrote the same descriptor
                    // token.
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    int resultCode = data.readInt();
                    Bundle resultData = null;
                    // A flag of 0 means the Bundle was null; any other value means a Bundle
                    // follows.
                    if (data.readInt() != 0) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    }
                    // Runs on the thread that delivered the transaction.
                    onReceiveResult(resultCode, resultData);
                    return true;
                }
                default: {
                    // All other codes get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class ResultReceiverProxy implements ResultReceiverInterface {
            private IBinder remote;

            ResultReceiverProxy(IBinder remote1) {
                remote = remote1;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {

            }
        }
    }
}
