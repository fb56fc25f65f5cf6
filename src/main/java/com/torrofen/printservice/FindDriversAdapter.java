/*
 * Receives the driver entries found for one printer, keeps them in the stub's driverEntries for
 * setup's fallback lookup, and sends the remote IFindDriversListener one DriversSearchEntry per
 * transport package of that printer, each holding handles for every found entry.
 */
package com.torrofen.printservice;

import android.os.RemoteException;

import app.log.AnalyticsTracker;
import app.print.FinishListener;
import app.print.LibraryPack;
import app.print.PrinterDriver;
import app.printer.job.DriverEntry;

import com.torrofen.printingsdk.DriverHandle;
import com.torrofen.printingsdk.DriversSearchEntry;
import com.torrofen.printingsdk.IFindDriversListener;
import com.torrofen.printingsdk.TransportType;

import java.util.ArrayList;
import java.util.List;

class FindDriversAdapter implements FinishListener {
	final PrintingSdkStub stub;
	final PrinterDriver driver;
	final IFindDriversListener listener;
	@Override
	public void finish(List<DriverEntry> driverEntries) {
		
		FindDriversAdapter.this.stub.driverEntries = driverEntries;
		
		List<DriversSearchEntry> result = new ArrayList<>();
		// With a null driver no packages are read and the listener gets an empty list. Otherwise
		// every package gets the same full handle list: a printer with 2 packages and 3 entries
		// yields 2 search entries of 3 handles each, with type 2 marking the default handle.
		if (driver != null) for (LibraryPack pack : driver.getPackages()) {
			
			TransportType transportType = new TransportType(pack.getId(), pack.getName());
			
			ArrayList<DriverHandle> driverHandles = new ArrayList<>();
			for (DriverEntry entry : FindDriversAdapter.this.stub.driverEntries) {
				driverHandles.add(new DriverHandle(entry.driverPath, entry.printerName, (entry.type == 2)));
			}
			
			result.add(new DriversSearchEntry(transportType, driverHandles));
		}
		
		try {
			listener.finish(result);
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
	}

	FindDriversAdapter(PrintingSdkStub stub, PrinterDriver driver, IFindDriversListener listener) {
		this.stub = stub;
		this.driver = driver;
		this.listener = listener;
	}
}
