/*
 * A file-list row that adds an arrow image; the arrow's visibility follows the item type, and its
 * selected flag holds the row's checked state. The constructor and setType apply the same type
 * rule, so a row that is built new and a row that is reused look the same.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import com.torrofen.printhand.huawei.R;

public class IndentedItemView extends FileItemView implements Checkable {

    ImageView arrowView;

    public IndentedItemView(Context ctx, String name, int type, String description) {
        super(ctx, name, type, description);
        arrowView = (ImageView) findViewById(R.id.item_arrow);
        // Type 10 or less removes the arrow and its space (GONE). Exactly 11 shows it. Anything
        // above 11 hides it but keeps its space; for example, type 13 gets INVISIBLE.
        if (type <= 10) {
            arrowView.setVisibility(View.GONE);
        } else {
            if (type == 11) {
                arrowView.setVisibility(View.VISIBLE);
            } else {
                arrowView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setType(int type) {
        // Repeats the constructor's arrow rule, so a recycled row gets the visibility for its new
        // type.
        super.setType(type);
        if (type <= 10) {
            arrowView.setVisibility(View.GONE);
        } else {
            if (type == 11) {
                arrowView.setVisibility(View.VISIBLE);
            } else {
                arrowView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public boolean isChecked() {
        // There is no separate checked field; the arrow's selected flag is the only record, so
        // isChecked, setChecked and toggle all go through it.
        return arrowView.isSelected();
    }

    @Override
    public void setChecked(boolean checked) {
        arrowView.setSelected(checked);
    }

    @Override
    public void toggle() {
        arrowView.setSelected(!isChecked());
    }

    public void setLeftMargin(int value) {
        // The value sets the left padding only, and the top, right and bottom padding are reset to
        // 0.
        contentView.setPadding(value, 0, 0, 0);
    }

}
