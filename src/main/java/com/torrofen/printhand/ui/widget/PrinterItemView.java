/*
 * A printer list row. Its style is fixed at construction, for a dialog or a full list, and its
 * content is filled per printer by bind. A null driver turns the row into an "add printer" entry
 * with no icon and no owner line. The style chooses the background, the icon's minimum size and,
 * for one printer type, which icon is used.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

import app.files.NetworkUtils;
import app.files.PrintLabels;
import app.print.PrinterDriver;

public class PrinterItemView extends LinearLayout {

    ImageView iconView;
    TextView nameView;
    TextView ownerView;
    LinearLayout checkedView;
    /**
     * Kept because iconForType reads it after construction, to pick the type 3 icon.
     */
    boolean dialogStyle;

    public PrinterItemView(Context context, boolean dialogStyle) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_printer, this);
        this.nameView = (TextView) findViewById(R.id.item_name);
        this.ownerView = (TextView) findViewById(R.id.item_owner);
        this.iconView = (ImageView) findViewById(R.id.item_icon);
        this.checkedView = (LinearLayout) findViewById(R.id.item_checked);
        setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
        // Dialog style uses the dialog background and a smaller icon minimum, 36×30 dp instead of
        // 48×40 dp, converted to pixels by NetworkUtils.dpToPx.
        setBackgroundResource(dialogStyle ? R.drawable.dialog_list_bg : R.drawable.list_bg);
        this.iconView.setMinimumWidth(NetworkUtils.dpToPx(dialogStyle ? 36.0 : 48.0));
        this.iconView.setMinimumHeight(NetworkUtils.dpToPx(dialogStyle ? 30.0 : 40.0));
        this.dialogStyle = dialogStyle;
    }

    public void bind(PrinterDriver driver, boolean checked) {
        // A null driver passes resource 0, which leaves no image. The name then falls back to the
        // add_printer string and the owner text to empty.
        iconView.setImageResource(driver != null ? iconForType(driver.getType()) : 0 );
        nameView.setText(driver != null ? PrintLabels.printerName(getContext(), driver) : getContext().getString(R.string.add_printer));
        ownerView.setText(driver != null ? PrintLabels.printerDisplayName(getContext(), driver) : "");
        // The owner line is removed with GONE whenever its text is empty, which always happens for
        // a null driver.
        ownerView.setVisibility(ownerView.getText().length() > 0 ? VISIBLE : GONE);
        checkedView.setVisibility(checked ? VISIBLE : GONE);
    }

    private int iconForType(int type) {
        // Types 0, 6, 9 and 10 share one icon, and type 3 depends on dialogStyle. Any unlisted
        // type returns 0, so the row shows no icon.
        switch (type) {
            case 12:
                return R.drawable.icon_wifi_direct_s;
            case 1:
                return R.drawable.icon_bluetooth_s;
            case 4:
                return R.drawable.icon_usb_s;
            case 11:
                return R.drawable.ic_print_to_file_24_color;
            case 5:
                return R.drawable.icon_ph_s;
            case 3:
                return dialogStyle ? R.drawable.icon_smb_s : R.drawable.icon_printer2_smb;
            case 0:
            case 6:
            case 9:
            case 10:
                return R.drawable.icon_wifi_s;
            case 8:
                return R.drawable.icon_business_s;
            default:
                return 0;
        }
    }

}
