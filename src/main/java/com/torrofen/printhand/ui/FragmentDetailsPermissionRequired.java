/*
 * Shows a rationale screen with one button while the permissions passed in its arguments are
 * missing, and moves on once they are present. showPermissionDenied packs the permissions, a
 * rationale text resource, a source type and an optional saved intent or bundle into arguments and
 * swaps this fragment into a container; onCreate unpacks them. Depending on refreshButton, the
 * button either asks for the permissions again or opens the app's system settings. Both onResume
 * and the permission result callback check the permissions and call continueAfterPermission, which
 * navigates at most once.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.PermissionUtils;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

public class FragmentDetailsPermissionRequired extends FragmentDetails {

    /**
     * Tags the requestPermissions call so onRequestPermissionsResult reacts only to this
     * fragment's own request.
     */
    private static final int REQUEST_CODE = 34556;

    private String[] permissions;
    private int rationaleResId;
    // When true the permissions can still be requested; otherwise the user is sent to the app settings.
    private boolean permissionsGranted = true;
    private Button button;
    private TextView rationaleView;
    private Bundle oldBundle = null;
    private Intent oldIntent = null;
    private String sourceType;
    /**
     * Set on the first call of continueAfterPermission so navigation happens once, even if both
     * onResume and the permission result find the permissions present.
     */
    private boolean continued = false;

    private void refreshButton() {
        // Recomputed on each call because the answer can change after a denial; the button label
        // follows it, and the click listener reads the same field.
        permissionsGranted = PermissionUtils.shouldShowRationale(this, permissions);
        // The button is only assigned in onCreateView, so it may still be null here.
        if (button != null) {
            button.setText(permissionsGranted ? R.string.retry : R.string.open_settings);
        }
    }

    private void continueAfterPermission() {
        if (continued) {
            return;
        }
        continued = true;
        // A saved intent takes precedence: it is started and the host activity is closed, so the
        // bundle path is not used.
        if (oldIntent != null) {
            startActivity(oldIntent);
            requireActivity().finish();
        } else if (isAdded()){
            FragmentManager fm = getParentFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The replacement depends on the host: both details activities use the details_content
            // container, and the wizard uses details and passes true to the printer details
            // fragment. Any other host commits an empty transaction.
            if (requireActivity() instanceof ActivityDetails) {
                ft.replace(R.id.details_content, FragmentDetails.create2(oldBundle, sourceType));
            } else if (requireActivity() instanceof ActivityPrinterDetails) {
                ft.replace(R.id.details_content, FragmentPrinterDetails.newInstance2(sourceType, false));
            } else if (requireActivity() instanceof ActivityWizard) {
                ft.replace(R.id.details, FragmentPrinterDetails.newInstance2(sourceType, true));
            }
            ft.commit();
        }
    }

    /**
     * oldIntent and oldBundle describe where to go after the grant. Either may be null, and a
     * non-null intent wins in continueAfterPermission.
     */
    public static void showPermissionDenied(FragmentManager fm, int containerId, String[] permissions, int rationale, String sourceType, Bundle oldBundle, Intent oldIntent) {
        Bundle args = new Bundle();
        args.putString("type", "permission_denied");
        args.putStringArray("permissions", permissions);
        args.putInt("rationale", rationale);
        args.putParcelable("old_bundle", oldBundle);
        args.putParcelable("old_intent", oldIntent);
        args.putString("source_type", sourceType);

        Fragment f = new FragmentDetailsPermissionRequired();
        f.setArguments(args);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(containerId, f);
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_details_permission_required, container, false);
        button = view.findViewById(R.id.button);
        rationaleView = view.findViewById(R.id.rationale);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // An empty grantResults array means the request was interrupted. Otherwise the
            // permissions are re-checked with hasPermissions rather than read from grantResults.
            if (grantResults.length > 0 && PermissionUtils.hasPermissions(requireContext(), permissions)) {
                continueAfterPermission();
            } else {
                refreshButton();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Covers the user returning from the settings screen after granting there, since no
        // permission result arrives in that case.
        if (PermissionUtils.hasPermissions(requireContext(), permissions)) {
            continueAfterPermission();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rationaleView.setText(rationaleResId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (permissionsGranted) {
                    requestPermissions(permissions, REQUEST_CODE);
                } else {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", requireActivity().getPackageName(), null));
                    startActivity(intent);
                }
            }
        });
        // Sets the initial button label and click mode once the views exist.
        refreshButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            permissions = getArguments().getStringArray("permissions");
            // Without these keys the fallbacks are -1 for the rationale and an empty source type.
            rationaleResId = getArguments().getInt("rationale", -1);
            oldBundle = getArguments().getParcelable("old_bundle");
            oldIntent = getArguments().getParcelable("old_intent");
            sourceType = getArguments().getString("source_type", "");
        }
    }
}
