/*
 * Shows an Evernote file browser as a child explorer fragment in files_cloud_storage_list,
 * enabling the UI only while the Evernote session is logged in, and filtering the listing by a
 * search text. onCreateView wires the sign-in and reload buttons and the back key.
 * onActivityCreated then gets the session, wires the search bar, applies the login state and
 * either builds the explorer or re-finds the one restored by the child fragment manager.
 * Searching, signing in or out and detected session changes all end in reloadFiles, which stores
 * the filter in the static textFilter, shared by every instance, and swaps in a fresh explorer.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.evernote.client.android.InvalidAuthenticationException;
import com.evernote.client.android.EvernoteSession;

/**
 * Details fragment showing the Evernote file browser with login and search controls.
 */
public class FragmentDetailsEvernote extends FragmentDetails {

	View rootView;

	BaseActivity activity;

	/**
	 * Explorer currently shown. It is replaced on every reloadFiles and re-found in the child
	 * fragment manager after recreation, so it stays null until one of those has run.
	 */
	FragmentExplorerEvernote explorerFragment;

	boolean tablet;

	Button authButton;
	Button reloadButton;
	
	/** Current search text filter */
	public static String textFilter = "";

	EditText searchText;
	View searchButton;
	
	/**
	 * Login state last applied to the views by updateLoginState; onResume compares it with the
	 * session to notice a login or logout that happened while the fragment was not resumed.
	 */
	private boolean loggedIn;
	
	/**
	 * Assigned in onActivityCreated; the auth button, onResume and isLoggedIn all dereference it,
	 * so they rely on that call having run first.
	 */
	EvernoteSession evernoteSession;
	
	/**
	 * Called by framework
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Passed to every explorer created in reloadFiles.
		tablet = isTablet();
		
		rootView = inflater.inflate(R.layout.fragment_details_evernote, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		authButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
		authButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// When signed in, log out, grey out the UI and reload so the explorer stops
				// showing the account's files. Otherwise start authentication with this fragment
				// passed in; onActivityResult handles the returned login result.
				if (isLoggedIn()) {
					try {
						evernoteSession.logOut(activity);
						updateLoginState();
						reloadFiles(null);
					} catch (InvalidAuthenticationException e) {
						AnalyticsTracker.logError(e);
					}
				} else {
					evernoteSession.authenticate(activity, FragmentDetailsEvernote.this);
				}
			}
		});
		
		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The explorer exists only after the first reloadFiles or after it is re-found on
				// recreation.
				if (explorerFragment != null) explorerFragment.reload(true);
			}
		});
		
		rootView.setOnKeyListener(new View.OnKeyListener() {			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    // Acts on key release only: outside the root folder it returns to the root and
			    // reports goToRoot's result as consumed; at the root it returns false so the back
			    // press goes on to the activity.
			    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				    if (!explorerFragment.isAtRoot()) {
				    	return explorerFragment.goToRoot();
				    } else {
				    	return false;
				    }
				}
				return false;
			}
		});
		return rootView;
	}
	
    @Override
    public void onResume() {
      super.onResume();
      
      // The UI is refreshed and the files reloaded only when the cached flag disagrees with the
      // session, so an ordinary resume does not restart the listing.
      if (loggedIn) {
    	  if (!evernoteSession.isLoggedIn()) {
    		  updateLoginState();
    		  reloadFiles(null);
    	  }
      } else {
    	  if (evernoteSession.isLoggedIn()) {
    		  updateLoginState();
    		  reloadFiles(null);
    	  }
      }
    }
    
    private void updateLoginState() {
		// Logged out, the whole view tree is disabled and then only the auth button is re-enabled,
		// so signing in is the one action left; logged in, every view is enabled.
		if (isLoggedIn()) {
			loggedIn = true;
			setEnabledRecursive(rootView, true);
			authButton.setText(R.string.logout);
		} else {
			loggedIn = false;
			setEnabledRecursive(rootView, false);
			authButton.setEnabled(true);
			authButton.setText(R.string.sign_in);
		}
    }

    private boolean isLoggedIn() {
		return evernoteSession.isLoggedIn();
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cur_files_text_filter", textFilter);
	}

    @Override
    public void clear() {	
		// The explorer's loading is stopped before it is removed so it does not keep working once
		// detached. The commit is wrapped because FragmentTransaction.commit throws
		// IllegalStateException if called after the state has been saved.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (fragment != null) {
			if (fragment instanceof FragmentExplorerEvernote) ((FragmentExplorerEvernote)fragment).stopLoading();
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
        
	public void setReloadEnabled(boolean enabled) {
		// Ignored while logged out or while isAdded() is false, so a logged-out view keeps the reload
		// button disabled.
		if (reloadButton != null && isLoggedIn() && this.isAdded()) {
			reloadButton.setEnabled(enabled);
		}
	}
    
    /**
     * Depth-first: sets the flag on the view, then on every descendant of a ViewGroup.
     */
    private void setEnabledRecursive(View root, boolean enabled) {
		root.setEnabled(enabled);
		if(root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)root; 
			for(int i = 0; i < group.getChildCount(); i++) {
				setEnabledRecursive(group.getChildAt(i), enabled);
			}
		}
	}
    
	/**
	 * Create and show file browser fragment
	 */
	public void reloadFiles(String filter) {
		// Child fragment transactions and view updates are only valid while an activity is alive
		// and this fragment is added.
		if(activity == null || activity.isFinishing() || !this.isAdded()) return;

		// A null filter keeps the current one, so reloadFiles(null) repeats the last search: after
		// searching "tax", a logout still lists with "tax". A non-null value, even "", replaces
		// it.
		if (filter != null) {
			textFilter = filter;			
		}
		searchText.setText(textFilter);
		updateFilterCaption();
		
		// The old explorer's loading is stopped before it is replaced.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		
		if(fragment != null) {
			if(fragment instanceof FragmentExplorerEvernote)
				((FragmentExplorerEvernote)fragment).stopLoading();
		}
		
		// A new instance each time, so the listing restarts at the root.
		explorerFragment = FragmentExplorerEvernote.newInstance(tablet);
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_cloud_storage_list, explorerFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}
	
	/**
	 * Called by framework
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The host must be a BaseActivity or this cast throws.
		activity = (BaseActivity)getActivity();
		
		// Create the Evernote session
		evernoteSession = EvernoteSession.getInstance(activity, "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET",
				EvernoteSession.EvernoteService.PRODUCTION);

		Configuration config = getResources().getConfiguration();
		// Must run before updateLoginState and reloadFiles, because reloadFiles writes into
		// searchText.
		setupSearchBar(config.orientation);
		
		updateLoginState();
		
		// On first creation a new explorer is built. After recreation the child manager restores
		// the old one, so only the reference is re-taken.
		if (savedInstanceState == null) {
			reloadFiles(null);
		} else { 
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if(fragment != null && fragment instanceof FragmentExplorerEvernote) explorerFragment = ((FragmentExplorerEvernote)fragment);
		}
	}
	
	private void setupSearchBar(int orientation) {
		searchButton = rootView.findViewById(R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		searchText = (EditText) rootView.findViewById(R.id.item_search_text_h);
		searchText.setText(textFilter);
		searchText.setOnEditorActionListener(searchEditorActionListener);
		searchText.setOnKeyListener(searchKeyListener);
		// Focus is moved to tmp_focus so the search field does not start out focused.
		searchText.clearFocus();
		rootView.findViewById(R.id.tmp_focus).requestFocus();		
	}

	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter is consumed on both down and up so the field does not act on it, but the
			// search fires only on up, so one press searches once.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				return true;
			}
			return false;
		}
	};

	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's search action takes the same path as the search button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            	searchButton.performClick();
            	return true;
            }
            return false;
        }
	};

	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				// Hides the soft keyboard from whichever view holds focus; a failure is only
				// logged, so the search below still runs.
				View focused = getView().findFocus();
				if(focused != null) {
					final InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (inputManager != null) {
						inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			reloadFiles(searchText.getText().toString());
		}
	};

	private void updateFilterCaption() {
			TextView filterCaption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
			// The caption is made visible even when the filter is empty.
			filterCaption.setText(textFilter);
			filterCaption.setVisibility(View.VISIBLE);
	}

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			// Re-wires the search bar after a configuration change, which resets its text to
			// textFilter.
			setupSearchBar(newConfig.orientation);			
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result of the Evernote login flow
		if (requestCode == 14390) {
			// The reload is posted to this thread's looper, so its fragment transaction is
			// committed after onActivityResult has returned.
			if (resultCode == Activity.RESULT_OK) {
					updateLoginState();
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							reloadFiles(null);
						}
					});
			}
		}
	}
}
