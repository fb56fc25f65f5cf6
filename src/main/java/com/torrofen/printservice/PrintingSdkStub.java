/*
 * Implements the remote printing SDK interface on top of the app's driver installer, which it
 * reaches through the App application object. Discovery methods hand the installer one adapter per
 * transport; those adapters fill the service's printer lists, which findPrinter uses to resolve
 * Printer objects the client sends back. The fields carry state between calls: findDrivers and
 * getDriversList leave driverEntries and driverGroups behind, so one of them must run before setup
 * can find a driver. authLatch and authCredentials pass SMB login data from SmbBrowserStub.login
 * to the waiting SmbDiscoverAdapter.authRequired.
 */
package com.torrofen.printservice;

import android.os.RemoteException;

import app.files.PrintLabels;
import app.log.AnalyticsTracker;
import app.print.DriverOption;
import app.print.DriverOptionValue;
import app.print.FileNode;
import app.print.LibraryPack;
import app.print.PrinterDriver;
import app.print.model.Option;
import app.print.model.OptionGroup;
import app.printer.discovery.SmbDiscovery;
import app.printer.job.DriverEntry;
import app.printer.job.Printer2;

import com.torrofen.printhand.App;
import com.torrofen.printingsdk.DriverHandle;
import com.torrofen.printingsdk.IDiscoverCloudListener;
import com.torrofen.printingsdk.IDiscoverListener;
import com.torrofen.printingsdk.IDiscoverSmb;
import com.torrofen.printingsdk.IDiscoverSmbListener;
import com.torrofen.printingsdk.IDiscoverSmbV2;
import com.torrofen.printingsdk.IDiscoverSmbV2Listener;
import com.torrofen.printingsdk.IFindDriversListener;
import com.torrofen.printingsdk.IGetDriversListener;
import com.torrofen.printingsdk.IPrintListener;
import com.torrofen.printingsdk.IPrintPage;
import com.torrofen.printingsdk.IPrintingSdk;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printingsdk.ISetupPrinterListener;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.PrinterContext;
import com.torrofen.printingsdk.PrinterOption;
import com.torrofen.printingsdk.PrinterOptionValue;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;
import com.torrofen.printingsdk.TransportType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

class PrintingSdkStub extends IPrintingSdk.Stub {
	
	/**
	 * Cleared each time startDiscoverSmb runs; SmbDiscoverAdapter.start sets it so the client
	 * hears start and OK only once per SMB discovery.
	 */
	boolean smbStarted;
	/**
	 * Created anew for each SMB authentication request and counted down once by login.
	 */
	CountDownLatch authLatch;
	/**
	 * Username and password joined with a colon, written by login before it releases the latch.
	 */
	String authCredentials;
	/**
	 * Top-level groups of the last driver tree loaded by getDriversList; setup searches these
	 * first.
	 */
	Collection<FileNode> driverGroups;
	/**
	 * Entries from the last findDrivers run; setup falls back to them when the tree has no match.
	 */
	List<DriverEntry> driverEntries;
	final PrintingService service;
	
	/**
	 * Maps the server's verdict to OK or a license-check error and reports it; a client that
	 * cannot be reached is only logged.
	 */
	private static void finishLicenseCheck(ISetLicenseCallback callback, boolean isFullVersion) {
		Result result = isFullVersion ? Result.OK : Result.LICENSE_ERROR;
		result.setType(isFullVersion ? ResultType.OK : ResultType.ERROR_LICENSE_CHECK);
		try {
			callback.finish(result);
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
	}
	
	@Override
	public void findDrivers(Printer here, IFindDriversListener listener) {
		try {
			// Start is signalled before the printer lookup, so the client hears it even when no
			// printer matches.
			listener.start();
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
		// May be null when no discovered printer matches; FindDriversAdapter then sends an empty
		// result list.
		PrinterDriver driver = service.findPrinter(here);
		((App) service.getApplicationContext()).getDriverInstaller()
		.refreshPrinterStatus(driver, new FindDriversAdapter(this, driver, listener));
	}

	@Override
	public Printer getCurrentPrinter() {
		PrinterDriver driver = ((App) service.getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		// Returns null when no printer is selected; otherwise the conversion matches the discovery
		// adapters, with a PrinterContext added.
		if (driver != null) {
			List<PrinterOption> options = new ArrayList<>();
			for (DriverOption driverOption : driver.getOptions()) {
				Option value = ((OptionGroup) driverOption).getValue();
				PrinterOptionValue value_ = new PrinterOptionValue(value.getId(), PrintLabels.optionDisplayName(service, value));
				List<DriverOptionValue> values = driverOption.getValuesList();
				List<PrinterOptionValue> values_ = new ArrayList<>();
				for (DriverOptionValue driverOptionValue : values) {
					values_.add(new PrinterOptionValue(driverOptionValue.getId(), PrintLabels.optionDisplayName(service, driverOptionValue)));
				}
				options.add(new PrinterOption(driverOption.getId(), PrintLabels.optionName(service, driverOption), value_, values_));	
			}
			List<TransportType> transport = new ArrayList<>();
			for (LibraryPack libraryPack : driver.getPackages()) {
				transport.add(new TransportType(libraryPack.getId(), libraryPack.getName()));
			}
			Set<String> ids = ((Printer2) driver).getIds();
			List<String> ids_ = new ArrayList<>();
			for (String id : ids) {
				ids_.add(id);
			}
			PrinterContext printContext = null;
			// Any failure while reading the context is logged and the Printer is still returned,
			// with a null context.
			try {
				printContext = new PrinterContext(driver.getContext().getImageArea(), driver.getContext().getPaperWidth(), driver.getContext().getPaperHeight(), driver.getContext().getHResolution(), driver.getContext().getVResolution());
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			Printer printer = new Printer(ids_, driver.getType(), driver.getName(), driver.getOwner(), driver.getDescription(), options, transport, printContext);
			return printer;
		}
		return null;
	}

	@Override
	public void getDriversList(Printer here, TransportType transportType, IGetDriversListener listener) throws RemoteException {
		// When no discovered printer matches, the listener hears nothing, not even start.
		if (service.findPrinter(here) != null) {
			listener.start();
			((App) service.getApplicationContext()).getDriverInstaller().loadJobDetailAsync(null, new DriverListAdapter(this, listener));
		}
	}

	@Override
	public List<Printer> getRecentPrintersList() {
		List<Printer> result = new ArrayList<>();
		for (PrinterDriver driver : ((App) service.getApplicationContext()).getDriverInstaller().getRecentPrinters()) {
			List<PrinterOption> options = new ArrayList<>();
			for (DriverOption driverOption : driver.getOptions()) {
				Option value = ((OptionGroup) driverOption).getValue();
				PrinterOptionValue value_ = new PrinterOptionValue(value.getId(), PrintLabels.optionDisplayName(service, value));
				List<DriverOptionValue> values = driverOption.getValuesList();
				List<PrinterOptionValue> values_ = new ArrayList<>();
				for (DriverOptionValue driverOptionValue : values) {
					values_.add(new PrinterOptionValue(driverOptionValue.getId(), PrintLabels.optionDisplayName(service, driverOptionValue)));
				}
				options.add(new PrinterOption(driverOption.getId(), PrintLabels.optionName(service, driverOption), value_, values_));	
			}
			List<TransportType> transport = new ArrayList<>();
			for (LibraryPack libraryPack : driver.getPackages()) {
				transport.add(new TransportType(libraryPack.getId(), libraryPack.getName()));
			}
			Set<String> ids = ((Printer2) driver).getIds();
			List<String> ids_ = new ArrayList<>();
			for (String id : ids) {
				ids_.add(id);
			}
			PrinterContext printContext = null;
			try {
				// Unlike getCurrentPrinter, a context is built only for printers that have a
				// driver and a non-null context; an exception still leaves it null.
				if (((Printer2) driver).hasDriver() && driver.getContext() != null) {
					printContext = new PrinterContext(driver.getContext().getImageArea(), driver.getContext().getPaperWidth(), driver.getContext().getPaperHeight(), driver.getContext().getHResolution(), driver.getContext().getVResolution());
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			Printer printer = new Printer(ids_, driver.getType(), driver.getName(), driver.getOwner(), driver.getDescription(), options, transport, printContext);
			result.add(printer);
		}
		return result;
	}

	@Override
	public void print(int jobId, int numCopies, IPrintPage iPrintPage, IPrintListener listener) throws RemoteException {
		// Only premium installations print; others get start, then a license error of the
		// free-version type with jobId and 0.
		if (((App) service.getApplicationContext()).getPurchaseManager().isPremium()) {
			service.startPrintJob(jobId, numCopies, iPrintPage, listener);	
		} else {
			listener.start();
			Result result = Result.LICENSE_ERROR;
			result.setType(ResultType.ERROR_FREE_VERSION);
			listener.finish(result, jobId, 0);
		}
	}

	@Override
	public boolean setCurrentPrinterOption(PrinterOption option, PrinterOptionValue value) {
		PrinterDriver driver = ((App) service.getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (driver == null) {
			return false;
		}
		// Option and value are matched by id against the current driver; the first matching pair
		// decides the result through validateOption. An exception there is logged and the search
		// goes on, and with no match the method returns false.
		for (DriverOption option_ : driver.getOptions()) {
			if (option_.getId().equals(option.getId())) {
				for (DriverOptionValue value_ : driver.getOptionValues(option_)) {
					if (value_.getId().equals(value.getId())) {
						try {
							return driver.validateOption(service, option_, value_);
						} catch (Exception e) {
							AnalyticsTracker.logError(e);
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public void setLicense(String license, ISetLicenseCallback callback) {
		try {
			// The client hears start and serverCheck before verification begins; the lambda
			// reports the final result once the server answers.
			callback.start();
			callback.serverCheck();
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
		((App) service.getApplicationContext()).getPurchaseManager().verifyWithServer(license, isFullVersion -> finishLicenseCheck(callback, isFullVersion));
	}

	@Override
	public void setup(Printer here, DriverHandle driverHandle, TransportType transportType, boolean isDefault,
					  ISetupPrinterListener listener) throws RemoteException {
		// Each failed lookup in this method sends a setup error of internal type and returns
		// without starting any setup.
		PrinterDriver driver = service.findPrinter(here);
		if (driver == null) {
			Result result = Result.SETUP_ERROR;
			result.setType(ResultType.ERROR_INTERNAL);
			listener.finish(result);
			return;
		}
		// The name is looked up first in the tree from getDriversList, then in the flat list from
		// findDrivers, so a name present in both resolves to the tree entry.
		DriverEntry driverEntry = null;
		if (driverGroups != null) {
			driverEntry = findDriverByName(driverGroups, driverHandle.getPrinterName());
		}
		if (driverEntry == null && driverEntries != null) {
			for (DriverEntry driverEntry_ : driverEntries) {
				if (driverEntry_.printerName.equals(driverHandle.getPrinterName())) {
					driverEntry = driverEntry_;
					break;
				}
			}
		}
		if (driverEntry == null) {
			Result result = Result.SETUP_ERROR;
			result.setType(ResultType.ERROR_INTERNAL);
			listener.finish(result);
			return;
		}
		LibraryPack libraryPack = null;
		// The transport is chosen by comparing its id with the ids of the printer's packages; the
		// first match wins.
		for (LibraryPack libraryPack_ : driver.getPackages()) {
			if (transportType.getId().equals(libraryPack_.getId())) {
				libraryPack = libraryPack_;
				break;
			}
		}
		if (libraryPack == null) {
			Result result = Result.SETUP_ERROR;
			result.setType(ResultType.ERROR_INTERNAL);
			listener.finish(result);
			return;
		}
		((App) service.getApplicationContext()).getDriverInstaller().setupInBackground(driver, driverEntry, libraryPack, isDefault, new SetupCallbackAdapter(this, listener));
	}

	@Override
	public void setupRecent(Printer here, boolean isDefault, ISetupPrinterListener listener) {
		boolean found;
		// A recent printer matches when the client's id string contains any of its ids, and each
		// matching recent printer is selected in turn; with no match the listener hears nothing.
		for (PrinterDriver driver : ((App) service.getApplicationContext()).getDriverInstaller().getRecentPrinters()) {
			found = false;
			for (String id : ((Printer2) driver).getIds()) {
				found |= here.getId().contains(id);
			}
			if (found) {
				((App) service.getApplicationContext()).getDriverInstaller().selectPrinter(driver, new RecentPrinterSetupAdapter(this, listener));
			}
		}
	}

	@Override
	public boolean startDiscoverBluetooth(IDiscoverListener listener) {
		return ((App) service.getApplicationContext()).getDriverInstaller().startBusinessSearchDefaultAsync(new BluetoothDiscoverAdapter(this, listener));
	}

	@Override
	public void startDiscoverCloud(String token, IDiscoverCloudListener listener) {

	}

	@Override
	public void startDiscoverUSB(IDiscoverListener listener) {
		((App) service.getApplicationContext()).getDriverInstaller().startNetworkSearchDefault(new UsbDiscoverAdapter(this, listener));
	}

	@Override
	public IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener listener) {
		// Reset so the new SmbDiscoverAdapter reports start and OK on its first start call.
		smbStarted = false;
		SmbDiscovery discovery = ((App) service.getApplicationContext()).getDriverInstaller().startRemotePrintDefaultAsync(new SmbDiscoverAdapter(this, listener));
		// The returned browser lets the client log in and move through the items of this
		// discovery.
		return new SmbBrowserStub(this, discovery);
	}
	
	@Override
	public IDiscoverSmbV2 startDiscoverSmbV2(IDiscoverSmbV2Listener listener) {
		SmbDiscovery discovery = ((App) service.getApplicationContext()).getDriverInstaller().startRemotePrintDefaultAsync(new SmbV2DiscoverAdapter(this, listener));
		return new SmbV2BrowserStub(this, discovery);
	}

	@Override
	public boolean startDiscoverWiFi(IDiscoverListener listener) {
		return ((App) service.getApplicationContext()).getDriverInstaller().startDefaultNetworkSearch(new WifiDiscoverAdapter(this, listener));
	}

	@Override
	public boolean startQuickDiscoverWiFi(IDiscoverListener listener) {
		return ((App) service.getApplicationContext()).getDriverInstaller().startNetworkSearchFixed(new QuickWifiDiscoverAdapter(this, listener));
	}

	@Override
	public void stopDiscoverBluetooth() {
		((App) service.getApplicationContext()).getDriverInstaller().cancelBluetoothSearch();
	}

	@Override
	public void stopDiscoverWiFi() {
		((App) service.getApplicationContext()).getDriverInstaller().cancelAllSearches();
	}

	PrintingSdkStub(PrintingService service) {
		this.service = service;
	}

	// Recursive search through the driver group tree
	DriverEntry findDriverByName(Collection<FileNode> groups, String printerName) {
		// Depth first: a group's own entries are checked before its children, and earlier groups
		// before later ones, so the first match in that order is returned and null means no group
		// holds the name.
		for (FileNode group : groups) {
			for (DriverEntry driverEntry : group.entries) {
				if (printerName.equals(driverEntry.printerName)) {
					return driverEntry;
				}
			}
			DriverEntry driverEntry = findDriverByName(group.children, printerName);
			if (driverEntry != null) {
				return driverEntry;
			}
		}
		return null;
	}

	/**
	 * Restores the saved printer, with progress and result going to the listener through
	 * RecentSetupAdapter.
	 */
	@Override
	public void initRecentPrinters(ISetupPrinterListener listener) {
		((App) service.getApplicationContext()).getDriverInstaller().setupSavedPrinter(new RecentSetupAdapter(this, listener));
	}
}
