/*
 * Runs on the UI thread after a scan, wrapping the fragment's entries list in a new adapter and
 * showing it in the list.
 */
package com.torrofen.printhand.ui;

class ListUpdateRunnable implements Runnable {

    final ScanThread scanThread;
    ListUpdateRunnable(ScanThread scanThread) {
        this.scanThread = scanThread;
    }

    @Override
    public void run() {
        ListFragmentScan.FileListAdapter adapter = new ListFragmentScan.FileListAdapter(scanThread.fragment.getActivity(), scanThread.fragment.entries);
        scanThread.fragment.setListAdapter(adapter);
    }
}
