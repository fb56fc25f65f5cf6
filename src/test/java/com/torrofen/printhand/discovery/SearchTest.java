/*
 * Checks the Bluetooth, USB and Wi-Fi Direct searches of the printer screen using Robolectric
 * shadows of the system services, with WifiDirectRadio standing in for WifiP2pManager's search
 * calls. Each test seeds devices, sets the matching static listener on ActivityPrinter to null,
 * then calls search. search idles the pane until its list shows a first entry, runs the test's
 * hook once, then waits until the scanning view is GONE before reading the names. tearDown
 * restores the three static listeners captured when the test instance was made and clears the
 * static peer list, since both outlive a test.
 */
package com.torrofen.printhand.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.print.PrinterDriver;

/**
 * The Bluetooth, USB and Wi-Fi Direct searches of the printer screen list the printers Android
 * reports: paired and found Bluetooth devices of the imaging class or none, attached USB devices
 * with a printer interface, Wi-Fi Direct peers of the printer category; other devices stay out.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Captured when the test instance is created, before a test sets the static listener to null,
     * so tearDown can put back the value it found.
     */
    private final ActivityPrinter.PrinterSearchListener bluetoothListener = ActivityPrinter.searchListener;
    private final ActivityPrinter.PrinterSearchListener usbListener = ActivityPrinter.driverListener;
    private final ActivityPrinter.PrinterSearchListener wifiDirectListener = ActivityPrinter.installListener;

    @After
    public void tearDown() {
        ActivityPrinter.searchListener = bluetoothListener;
        ActivityPrinter.driverListener = usbListener;
        ActivityPrinter.installListener = wifiDirectListener;
        // peers is static, so entries added by one test would otherwise reach the next.
        WifiDirectRadio.peers.clear();
    }

    /**
     * Stand-in for the device's Wi-Fi Direct radio, which Robolectric's shadow lacks: a search
     * announces that discovery started and the peers changed, then answers with the peers in range.
     */
    @Implements(WifiP2pManager.class)
    public static class WifiDirectRadio extends ShadowWifiP2pManager {
        /**
         * Static, because tests fill it before Robolectric creates the shadow instance.
         */
        static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            Context app = RuntimeEnvironment.getApplication();
            // Announces discovery started and a peer change, as the system would. onSuccess is
            // posted to the main looper, so it runs when search next idles it, not inside the
            // call.
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                    .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
            app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
            // Copies the peers when asked and answers on the main looper.
            WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
        }

        /**
         * Does nothing, so stopping discovery neither fails nor broadcasts a stop; the Wi-Fi
         * Direct test sends the stop itself.
         */
        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        }
    }

    /** Opens the printer screen's pane of the type, returns the names it lists once its search ends, closes it. */
    private static List<String> search(String type, Runnable whileSearching) throws Exception {
        // The emulated device has no USB host, so the printer screen shows no USB button to tap.
        ActivityController<ActivityPrinterDetails> screen = type.equals("usb") ? Robolectric.buildActivity(
                ActivityPrinterDetails.class, new Intent().putExtra("type", type)).setup() : LocalPrinter.printerPane(type);
        // The pane is the fragment in details_content; its view holds the scanning indicator and
        // the list.
        View pane = screen.get().getSupportFragmentManager().findFragmentById(R.id.details_content).getView();
        View scanning = pane.findViewById(R.id.scanning);
        ListView list = pane.findViewById(android.R.id.list);
        // A 30-second deadline checked on every pass, so a search that never ends fails the
        // assertion instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        boolean sent = false;
        do {
            assertTrue("the search did not end", System.currentTimeMillis() < end);
            // Delivers posted callbacks and broadcasts on the main looper; the short sleep gives
            // other threads time to post work between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            // The hook runs once, only after the list shows its first entry. The loop ends only
            // when the hook has run and scanning is GONE; a pane that lists nothing runs into the
            // deadline.
            if (!sent && list.getAdapter().getCount() > 0) {
                whileSearching.run();
                sent = true;
            }
        } while (!sent || scanning.getVisibility() != View.GONE);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is a PrinterDriver, and its getName() is what the tests compare.
            names.add(((PrinterDriver) list.getAdapter().getItem(i)).getName());
        }
        // Closed, so nothing of it outlives the test.
        screen.pause().stop().destroy();
        return names;
    }

    private static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // A negative class gives a device with no Bluetooth class, as for RPP300 (-1).
        shadowOf(device).setBluetoothClass(deviceClass < 0 ? null : new BluetoothClass(deviceClass));
        return device;
    }

    @Test
    public void bluetoothSearchListsPairedAndFoundPrinters() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Grants the Bluetooth runtime permissions the search may check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Enabled and in STATE_ON, so the pane sees Bluetooth as on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // Paired: a printer (imaging) and a headset (audio); found while searching: a printer of no class.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("00:11:22:33:44:55", "PT-210", BluetoothClass.Device.Major.IMAGING | 0x80),
                device("00:11:22:33:44:66", "Headset", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET))));
        BluetoothDevice nearby = device("00:11:22:33:44:77", "RPP300", -1);
        ActivityPrinter.searchListener = null;

        List<String> names = search("bluetooth", () -> {
            // The nearby printer arrives as ACTION_FOUND after the paired list is shown, then
            // DISCOVERY_FINISHED ends the scan.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, nearby));
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        });
        // Compared as sets because row order is not fixed; the size check also rules out a printer
        // listed twice. The headset must be absent.
        assertEquals(new HashSet<>(Arrays.asList("PT-210", "RPP300")), new HashSet<>(names));
        assertEquals(2, names.size());
    }

    @Test
    public void usbSearchListsAttachedPrinters() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Added with permission granted; only the device whose interface has the printer class
        // should be listed.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_PRINTER, "TM-T20II"), true);
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_MASS_STORAGE, "Stick"), true);
        ActivityPrinter.driverListener = null;

        // The hook does nothing: the USB search ends on its own once the printer is listed.
        assertEquals(Arrays.asList("TM-T20II"), search("usb", () -> { }));
    }

    /** A device with one interface of the class and a bulk out and a bulk in endpoint. */
    private static UsbDevice usbDevice(String name, int interfaceClass, String product) {
        // One interface of the given class; only this class tells the printer apart from the
        // mass-storage stick.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 1, 2);
        usbInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        // The device has one configuration holding that single interface.
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        return new UsbDevice.Builder(name, 0x04b8, 0x0e15, 0, 0, 0, "EPSON", product, "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private static WifiP2pDevice peer(String name, String address, String deviceType) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.primaryDeviceType = deviceType;
        return device;
    }

    @Test
    @Config(shadows = WifiDirectRadio.class)
    public void wifiDirectSearchListsPrinterPeers() throws Exception {
        // Grants the location permission the Wi-Fi Direct search may check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A printer (category 3, sub-category 1) and a phone (category 10) are in range.
        WifiDirectRadio.peers.add(peer("DIRECT-HP OfficeJet 3830", "02:11:22:33:44:55", "3-0050F204-1"));
        // The phone's primary type is category 10, so it must not be listed.
        WifiDirectRadio.peers.add(peer("Pixel 8", "02:11:22:33:44:66", "10-0050F204-5"));
        ActivityPrinter.installListener = null;

        // The search ends when the radio reports that discovery stopped.
        assertEquals(Arrays.asList("DIRECT-HP OfficeJet 3830"), search("wifidirect", () ->
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED))));
    }
}
