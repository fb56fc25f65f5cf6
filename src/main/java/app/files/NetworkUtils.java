/*
 * Static helpers for device and network state: tables from source and printer-discovery keys to
 * label and icon resources, dp-to-pixel conversion, storage volume discovery, connectivity checks
 * and marker-based span highlighting. getStorageVolumes tries three sources in turn, each only
 * when the ones before it found nothing: the storage service through reflection, then vold.fstab
 * combined with the output of the mount command, then a fixed /sdcard entry. The connectivity
 * checks query ConnectivityManager or WifiManager on every call and keep no state; only dpToPx
 * caches a value.
 */
package app.files;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

import com.torrofen.printhand.huawei.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.log.AnalyticsTracker;

public class NetworkUtils
{
	/**
	 * Keyed by source name; iconResIds has no "permission_denied" key, so looking it up there
	 * returns null.
	 */
	public final static Map<String, Integer> labelResIds;
	public final static Map<String, Integer> iconResIds;
	public final static Map<String, Integer> nearbyLabelResIds;
	/**
	 * Zero means the density has not been read yet; dpToPx fills it on first use.
	 */
	public static float cachedDensity = 0.0F;

	static
	{
		labelResIds = new HashMap();
		labelResIds.put("gallery", Integer.valueOf(R.string.gallery));
		labelResIds.put("files", Integer.valueOf(R.string.files));
		labelResIds.put("web_pages", Integer.valueOf(R.string.web_pages));
		labelResIds.put("google_docs", Integer.valueOf(R.string.google_drive));
		labelResIds.put("messages", Integer.valueOf(R.string.messages));
		labelResIds.put("gmail", Integer.valueOf(R.string.gmail));
		labelResIds.put("emails", Integer.valueOf(R.string.email));
		labelResIds.put("contacts", Integer.valueOf(R.string.contacts));
		labelResIds.put("calendar", Integer.valueOf(R.string.calendar));
		labelResIds.put("call_log", Integer.valueOf(R.string.call_log));
		labelResIds.put("facebook", Integer.valueOf(R.string.facebook));
		labelResIds.put("box", Integer.valueOf(R.string.box));
		labelResIds.put("fb_albums", Integer.valueOf(R.string.albums));
		labelResIds.put("dropbox", Integer.valueOf(R.string.dropbox));
		labelResIds.put("skydrive", Integer.valueOf(R.string.onedrive));
		labelResIds.put("evernote", Integer.valueOf(R.string.evernote));
		labelResIds.put("clipboard", Integer.valueOf(R.string.clipboard));
		labelResIds.put("scan", Integer.valueOf(R.string.scan));
		labelResIds.put("permission_denied", Integer.valueOf(R.string.permission_required));

		iconResIds = new HashMap();
		iconResIds.put("gallery", Integer.valueOf(R.drawable.icon_gallery));
		iconResIds.put("files", Integer.valueOf(R.drawable.icon_files));
		iconResIds.put("web_pages", Integer.valueOf(R.drawable.icon_web_pages));
		iconResIds.put("google_docs", Integer.valueOf(R.drawable.icon_google_drive));
		iconResIds.put("messages", Integer.valueOf(R.drawable.icon_messages));
		iconResIds.put("gmail", Integer.valueOf(R.drawable.icon_emails));
		iconResIds.put("emails", Integer.valueOf(R.drawable.icon_all_emails));
		iconResIds.put("contacts", Integer.valueOf(R.drawable.icon_contacts));
		iconResIds.put("calendar", Integer.valueOf(R.drawable.icon_calendar));
		iconResIds.put("call_log", Integer.valueOf(R.drawable.icon_call_log));
		iconResIds.put("facebook", Integer.valueOf(R.drawable.icon_facebook));
		iconResIds.put("box", Integer.valueOf(R.drawable.icon_box));
		iconResIds.put("fb_albums", Integer.valueOf(R.drawable.icon_facebook));
		iconResIds.put("dropbox", Integer.valueOf(R.drawable.icon_dropbox));
		iconResIds.put("skydrive", Integer.valueOf(R.drawable.icon_skydrive));
		iconResIds.put("evernote", Integer.valueOf(R.drawable.icon_evernote));
		iconResIds.put("clipboard", Integer.valueOf(R.drawable.ic_clipboard_main_menu));
		iconResIds.put("scan", Integer.valueOf(R.drawable.icon_scan));

		nearbyLabelResIds = new HashMap();
		nearbyLabelResIds.put("wifi", Integer.valueOf(R.string.nearby_wifi_printers));
		nearbyLabelResIds.put("scanwifi", Integer.valueOf(R.string.nearby_wifi_scanners));
		nearbyLabelResIds.put("bluetooth", Integer.valueOf(R.string.nearby_bluetooth_printers));
		nearbyLabelResIds.put("wifidirect", Integer.valueOf(R.string.nearby_wifi_direct_printers));
		nearbyLabelResIds.put("smb", Integer.valueOf(R.string.windows_shared_printers));
		nearbyLabelResIds.put("usb", Integer.valueOf(R.string.usb_printers));
		nearbyLabelResIds.put("business", Integer.valueOf(R.string.remote_printers));
	}


	/**
	 * Multiplies by the system display density, read once and then cached, and rounds to the
	 * nearest pixel; with density 2.0, 8.5 dp gives 17 px.
	 */
	public static int dpToPx(double dp)
	{
		if (cachedDensity == 0.0F)
		{
			cachedDensity = Resources.getSystem().getDisplayMetrics().density;
		}
		return (int)Math.round(dp * cachedDensity);
	}

	/**
	 * Always returns at least one entry, because the last fallback adds /sdcard when the earlier
	 * sources found nothing. The reflection source is skipped on devices that report the
	 * "com.google.android.tv" feature. A failure in any source is logged, and the method moves on
	 * to the next source.
	 */
	public static ArrayList<StorageDevice> getStorageVolumes(Context context)
	{
		ArrayList<StorageDevice> result = new ArrayList();
		if (!context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
			try
			{
				// StorageManager volume list is read through reflection
				Object mStorageManager = context.getSystemService("storage");
				if (mStorageManager != null)
				{
					Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList", new Class[0]);
					Method getVolumeState = mStorageManager.getClass().getMethod("getVolumeState", new Class[] { String.class });
					
					Object[] volumes = (Object[])getVolumeList.invoke(mStorageManager, new Object[0]);
					int externalCount = 0;
					for (int i = 0; i < volumes.length; i++)
					{
						Class<?> volumeClass = volumes[i].getClass();
						String path = (String)volumeClass.getMethod("getPath", new Class[0]).invoke(volumes[i], new Object[0]);
						String name;
						// Tries getDescription(Context) first and falls back to the no-argument
						// form when the volume class lacks it.
						try
						{
							name = (String)volumeClass.getMethod("getDescription", new Class[] { Context.class }).invoke(volumes[i], new Object[] { context });
						}catch (NoSuchMethodException e){
							AnalyticsTracker.logError(e);
							name = (String)volumeClass.getMethod("getDescription", new Class[0]).invoke(volumes[i], new Object[0]);
						}
						String state = (String)getVolumeState.invoke(mStorageManager, new Object[] { path });
						// Accepts any state that contains "mounted" but not "unmounted", so
						// "mounted" and "mounted_ro" pass and "unmounted" fails.
						if ((state != null) && (state.indexOf("mounted") >= 0) && (state.indexOf("unmounted") < 0))
						{
							// A volume with no description is named from its path. The counter
							// numbers extra external volumes: the first gets the plain label and
							// the second gets the label plus " 1". A path matching neither pattern
							// keeps a null name. The USB check below then throws, the error is
							// logged, and the volume is still added.
							if (name == null)
							{
								if (path.contains("/storage/emulated/0")) {
									name = context.getResources().getString(R.string.internal_storage);
								} else if (path.contains("/mnt/sd")) {
									name = context.getResources().getString(R.string.external_storage) + (externalCount > 0 ? " " + externalCount : "");
									externalCount++;
								}
							}
							String partPath;
							try
							{
								// USB volumes may expose their content in a single "part0" subfolder
								if ((name.toLowerCase().indexOf("usb") >= 0) || (path.toLowerCase().indexOf("usb") >= 0))
								{
									partPath = path + "/part0";
									if (new File(partPath).isDirectory()) {
										// Switches to part0 only when it is a directory and the
										// volume root holds exactly one entry.
										if (new File(path).list().length == 1) {
											path = partPath;
										}
									}
								}
							}
							catch (Exception e_1)
							{
								AnalyticsTracker.logError(e_1);
							}
							result.add(new StorageDevice(name, path));
						}
					}
				}
			}
			catch (NoSuchMethodException e)
			{
				AnalyticsTracker.logError(e);
			}
			catch (Exception e_3)
			{
				AnalyticsTracker.logError(e_3);
			}
		}
		if (result.size() == 0)
		{
			// Fall back to vold.fstab and the output of the mount command
			ArrayList<String> vold = new ArrayList();
			File dir;
			try
			{
				// Collects the non-blank, non-comment lines of vold.fstab from /etc or
				// /system/etc; they are matched later against mount points to find SD cards.
				dir = new File("/etc/vold.fstab");
				if (!dir.exists()) {
					dir = new File("/system/etc/vold.fstab");
				}
				if (dir.exists())
				{
					DataInputStream in = new DataInputStream(new FileInputStream(dir));
					
					String line = null;
					while ((line = in.readLine()) != null)
					{
						String tmpLine = line.trim();
						if ((tmpLine.length() > 0) && (!tmpLine.startsWith("#"))) {
							vold.add(tmpLine);
						}
					}
					in.close();
				}
			}
			catch (Exception e)
			{
				AnalyticsTracker.logError(e);
			}
			try
			{
				dir = new File("/bin/mount");
				if (!dir.exists()) {
					dir = new File("/system/bin/mount");
				}
				if (dir.exists())
				{
					// Reads the mount output on a separate thread while this thread waits for the
					// process to exit. The yield loop then waits for the reader thread to finish,
					// so result is complete before the size check below reads it.
					final Process process = Runtime.getRuntime().exec(dir.getAbsolutePath());
					
					final Thread thread = new Thread()
					{
						public void run()
						{
							try
							{
								DataInputStream in = new DataInputStream(process.getInputStream());
								
								int internalCount = 0;
								int sdCount = 0;
								int usbCount = 0;
								int externalCount = 0;
								

								String line = null;
								while ((line = in.readLine()) != null) {
									// Only device lines with both a user id and a group id option
									// count; the second space-separated field is taken as the
									// mount point.
									if ((line.startsWith("/dev")) && ((line.indexOf("uid=") > 0) || (line.indexOf("user_id=") > 0)) && ((line.indexOf("gid=") > 0) || (line.indexOf("group_id=") > 0)))
									{
										String path = line.split(" ")[1];
										String name = null;
										// Names are tried in this order: the primary external
										// storage path gets the internal label; a vold line
										// containing mmc_host whose third field equals the path
										// gets the SD label; "usb" anywhere in the line gives the
										// USB label; anything else gets the external label. Each
										// label has its own counter, so repeats get " 1", " 2" and
										// so on appended.
										if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path))
										{
											name = context.getResources().getString(R.string.internal_storage);
											name = name + (internalCount > 0 ? " " + internalCount : "");
											internalCount++;
										}
										if (name == null) {
											for (int i = 0; i < vold.size(); i++)
											{
												String voldPath = (String)vold.get(i);
												int posMmcHost = voldPath.indexOf("mmc_host");
												if (posMmcHost > 0)
												{
													String[] tmp = voldPath.split(" ");
													if ((tmp.length > 2) && (tmp[2].equals(path)))
													{
														name = context.getResources().getString(R.string.sd_card);
														
														name = name + (sdCount > 0 ? " " + sdCount : "");
														sdCount++;
														break;
													}
												}
											}
										}
										if (name == null) {
											if (line.toLowerCase().indexOf("usb") >= 0)
											{
												name = context.getResources().getString(R.string.usb_storage);
												
												name = name + (usbCount > 0 ? " " + usbCount : "");
												usbCount++;
											}
											else
											{
												name = context.getResources().getString(R.string.external_storage);
												
												name = name + (externalCount > 0 ? " " + externalCount : "");
												externalCount++;
											}
										}
										// Mount points the app cannot read are left out of the
										// result.
										if (new File(path).canRead()) {
											result.add(new StorageDevice(name, path));
										}
									}
								}
								in.close();
							}
							catch (Exception e)
							{
								AnalyticsTracker.logError(e);
							}
						}
					};
					thread.start();
					
					process.waitFor();
					while (thread.isAlive()) {
						Thread.yield();
					}
				}
			}
			catch (Exception e)
			{
				AnalyticsTracker.logError(e);
			}
		}
		if (result.size() == 0) {
			result.add(new StorageDevice(context.getResources().getString(R.string.sd_card), "/sdcard"));
		}
		return result;
	}
	

	/**
	 * Type 9 is ConnectivityManager.TYPE_ETHERNET. Only the active network is checked, so ethernet
	 * that is present but not active gives false.
	 */
	public static boolean hasEthernetConnection(Context context)
	{
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService("connectivity");
		
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		if ((activeNetwork != null) && (activeNetwork.getType() == 9)) {
			return true;
		}
		return false;
	}
	
	/**
	 * On API 21 and later this scans every network, active or not, for one of type 9 (ethernet).
	 * Below API 21 it cannot check and returns true.
	 */
	public static boolean hasEthernetNetwork(Context context)
	{
		if (Build.VERSION.SDK_INT >= 21)
		{
			boolean found = false;
			ConnectivityManager connManager = (ConnectivityManager)context.getSystemService("connectivity");
			Network[] availableNetworks = connManager.getAllNetworks();
			Network[] networks;
			int count = (networks = availableNetworks).length;
			for (int i = 0; i < count; i++)
			{
				Network net = networks[i];
				
				NetworkInfo info = connManager.getNetworkInfo(net);
				if ((info != null) && (info.getType() == 9))
				{
					found = true;
					
					break;
				}
			}
			return found;
		}
		return true;
	}

	/**
	 * True while the active network is connected or still connecting; no active network gives
	 * false.
	 */
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService("connectivity");
		
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		if ((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting())) {
			return true;
		}
		return false;
	}

	/**
	 * isWifiApEnabled is not public on WifiManager, so it is looked up and called through
	 * reflection. Any failure, or a result that is not a Boolean, gives false.
	 */
	public static boolean isWifiApEnabled(Context context)
	{
		try
		{
			WifiManager manager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
			
			Method method = manager.getClass().getDeclaredMethod("isWifiApEnabled", new Class[0]);
			method.setAccessible(true);
			Object result = method.invoke(manager, new Object[0]);
			if (((result instanceof Boolean)) && (((Boolean)result).booleanValue())) {
				return true;
			}
		}
		catch (Exception e)
		{
			AnalyticsTracker.logError(e);
		}
		return false;
	}

	/**
	 * Needs both a supplicant state other than UNINITIALIZED and a connected network of type 1
	 * (ConnectivityManager.TYPE_WIFI); a null WifiManager gives false.
	 */
	public static boolean isWifiConnected(Context context)
	{
		boolean isWifiConnected = false;
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
		if ((wifiManager != null) && (wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.UNINITIALIZED))
		{
			ConnectivityManager connManager = (ConnectivityManager)context.getSystemService("connectivity");
			
			NetworkInfo activeWifi = connManager != null ? connManager.getNetworkInfo(1) : null;
			if ((activeWifi != null) && (activeWifi.isConnected())) {
				isWifiConnected = true;
			}
		}
		return isWifiConnected;
	}

	/**
	 * Applies the styles to the text between the first two occurrences of mark and removes both
	 * marks. The closing mark is deleted first so that strTitleStart still points at the right
	 * place for the second delete. With "a*bc*d" and mark "*", the span covers indices 2 to 4
	 * ("bc"), and the result is "abcd" with "bc" styled. Text with fewer than two marks is
	 * returned unchanged.
	 */
	public static CharSequence highlightBetween(CharSequence text, String mark, CharacterStyle... characterStyles)
	{
		int strTitleStart = text.toString().indexOf(mark) + mark.length();
		int strTitleEnd = text.toString().indexOf(mark, strTitleStart);
		if (strTitleEnd > -1)
		{
			SpannableStringBuilder build = new SpannableStringBuilder(text);
			for (CharacterStyle cs : characterStyles) {
				build.setSpan(cs, strTitleStart, strTitleEnd, 0);
			}
			build.delete(strTitleEnd, strTitleEnd + mark.length());
			build.delete(strTitleStart - mark.length(), strTitleStart);
			text = build;
		}
		return text;
	}
	
	/**
	 * Reports only whether the Wi-Fi radio is switched on, not whether a network is joined.
	 */
	public static boolean isWifiEnabled2(Context context)
	{
		WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService("wifi");
		return wifiManager.isWifiEnabled();
	}
}
