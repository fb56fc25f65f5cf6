/*
 * Relays the installer's progress during setup of a chosen driver and transport to a remote
 * ISetupPrinterListener: start, the library pack installation percent, and the final
 * OperationStatus mapped by name to Result and ResultType. A RemoteException from the client is
 * logged and swallowed.
 */
package com.torrofen.printservice;

import android.os.RemoteException;

import app.log.AnalyticsTracker;
import app.print.LibraryInstallListener;
import app.print.OperationStatus;

import com.torrofen.printingsdk.ISetupPrinterListener;
import com.torrofen.printingsdk.Result;
import com.torrofen.printingsdk.ResultType;

class SetupCallbackAdapter implements LibraryInstallListener {
	final PrintingSdkStub stub;
	final ISetupPrinterListener listener;
	SetupCallbackAdapter(PrintingSdkStub stub, ISetupPrinterListener listener) {
		this.stub = stub;
		this.listener = listener;
	}
	@Override
	public void onResult(OperationStatus value) {
		// The result code's message is copied into the ResultType before it is attached, so the
		// client receives the installer's text with the result.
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
	public void libraryPackInstallationProcess(int percent) {
		try {
			listener.libraryPackInstallationProcess(percent);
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
}
