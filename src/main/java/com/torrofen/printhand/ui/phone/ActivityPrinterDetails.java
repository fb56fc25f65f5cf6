/*
 * Shows printer details for a nearby-printer type in FragmentPrinterDetails on phone-sized
 * screens. Before the type is read, an NFC launch carrying an NDEF message is inspected: if the
 * text of the first record contains "zebra" in any case, the intent's "type" extra becomes
 * "bluetooth". The NDEF messages are then stripped from the intent, so the fragment's arguments,
 * copied from the intent's extras, never include them.
 */
package com.torrofen.printhand.ui.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import app.files.DisplayUtils;
import app.files.NetworkUtils;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.torrofen.printhand.ui.BaseActivity;

import java.util.HashMap;
import java.util.Map;

public class ActivityPrinterDetails extends BaseActivity {

	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (DisplayUtils.isLargeScreen(this)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_details);
        try {
            // NFC handling has to come before reading "type", because it may rewrite that extra; a
            // malformed tag is logged, and the normal flow continues.
            handleNfcIntent(getIntent());
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
		type = getIntent().getStringExtra("type");
        if (savedInstanceState == null) {
            Fragment fragment = FragmentPrinterDetails.newInstance2(type, false);
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().
                    add(R.id.details_content, fragment).
                    commit();
        }
		String label = getResources().getString(NetworkUtils.nearbyLabelResIds.get(type));
		getUiHelper().setActionBarTitle(label);
	}

    @SuppressLint("InlinedApi")
    private void handleNfcIntent(Intent intent) {
		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs != null && rawMsgs.length > 0) {
			NdefMessage msg = (NdefMessage) rawMsgs[0];
			// The payload of the first record is decoded with the platform's default charset.
			String messageText = new String(msg.getRecords()[0].getPayload());
			if (messageText.toLowerCase().contains("zebra")) {
				handleZebraTag(messageText);
				intent.putExtra("type", "bluetooth");
			}
			intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		}
	}

    /**
     * Keeps only key=value pairs after the first "?". For example, "x?a=1&b=&c=2=3&a=4" gives
     * {a=4}: "b=" and "c=2=3" are dropped, and the later duplicate wins. Null input, or input
     * without "?", gives an empty map.
     */
    public static Map<String, String> parseQuery(String encodedQuery) {
		Map<String, String> result = new HashMap<>();
		if (encodedQuery != null) {
			String[] query = encodedQuery.trim().split("\\?");
			if (query.length >= 2) {
				for (String s : query[1].split("&")) {
					String[] param = s.split("=");
					if (param.length == 2) {
						result.put(param[0], param[1]);
					}
				}
			}
		}
		return result;
	}

	private static String formatMacAddress(String address) {
		// A 12-character value such as "00a0f1b2c3d4" becomes "00:a0:f1:b2:c3:d4"; a value of any
		// other length is returned unchanged.
		if (address.length() == 12) {
			return address.substring(0, 2) + ":" +
					address.substring(2, 4) + ":" +
					address.substring(4, 6) + ":" +
					address.substring(6, 8) + ":" +
					address.substring(8, 10) + ":" +
					address.substring(10);
		}
		return address;
	}

	private static String getNonEmptyValue(Map<String, String> map, String key) {
		if (map.containsKey(key)) {
			String value = map.get(key);
			// A value of twelve zero characters counts as absent, like a missing key; any other
			// value is upper-cased.
			if (!value.equals("000000000000")) {
				return value.toUpperCase();
			}
		}
		return null;
	}

	public void handleZebraTag(String message) {
		Map<String, String> map = parseQuery(message);
		String bluetoothMac = getNonEmptyValue(map, "mB");
		getNonEmptyValue(map, "mW");
		getNonEmptyValue(map, "mE");
		if (bluetoothMac != null) {
			// Any usable "mB" value sets the type to "bluetooth" on the activity's intent.
			getIntent().putExtra("type", "bluetooth");
			formatMacAddress(bluetoothMac);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
