/*
 * Shows a list of account names, treating the final list entry as an "add account" row that gets
 * its own icon and never a remove button. Rows are recycled through a holder stored in each view's
 * tag. When removal is enabled, tapping a row's remove button deletes that entry from the list
 * passed in, refreshes the list, and sends the given handler a message with what 4 and the removed
 * position in arg1.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

import java.util.List;

public class AccountListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held as passed in, so removals made here change the caller's list too.
	 */
	private List<String> accounts;
	private Handler handler;
	private boolean removable;
	
	public AccountListAdapter(Context context, List<String> accounts, Handler handler, boolean removable) {
		this.accounts = accounts;
		inflater = LayoutInflater.from(context);
		this.handler = handler;
		this.removable = removable;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		AccountViewHolder holder;
		// A new row builds a holder that sets the label itself; a recycled row only needs its
		// label reset.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_account, parent, false);
			holder = new AccountViewHolder(convertView, accounts.get(position));
			convertView.setTag(holder);
		} else {
			holder = (AccountViewHolder) convertView.getTag();
			holder.label.setText(accounts.get(position));
		}
		((ImageView) convertView.findViewById(R.id.item_icon)).setImageResource(
				position == accounts.size() - 1 ? R.drawable.icon_add_account : R.drawable.icon_account);
		// Example: three accounts plus the add entry give a size of 4, so positions 0 to 2 get a
		// remove button and position 3 does not. The listener is set again on every bind because a
		// recycled row still carries its previous row's listener.
		if (removable && position < accounts.size() - 1) {
			holder.setRemoveVisible(true);
			holder.setRemoveListener(new View.OnClickListener() {
				public void onClick(View v) {
					// position is the value captured when this row was bound; notifyDataSetChanged
					// rebinds the rows so that later clicks use the updated positions.
					accounts.remove(position);
					notifyDataSetChanged();
					Message message = Message.obtain();
					message.what = 4;
					message.arg1 = position;
					handler.sendMessage(message);
				}
			});
		} else {
			holder.setRemoveVisible(false);
		}
		return convertView;
	}

	public int getCount() {
		return accounts.size();
	}

	public Object getItem(int position) {
		return accounts.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	static class AccountViewHolder {
		
		public TextView label;
		public LinearLayout removeButton;
		
		AccountViewHolder(View base, String account) {
			label = (TextView) base.findViewById(R.id.item_text);
			label.setText(account);
			removeButton = (LinearLayout) base.findViewById(R.id.bt_remove_account);
		}
		
		public void setRemoveListener(View.OnClickListener clickListener) {
			removeButton.setOnClickListener(clickListener);
		}

		public void setRemoveVisible(boolean visible) {
			removeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
	}

}
