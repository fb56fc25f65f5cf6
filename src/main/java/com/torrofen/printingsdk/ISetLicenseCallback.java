/*
 * Defines the license-setting callback, with its three events start, serverCheck and finish, and a
 * client-side proxy that forwards each event over Binder. asInterface returns the local object
 * when the binder lives in this process. Otherwise it wraps the binder in a proxy that marshals
 * each call into a Parcel with the interface token and its own transaction code from 1 to 3. The
 * printing service receives such a callback through setLicense.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISetLicenseCallback extends IInterface {
	public static abstract class Stub extends Binder implements ISetLicenseCallback {
		public static ISetLicenseCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface finds an object only when the binder belongs to this process and
			// was registered under the same descriptor.
			IInterface iin = obj.queryLocalInterface("com.torrofen.printingsdk.ISetLicenseCallback");
			if (iin != null && (iin instanceof ISetLicenseCallback)) {
				return (ISetLicenseCallback) iin;
			}
			return new LicenseCallbackProxy(obj);
		}

		public static ISetLicenseCallback getDefaultImpl() {
			return LicenseCallbackProxy.defaultImpl;
		}

		private static class LicenseCallbackProxy implements ISetLicenseCallback {
			private IBinder remote;

			public static ISetLicenseCallback defaultImpl;

			LicenseCallbackProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void start() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.printingsdk.ISetLicenseCallback");
					// Flag 0 makes this a two-way call, so transact blocks until the other side
					// replies. A false status means the code was not handled, and only then does a
					// registered static default implementation take the call.
					boolean _status = remote.transact(1, data, reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().start();
						return;
					}
					// readException rethrows on this thread any exception that the remote side
					// wrote into the reply.
					reply.readException();
				} finally {
					// Both Parcels go back to the pool in the finally block, so a failed transact
					// does not leak them.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void serverCheck() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.printingsdk.ISetLicenseCallback");
					boolean _status = remote.transact(2, data, reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().serverCheck();
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void finish(Result result) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.printingsdk.ISetLicenseCallback");
					// The result uses the 1/0 presence flag, so a null Result is delivered as
					// null.
					if (result != null) {
						data.writeInt(1);
						result.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					boolean _status = remote.transact(3, data, reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().finish(result);
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public void start() throws RemoteException;

	public void serverCheck() throws RemoteException;

	public void finish(Result result) throws RemoteException;
}
