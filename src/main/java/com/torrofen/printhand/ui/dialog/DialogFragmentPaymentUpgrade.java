/*
 * Shows an upgrade dialog that offers a store purchase or a web purchase, then drives the purchase
 * through PurchaseManager. Pressing Continue loads product info for the checked option. The shared
 * ProductInfoCallback hands the result to handleBillingResult. That method either buys the single
 * product at once or opens SelectBillingDialog so the user can pick among several variants. Both
 * paths end in onUpgradeFinished, which hides the progress indicator and shows a toast or an error
 * text. The host must be a BaseActivity and its application an App, because both are cast without
 * checks.
 */
package com.torrofen.printhand.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.purchasing.PurchaseManager;
import com.torrofen.printhand.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import billing.ProductInfoCallback;
import billing.PurchaseResultCallback;
import billing.StoreProduct;

public class DialogFragmentPaymentUpgrade extends DialogFragment {
    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The cast requires a BaseActivity host. Its showProcessing and hideProgress calls bracket
        // every purchase attempt made from this dialog.
        final BaseActivity activity = (BaseActivity) requireActivity();
        final App app = (App) activity.getApplicationContext();
        final PurchaseManager purchaseManager = app.getPurchaseManager();

        // A null parent is passed because the AlertDialog takes the view. The layout root is the
        // RadioGroup, and its checked id decides what Continue does.
        @SuppressLint("InflateParams") RadioGroup group = (RadioGroup) View.inflate(activity, R.layout.dialog_fragment_payment_upgrade, null);

        final View webOption = group.findViewById(R.id.upgrade_web);
        // The web option stays visible only when the manager reports the bypass. Otherwise it
        // stays hidden until the store option has been clicked five times.
        if (!purchaseManager.shouldBypassCheck()) {
            webOption.setVisibility(View.GONE);
        }

        // The store option is shown only when billing is supported. It starts checked exactly when
        // it is enabled, so Continue defaults to the store path.
        if (purchaseManager.isBillingSupported()) {
            RadioButton storeOption = (RadioButton) group.findViewById(R.id.upgrade_store);
            storeOption.setVisibility(View.VISIBLE);
            boolean enabled = purchaseManager.isStoreEnabled();
            storeOption.setEnabled(enabled);
            storeOption.setChecked(enabled);
            storeOption.setOnClickListener(new View.OnClickListener() {
                // The counter belongs to the anonymous listener, and a new listener starts at zero
                // each time onCreateDialog builds the dialog.
                int clickCount = 0;

                @Override
                public void onClick(View v) {
                    clickCount++;
                    // The fifth click and every later one reveal the web option. Clicks one to
                    // four leave it as it was.
                    if (clickCount >= 5) {
                        webOption.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        // On the direct-purchase path, this callback carries the purchase outcome to
        // onUpgradeFinished.
        final PurchaseResultCallback resultCallback = new PurchaseResultCallback() {
            @Override
            public void onResult(boolean success) {
                onUpgradeFinished(activity, success);
            }
        };

        // The store load and the web price-list load both report to this one callback. As a
        // result, handleBillingResult cannot tell which source produced the products.
        final ProductInfoCallback callback = new ProductInfoCallback() {
            @Override
            public void onProductsLoaded(boolean success, StoreProduct variant, ArrayList<StoreProduct> billingVariants) {
                handleBillingResult(activity, resultCallback, success, variant, billingVariants);
            }
        };

        return new AlertDialog.Builder(activity)
                .setTitle(R.string.upgrade_or_restore_to_premium)
                .setView(group)
                .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checked id is read at click time. An id that matches neither case
                        // closes the dialog without making any request.
                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.upgrade_store: {
                                // Progress is shown before the load starts. It is hidden later by
                                // handleBillingResult or by showUpgradeResult.
                                activity.showProcessing();
                                purchaseManager.loadProducts(activity, callback);
                                break;
                            }
                            case R.id.upgrade_web: {
                                activity.showProcessing();
                                purchaseManager.loadPriceList(callback);
                                break;
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * A failed load reports false through the callback. A successful load with a null or empty
     * variant list buys the default variant directly and keeps progress showing. A load with
     * variants hides progress and opens the picker. For example, two variants plus a non-null
     * default give a picker with four rows.
     */
    private static void handleBillingResult(BaseActivity activity, PurchaseResultCallback callback, boolean success, StoreProduct variant, ArrayList<StoreProduct> billingVariants) {
        if (success) {
            if (billingVariants == null || billingVariants.isEmpty()) {
                startUpgrade(activity, variant, callback);
            } else {
                activity.hideProgress();
                SelectBillingDialog.showDialog(activity.getSupportFragmentManager(), variant, billingVariants);
            }
        } else {
            callback.onResult(false);
        }
    }

    /**
     * This method is package-visible so that the nested picker can send its purchase result
     * through the same display logic.
     */
    static void onUpgradeFinished(BaseActivity activity, boolean success) {
        showUpgradeResult(activity, success);
    }

    /**
     * Progress is hidden first so the result never appears under the processing indicator. The
     * toast is built with the application context, not the activity.
     */
    private static void showUpgradeResult(BaseActivity activity, boolean success) {
        activity.hideProgress();
        if (success) {
            String text = activity.getString(R.string.upgrade_successfully_text, activity.getString(R.string.app_name));
            Toast.makeText(activity.getApplication(), text, Toast.LENGTH_LONG).show();
        } else {
            activity.showErrorText(activity.getString(R.string.upgrade_failed));
        }
    }

    /**
     * The manager is looked up from the application rather than passed in, so the picker can call
     * this with only an activity and a product.
     */
    private static void startUpgrade(Activity activity, StoreProduct variant, PurchaseResultCallback callback) {
        final App app = (App) activity.getApplication();
        app.getPurchaseManager().purchase(activity, variant, callback);
    }

    /**
     * Lists product variants for the user to choose from. The chosen variant is bought through
     * startUpgrade when Continue is pressed.
     */
    public static class SelectBillingDialog extends DialogFragment {
        private final StoreProduct currentBilling;
        private final ArrayList<StoreProduct> billingOptions;
        /**
         * Stays null until a row is clicked. Continue starts no purchase while it is null.
         */
        private StoreProduct selectedBilling = null;

        /**
         * Either argument may be null. onCreateDialog skips a null option list and omits the
         * divider and current row when currentBilling is null.
         */
        public SelectBillingDialog(StoreProduct currentBilling, ArrayList<StoreProduct> billingOptions) {
            this.currentBilling = currentBilling;
            this.billingOptions = billingOptions;
        }

        static void showDialog(FragmentManager fm, StoreProduct variant, ArrayList<StoreProduct> billingVariants) {
            new SelectBillingDialog(variant, billingVariants).show(fm, "select billing");
        }

        @SuppressLint("InflateParams")
        @Override
        public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // The rows are the options in order, then a null divider entry and the current
            // product, if there is one. For example, options [A, B] with current C give [A, B,
            // null, C]. With no current product the rows are just [A, B].
            final List<StoreProduct> items = new ArrayList<>();
            if (this.billingOptions != null) {
                items.addAll(this.billingOptions);
            }
            if (this.currentBilling != null) {
                items.add(null);
                items.add(this.currentBilling);
            }

            BaseAdapter dialogItemAdapter = new BaseAdapter() {
                @Override
                public int getCount() {
                    return items.size();
                }

                @Override
                public Object getItem(int pos) {
                    return items.get(pos);
                }

                @Override
                public long getItemId(int pos) {
                    return pos;
                }

                @Override
                public View getView(int pos, View convertView, ViewGroup viewGroup) {
                    // Type 0 rows bind title and price into a reused or newly inflated variant
                    // row. Type 1 is the divider and needs no binding.
                    switch (getItemViewType(pos)) {
                        case 0: {
                            if (convertView == null) {
                                convertView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_list_item_billing_variant, viewGroup, false);
                            }
                            StoreProduct variant = (StoreProduct) items.get(pos);
                            ((TextView) convertView.findViewById(R.id.title)).setText(variant.getTitle());
                            ((TextView) convertView.findViewById(R.id.price)).setText(variant.getPrice());
                            break;
                        }
                        case 1: {
                            if (convertView == null) {
                                convertView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_list_item_divider, viewGroup, false);
                            }
                            break;
                        }
                    }
                    return convertView;
                }

                @Override
                public int getViewTypeCount() {
                    // This must match the two values getItemViewType returns, so that a recycled
                    // view is only reused for rows of its own layout.
                    return 2;
                }

                @Override
                public int getItemViewType(int pos) {
                    final Object item = items.get(pos);
                    // The null entry fails the instanceof test, and that is what makes it the
                    // divider type.
                    return item instanceof StoreProduct ? 0 : 1;
                }

                @Override
                public boolean isEnabled(int pos) {
                    // The divider is disabled so it cannot be clicked, which keeps a list click
                    // from setting selectedBilling to null.
                    return getItemViewType(pos) == 0;
                }
            };

            final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.upgrade_or_restore_to_premium)
                    .setSingleChoiceItems(dialogItemAdapter, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int position) {
                            selectedBilling = items.get(position);
                            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        }
                    })
                    .setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This guard backs up the disabled Continue button, so pressing it
                            // with nothing chosen starts no purchase.
                            if (selectedBilling != null) {
                                final BaseActivity activity = (BaseActivity) requireActivity();
                                activity.showProcessing();
                                // The new callback sends the outcome to the outer class, so the
                                // result is shown the same way as on the direct path.
                                startUpgrade(activity, selectedBilling, new PurchaseResultCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        DialogFragmentPaymentUpgrade.onUpgradeFinished(activity, success);
                                    }
                                });
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();

            // The dialog's buttons exist only once it is shown, so Continue is disabled here
            // rather than in the builder.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            });
            return dialog;
        }
    }
}
