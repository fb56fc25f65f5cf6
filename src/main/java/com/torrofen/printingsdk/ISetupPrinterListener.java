/*
 * Defines the callback through which printer setup reports three things: its start, integer
 * progress of a library pack installation, and a final Result. It also holds the Binder plumbing
 * for that callback. Stub registers a local implementation under its descriptor, and asInterface
 * either returns that same object or wraps a remote binder in a proxy. The proxy writes the
 * interface token, any argument and a transaction code from 1 to 3, waits for the reply, and
 * rethrows any remote exception. IPrintingSdk passes such listeners to setup, setupRecent and
 * initRecentPrinters.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISetupPrinterListener extends IInterface {
	public static abstract class Stub extends Binder implements ISetupPrinterListener {
		public Stub() {
			// Attaching the descriptor is what lets asInterface in this process find the object
			// and skip the proxy.
			attachInterface(this, "com.torrofen.printingsdk.ISetupPrinterListener");
		}
		public static ISetupPrinterListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// A non-null local interface is cast and returned as is, so same-process calls skip
			// Parcel marshalling entirely.
			IInterface iin = obj.queryLocalInterface("com.torrofen.printingsdk.ISetupPrinterListener");
			if (iin != null && (iin instanceof ISetupPrinterListener)) {
				return (ISetupPrinterListener) iin;
			}
			return new SetupPrinterListenerProxy(obj);
		}

		public static ISetupPrinterListener getDefaultImpl() {
			return SetupPrinterListenerProxy.defaultImpl;
		}

		private static class SetupPrinterListenerProxy implements ISetupPrinterListener {
			private IBinder remote;

			public static ISetupPrinterListener defaultImpl;

			SetupPrinterListenerProxy(IBinder remote) {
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
					data.writeInterfaceToken("com.torrofen.printingsdk.ISetupPrinterListener");
					boolean _status = remote.transact(1, data, reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().start();
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void libraryPackInstallationProcess(int progress) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.printingsdk.ISetupPrinterListener");
					// The progress int is written right after the token, in the slot the receiving
					// side reads first.
					data.writeInt(progress);
					boolean _status = remote.transact(2, data, reply, 0);
					if (!_status && Stub.getDefaultImpl() != null) {
						Stub.getDefaultImpl().libraryPackInstallationProcess(progress);
						return;
					}
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void finish(Result result) {
				// The outer try catches everything, so a RemoteException from transact or
				// readException can leave this method through rethrow without being wrapped. The
				// method itself declares no checked exceptions.
				try {
					Parcel data = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						data.writeInterfaceToken("com.torrofen.printingsdk.ISetupPrinterListener");
						if (result != null) {
							data.writeInt(1);
							result.writeToParcel(data, 0);
						} else {
							data.writeInt(0);
						}
						// Transaction code 3 must match the receiver's code for finish, just as 1
						// and 2 match start and progress.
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
				} catch (Throwable thrown) {
					// The throw keyword here only satisfies the compiler, because rethrow never
					// returns normally.
					throw rethrow(thrown);
				}
			}

			// Rethrows any exception unchanged, even a checked one that finish() does not declare.
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		}
	}

	public void start() throws RemoteException;

	public void libraryPackInstallationProcess(int progress) throws RemoteException;

	public void finish(Result result) throws RemoteException;
}
