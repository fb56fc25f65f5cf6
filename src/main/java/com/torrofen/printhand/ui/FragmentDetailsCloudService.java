/*
 * Hosts a file browser for one cloud storage service, named by the fragment's "service" argument,
 * with sign-in and sign-out, a category filter and a text search. onCreate builds the CloudService
 * from the arguments. onCreateView makes one filter button per category. onActivityCreated reads
 * the login state, sets up the toolbar for the current orientation and shows the list. Every
 * filter or login change goes through applyFilter, which stores the filter, refreshes the captions
 * and replaces the child explorer fragment with a new one built from the current settings. The
 * search box and search button are looked up again whenever the orientation changes, because
 * portrait and landscape use different toolbars.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.cloud.CloudService;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.DashboardButton;

import java.util.ArrayList;

public class FragmentDetailsCloudService extends FragmentDetails {

// Variables

	private String type;
	private String serviceName;
	
	/**
	 * Created in onCreate from the service argument and used by all login, logout and auth-result
	 * handling, so it must exist before onResume and onActivityCreated.
	 */
	private CloudService cloudManager;
	/**
	 * Only passed on to each new explorer; it holds the isTablet() result.
	 */
	private boolean hasCloudAccess;

	private BaseActivity activity;
	private View view;
	private View searchButton;
	private EditText searchText;
	private Button logoutButton;
	private Button reloadButton;
	
	boolean toolbarVertical;
	
	/**
	 * The category index into filterNames and the search text; both are saved in the instance
	 * state and passed to the explorer in reduced form by hasActiveFilter.
	 */
	public int filterIndex = 0;
	public String textFilter = "";
	
	boolean signedIn;
	
	/**
	 * Buttons in index order, each tagged with its Integer index so click handling and check state
	 * can find it.
	 */
	private ArrayList<DashboardButton> filterViews;
	private String[] filterNames;
	
	private FragmentExplorerCloudService explorer;
	
	/**
	 * Builds list of available filters, change filter listener etc.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(container==null) {
			return null;
		}

		// Set from isTablet() at view creation and passed to every explorer built in applyFilter.
		hasCloudAccess = isTablet();
		
		view = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		View toolbarV = view.findViewById(R.id.files_toolbar_v);
		View toolbarH = view.findViewById(R.id.files_toolbar_h);
		
		// Both toolbars start hidden; setupToolbar later shows the one matching the orientation.
		toolbarV.setVisibility(View.GONE);
		toolbarH.setVisibility(View.GONE);
		
		logoutButton = (Button)view.findViewById(R.id.button_cloud_storage_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (signedIn) {
					try {
						cloudManager.logout();
						signOut();
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				} else {
					// When signed out this button starts authentication, and the result comes back
					// through onActivityResult.
					cloudManager.startAuth(FragmentDetailsCloudService.this);
				}
			}
		});

		reloadButton = (Button)view.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (explorer!=null) {
					explorer.loadDirectory(true);
				}
			}
		});
		View filterButton = view.findViewById(R.id.files_toolbar_button_filter_cloud);
		filterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFilterDialog();
			}
		});
		
		filterViews = new ArrayList<DashboardButton>();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 4, 10, 4);
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null text keeps the current search text and changes only the category.
				applyFilter((Integer)v.getTag(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout filtersHolder = (LinearLayout) view.findViewById(R.id.files_toolbar_filters_holder);
		for (int i=0; i<filterNames.length; i++) {
			DashboardButton button = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
			button.setLayoutParams(params);
			filtersHolder.addView(button);
			filterViews.add(button);
			button.setTag(i);
			button.setOnClickListener(onClickListener);
		}
		
		// Restores the saved category and text and checks the button whose tag equals the saved
		// index; for example, a saved index of 2 checks the third button and shows its name on the
		// filter button.
		if (savedInstanceState!=null) {
			filterIndex = savedInstanceState.getInt("cur_files_filter");
			textFilter = savedInstanceState.getString("cur_files_text_filter");
			((DashboardButton)filtersHolder.findViewWithTag(filterIndex)).setChecked(true);
			((TextView)filterButton.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterIndex]);
		}
		
		// back key navigates up in the cloud folder tree
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only a back key release on a device-style explorer is handled. Away from the
				// root it returns navigateUp's result; otherwise it returns false so the key goes
				// on to normal handling.
				if (explorer instanceof FragmentExplorerDeviceCloudService && keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
					FragmentExplorerDeviceCloudService dirFragment = (FragmentExplorerDeviceCloudService)explorer;
					if (!dirFragment.isAtRoot()) {
						return dirFragment.navigateUp();
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		});
		
		return view;
	
	}

	@Override
	public void onResume() {
		// A session lost while paused is shown as signed out, and the list is rebuilt.
		if (!cloudManager.isLoggedIn()) {
			signOut();
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cur_files_filter", filterIndex);
		outState.putString("cur_files_text_filter", textFilter);
	}
	
	@Override
	public void clear() {
		
		// Removes the list child with no transition; a failing commit is logged and not rethrown.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (fragment!=null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			ft.remove(fragment);
			try {
				ft.commit();
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
		}
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupToolbar(newConfig.orientation);
	};
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The stored Dropbox token keys are removed on every activity creation, before the login
		// state is read.
		clearTokens();
		signedIn = cloudManager.isLoggedIn();
		setupToolbar(getResources().getConfiguration().orientation);
		updateLoginState(signedIn);
		if (savedInstanceState==null) {
			// A fresh start builds the explorer, while a restored one reuses the child the
			// fragment manager brought back, so the explorer is not created twice.
			applyFilter(-1,null);
		} else {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (fragment!=null && fragment instanceof FragmentExplorerCloudService) {
				explorer = (FragmentExplorerCloudService)fragment;
			}
		}
	}
	
	public void setReloadEnabled(boolean enabled) {
		if (reloadButton!=null && signedIn && isAdded()) {
			reloadButton.setEnabled(enabled);
		}
	}
	
	/**
	 * A negative index keeps the current category, and null text keeps the current search text.
	 * Nothing happens once the activity is finishing or the fragment is detached. searchText must
	 * already be set by setupToolbar.
	 */
	public void applyFilter(int filter, String textFilter) {
		
		if (activity==null || activity.isFinishing() || !isAdded()) {
			return;
		}
		
		if (filter>=0) {
			this.filterIndex = filter;
		}
		if (textFilter!=null) {
			this.textFilter = textFilter;
		}

		// Writes the stored text back into the box, so a search typed before a toolbar change or
		// restore stays visible.
		searchText.setText(this.textFilter);
		
		((TextView)view.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterIndex]);

		for (DashboardButton button : filterViews) {
			button.setChecked(((Integer)button.getTag())==filterIndex);
		}
		
		int filterNumber = hasActiveFilter();

		updateFilterCaption(filterNumber);

		// A new explorer replaces the old one on every call, and it carries the current login
		// state; state loss is allowed so a late call after saving does not throw.
		explorer = FragmentExplorerCloudService.newInstance(filterNumber, signedIn, serviceName, hasCloudAccess, type);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_cloud_storage_list, explorer);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commitAllowingStateLoss();
	
	}
	
	private void setEnabledRecursive(View view, boolean isEnable) {
		view.setEnabled(isEnable);
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i=0; i<viewGroup.getChildCount(); i++) {
				setEnabledRecursive(viewGroup.getChildAt(i), isEnable);
			}
		}
	}
	
	/**
	 * Reduces the filters to 1 when a category other than the first or any search text is set, and
	 * to 0 otherwise; for example, index 0 with text "abc" gives 1.
	 */
	private int hasActiveFilter() {
		if (filterIndex!=0) {
			return 1;
		} else if (textFilter.length()!=0) {
			return 1;
		} else {
			return 0;
		}
	}
	
	private View.OnKeyListener keyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			
			// Enter is consumed on both press and release, but the search runs only on release, so
			// one keypress searches once.
			if (keyCode==KeyEvent.KEYCODE_ENTER) {
				if (event.getAction()==KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				return true;
			}
			
			return false;
		}
	};
	
	private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			} else {
				return false;
			}
		}
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			try {
				
			// Hides the soft keyboard from whichever view has focus; a failure here is logged and
			// the search below still runs.
			View focusedView = getView().findFocus();
			if (focusedView!=null) {
				InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm!=null) {
					imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			
			// Keeps the category and applies the typed text.
			applyFilter(-1, searchText.getText().toString());
		}
	};
	
	private void setupToolbar(int orientation) {
		
		View toolbarV = view.findViewById(R.id.files_toolbar_v);
		View toolbarH = view.findViewById(R.id.files_toolbar_h);
		
		// Landscape uses the vertical toolbar, and any other orientation uses the horizontal one.
		toolbarVertical = orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		if (toolbarVertical) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
		} else {
			toolbarV.setVisibility(View.GONE);
			toolbarH.setVisibility(View.VISIBLE);
		}
		
		// The search fields are looked up again from the visible toolbar, so searchButton and
		// searchText always point at the toolbar that is shown.
		searchButton = view.findViewById(toolbarVertical ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		
		searchText = (EditText) view.findViewById(toolbarVertical ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchText.setText(textFilter);
		searchText.setOnEditorActionListener(editorListener);
		searchText.setOnKeyListener(keyListener);
		searchText.clearFocus();
		
		// Focus moves to a placeholder view so the search box does not take focus and open the
		// keyboard.
		view.findViewById(R.id.tmp_focus).requestFocus();
		
	}

	private void clearTokens() {
		
		// Uses the private "CLOUD" preferences file; apply() writes in the background.
		SharedPreferences.Editor e = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).edit();
		e.remove("DropboxTokenKey");
		e.remove("DropboxTokenSecret");
		e.apply();
		
	}

	private void updateFilterCaption(int filterNumber) {
		
		TextView textFilterView = (TextView)view.findViewById(R.id.files_caption_textfilter);
		textFilterView.setText(textFilter);

		TextView filterView = (TextView)view.findViewById(R.id.files_caption_filter);
		filterView.setText(filterNames[filterIndex]);
		
		// Both captions appear only when a filter is active, as computed by hasActiveFilter.
		if (filterNumber==1) {
			filterView.setVisibility(View.VISIBLE);
			textFilterView.setVisibility(View.VISIBLE);
		} else {
			filterView.setVisibility(View.GONE);
			textFilterView.setVisibility(View.GONE);
		}
	
	}
	
	private void updateLoginState(boolean isSignedIn) {
		
		signedIn = isSignedIn;
		
		if (signedIn) {
			logoutButton.setText(R.string.logout);
		} else {
			// Signing out disables the whole view tree and then re-enables only the sign-in
			// button. Signing in does not undo this, so onActivityResult re-enables the tree
			// itself.
			setEnabledRecursive(view, false);
			logoutButton.setEnabled(true);
			logoutButton.setText(R.string.sign_in);
		}
		
	}
	
	public void signOut() {

		updateLoginState(false);
		
		applyFilter(-1, null);
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Passes the auth result to the service first, then re-enables the views and rebuilds the
		// list only if that produced a login.
		cloudManager.onActivityResult(requestCode, resultCode, data);

		if (cloudManager.isLoggedIn()) {
			signedIn = true;
			setEnabledRecursive(view, true);
			updateLoginState(true);
			applyFilter(-1, null);
		}
		
	}

	/**
	 * Shows filter chooser dialog.
	 */
	public void showFilterDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
		dialogBuilder.setTitle(R.string.choose_filter);
		// The chosen row index goes straight to applyFilter, so the dialog order must match the
		// file_filters array used for the buttons.
		dialogBuilder.setItems(filterNames, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				applyFilter(which, null);
			}
		}).show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (BaseActivity) getActivity();

		Bundle extras = getArguments();
		// The "type" and "service" arguments are read here and later passed to each explorer; the
		// service name also selects the CloudService.
		type = extras.getString("type");
		serviceName = extras.getString("service");
		cloudManager = CloudService.create(serviceName, activity);
		
	}
	
}
