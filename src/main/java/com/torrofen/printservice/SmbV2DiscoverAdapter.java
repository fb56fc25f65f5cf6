/*
 * Relays the second SMB discovery to a remote IDiscoverSmbV2Listener. Unlike SmbDiscoverAdapter,
 * authentication is a direct synchronous call to the client, items keep their type string, name
 * and uri, and start is forwarded every time. Found printers replace the service's smbPrinters and
 * found items replace smbItems, which SmbV2BrowserStub matches by uri. A RemoteException from the
 * client is logged.
 */
package com.torrofen.printservice;

import android.os.RemoteException;

import app.files.PrintLabels;
import app.log.AnalyticsTracker;
import app.print.DriverOption;
import app.print.DriverOptionValue;
import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrinterDriver;
import app.print.SmbDiscoveryListener;
import app.print.model.Option;
import app.print.model.OptionGroup;
import app.printer.job.Printer2;

import com.torrofen.printingsdk.IDiscoverSmbV2Listener;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.PrinterOption;
import com.torrofen.printingsdk.PrinterOptionValue;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;
import com.torrofen.printingsdk.SmbItem;
import com.torrofen.printingsdk.TransportType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class SmbV2DiscoverAdapter implements SmbDiscoveryListener {
	
	final PrintingSdkStub stub;
	final IDiscoverSmbV2Listener listener;
	
	@Override
	public void onResult(OperationStatus value) {
		// Result and ResultType are looked up by name, and the result code's message is copied
		// before the type is attached.
		Result result = Result.valueOf(value.name());
		ResultType resultType = ResultType.valueOf(value.toResultCode().name());
		resultType.setMessage(value.toResultCode().getMessage());
		result.setType(resultType);
		try {
			listener.finish(result);
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
	}

	@Override
	public String authRequired() {
		try {
			// The client's return value is the credential string handed back to the discovery; a
			// failed call yields null.
			return listener.authRequired();
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
			return null;
		}
	}
	
	@Override
	public void printerFound(List<PrinterDriver> here) {
		// Shares smbPrinters with the first SMB adapter, so findPrinter sees whichever one
		// reported last.
		stub.service.smbPrinters = here;
		List<Printer> printers = new ArrayList<>();
		for (PrinterDriver printerDriver : here) {
			List<PrinterOption> options = new ArrayList<>();
			for (DriverOption driverOption : printerDriver.getOptions()) {
				// The current value read through OptionGroup becomes the selected value, and
				// getValuesList supplies the choices.
				Option value = ((OptionGroup) driverOption).getValue();
				PrinterOptionValue value_ = new PrinterOptionValue(value.getId(), PrintLabels.optionDisplayName(stub.service, value));
				List<DriverOptionValue> values = driverOption.getValuesList();
				List<PrinterOptionValue> values_ = new ArrayList<>();
				for (DriverOptionValue driverOptionValue : values) {
					values_.add(new PrinterOptionValue(driverOptionValue.getId(), PrintLabels.optionDisplayName(stub.service, driverOptionValue)));
				}
				options.add(new PrinterOption(driverOption.getId(), PrintLabels.optionName(stub.service, driverOption), value_, values_));
			}
			Set<String> ids = ((Printer2) printerDriver).getIds();
			List<String> ids_ = new ArrayList<>();
			ids_.addAll(ids);
			List<TransportType> transport = new ArrayList<>();
			for (LibraryPack libraryPack : printerDriver.getPackages()) {
				transport.add(new TransportType(libraryPack.getId(), libraryPack.getName()));
			}
			// Discovered printers carry a null PrinterContext.
			Printer printer = new Printer(ids_, printerDriver.getType(), printerDriver.getName(), printerDriver.getOwner(), printerDriver.getDescription(), options, transport, null);
			printers.add(printer);
		}
		try {
			listener.printerFound(printers);
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
	}

	@Override
	public void smbItemsFound(List<app.smb.model.SmbItem> firstPage) {
		List<SmbItem> files = new ArrayList<>();
		// Kept so SmbV2BrowserStub.move can find the original item by uri; each call replaces the
		// previous items.
		stub.service.smbItems = firstPage;
		for (app.smb.model.SmbItem smbItem : firstPage) {
			// No type number and no trailing slash here, unlike the SmbFile records of the first
			// SMB adapter.
			SmbItem file = new SmbItem(smbItem.getType(), smbItem.getName(), smbItem.getUri());
			files.add(file);
		}
		try {
			listener.smbItemsFound(files);
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
	}
	
	@Override
	public void start() {
		try {
			// No once-only guard and no OK result, unlike SmbDiscoverAdapter.start.
			listener.start();
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
	}
	
	SmbV2DiscoverAdapter(PrintingSdkStub stub, IDiscoverSmbV2Listener listener) {
		this.stub = stub;
		this.listener = listener;
	}
}
