/*
 * Lists printers in dialog-style PrinterItemView rows and checks the row whose printer equals the
 * app's current printer. The current printer is looked up from the App's driver installer on each
 * getView, so a refreshed list shows the latest selection.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.App;

import app.print.PrinterDriver;

import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

    protected Context context;
    protected List<PrinterDriver> printers;

    public PrinterListAdapter(Context context, List<PrinterDriver> printers) {
        this.context = context;
        this.printers = printers;
    }

    @Override
    public int getCount() {
        return printers.size();
    }

    @Override
    public Object getItem(int position) {
        return printers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are always built in dialog style, and a recycled convertView is reused by casting.
        PrinterItemView view = convertView == null ? new PrinterItemView(context, true) : (PrinterItemView) convertView;
        PrinterDriver item = printers.get(position);
        PrinterDriver selectedPrinter = ((App) context.getApplicationContext()).getDriverInstaller().getCurrentPrinter();
        // A null entry in the list binds as the add-printer row; it is never checked unless the
        // current printer's equals accepts null.
        view.bind(item, selectedPrinter != null && selectedPrinter.equals(item));
        return view;
    }

}
