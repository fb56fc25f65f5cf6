/*
 * Drives a SANE scanner reached through a device address and reports results to a ScanCallback on
 * the main thread. isReady opens the device, reads up to eight named option descriptors into the
 * shared options map, and closes it again. startScan and startPreview each start a ScanThread,
 * which reopens the device, sets the preview and resolution values, commits every loaded option,
 * scans into the first candidate file that exists and can decode a downsampled bitmap. Progress
 * and completion go through the main-looper handler. The static scanInProgress flag refuses a
 * second scan across all instances, and isReady must succeed first, since with no options no scan
 * is run.
 */
package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printservice.core.printerparameters.SaneOption;

import app.log.AnalyticsTracker;
import app.print.model.BinaryPayload;
import app.transfer.BluetoothTransportBase;

import app.scan.ScanCallback;
import app.scan.ScanOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScanController {

    protected BluetoothTransportBase device;
    String deviceType;
    String backend;
    volatile Map<String, com.torrofen.printservice.core.printerparameters.SaneOption> options;
	private static volatile boolean scanInProgress;
	private ScanCallback listener = null;
	private ScanThread scanThread = null;
	int resolutionIndex, previewIndex, tlXIndex, tlYIndex, brXIndex, brYIndex, modeIndex, depthIndex;
    String resolution;

    /**
     * Runs on the main looper and turns ScanThread messages into callbacks. For what 2 the
     * percentage is done/total, so 50 of 200 reports 25. What 3 always follows a scan, even a
     * failed one, and passes the chosen file name, which may be null, and the error code.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
	    @Override
	    public void handleMessage(android.os.Message msg) {
	    	switch (msg.what) {
		    	case 1:	{
		    		// scanned image loaded
		    		scanInProgress = false;
		    		break;
		    	}
		    	case 2: {
		    		// scan progress report
		    		Bundle b = msg.getData();
		    		int total = b.getInt("needed");
		    		int done = b.getInt("recvd");
		    		if (b.getInt("error") == 0) {
		    			listener.onProgress((int) (((float) done / total) * 100.0));
		    		}
		    		break;
		    	}
		    	case 3: {
		    		// scan finished/failed
		    		Bundle results = msg.getData();
		    		scanInProgress = false;
		    		listener.onDone(results.getString("fname"), results.getInt("error"));
		    		break;
		    	}
	    	}
	        super.handleMessage(msg);
	    }
	};

	public ScanController(String backend, String deviceType) {
		super();
		clearState();
		this.backend = backend;
		this.deviceType = deviceType;
    }
	
	/**
	 * For constraint type 1 it returns the id of the constraint at index 1. For type 2 it scans
	 * every constraint for the minimum, parsing ints when the option type is 1 and floats
	 * otherwise, so "300", "75", "150" gives "75". Any other type returns null.
	 */
	private static String getLowestConstraint(SaneOption option) {
		String constraint = null;
		
		switch (option.getConstraint_type()) {
		case 1:
			constraint = option.getConstraint(1).getId();
			break;
		case 2:
			if (option.getType() == 1) {
				int min = Integer.parseInt(option.getConstraint(0).getId());
				for (int i = 1; i < option.getConstraintCount(); i++) {
					int val = Integer.parseInt(option.getConstraint(i).getId());
					min = (min > val) ? val : min;
				} 
				constraint = String.valueOf(min);
			} else {
				float min = Float.parseFloat(option.getConstraint(0).getId());
				for (int i = 1; i < option.getConstraintCount(); i++) {
					float val = Float.parseFloat(option.getConstraint(i).getId());
					min = (min > val) ? val : min;
				} 
				constraint = String.valueOf(min);
			}
			break;
		}
		return constraint;
	}
	
	/**
	 * Option 0 holds the option count, so the loop reads descriptors 1 to count-1 and keeps only
	 * the ids in the set whose value reads back as 0. The map is built locally and published in
	 * one assignment. Returns 0 on success and 1 on failure, and the device is closed in every
	 * case.
	 */
	private int loadOptions() {
		int ret = 1, handler = -1;
    	Map <String, SaneOption> saneOptions;
    	Set<String> options = new HashSet<>(Arrays.asList("resolution", "preview", "tl-x", "tl-y", "br-x", "br-y", "mode", "depth"));
    	try {
    		// The first seven characters of the device address are dropped before it is handed to
    		// SANE.
    		handler = SaneNative.open(getDevice().getAddress().substring(7));
			if (handler >= 0) {
	    		SaneOption option = new SaneOption();    		
				SaneOption.initOption(handler, 0, option);
				option.readValue(handler);
				int optionsNum = Integer.valueOf(option.getValue().getId());
				saneOptions = new HashMap<>();
	    		resetIndices();
	    		for (int i = 1; i < optionsNum; i++) {
	    			SaneOption saneOption = new SaneOption();
	    			SaneOption.initOption(handler, i, saneOption);
	    			if (options.contains(saneOption.getId()) == true) {
	    				if (saneOption.getId().equals("resolution")) {
	    					// Set before the value is read, so it is recorded even when the option
	    					// is later left out of the map.
	    					this.resolution = getLowestConstraint(saneOption);
	    				}
	    				if (saneOption.readValue(handler) == 0) {
							if (getDeviceName().contains("pixma") && saneOption.getId().equals("resolution")
									&& (saneOption.getConstraint_type() == 2 || saneOption.getConstraint_type() == 3)) {
								// Pixma devices: exclude resolutions of 1200 and higher
								for (int j = saneOption.getConstraintCount() - 1; j >= 0; j--) {
									if (Integer.parseInt(saneOption.getConstraint(j).getId()) >= 1200) {
										saneOption.addConstraintException(saneOption.getConstraint(j).getId());
									} else {
										break;
									}
								}
							}
	    					saneOptions.put(saneOption.getId(), saneOption);
						}
	    			}
		    	}
	    		this.options = saneOptions;
				ret = 0;
			}
		} catch (Exception e) {
			AnalyticsTracker.logError(e);
    	}
		finally {
			SaneNative.close(handler);
		}
    	return ret;
    }

	private void resetIndices() {
		this.resolutionIndex = -1;
		this.previewIndex = -1;
		this.tlXIndex = -1;
		this.tlYIndex = -1;
		this.brXIndex = -1;
		this.brYIndex = -1;
		this.modeIndex = -1;
		this.depthIndex = -1;
	}
	
	private void clearState() {
		this.options = null;
		resetIndices();
	}
	
	/**
	 * Returns null until loadOptions has published a map.
	 */
	public ScanOption getOption(String id) {
		if (options != null)
			return options.get(id);
		else 
			return null;
	}
	
	/**
	 * Searches by each option's own id rather than the map key, and it needs options to be loaded.
	 */
	public BinaryPayload getOptionValue(String id) {
		for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
			if (entry.getValue().getId().equals(id)) {
				return entry.getValue().getScannerOptionValue();
			}
		}
		return null;
	}
		
	/**
	 * Returns a new list each call, or null before options are loaded.
	 */
	public List<ScanOption> getOptions() {
		List<ScanOption> scanOptions = new ArrayList<>();
		if (options == null) return null;
		for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
			scanOptions.add(entry.getValue());
		}
		return scanOptions;
	}
	
	/**
	 * Refuses with false when the callback is null or any scan is running. The preview flag is
	 * false here, which is the only difference from startPreview.
	 */
	public boolean startScan(ScanCallback ac, String[] fname, int bytesPerRead, int sleepAfterPrint, boolean loadImage) {
		boolean ret = (ac != null && !scanInProgress);
		if (ret) {
			listener = ac;
			scanThread = new ScanThread(handler, fname, false, bytesPerRead, sleepAfterPrint, loadImage);
			scanThread.start();
			scanInProgress = true;
		} 
		return ret;
	}
	
	private class ScanThread extends Thread {
		public volatile boolean running = true;
		private volatile Handler replyHandler;
		private String[] fileds;
		boolean preview;
		int bytesPerRead;
		int sleepAfterScan;
		boolean loadImage;
		
		public ScanThread(Handler handler, String[] fname, boolean doPreview, int bytesPerRead, int sleepAfterScan, boolean loadImage) {
			super();
			replyHandler = handler;
			fileds = fname;
			preview = doPreview;
			this.bytesPerRead = bytesPerRead;
			this.sleepAfterScan = sleepAfterScan;
			this.loadImage = loadImage;
		}
		
		/**
		 * Reports with error -1 are not forwarded. The return value is the running flag, so after
		 * cancel every further call returns false.
		 */
		private class ProgressListener implements SaneNative.ScanMessageListener{
			@Override
			public boolean onScanMessage(int needed, int recieved, int error) {
				if (error != -1) {
					Message msg = replyHandler.obtainMessage();
					msg.what = 2;
					Bundle b = new Bundle(3);
					b.putInt("needed", needed);
					b.putInt("recvd", recieved);
					b.putInt("error", error);
					msg.setData(b);
					replyHandler.sendMessage(msg);
				}
				return running;
			}
		}

	    @Override
	    public void run() {
	    	Looper.prepare();
	    	// error keeps 9 only when the device failed to open; otherwise the SANE error is
	    	// reported.
	    	int handler = -1, error = 9;
	    	String fname = null;
	        Bitmap aBitmap = null;
	        SaneNative.setScanHandle(new ProgressListener());
			handler = SaneNative.open(getDevice().getAddress().substring(7));
	        try {
				if (handler >= 0) {
					try {
						SaneOption resolution = (SaneOption)getOption("resolution");
						SaneOption previewOpt = (SaneOption)getOption("preview");
						// The resolution value is saved so the preview's minimum resolution can be
						// undone after the commit, leaving the user's value for the next scan.
						String oldResolution = (resolution != null) ? new String(resolution.getScannerOptionValue().getId()) : null;							
						if (preview) {
							if (resolution != null) {
								resolution.SetValue(resolution.getMinConstraintValue().getId());
								resolution.SetValue(resolution.getValue().getId());
								setOptionValue(resolution.getId(), resolution.getScannerOptionValue());
							}
							if (previewOpt != null) {
								previewOpt.SetValue("true");
								setOptionValue(previewOpt.getId(), previewOpt.getScannerOptionValue());
							}							
						} else {
							if (previewOpt != null) {
								previewOpt.SetValue("false");
								setOptionValue(previewOpt.getId(), previewOpt.getScannerOptionValue());
							}														
						}
						// Without loaded options nothing is committed or scanned, but the finally
						// block still posts the completion message.
						if (options != null ) {
							for (Map.Entry<String, SaneOption> entry : options.entrySet()) {
								entry.getValue().commitValue(handler);
							} 	
							if (resolution != null) {
								resolution.SetValue(oldResolution);
								setOptionValue(resolution.getId(), resolution.getScannerOptionValue());
							}						
							SaneNative.scan(handler, fileds);
							// take the first file the scan produced
							for (String aFname : fileds) {
								if (new File(aFname).exists()) {
									fname = aFname;
									break;
								}
							}
							if ((SaneNative.getSaneError() == 0) && running && loadImage) {
								// downsample so the image fits the requested size
								int scalef =  Math.max(SaneNative.getScanImageWidth() / bytesPerRead, SaneNative.getScanImageHeight() / sleepAfterScan);
							    final BitmapFactory.Options options = new BitmapFactory.Options();
							    options.inSampleSize = 1;
								while (options.inSampleSize < (scalef)) {
							         options.inSampleSize *= 2;
							    }
							    boolean decoded = false;
							    int i = 5;
							    // Retries up to five times, but only while decodeFile throws. A
							    // preview file is deleted once decoded.
							    while (!decoded && (i > 0)) {
							    	try {
							    		aBitmap = BitmapFactory.decodeFile(fname, options);
							    		decoded = true;
							    		if (preview) {
							    			new File(fname).delete();
							    		}
							    	} catch (Exception e) {
							    		AnalyticsTracker.logError(e);
							    	}
							    	i--;
								}
								// The bitmap goes out with what 1 even when null.
								Message msg = replyHandler.obtainMessage();
								msg.what = 1;
								msg.obj = aBitmap;
								replyHandler.sendMessage(msg);
							}
						}
					} catch (SaneNative.SaneException e) {
						AnalyticsTracker.logError(e);
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				}
			} finally {
				// Runs on every exit from the try, clearing both flags before the what 3 message
				// so the callback can start a new scan at once.
				SaneNative.close(handler);
				running = false;
				scanInProgress = false;
				Message msg = replyHandler.obtainMessage();
				msg.what = 3;
				Bundle b = new Bundle(2);
				error = (handler >= 0) ? SaneNative.getSaneError() : error;
				b.putInt("error", error);
				b.putString("fname", fname);
				msg.setData(b);
				replyHandler.sendMessage(msg);
			}
	    }	 	   
	}
	
	public boolean startPreview(ScanCallback ac, String[] fname, int bytesPerRead, int sleepAfterScan, boolean loadImage) {
		boolean ret = (ac != null && !scanInProgress);
		if (ret) {
			listener = ac;
			scanThread = new ScanThread(handler, fname, true,  bytesPerRead, sleepAfterScan, loadImage);
			scanThread.start();
			scanInProgress = true;
		} 
		return ret;
	}	
	
	/**
	 * Matches options by getID and returns true on the first match. Values changed here reach the
	 * device when run commits every loaded option.
	 */
	public boolean setOptionValue(String id, BinaryPayload value) throws SaneNative.SaneException {
		boolean ret = false;
		Iterator<Map.Entry<String, SaneOption>> iterator = options.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, SaneOption> entry = iterator.next();
			if (entry.getValue().getID().equals(id)) {
				entry.getValue().SetValue(value.getId());
				ret = true;
				break;
			}
		}

		return ret;	
	}
	
	/**
	 * Clearing running makes ProgressListener return false and makes run skip image decoding.
	 */
	public void cancel() {
		scanThread.running = false;
	}
	
	/**
	 * The full address, checked in loadOptions for pixma devices.
	 */
	public String getDeviceName() {
        return getDevice().getAddress();
    }
	
	public BluetoothTransportBase getDevice() {
        return device;
    }
	
	/**
	 * Reloads the options on every call.
	 */
	public boolean isReady() {
		int ret = loadOptions();
		return ret == 0;
	}
	
	public void setDevice(BluetoothTransportBase device) {
        this.device = device;
    }
}
