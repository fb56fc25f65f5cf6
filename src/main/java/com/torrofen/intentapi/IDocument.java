/*
 * Binder contract for a document that can describe itself, take printable resolution settings,
 * report its page count and render page fragments. Stub.asInterface gives a caller either the
 * local object, when it lives in the same process, or a DocumentProxy. The proxy packs each call
 * into a Parcel, sends it with a numeric transaction code and unpacks the reply. When the remote
 * side does not handle the code and a default implementation is set, the proxy calls that default
 * instead.
 */
package com.torrofen.intentapi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDocument extends IInterface {

	String getDescription() throws RemoteException;

	void initDeviceContext(IPrinterContext ipc, int horizontalPrintableRes, int verticalPrintableRes);

	int getTotalPages();

	Bitmap renderPageFragment(int pageNum, Rect rect);


	public static abstract class Stub extends Binder implements IDocument {

		public Stub() {
			attachInterface(this, "com.torrofen.intentapi.IDocument");
		}

		/**
		 * A null binder gives null; a binder whose local interface is an IDocument is returned as
		 * it is, and any other binder is wrapped in a new proxy.
		 */
		public static IDocument asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}

			IInterface iInterface = binder.queryLocalInterface("com.torrofen.intentapi.IDocument");
			return iInterface instanceof IDocument ? (IDocument) iInterface : new DocumentProxy(binder);
		}


		public static IDocument getDefaultImpl() {
			return DocumentProxy.defaultImpl;
		}


		private static class DocumentProxy implements IDocument {

			/**
			 * Fallback that each proxy method uses when transact returns false; it stays null
			 * unless something outside this class sets it.
			 */
			public static IDocument defaultImpl;

			private IBinder remote;


			DocumentProxy(IBinder binder) {
				remote = binder;
			}


			/**
			 * Sends code 2 and reads back a single string; readException rethrows any error the
			 * remote side wrote ahead of the result.
			 */
			public String getDescription() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.torrofen.intentapi.IDocument");
					if (!remote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null) {
						return Stub.getDefaultImpl().getDescription();
					}
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}


			public void initDeviceContext(IPrinterContext iPrinterContext, int horizontalPrintableRes, int verticalPrintableRes) {
				try {
					Parcel obtain = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						obtain.writeInterfaceToken("com.torrofen.intentapi.IDocument");

						// Code 1 carries the context's binder, or null, followed by the horizontal
						// and then the vertical resolution, and the receiver must read them in
						// that order.
						obtain.writeStrongBinder(iPrinterContext != null ? iPrinterContext.asBinder() : null);
						obtain.writeInt(horizontalPrintableRes);
						obtain.writeInt(verticalPrintableRes);

						boolean res = remote.transact(1, obtain, reply, 0);
						// A handled call, or one with no fallback to try, only has its reply
						// checked for a remote exception, because no value comes back.
						if (res || Stub.getDefaultImpl() == null) {
							reply.readException();
							return;
						}

						Stub.getDefaultImpl().initDeviceContext(iPrinterContext, horizontalPrintableRes, verticalPrintableRes);

					} finally {
						reply.recycle();
						obtain.recycle();
					}
				} catch (Throwable t) {
					// Any failure, including the checked RemoteException, is rethrown unchanged
					// even though the method declares no exceptions.
					throw sneakyThrow(t);
				}
			}


			public int getTotalPages() {
				try {
					Parcel obtain = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {
						obtain.writeInterfaceToken("com.torrofen.intentapi.IDocument");

						// Code 4; the reply holds one int after the exception header.
						boolean res = remote.transact(4, obtain, reply, 0);

						if (res || Stub.getDefaultImpl() == null) {
							reply.readException();
							int totalPages = reply.readInt();
							return totalPages;
						}

						int pages = Stub.getDefaultImpl().getTotalPages();
						return pages;

					} finally {
						reply.recycle();
						obtain.recycle();
					}
				} catch (Throwable t) {
					throw sneakyThrow(t);
				}
			}


			public Bitmap renderPageFragment(int pageNum, Rect rect) {
				try {
					Parcel obtain = Parcel.obtain();
					Parcel reply = Parcel.obtain();
					try {

						obtain.writeInterfaceToken("com.torrofen.intentapi.IDocument");

						obtain.writeInt(pageNum);

						// A leading 1 or 0 says whether a Rect follows, so null can be sent; the
						// reply uses the same kind of flag in front of the Bitmap.
						if (rect != null) {
							obtain.writeInt(1);
							rect.writeToParcel(obtain, 0);
						} else {
							obtain.writeInt(0);
						}

						// Code 5; with a reply flag of 0 the method returns null.
						boolean res = remote.transact(5, obtain, reply, 0);

						if (res || Stub.getDefaultImpl() == null) {

							reply.readException();

							int resp = reply.readInt();

							if (resp != 0) {
								return Bitmap.CREATOR.createFromParcel(reply);
							}

							return null;
						}

						return Stub.getDefaultImpl().renderPageFragment(pageNum, rect);

					} finally {
						reply.recycle();
						obtain.recycle();
					}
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
