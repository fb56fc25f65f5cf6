/*
 * Binder contract for a print job that reports its page count and renders page fragments.
 * Stub.asInterface returns a local IJob or a JobProxy. The proxy sends code 1 for the page count
 * and code 2 for rendering, and it falls back to defaultImpl when the remote side does not handle
 * the code.
 */
package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface IJob extends IInterface {

	int getTotalPages();

	Bitmap renderPageFragment(int pageNum, Rect rect);

	public static abstract class Stub extends Binder implements IJob {

		public Stub() {
			attachInterface(this, "com.torrofen.intentapi.IJob");
		}


		/**
		 * A null binder gives null; a same-process IJob is returned directly, and any other binder
		 * is wrapped in a new proxy.
		 */
		public static IJob asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}

			IInterface iInterface = binder.queryLocalInterface("com.torrofen.intentapi.IJob");
			return iInterface instanceof IJob ? (IJob) iInterface : new JobProxy(binder);
		}

		public static IJob getDefaultImpl() {
			return JobProxy.defaultImpl;
		}

		private static class JobProxy implements IJob {

			private IBinder remote;

			public static IJob defaultImpl;

			JobProxy(IBinder binder) {
				remote = binder;
			}

			public int getTotalPages() {
				try {
					Parcel obtain = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					int totalPages;

					try {
						obtain.writeInterfaceToken("com.torrofen.intentapi.IJob");

						boolean res = remote.transact(1, obtain, reply, 0);
						// The remote result is read when transact succeeded, or when there is no
						// fallback to try.
						if(res || getDefaultImpl() == null) {
							reply.readException();
							totalPages = reply.readInt();
						} else {
							totalPages = getDefaultImpl().getTotalPages();
						}

					} finally {
						reply.recycle();
						obtain.recycle();
					}
					return totalPages;
				} catch (Throwable t) {
					// Rethrows every failure unchanged, RemoteException included, as an unchecked
					// throw.
					throw sneakyThrow(t);
				}
			}


			public Bitmap renderPageFragment(int pageNum, Rect rect) {
				try {
					Parcel obtain = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					Bitmap bitmap = null;
					try{
						obtain.writeInterfaceToken("com.torrofen.intentapi.IJob");
						obtain.writeInt(pageNum);

						// A flag of 1 or 0 tells whether a Rect follows; a reply flag of 0 leaves
						// bitmap null.
						if(rect != null) {
							obtain.writeInt(1);
							rect.writeToParcel(obtain, 0);
						} else {
							obtain.writeInt(0);
						}

						boolean res = remote.transact(2, obtain, reply, 0);

						if(res || getDefaultImpl() == null) {
							reply.readException();
							if(reply.readInt() != 0) {
								bitmap = Bitmap.CREATOR.createFromParcel(reply);
							}
						} else {
							bitmap = getDefaultImpl().renderPageFragment(pageNum, rect);
						}
					} finally {
						reply.recycle();
						obtain.recycle();
					}
					return bitmap;
				} catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}

			public IBinder asBinder() {
				return remote;
			}

			// Rethrows any throwable, checked ones included, without declaring it.
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
				throw (T) thrown;
			}
		}

	}




}
