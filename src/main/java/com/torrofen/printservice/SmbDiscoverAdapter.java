/*
 * Relays the first-generation SMB discovery to a remote IDiscoverSmbListener. Found printers
 * replace the service's smbPrinters and are converted as for the other transports; found items
 * replace smbItems and are sent as SmbFile records that SmbBrowserStub.move maps back.
 * Authentication parks the discovery's calling thread on a latch kept in the stub until the client
 * calls login on the browser. start reports start and an immediate OK once per startDiscoverSmb.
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
import app.smb.model.SmbItem;

import com.torrofen.printingsdk.IDiscoverSmbListener;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.PrinterOption;
import com.torrofen.printingsdk.PrinterOptionValue;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;
import com.torrofen.printingsdk.SmbFile;
import com.torrofen.printingsdk.TransportType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

class SmbDiscoverAdapter implements SmbDiscoveryListener {
	final PrintingSdkStub stub;
	final IDiscoverSmbListener listener;
	@Override
	public void onResult(OperationStatus value) {
		// The status is looked up on Result by constant name, and its result code by name on
		// ResultType, which receives the code's message first.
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
	// Asks the client for credentials and blocks until login() delivers them
	@Override
	public String authRequired() {
		// A fresh latch per request, created before the client is asked, so a login arriving right
		// after showAuthorization finds it waiting.
		stub.authLatch = new CountDownLatch(1);
		try {
			listener.showAuthorization();
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
		try {
			// Waits with no timeout; only login's countDown or an interrupt ends the wait.
			stub.authLatch.await();
		} catch (InterruptedException e) {
			// On interruption the interrupt flag is restored and no credentials are returned.
			AnalyticsTracker.logError(e);
			Thread.currentThread().interrupt();
			return null;
		}
		// Holds the username and password joined by a colon, as written by login.
		return stub.authCredentials;
	}
	@Override
	public void printerFound(List<PrinterDriver> here) {
		// Replaces the list findPrinter searches fourth, after both Wi-Fi lists and Bluetooth.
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
	public void smbItemsFound(List<SmbItem> firstPage) {
		List<SmbFile> files = new ArrayList<>();
		// Kept so move can map a client SmbFile back to the original item; each call replaces the
		// previous items.
		stub.service.smbItems = firstPage;
		for (SmbItem smbItem : firstPage) {
			// Workgroups become 2, servers 4 and any other type 0; the name gets a trailing slash,
			// so an item named office is sent with name office/ and display name office.
			int type = 0;
			switch (smbItem.getType()) {
			case "workgroup":
				type = 2;
				break;
			case "server":
				type = 4;
				break;
			}
			SmbFile smbFile = new SmbFile(type, smbItem.getName() + "/", smbItem.getUri(), smbItem.getName());
			files.add(smbFile);
		}
		try {
			listener.smbFilesFound(files);
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
	}
	@Override
	public void start() {
		// Later start calls in the same discovery send nothing to the client.
		if (!stub.smbStarted) {
			stub.smbStarted = true;
			try {
				listener.start();
				listener.finish(Result.OK);
			} catch (RemoteException e) {
				AnalyticsTracker.logError(e);
			}
		}
	}
	SmbDiscoverAdapter(PrintingSdkStub stub, IDiscoverSmbListener listener) {
		this.stub = stub;
		this.listener = listener;
	}
}
