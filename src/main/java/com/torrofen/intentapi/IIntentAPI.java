/*
 * Server side of a Binder API for printing: Stub.onTransact maps transaction codes 1 to 14 to the
 * abstract methods that a service implements. Each handled code checks the interface token, reads
 * the arguments in the order the caller wrote them, calls the method, and writes a no-exception
 * header followed by any result. Callback, job and document arguments arrive as binders and become
 * typed objects through their own Stub.asInterface.
 */
package com.torrofen.intentapi;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IIntentAPI extends IInterface {

	IPrinterInfo getCurrentPrinter();

	boolean print(String fileName, IJob iJob, int serviceCount);

	void setPrintCallback(IPrintCallback iPrintCallback);

	void setServiceCallback(IServiceCallback iServiceCallback);

	void setDocument(IDocument iDocument);

	void setLicense(String key, ISetLicenseCallback iSetLicenseCallback);

	boolean checkPremium();

	List<String> getPrintJobs();

	void removePrintJob(String fileName);

	void printPHrendering(String phrenderingUrl, String jobsUrl, Uri orig);

	List<PrintHandOption> getImagesOptions();

	List<PrintHandOption> getFilesOptions();

	void setImagesOptions(List<PrintHandOption> options);

	void setFilesOptions(List<PrintHandOption> options);

	public static abstract class Stub extends Binder implements IIntentAPI {

		public Stub() {
			attachInterface(this, "com.torrofen.intentapi.IIntentAPI");
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * parcel holds the call's arguments and parcel2 receives the reply; returning true marks
		 * the code as handled.
		 */
		public boolean onTransact(int code, Parcel parcel, Parcel parcel2, int flag) throws RemoteException {
			boolean report = true;
			IBinder binder = null;
			switch (code){
				case 1:
					// enforceInterface throws when the caller's token differs from this
					// descriptor, before any argument is read.
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					IInterface printerInfo = getCurrentPrinter();
					parcel2.writeNoException();
					// A missing printer is sent as a null binder.
					if(printerInfo != null)
						binder = printerInfo.asBinder();
					parcel2.writeStrongBinder(binder);
					break;

				case 2:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					// Arguments are read as file name, job binder and then service count; the
					// boolean result goes back as 1 or 0.
					boolean printResult = print(parcel.readString(), IJob.Stub.asInterface(parcel.readStrongBinder()), parcel.readInt());
					parcel2.writeNoException();
					parcel2.writeInt(printResult ? 1 : 0);
					break;

				case 3:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					setPrintCallback(IPrintCallback.Stub.asInterface(parcel.readStrongBinder()));
					parcel2.writeNoException();
					break;

				case 4:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					setServiceCallback(IServiceCallback.Stub.asInterface(parcel.readStrongBinder()));
					parcel2.writeNoException();
					break;

				case 5:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					setDocument(IDocument.Stub.asInterface(parcel.readStrongBinder()));
					parcel2.writeNoException();
					break;

				case 6:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					setLicense(parcel.readString(), ISetLicenseCallback.Stub.asInterface(parcel.readStrongBinder()));
					parcel2.writeNoException();
					break;

				case 7:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					boolean checkPremium = checkPremium();
					parcel2.writeNoException();
					// report starts as true and is cleared when checkPremium returns false, so the
					// int written is 1 exactly when premium is true.
					if(!checkPremium) report = false;
					parcel2.writeInt(report ? 1 : 0);
					break;

				case 8:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					List<String> printJobs = getPrintJobs();
					parcel2.writeNoException();
					parcel2.writeStringList(printJobs);
					break;

				case 9:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					removePrintJob(parcel.readString());
					parcel2.writeNoException();
					break;

				case 10:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					// An int flag comes before the Uri; 0 means no Uri follows, and null is passed
					// on.
					printPHrendering(parcel.readString(), parcel.readString(), parcel.readInt() != 0 ? Uri.CREATOR.createFromParcel(parcel) : null);
					parcel2.writeNoException();
					break;

				case 11:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					List<PrintHandOption> imagesOptions = getImagesOptions();
					parcel2.writeNoException();
					parcel2.writeTypedList(imagesOptions);
					break;

				case 12:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					List<PrintHandOption> filesOptions = getFilesOptions();
					parcel2.writeNoException();
					parcel2.writeTypedList(filesOptions);
					break;

				case 13:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					// Builds the list with PrintHandOption.CREATOR, the same element type that
					// codes 11 and 12 write as a typed list.
					setImagesOptions(parcel.createTypedArrayList(PrintHandOption.CREATOR));
					parcel2.writeNoException();
					break;

				case 14:
					parcel.enforceInterface("com.torrofen.intentapi.IIntentAPI");
					setFilesOptions(parcel.createTypedArrayList(PrintHandOption.CREATOR));
					parcel2.writeNoException();
					break;

				// Answers the standard descriptor query with the interface name, without any token
				// check.
				case INTERFACE_TRANSACTION:
					parcel2.writeString("com.torrofen.intentapi.IIntentAPI");
					break;

				default:
					// Codes not listed here go to Binder's default handling.
					return super.onTransact(code, parcel, parcel2, flag);
			}
			return true;

		}

	}
}
