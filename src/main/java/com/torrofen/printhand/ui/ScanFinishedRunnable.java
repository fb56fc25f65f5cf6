/*
 * Runs on the UI thread after a completed device scan, binding the scanned items to the fragment's
 * list through a new ExplorerAdapter and hiding the scanning indicator.
 */
package com.torrofen.printhand.ui;

class ScanFinishedRunnable implements Runnable {
	final DeviceScanThread scanThread;

	@Override
	public void run() {
		// creating adapter and assigning it to list
		FragmentExplorer.ExplorerAdapter adapter = new FragmentExplorer.ExplorerAdapter(scanThread.device.getActivity(), scanThread.device.items);
		scanThread.device.setListAdapter(adapter);
		scanThread.device.showScanning(false);
	}

	ScanFinishedRunnable(DeviceScanThread scanThread) {
		this.scanThread = scanThread;
	}
}
