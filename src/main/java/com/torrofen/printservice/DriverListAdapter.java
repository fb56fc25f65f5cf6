/*
 * Turns the driver tree loaded for a printer into nested DriverHandleEntry lists and hands them to
 * a remote IGetDriversListener. accept keeps the loaded top-level groups in the stub's
 * driverGroups, where PrintingSdkStub.setup later looks up the chosen driver by printer name, and
 * then converts them with toDriverHandles. A TransactionTooLargeException on the first send leads
 * to a second attempt split at the midpoint.
 */
package com.torrofen.printservice;

import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import app.log.AnalyticsTracker;
import app.print.FileNode;
import app.print.ValueCallback;
import app.printer.job.DriverEntry;

import com.torrofen.printingsdk.DriverHandle;
import com.torrofen.printingsdk.DriverHandleEntry;
import com.torrofen.printingsdk.IGetDriversListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

class DriverListAdapter implements ValueCallback<FileNode> {
	final PrintingSdkStub stub;
	final IGetDriversListener listener;
	
	/**
	 * A node's entries come before its subgroups. Each subgroup becomes a group entry with no
	 * handle, with its own entries and subgroups converted in data. Example: a node with 2 entries
	 * and 1 subgroup yields 3 items.
	 */
	private Vector<DriverHandleEntry> toDriverHandles(Collection<FileNode> drivers) {
		Vector<DriverHandleEntry> result = new Vector<>();
		for (FileNode driver : drivers) {
			for (DriverEntry entry : driver.entries) {
				boolean defaultDriver = false;
				// Entry type 2 marks the default driver; any other value gives a non-default
				// handle.
				if (entry.type == 2) {
					defaultDriver = true;
				}
            	DriverHandle driverHandle = new DriverHandle(entry.driverPath, entry.printerName, defaultDriver);
            	DriverHandleEntry driverHandleEntry = new DriverHandleEntry(entry.printerName, false, driverHandle);
            	result.add(driverHandleEntry);
            }
			for (FileNode group : driver.children) {
				DriverHandleEntry driverHandleEntry = new DriverHandleEntry(group.name, true, null);
				driverHandleEntry.data = toDriverHandles(Collections.singletonList(group));
				result.add(driverHandleEntry);
			}
		}
		return result;
	}
	
	@Override
	public void accept(FileNode value) {
		// Saved before converting and sending, so setup can resolve a chosen DriverHandle by name
		// even when the send below fails.
		stub.driverGroups = value.children;
		// Conversion starts from the children of the loaded root, so the root node itself never
		// becomes an entry.
		List<DriverHandleEntry> entries = new ArrayList<>(toDriverHandles(stub.driverGroups));
		boolean transactionTooLarge = false;
		try {
			listener.finish(entries);
		} catch (TransactionTooLargeException e) {
			AnalyticsTracker.logError(e);
			transactionTooLarge = true;
		} catch (RemoteException e) {
			AnalyticsTracker.logError(e);
		}
		int size = entries.size();
		// Too large for one binder transaction: send the list in two halves
		if (transactionTooLarge) {
			try {
				// With 5 entries, size/2 is 2, so the first call carries entries 0 and 1 and the
				// second carries entries 2 to 4.
				listener.finish(entries.subList(0, size/2));
				listener.finish(entries.subList(size/2, entries.size()));
			} catch (RemoteException e) {
				AnalyticsTracker.logError(e);
			}
		}
	}

	DriverListAdapter(PrintingSdkStub stub, IGetDriversListener listener) {
		this.stub = stub;
		this.listener = listener;
	}
}
