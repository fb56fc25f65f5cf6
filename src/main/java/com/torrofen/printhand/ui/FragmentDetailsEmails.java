package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.log.AnalyticsTracker;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.ui.dialog.DialogFragmentMailAuth;
import com.torrofen.printhand.ui.widget.AccountListAdapter;
import com.torrofen.printhand.ui.widget.ConversationAdapter2;
import com.torrofen.printhand.ui.widget.LabelListAdapter;
import http.CacheUtils;
import http.MailAccount;
import http.MailFolder;
import http.MailMessage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetailsEmails extends FragmentDetails {

	private View contentView;
	BaseActivity activity;
	public ListView listView;
	private Button accountButton;
	private Button labelButton;
	public TextView footerView;
	public boolean upToDate = false;
	public String currentFolder = "INBOX";
	private JSONObject accountsJson = null;
	private Vector<String> folders;
	public volatile LoaderThread loader;
	boolean openingConversation;
	boolean skipNextLoad;
	
	private String accountUuid;
	private String accountName;
	MailAccount account;
	
	ConversationAdapter2 conversationAdapter;
	
	final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
			switch (msg.what) {
			    case 0:
			    	activity.hideProgress();
			    	selectFolder(currentFolder);
			        break;
			    case 2:
			    	account = (MailAccount) msg.obj;
			    	account.save(activity);
					selectAccount(null, true);
					activity.hideProgress();
			    	break;
			    case 3:
			    	activity.hideProgress();
			    	if (msg.arg1 == 0) {
			    		activity.showErrorText((String) msg.obj);
			    	} else {
				    	if (msg.obj != null) {
				    		activity.showErrorText(msg.arg1 + "\n\n" + msg.obj);
				    	} 
			    	}
			    	break;
			    case 4:
					String accountUuidDeleted = accountsJson.names().optString(msg.arg1);
					if (accountUuid != null && accountUuidDeleted != null && accountUuid.equals(accountUuidDeleted)) {
						account = null;
						selectAccount(null, false);
					}
					accountsJson.remove(accountUuidDeleted);
					MailAccount.remove(activity, accountUuidDeleted);
					SharedPreferences.Editor editor = activity.getPreferences(BaseActivity.MODE_PRIVATE).edit();
					editor.putString("mailAccountsList", accountsJson.toString());
					editor.apply();
		    break;
			}
        }
	};
	
	private void loadFolders() {
		activity.showProgress(getResources().getString(R.string.processing));
    	new Thread(new Runnable() {
	    	public void run() {
	    		stopLoader(true);
	    		folders.clear();
	    		try {
	    			try {
	        			if (account != null) {
		        			for (MailFolder mailfolder : account.getStore().getFolders(true)) {
		        				folders.add(mailfolder.getName());
		        			}
		    			}
					} catch (MessagingException e) {
						AnalyticsTracker.logError(e);
					}
	        		if (!folders.contains(currentFolder)) {
	        			currentFolder = "INBOX";
	        		}
	        		if (folders.isEmpty()) {
	        			folders.add(currentFolder);
	        		}
	    		} catch (Exception ex) {
	    			AnalyticsTracker.logError(ex);
	    			Message msg = handler.obtainMessage(3, 0, 0, ex.getMessage());
	    			handler.sendMessage(msg);
	    		}
    			handler.sendEmptyMessage(0);
	    	}
    	}).start();
    }
	
	private void selectAccount(String uuid, boolean addNew) {
		if (!addNew) {
			if (uuid != null && uuid.length() > 0) {
				account = new MailAccount(activity, uuid);
			}
		}
		accountUuid = account != null ? account.getUuid() : "";
		accountName = account != null ? account.getName() : getString(R.string.accounts);
		accountButton.setText(accountName);
		labelButton.setEnabled(account != null);
		SharedPreferences.Editor preferencesEditor = activity.getPreferences(BaseActivity.MODE_PRIVATE).edit();
		preferencesEditor.putString("currentMailAccountUuid", accountUuid);
		if (addNew) {
			try {
				accountsJson.put(account.getUuid(), accountName);
				preferencesEditor.putString("mailAccountsList", accountsJson.toString());
			} catch (JSONException e) {
				AnalyticsTracker.logError(e);
			}
		}
		preferencesEditor.apply();
		loadFolders();
	}
	
	final void showAccountPicker() {
		final List<String> lst = new ArrayList<String>();
		try {
			JSONArray arr = accountsJson.toJSONArray(accountsJson.names());
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					lst.add(arr.getString(i));
				}
			}
		} catch (JSONException e) {
			AnalyticsTracker.logError(e);
		}
		lst.add(getString(R.string.add_account));
		final AccountListAdapter alAdapter = new AccountListAdapter(activity, lst, handler, true);
		new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.accounts)).setSingleChoiceItems(alAdapter, -1, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	if (which == lst.size() - 1) {
		    		showAddAccountDialog();
		    	} else {
			    	String uuid = accountsJson.names().optString(which);
					if (!uuid.equals(accountUuid)) {
						selectAccount(uuid, false);
					}
		    	}
		        dialog.dismiss();
		   }
		}).show();
    }
	
	private void showAddAccountDialog() {
		DialogFragmentMailAuth d = new DialogFragmentMailAuth();
		d.setHandler(handler);
		d.show(getParentFragmentManager(), "DialogFragmentMailAuth");
	}
	
	private void selectFolder(String folderName) {
		upToDate = false;
		currentFolder = folderName;
		final String labelText = "INBOX".equals(folderName) && isAdded() ? getString(R.string.inbox) : folderName;
		labelButton.setText(labelText);
		if (account != null) {
			listView.setVisibility(View.VISIBLE);
			footerView.setText(R.string.loading);
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView);
			}
			listView.setFooterDividersEnabled(false);
			conversationAdapter.clearMessages();
			startLoader(folderName, 0);
		} else {
			listView.setVisibility(View.GONE);
		}
	}
	
	private void showFolderPicker() {
		final List<String> lst = new ArrayList<String>();
		for (int i = 0; i < folders.size(); i++) {
			lst.add("INBOX".equals(folders.get(i)) ? getString(R.string.inbox) : folders.get(i));
		}
		final LabelListAdapter labelListAdapter = new LabelListAdapter(activity, lst);
		new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.labels)).setSingleChoiceItems(labelListAdapter, -1, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	String label = folders.get(which);
		    	if (!label.equals(currentFolder)) {
		    		selectFolder(label);
		    	}
		        dialog.dismiss();
		   }
		}).show();
	}
	
	private void initViews(LayoutInflater inflater, ViewGroup container) {
		folders = new Vector<String>();
		// Inflate the layout for this fragment
		contentView = inflater.inflate(R.layout.fragment_details_emails, container, false);
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView =  (ListView) contentView.findViewById(android.R.id.list);
        accountButton = (Button) contentView.findViewById(R.id.button_account);
        labelButton = (Button) contentView.findViewById(R.id.button_label);
        accountButton.setOnClickListener(new AccountButtonClickListener(this));
        labelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showFolderPicker();
			}
		});
	}
	
	// stop loading thread and stop reloading after stop
	private void stopLoader(boolean skipNext) {
		if (loader != null) {
			try {
				loader.cancelled = true;
				loader.join();
				this.skipNextLoad = skipNext;
			} catch (InterruptedException e) {
				AnalyticsTracker.logError(e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
	        return null;
	    }
		initViews(inflater, container);
		return contentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (openingConversation && !upToDate && account != null && conversationAdapter != null) {
			if (currentFolder != null && currentFolder.length() > 0) {
				startLoader(currentFolder, conversationAdapter.getCount());
			} 
		}
		openingConversation = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("current_folder", currentFolder);
		outState.putString("current_account_uuid", accountUuid);
		outState.putString("accounts_string", accountsJson.toString());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();
		String accountUuid = "";
		String accounts = "";
		openingConversation = false;
		CacheUtils.setCacheDir(requireContext().getExternalCacheDir());
		if (this.listView == null) {
			initViews(activity.getLayoutInflater(), null);
		}
		footerView = new TextView(activity);
		footerView.setTextColor(Color.BLACK);
		footerView.setTextSize(16);
		final int margin = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
		footerView.setPadding(margin, margin, margin, margin);
		listView.addFooterView(footerView);
		listView.setFooterDividersEnabled(false);
		conversationAdapter = new ConversationAdapter2(this);
		listView.setAdapter(conversationAdapter);
		if (savedInstanceState == null) {
			SharedPreferences preferences = activity.getPreferences(BaseActivity.MODE_PRIVATE);
			accountUuid =  preferences.getString("currentMailAccountUuid", ""); 
			accounts = preferences.getString("mailAccountsList", ""); 
		} else {
			accountUuid = savedInstanceState.getString("current_account_uuid");
			currentFolder = savedInstanceState.getString("current_folder");
			accounts = savedInstanceState.getString("accounts_string");
			DialogFragmentMailAuth df = (DialogFragmentMailAuth) getParentFragmentManager().findFragmentByTag("DialogFragmentMailAuth");
			if (df != null) {
				df.setHandler(handler);
			}
		}
		
		try {
			if (accounts != null && accounts.length() > 0) {
				accountsJson = new JSONObject(accounts);
			} else {
				accountsJson = new JSONObject();
			}
		} catch (JSONException e) {
			AnalyticsTracker.logError(e);
		}
		if (accountsJson == null) {
			accountsJson = new JSONObject();
			String[] parts = accounts.split("\u0000");
			if (parts.length > 1) {
				for (int i = 0; i < parts.length; i = i + 2) {
					try {
						accountsJson.put(parts[i], parts[i+1]);
					} catch (JSONException e) {
						AnalyticsTracker.logError(e);
					}
				}
			}
		}

		if (accountUuid != null && accountUuid.length() > 0) {
			selectAccount(accountUuid, false);
		} 
		
		// on clicking item in the conversations list,
		// open that conversation on separate activity
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				final String[] info = (String[]) view.getTag();
				if (info != null) {
					openingConversation = true;
					activity.showProgress(getString(R.string.loading));
					new Thread(new Runnable() {
						public void run() {
							try {
								stopLoader(false);
								Intent intent = new Intent();
								// give the conversation to be opened
								intent.putExtra("account", account);
								intent.putExtra("folder", currentFolder);
								intent.putExtra("type", getType2());
								intent.putExtra("mess_uid", conversationAdapter.getItem(position).getUid());
								// passing the data to be displayed on the conversation window
								intent.putExtra("title", info[0]);
								intent.putExtra("from", info[1]);
								intent.putExtra("date", info[2]);
								intent.setClass(activity, ActivityEmailConversation.class);
								startActivity(intent);
							} catch (Exception e) {
								AnalyticsTracker.logError(e);
								openingConversation = false;
							} finally {
								activity.hideProgress();
							}
						}
					}).start();
				}
			}
		});
	}
	
	public void startLoader(String folderName, int knownCount) {
		loader = new ConversationLoader(this, false, folderName, knownCount);
		loader.start();
	}
	
	public class LoaderThread extends Thread {
		
		volatile boolean cancelled;
		
		LoaderThread(boolean cancelled) {
			this.cancelled = cancelled;
		}
		
	}
	
	class UidComparator implements Comparator<MailMessage> {
		public int compare(MailMessage obj1, MailMessage obj2) {
			if (obj1 != null && obj2 != null && obj1.getUid() != null && obj2.getUid() != null) {
				Long uid1 = null;
				Long uid2 = null;
				try {
					uid1 = Long.parseLong(obj1.getUid());
					uid2 = Long.parseLong(obj2.getUid());
				} catch (NumberFormatException e) {
					AnalyticsTracker.logError(e);
					return 0;
				}
				if (uid1 < uid2) {
					return 1;
				} else if (uid1 > uid2) {
					return -1;
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}
	}
}
