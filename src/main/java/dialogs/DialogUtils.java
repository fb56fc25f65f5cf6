package dialogs;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.torrofen.printhand.huawei.R;

/**
 * Dialog helpers.
 */
public final class DialogUtils {
    public interface OnCheckedListener {
        void onChecked(boolean checked);
    }

    private DialogUtils() {
    }

    /**
     * Puts a "don't show again" check box in the dialog; each change is reported to the listener.
     */
    public static void addDontShowAgainCheckBox(AlertDialog.Builder builder, OnCheckedListener listener) {
        CheckBox checkBox = new CheckBox(builder.getContext());
        checkBox.setText(R.string.dont_show_again);
        checkBox.setOnCheckedChangeListener((view, checked) -> listener.onChecked(checked));
        builder.setView(checkBox);
    }
}
