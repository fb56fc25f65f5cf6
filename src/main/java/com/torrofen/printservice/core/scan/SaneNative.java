/*
 * Wraps a native scanning library behind static methods that load it, open and close device
 * handles, read and set options, scan images and discover devices. saneInit must succeed before
 * the other calls work, because libStatus reports not-loaded until the library has been loaded and
 * initialized. Most wrappers run under the shared lock array and catch UnsatisfiedLinkError,
 * logging it and returning a fallback value. Native code calls back into scanMsg and
 * getDevicesCallback, which forward to listeners set by setScanHandle and by getDevices or
 * getDevicesStep. It also builds Printer2 scanner entries, either from discovered devices or from
 * the pipe-separated id strings those entries carry.
 */
package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.torrofen.printservice.core.printerparameters.SaneOption;

import java.util.Hashtable;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.log.AnalyticsTracker;
import app.printer.transport.PrinterUri;
import app.printer.details.UserInfo;
import app.printer.job.Printer2;
import app.transfer.NoopTransport;

public class SaneNative {

	/**
	 * Set true only after both System.load and saneInitialize succeed in saneInit; volatile so
	 * other threads see the change.
	 */
	static volatile boolean libLoaded = false;

	private static ScanMessageListener scanMessageListener = null;

	private static int scanImageWidth;
	private static int scanImageHeight;

	/**
	 * True while the bitmap scan runs; device discovery returns 3 instead of calling native code
	 * while it is set.
	 */
	static volatile boolean scanning = false;

	public static final int LS_OK = 0; /* No Error */
	public static final int LS_NOT_LOADED = 1; /* Lib not loaded */
	public static final int LS_FUNCS_INIT_ERROR = 2; /* Function Pointers not found */
	public static final int LS_SANE_INIT_ERROR = 3; /* SANE initialization failed */
	public static final int LS_NOT_INSTALLED = 4; /* Library file is not installed */

	/*
	 * Error handling. Native calls catch UnsatisfiedLinkError so that a
	 * missing or broken library does not crash the app.
	 */

	public static int libStatus() {

		// Returns before any native call, since getLibStatus cannot be bound until the library has
		// been loaded.
		if (libLoaded == false) {
			return LS_NOT_LOADED;
		}

		return getLibStatus();
	}


	public static String getLibStatusString(int lstat) {
		String ret = "UNKNOWN";
		switch (lstat) {
			case LS_OK:
				ret = "LS_OK";
				break;
			case LS_NOT_LOADED:
				ret = "LS_NOT_LOADED";
				break;
			case LS_FUNCS_INIT_ERROR:
				ret = "LS_FUNCS_INIT_ERROR";
				break;
			case LS_SANE_INIT_ERROR:
				ret = "LS_SANE_INIT_ERROR";
				break;
			case LS_NOT_INSTALLED:
				ret = "LS_NOT_INSTALLED";
				break;
		}
		return ret;
	}


	public static void libCleanup() {
		try {
			saneFinalize();
		} catch (Exception e) {
			AnalyticsTracker.logError(e);
			Log.e("SaneNative", "sane cleanup error");
		} catch (UnsatisfiedLinkError e) {
			AnalyticsTracker.logError(e);
			Log.e("SaneNative", "sane cleanup error");
		}
	}

	/**
	 * Maps each open handle to its device name; created lazily on the first open.
	 */
	static SparseArray<String> openDevices = null;

	public static int open(String dev) {
		Objects.requireNonNull(dev, "scan open device: deviceName is null");
		synchronized (SaneNative.lock) {
			if (null == openDevices) openDevices = new SparseArray<>();
			// Returns -2 when this name is already recorded as open, so the same device is not
			// opened twice.
			if (openDevices.indexOfValue(dev) >= 0) return -2;
			int h = -1;
			try {
				// Only non-negative handles are recorded; if the native method cannot be linked, h
				// stays -1.
				h = saneOpen(dev);
				if (h >= 0) openDevices.put(h, dev);
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
			return h;
		}
	}


	public static byte[] scan(int h, int[] params) {
		byte[] res = null;
		synchronized (SaneNative.lock) {
			try {
				res = saneScan(h, params);
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
		}
		return res;
	}


	public static void close(int h) {
		synchronized (SaneNative.lock) {
			try {
				saneClose(h);
				if (null != SaneNative.openDevices) {
					// The entry is removed only after saneClose returns, so a link error leaves it
					// in place.
					SaneNative.openDevices.remove(h);
				}
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
		}
	}


	public static ErrorDetail getJNIErrorDetail() {
		ErrorDetail ret = ErrorDetail.ERRDETAIL_SANEJNI_ERROR;
		try {
			// The native int is used as an ordinal into ErrorDetail; a link error keeps
			// ERRDETAIL_SANEJNI_ERROR.
			ret = ErrorDetail.values()[getErrorDetail()];
		} catch (UnsatisfiedLinkError e) {
			AnalyticsTracker.logError(e);
		}
		return ret;
	}


	public static void saneInit(String internalPath)
			throws SaneException {
		synchronized (SaneNative.lock) {
			if (libStatus() == LS_NOT_LOADED) {
				try {
					// For internalPath "dir", this loads "dir/lib/libsanejni.so".
					System.load(internalPath+"/"+SaneNative.libJniName);
				} catch (Throwable e) {
					libLoaded = false;
					throw new SaneException("Bad scan library format");
				}
				// A nonzero result throws and leaves libLoaded false, so a later saneInit tries
				// the load again.
				if(saneInitialize(internalPath) != 0) {
					throw new SaneException("Error while scan library initialization");
				}
				libLoaded  = true;
				// Buffer sizes are set only once initialization has succeeded.
				SaneNative.setMaxBufferSize(4500000, 500000);
			}
		}
	}


	public static int controlOption(int h, int n, int action, byte[] b) {
		// Returned unchanged when the native method cannot be linked.
		int res = 11;

		synchronized (SaneNative.lock) {
			try {
				res = SaneControlOption(h, n, action, b);
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
		}

		return res;
	}


	public static int optionDescription(int h, int n, SaneOption option) {
		int res = 11;

		synchronized (SaneNative.lock) {
			try {
				res = getOptionDescription(h, n, option);
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
		}

		return res;
	}


	public static int wordSize() {
		int res = 11;
		synchronized (SaneNative.lock) {
			try {
				res = SaneWordSize();
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
		}
		return res;
	}


	public static int[] imageParams() {
		int[] res = null;
		synchronized (SaneNative.lock) {
			try {
				res = getImageParams();
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
		}
		return res;
	}


	public static void setScanHandle(ScanMessageListener h) {
		scanMessageListener = h;
	}

	@SuppressWarnings("unused")
	// used by native source
	private static boolean scanMsg(int status, int msg, int progrVal) {
		boolean res = true;
		if (scanMessageListener != null) {
			res = scanMessageListener.onScanMessage(status, msg, progrVal);
		}
		return res;
	}


	public static int getScanImageWidth() {
		return scanImageWidth;
	}


	public static int getScanImageHeight() {
		return scanImageHeight;
	}

	private static int lastScanError = 0;


	public static int getSaneError() {
		return lastScanError;
	}

	/**
	 * Runs without the lock. Start must return 0 before getParams is read, and indices 2 and 3 of
	 * that array give width and height, which are kept for the getters. When fname is null, a
	 * width×height ARGB_8888 bitmap is allocated for ScanImage to fill; otherwise ScanImage gets
	 * the file names and null is returned. Any nonzero result discards the bitmap and is stored as
	 * lastScanError.
	 */
	public static Bitmap scan(int h, String fname[]) {
		Bitmap b;
		scanning = true;
		int res = 0;
		res = Start(h);
		b = null;
		if (res == 0) {
			int[] prms = getParams(h);
			scanImageWidth = prms[2];
			scanImageHeight = prms[3];
			b = null;
			if (fname == null) b = Bitmap.createBitmap(prms[2], prms[3], Bitmap.Config.ARGB_8888);
			res = ScanImage(h, b, fname, prms);
		}
		if (res != 0) {
			b = null;
		}
		lastScanError = res;
		scanning = false;
		return b;
	}


	public static String extractIPfromSaneString(String s) {
		Pattern pat = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
		Matcher matcher = pat.matcher(s);
		if (matcher.find()) {
			return matcher.group();
		}
		return null;
	}


	public static Printer2 printerFromDevice(SANEDevice device, Set<String> networkOnlyList) {
		final Printer2 ret = new Printer2(9);
		ret.title = device.vendor + ":" + device.name;
		ret.model = device.model;
		// printerFromPID parses this layout back: the URI comes before the first "|", then TITLE:,
		// VENDOR: and MODEL: fields.
		final String id = new String("sane://" + device.name + "|TITLE:" + ret.title + "|VENDOR:" + device.vendor + "|MODEL:" + ret.model + "|.scanner");
		// A null list accepts every device; otherwise a device is kept only if its id is listed,
		// and null is returned for the rest.
		if (networkOnlyList == null || networkOnlyList.contains(id)) {
			final PrinterUri pu = new PrinterUri(id, "sane://" + device.name);
			ret.addPendingTransport(pu);
			ret.ids.add(id);
			ret.owner = new UserInfo();
			ret.online = true;
			final ScanController sc = new ScanController(device.vendor, device.model);
			sc.setDevice(new NoopTransport(device.name, "sane://" + device.name));
			ret.setScanner(sc);

			ret.capabilities = new Hashtable<>();
			return ret;
		}
		return null;
	}


	public static String getParam(String pid, String str1, String str2) {
		int pos = 0;
		int delta = 0;
		if (str1 != null) {
			pos = pid.indexOf(str1);
			delta = str1.length();
		}
		if (pos >= 0) {
			int endpos = pid.indexOf(str2, pos);
			return pid.substring(pos + delta, endpos < 0 ? pid.length() : endpos);
		} else return null;
	}


	public static String getParam(String pid) {
		// Caps the result at 255 characters.
		if (pid.length() > 255) return new String(pid.substring(0, 255));
		else return new String(pid);
	}


	public static Printer2 printerFromPID(String id) {
		final Printer2 ret = new Printer2(9);
		ret.title = getParam(id, "TITLE:", "|");
		ret.model = getParam(id, "MODEL:", "|");
		String uri = getParam(id, null, "|");
		final PrinterUri pu = new PrinterUri(id, uri);
		ret.addPendingTransport(pu);
		ret.ids.add(id);
		ret.owner = new UserInfo();
		ret.online = true;
		final ScanController sc = new ScanController(getParam(id, "VENDOR:", "|"), getParam(id, "MODEL:", "|"));
		sc.setDevice(new NoopTransport(getParam(uri, "sane://", "|"), uri));
		ret.setScanner(sc);

		ret.capabilities = new Hashtable<>();
		return ret;
	}

	/**
	 * One-element array used only as the monitor that serializes native calls.
	 */
	static volatile boolean lock[] = new boolean[]{true};
	/**
	 * Written by getDevices and getDevicesStep, read by getDevicesCallback during native
	 * discovery.
	 */
	static DeviceCallback deviceCallback = null;

	private static int getDeviceCount() {
		synchronized (lock) {
			int res = 11;
			try {
				res = extGetDevices();
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
			return res;
		}
	}


	private static int getDeviceCountStep() {
		synchronized (lock) {
			int res = 11;
			try {
				res = extGetDevicesStep();
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
			return res;
		}
	}


	public static int getDevices(DeviceCallback h) {
		// While a scan runs, returns 3 and leaves the callback and native state untouched.
		if (!scanning) {
			deviceCallback = h;
			return getDeviceCount();
		}
		return 3;
	}


	public static int getDevicesStep(DeviceCallback h) {
		if (!scanning) {
			deviceCallback = h;
			return getDeviceCountStep();
		}
		return 3;
	}


	public static void resetDiscoveryStep() {
		synchronized (lock) {
			try {
				resetDiscovery();
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
		}
	}

	@SuppressWarnings("unused")
	// used by native source
	public static int getDevicesCallback(int n, SANEDevice dev) {
		// The int the callback returns is passed back to the native discovery code.
		return deviceCallback.onDeviceFound(n, dev);
	}


	public static String[] searchDevices() {
		synchronized (lock) {
			String[] res = null;
			try {
				res = getDevices();
			} catch (UnsatisfiedLinkError e) {
				AnalyticsTracker.logError(e);
			}
			return res;
		}
	}


	/**
	 * Declaration order must match the native error numbering, since getJNIErrorDetail indexes
	 * values() by the native result.
	 */
	public enum ErrorDetail {
		ERRDETAIL_NO_ERROR, ERRDETAIL_SANE_ERROR, ERRDETAIL_CANNOT_WRITE,
		ERRDETAIL_NO_HANDLE, ERRDETAIL_BAD_PARAMS, ERRDETAIL_MEMORY_ERROR,
		ERRDETAIL_SANEJNI_ERROR
	}

	public interface ScanMessageListener {
		boolean onScanMessage(int status, int msg, int progrVal);
	}

	public interface DeviceCallback {
		int onDeviceFound(int h, SANEDevice dev);
	}

	public static class SaneException extends Exception {

		public SaneException(String message) {
			super(message);
		}

		public SaneException() {
		}
	}

	/**
	 * Path relative to the directory passed to saneInit.
	 */
	public static final String libJniName = "lib/libsanejni.so";
	public static native int tryJPEG(String fname);
	static native int[] getImageParams();
	static native int getOptionDescription(int h, int n, Object o);
	private static native int ScanImage(int h, Bitmap bitmap, String[] img_fname, int[] params);
	private static native int Start(int h);
	private static native int[] getParams(int h);
	static native void saneClose(int h);
	static native int saneOpen(String dev);
	static native byte[] saneScan(int h, int[] params);
	private static native int saneInitialize(String dir);
	private static native void saneFinalize();
	static native int SaneControlOption(int h, int n, int action, byte[] b);
	static native int getErrorDetail();
	static native int extGetDevices();
	static native int extGetDevicesStep();
	public static native void resetDiscovery();
	static native int SaneWordSize();
	static native int getLibStatus();
	static native void setMaxBufferSize(int bufSize, int oneMTU);
	static native String[] getDevices();
}
