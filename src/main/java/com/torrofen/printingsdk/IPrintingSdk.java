/*
 * Defines the remote printing service contract and the Binder stub that turns incoming
 * transactions back into calls on it. A client sends a numbered transaction whose Parcel starts
 * with the interface token. Stub.onTransact checks that token, unpacks the arguments in the order
 * they were written, calls the matching abstract method, then writes a no-exception marker
 * followed by any return value. Nullable Parcelable arguments travel as a 1/0 presence flag
 * followed by the object. Callback objects travel as strong binders that the stub wraps through
 * each listener's Stub.asInterface. Many operations take such a callback, so their outcome reaches
 * the caller through that object rather than through the reply.
 */
package com.torrofen.printingsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IPrintingSdk extends IInterface {
	public void setLicense(String code, ISetLicenseCallback callback);

	public boolean startDiscoverWiFi(IDiscoverListener discoverListener);

	public boolean startQuickDiscoverWiFi(IDiscoverListener discoverListener);

	public void stopDiscoverWiFi();

    public void startDiscoverCloud(String url, IDiscoverCloudListener discoverCloudListener);

	public boolean startDiscoverBluetooth(IDiscoverListener discoverListener);

	public void stopDiscoverBluetooth();

	public IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener discoverSmbListener);

	public void startDiscoverUSB(IDiscoverListener discoverListener);

	public void findDrivers(Printer printer, IFindDriversListener findDriversListener);

	public void getDriversList(Printer printer, TransportType transportType, IGetDriversListener getDriversListener) throws RemoteException;

	public void setupRecent(Printer printer, boolean isImage, ISetupPrinterListener setupPrinterListener);
	
	public void initRecentPrinters(ISetupPrinterListener setupPrinterListener);

	public void setup(Printer printer, DriverHandle driverHandle, TransportType transportType, boolean isImage, ISetupPrinterListener setupPrinterListener) throws RemoteException;

	public void print(int startPage, int endPage, IPrintPage printPage, IPrintListener printListener) throws RemoteException;

	public Printer getCurrentPrinter();

	public boolean setCurrentPrinterOption(PrinterOption printerOption, PrinterOptionValue printerOptionValue);

	public List<Printer> getRecentPrintersList();

    public IDiscoverSmbV2 startDiscoverSmbV2(IDiscoverSmbV2Listener discoverSmbV2Listener);

	public static abstract class Stub extends Binder implements IPrintingSdk {

		public Stub() {
			// Registers this object under the descriptor, so a queryLocalInterface call in the
			// same process with that string returns it directly instead of a proxy.
			this.attachInterface(this, "com.torrofen.printingsdk.IPrintingSdk");
		}

		@Override
		public IBinder asBinder() {
			// A local stub is its own binder, so the object can be written straight into a Parcel
			// as a strong binder.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// For this transaction code the stub only writes its descriptor back, without checking
			// any token, so a caller can learn which interface the binder serves.
			if (code == 1598968902) {
				reply.writeString("com.torrofen.printingsdk.IPrintingSdk");
				return true;
			}
			// Codes 1 to 19 each map to one method, and their numbering does not follow the
			// declaration order above, so a client must use the same numbers as this switch. Each
			// case first calls enforceInterface, which throws SecurityException when the Parcel's
			// token names a different interface.
			switch (code) {
			case 1: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				// readStrongBinder may yield null, in which case asInterface returns null and the
				// method receives a null listener.
				ISetupPrinterListener listener = ISetupPrinterListener.Stub.asInterface(data.readStrongBinder());
				this.initRecentPrinters(listener);
				// writeNoException is written before any result, so the caller's readException
				// consumes this marker first and can then read the values that follow.
				reply.writeNoException();
				return true;
			}
			case 2: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				Printer printer = this.getCurrentPrinter();
				reply.writeNoException();
				// A leading 1 tells the reader that a Printer follows, while 0 stands for null and
				// nothing more is written.
				if (printer != null) {
					reply.writeInt(1);
					printer.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case 3: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				List<Printer> printers = this.getRecentPrintersList();
				reply.writeNoException();
                // writeTypedList writes a size and then each element, so a null list and an empty
                // list reach the caller as different values.
                reply.writeTypedList(printers);
				return true;
			}
			case 4: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				PrinterOption option;
				// Reads follow the caller's write order exactly: the option's flag and body, then
				// the value's flag and body. Any mismatch would shift every later read.
				if (data.readInt() != 0) {
					option = PrinterOption.CREATOR.createFromParcel(data);
				} else
					option = null;
				PrinterOptionValue value;
				if (data.readInt() != 0) {
					value = PrinterOptionValue.CREATOR.createFromParcel(data);
				} else
					value = null;
				boolean result = this.setCurrentPrinterOption(option, value);
				reply.writeNoException();
				// The boolean result travels as an int, 1 for true and 0 for false.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 5: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				IDiscoverListener listener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
				boolean result = this.startDiscoverWiFi(listener);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 6: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				IDiscoverListener listener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
				boolean result = this.startQuickDiscoverWiFi(listener);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			// Codes 7 and 10 carry nothing beyond the token and reply only with the no-exception
			// marker.
			case 7:
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				this.stopDiscoverWiFi();
				reply.writeNoException();
				return true;
			case 8: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
                // The URL string comes before the listener binder in the Parcel.
                String url = data.readString();
                IDiscoverCloudListener listener = IDiscoverCloudListener.Stub.asInterface(data.readStrongBinder());
                this.startDiscoverCloud(url, listener);
				reply.writeNoException();
				return true;
			}
			case 9: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				IDiscoverListener listener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
				boolean result = this.startDiscoverBluetooth(listener);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case 10:
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				this.stopDiscoverBluetooth();
				reply.writeNoException();
				return true;
			case 11: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
                IDiscoverSmbListener listener = IDiscoverSmbListener.Stub.asInterface(data.readStrongBinder());
                // The returned discovery object goes back as a binder so the client can call it
                // later, and a null result is sent as a null binder.
                IDiscoverSmb discoverSmb = this.startDiscoverSmb(listener);
				reply.writeNoException();
				reply.writeStrongBinder(discoverSmb != null ? discoverSmb.asBinder() : null);
				return true;
			}
			case 12: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				IDiscoverListener listener = IDiscoverListener.Stub.asInterface(data.readStrongBinder());
				this.startDiscoverUSB(listener);
				reply.writeNoException();
				return true;
			}
			case 13: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				Printer printer;
				if (data.readInt() != 0) {
					printer = Printer.CREATOR.createFromParcel(data);
				} else
					printer = null;
				IFindDriversListener listener = IFindDriversListener.Stub.asInterface(data.readStrongBinder());
				this.findDrivers(printer, listener);
				reply.writeNoException();
				return true;
			}
			case 14: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				Printer printer;
				if (data.readInt() != 0) {
					printer = Printer.CREATOR.createFromParcel(data);
				} else
					printer = null;
				TransportType transportType;
				// TransportType uses the same presence flag as Printer, so either one may arrive
				// null on its own.
				if (data.readInt() != 0) {
					transportType = TransportType.CREATOR.createFromParcel(data);
				} else
					transportType = null;
				IGetDriversListener listener = IGetDriversListener.Stub.asInterface(data.readStrongBinder());
				this.getDriversList(printer, transportType, listener);
				reply.writeNoException();
				return true;
			}
			case 15: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				Printer printer;
				if (data.readInt() != 0) {
					printer = Printer.CREATOR.createFromParcel(data);
				} else
					printer = null;
				// isImage travels as an int, and any nonzero value means true.
				boolean isImage = data.readInt() != 0;
				ISetupPrinterListener listener = ISetupPrinterListener.Stub.asInterface(data.readStrongBinder());
				this.setupRecent(printer, isImage, listener);
				reply.writeNoException();
				return true;
			}
			case 16: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				Printer printer;
				if (data.readInt() != 0) {
					printer = Printer.CREATOR.createFromParcel(data);
				} else
					printer = null;
				DriverHandle driverHandle;
				if (data.readInt() != 0) {
					driverHandle = DriverHandle.CREATOR.createFromParcel(data);
				} else
					driverHandle = null;
				TransportType transportType;
				if (data.readInt() != 0) {
					transportType = TransportType.CREATOR.createFromParcel(data);
				} else
					transportType = null;
				// The order here is printer, driver handle, transport type, isImage, then
				// listener, and the caller must write them the same way.
				boolean isImage = data.readInt() != 0;
				ISetupPrinterListener listener = ISetupPrinterListener.Stub.asInterface(data.readStrongBinder());
				this.setup(printer, driverHandle, transportType, isImage, listener);
				reply.writeNoException();
				return true;
			}
			case 17: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				// Both page numbers, start then end, are read before the two binders: the page
				// source and then the print listener.
				int startPage = data.readInt();
				int endPage = data.readInt();
				IPrintPage printPage = IPrintPage.Stub.asInterface(data.readStrongBinder());
				IPrintListener printListener = IPrintListener.Stub.asInterface(data.readStrongBinder());
				this.print(startPage, endPage, printPage, printListener);
				reply.writeNoException();
				return true;
			}
			case 18: {
				data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
				// The license string is read first, then the binder for the ISetLicenseCallback
				// that receives the outcome.
				String license = data.readString();
				ISetLicenseCallback callback = ISetLicenseCallback.Stub.asInterface(data.readStrongBinder());
				this.setLicense(license, callback);
				reply.writeNoException();
				return true;
			}
            case 19: {
                data.enforceInterface("com.torrofen.printingsdk.IPrintingSdk");
                IDiscoverSmbV2Listener listener = IDiscoverSmbV2Listener.Stub.asInterface(data.readStrongBinder());
                // SMB discovery version 2 follows the same pattern as code 11 and returns its
                // handle as a possibly null binder.
                IDiscoverSmbV2 discoverSmb = this.startDiscoverSmbV2(listener);
                reply.writeNoException();
                reply.writeStrongBinder(discoverSmb != null ? discoverSmb.asBinder() : null);
                return true;
            }
			}
			// Any other code falls through to Binder's default handling, which covers the
			// framework's own codes and returns false for the rest.
			return super.onTransact(code, data, reply, flags);
		}
	}
}
