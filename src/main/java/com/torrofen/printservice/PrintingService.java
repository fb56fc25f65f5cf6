/*
 * Android bound service that exposes the printing SDK binder and holds the printers found by each
 * discovery path. onBind resets the five per-transport lists to empty ones before returning the
 * single PrintingSdkStub, and the discovery adapters later replace those lists with their results.
 * findPrinter resolves a client Printer against the lists, and startPrintJob runs a job on the
 * installer's current printer, relaying every job callback to the remote IPrintListener.
 */
package com.torrofen.printservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import app.log.AnalyticsTracker;
import app.print.OperationStatus;
import app.print.PrintJobListener;
import app.print.PrinterDriver;
import app.print2.PrintPageSection;
import app.printer.job.Printer2;
import app.smb.model.SmbItem;

import com.torrofen.printhand.App;
import com.torrofen.printingsdk.IPrintListener;
import com.torrofen.printingsdk.IPrintPage;
import com.torrofen.printingsdk.IPrintingSdk;
import com.torrofen.printingsdk.Printer;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;

import java.util.ArrayList;
import java.util.List;

public class PrintingService extends Service {
	
	List<PrinterDriver> quickWifiPrinters;
	List<PrinterDriver> wifiPrinters;
	List<PrinterDriver> bluetoothPrinters;
	List<PrinterDriver> smbPrinters;
	List<PrinterDriver> usbPrinters;
	/**
	 * Set by both SMB discovery adapters and searched by the browser stubs' move; onBind does not
	 * reset it.
	 */
	List<SmbItem> smbItems;

	/**
	 * One stub per service instance, returned on every bind.
	 */
	private final IPrintingSdk.Stub sdkBinder = new PrintingSdkStub(this);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not recreate the service for this start if its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind starts with empty lists, so findPrinter finds nothing until a discovery
		// reports printers.
		quickWifiPrinters = new ArrayList<PrinterDriver>();
		wifiPrinters = new ArrayList<PrinterDriver>();
		bluetoothPrinters = new ArrayList<PrinterDriver>();
		smbPrinters = new ArrayList<PrinterDriver>();
		usbPrinters = new ArrayList<PrinterDriver>();
		return sdkBinder;
	}	
	
	// Searches the discovered printers; a match of any of a driver's ids decides
	PrinterDriver findPrinter(Printer printer) {
		// Lists are searched in the order quick Wi-Fi, Wi-Fi, Bluetooth, SMB, USB, and a later
		// list is read only when the earlier ones gave no match. Within one list the last matching
		// driver is kept. A driver matches when the client's id string contains any of its ids.
		PrinterDriver result = null;
		boolean found;
		for (PrinterDriver driver : quickWifiPrinters) {
			found = false;
			for (String id : ((Printer2) driver).getIds()) {
				found |= printer.getId().contains(id);
			}
			if (found) {
				result = driver;
			}
		}
		if (result == null) {
			for (PrinterDriver driver : wifiPrinters) {
				found = false;
				for (String id : ((Printer2) driver).getIds()) {
					found |= printer.getId().contains(id);
				}
				if (found) {
					result = driver;
				}
			}
		}
		if (result == null) {
			for (PrinterDriver driver : bluetoothPrinters) {
				found = false;
				for (String id : ((Printer2) driver).getIds()) {
					found |= printer.getId().contains(id);
				}
				if (found) {
					result = driver;
				}
			}
		}
		if (result == null) {
			for (PrinterDriver driver : smbPrinters) {
				found = false;
				for (String id : ((Printer2) driver).getIds()) {
					found |= printer.getId().contains(id);
				}
				if (found) {
					result = driver;
				}
			}
		}
		if (result == null) {
			for (PrinterDriver driver : usbPrinters) {
				found = false;
				for (String id : ((Printer2) driver).getIds()) {
					found |= printer.getId().contains(id);
				}
				if (found) {
					result = driver;
				}
			}
		}
		return result;
	}
	
	public void startPrintJob(int jobId, int numCopies, IPrintPage iPrintPage, IPrintListener listener) {
		// The copy count travels in the request settings, and the page source wraps the client's
		// IPrintPage together with the job id.
		ScanRequest.ScanSettings settings = new ScanRequest.ScanSettings();
		settings.copies = numCopies;
		ScanRequest scanRequest = new ScanRequest("printing_sdk_service", new PrintPageSection(iPrintPage, jobId), settings);
		// The job runs on the installer's current printer, so a printer must be selected before
		// print is called.
		PrinterDriver printerDriver = (((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter());
		printerDriver.init(getApplication(), scanRequest, new PrintJobListener() {
			
			@Override
			public void finishingPrintJob() {
				try {
					listener.finishingPrintJob();
				} catch (RemoteException e) {
					AnalyticsTracker.logError(e);
				}
			}
			
			@Override
			public void onJobResult(OperationStatus value, int identifier) {
				try {
					Result result = Result.valueOf(value.name());
					ResultType resultType = ResultType.valueOf(value.toResultCode().name());
					resultType.setMessage(value.toResultCode().getMessage());
					result.setType(resultType);
					listener.finish(result, identifier, identifier);
				} catch (RemoteException e) {
					AnalyticsTracker.logError(e);
				}
			}
			
			@Override
			public void preparePage(int pageIndex) {
				try {
					listener.preparePage(pageIndex);
				} catch (RemoteException e) {
					AnalyticsTracker.logError(e);
				}
			}
			
			@Override
			public void sendingPage(int totalBytesSent, int totalBytesSize) {
				try {					
					listener.sendingPage(totalBytesSent, totalBytesSize);
				} catch (RemoteException e) {
					AnalyticsTracker.logError(e);
				}
			}
			
			@Override
			public void start() {
				try {
					listener.start();
				} catch (RemoteException e) {
					AnalyticsTracker.logError(e);
				}
			}
			
			@Override
			public void startingPrintJob() {
				try {
					listener.startingPrintJob();
				} catch (RemoteException e) {
					AnalyticsTracker.logError(e);
				}
			}
			
			@Override
			public boolean needCancel() {
				try {
					return listener.needCancel();
				} catch (RemoteException e) {
					AnalyticsTracker.logError(e);
				}
				return false;
			}
		});			
	}
}
