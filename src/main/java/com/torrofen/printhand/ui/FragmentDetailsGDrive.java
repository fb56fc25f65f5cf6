/*
 * Runs a Google Drive file browser panel with a sign-in or logout button, a search and type-filter
 * toolbar, and a child list fragment. Setup happens in two steps: onCreateView builds the filter
 * buttons and restores the filters, then onActivityCreated picks the toolbar for the current
 * orientation, opens the "CLOUD" preferences, migrates and loads tokens, and shows the signed-in
 * or signed-out state. applyFilter is the central path: it updates the filter state and its
 * widgets, then replaces the child list with a new FragmentExplorerGDrive built from the search
 * mode and the current tokens. Tokens are held both in fields and in the "CLOUD" preferences, and
 * a sign-in result arrives through onActivityResult via GoogleAuthHelper.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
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

import app.files.GoogleAuthHelper;

import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.DashboardButton;

import java.util.ArrayList;

public class FragmentDetailsGDrive extends FragmentDetails {

    /**
     * Inflated panel layout; it is null until onCreateView runs, and most methods below
     * dereference it.
     */
    View rootView;

    /**
     * The list fragment most recently created by applyFilter, or recovered from the child manager
     * after a restore; the reload button and back key act on it.
     */
    FragmentExplorerGDrive explorerFragment;
    BaseActivity activity;

    public String accessToken;
    private String refreshToken;
    private SharedPreferences prefs;
    /**
     * Set by showSignIn and showLogout; onResume compares it with the stored tokens to detect
     * sign-in changes made elsewhere.
     */
    private boolean signedIn;
    
    /**
     * Loaded from R.array.file_filters; its positions match filterIndex and the tags of the filter
     * buttons.
     */
    private String[] filterNames;
    /**
     * Static, so the text and type filters are shared by every instance in the process. textFilter
     * must stay non-null because computeSearchMode calls length() on it.
     */
    public static String textFilter = "";
    /**
     * Index into filterNames; 0 means no type filter.
     */
    public static int filterIndex = 0;
    
    boolean landscape;
    /**
     * Set from isTablet() and passed to every list fragment that applyFilter creates.
     */
    boolean useCache;
    /**
     * Rebound by updateToolbar to whichever toolbar copy is visible, so they change when the
     * orientation changes.
     */
    View searchButton;
    EditText searchEditText;
    /**
     * One button per filter name, each tagged with its Integer index.
     */
    ArrayList<DashboardButton> filterItems;

    Button logoutButton;
    Button reloadButton;

    // Moves tokens kept in the default preferences into the "CLOUD" preferences.
    private void migrateTokens() {

        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String accessToken = oldPrefs.getString("google_drive_access_token", null);
        String refreshToken = oldPrefs.getString("google_drive_refresh_token", null);
        
        // Tokens are moved only as a pair; if just one of them exists, both preferences stay as
        // they are.
        if (accessToken != null && refreshToken != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putString("google_drive_access_token", accessToken);
            prefsEditor.putString("google_drive_refresh_token", refreshToken);
            // commit() writes synchronously, so the loadTokens call that follows in
            // onActivityCreated already sees the moved tokens.
            prefsEditor.commit();
            
            // The old keys are removed only after the new ones have been written.
            SharedPreferences.Editor oldPrefsEditor = oldPrefs.edit();
            oldPrefsEditor.remove("google_drive_refresh_token");
            oldPrefsEditor.remove("google_drive_access_token");
            oldPrefsEditor.commit();
        }

    }

    /**
     * Depth-first walk that enables or disables v and every descendant; it is used to grey out the
     * whole panel while signed out.
     */
    private void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setEnabledRecursive(child, enabled);
            }
        }
    }

    // 1 when a type filter or a text filter is active, else 0.
    private int computeSearchMode() {
        int searchMode = 0;
        // Example: with filterIndex 2 the mode is 1 whatever the text; with filterIndex 0 and
        // textFilter "" it is 0.
        if (filterIndex != 0) {
            searchMode = 1;
        } else if (textFilter.length() != 0) {
            searchMode = 1;
        }
        return searchMode;
    }

    /**
     * Reads both tokens into the fields. The result depends only on the access token, so it is
     * true even when no refresh token is stored.
     */
    private boolean loadTokens() {
        accessToken = prefs.getString("google_drive_access_token", null);
        refreshToken = prefs.getString("google_drive_refresh_token", null);
        return accessToken != null;
    }

    /**
     * Disables the whole panel, then re-enables logoutButton alone and turns it into a sign-in
     * button. This order matters because the recursive disable also reaches logoutButton. Sign-in
     * asks for the read-only Drive scope.
     */
    private void showSignIn() {
        signedIn = false;
        setEnabledRecursive(rootView, false);
        logoutButton.setEnabled(true);
        logoutButton.setText(R.string.sign_in_with_google);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAuthHelper.startSignIn(
                    FragmentDetailsGDrive.this,
                    "https://www.googleapis.com/auth/drive.readonly"
                );
            }
        });
    }

    /**
     * Enables the panel and turns the button into a logout button. When reload is true, the list
     * is rebuilt at once with the tokens now in the fields.
     */
    private void showLogout(boolean reload) {
        signedIn = true;
        setEnabledRecursive(rootView, true);
        logoutButton.setText(R.string.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout switches the UI first, clears the fields and the stored tokens, then
                // rebuilds the list with null tokens while keeping both current filters.
                showSignIn();
                refreshToken = null;
                accessToken = null;
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.remove("google_drive_refresh_token");
                prefsEditor.remove("google_drive_access_token");
                prefsEditor.commit();
                applyFilter(-1, null);
            }
        });
        if (reload) {
            applyFilter(-1, null);
        }
    }

    /**
     * Consumes both the down and up events of Enter but clicks only on ACTION_UP, so one key press
     * runs one search.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.performClick();
                }
                return true;
            }
            return false;
        }
        
    };
    
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The IME search action runs the same path as tapping the search button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchButton.performClick();
                return true;
            }
            return false;
        };
        
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Hiding the keyboard is best effort; any failure is logged, and the search still
            // runs.
            try {
                View focus = getView().findFocus();
                if (focus != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) 
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
            }
            // Passing -1 keeps the type filter and replaces only the text filter with the typed
            // text.
            applyFilter(-1, searchEditText.getText().toString());
        }
        
    };

    public void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.choose_filter);
        // which is the position in filterNames, so it doubles as the new filter index.
        builder.setItems(filterNames, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                applyFilter(which, null);
            }
        });
        builder.show();
    }

    /**
     * Both captions are filled every time but are visible only when searchMode is 1.
     */
    private void updateFilterCaption(int searchMode) {
        TextView textFilterView = (TextView)rootView.findViewById(R.id.files_caption_textfilter);
        textFilterView.setText(textFilter);
        TextView filterView = (TextView)rootView.findViewById(R.id.files_caption_filter);
        filterView.setText(filterNames[filterIndex]);
        if (searchMode == 1) {
            filterView.setVisibility(View.VISIBLE);
            textFilterView.setVisibility(View.VISIBLE);
        } else {
            filterView.setVisibility(View.GONE);
            textFilterView.setVisibility(View.GONE);
        }
    }

    private void updateToolbar(int orientation) {
        View toolbar = rootView.findViewById(R.id.files_toolbar_v);
        View toolbar2 = rootView.findViewById(R.id.files_toolbar_h);
        // The vertical toolbar (_v) is shown in landscape and the horizontal one (_h) in portrait.
        landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
                toolbar.setVisibility(View.VISIBLE);
                toolbar2.setVisibility(View.GONE);
        } else {
                toolbar.setVisibility(View.GONE);
                toolbar2.setVisibility(View.VISIBLE);
        }
        searchButton = rootView.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
        searchButton.setOnClickListener(searchClickListener);
        searchEditText = (EditText) rootView.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h );
        // The new edit text takes the shared textFilter, so a query survives rotation.
        searchEditText.setText(textFilter);
        searchEditText.setOnEditorActionListener(editorActionListener);
        searchEditText.setOnKeyListener(keyListener);
        searchEditText.clearFocus();
        // Focus moves to a placeholder view so the search field does not grab focus or bring up
        // the keyboard.
        rootView.findViewById(R.id.tmp_focus).requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container, no view is built.
        if (container == null) return null;
        useCache = isTablet();
        rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        View toolbar = rootView.findViewById(R.id.files_toolbar_v);
        View toolbar2 = rootView.findViewById(R.id.files_toolbar_h);

        // Both toolbars start hidden; updateToolbar in onActivityCreated shows exactly one of
        // them.
        toolbar.setVisibility(View.GONE);
        toolbar2.setVisibility(View.GONE);
        logoutButton = (Button)rootView.findViewById(R.id.button_cloud_storage_logout);
        logoutButton.setBackgroundResource(R.drawable.btn_google_signin_light);

        reloadButton = (Button)rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (explorerFragment != null) {
                    explorerFragment.refreshList(true);
                }
            }
        });
        
        View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        filterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        filterItems = new ArrayList<>();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // LinearLayout margins are given in pixels.
        params.setMargins(10, 4, 10, 4);

        View.OnClickListener filterClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag set in the loop below is the filter index.
                applyFilter((Integer)v.getTag(), null);
            }
        };
        filterNames = getResources().getStringArray(R.array.file_filters);
        LinearLayout filtersLayout = (LinearLayout)rootView.findViewById(R.id.files_toolbar_filters_holder);
        for (int i = 0; i < filterNames.length; i++) {
            DashboardButton filterItem = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device" );
            filterItem.setLayoutParams(params);
            filtersLayout.addView(filterItem);
            filterItems.add(filterItem);
            filterItem.setTag(i);
            filterItem.setOnClickListener(filterClickListener);
        }

        // Restores the filters from the keys written in onSaveInstanceState, then checks the
        // matching button and updates the toolbar label to match.
        if (savedInstanceState != null) {
            filterIndex = savedInstanceState.getInt("cur_files_filter");
            textFilter = savedInstanceState.getString("cur_files_text_filter");
            ((DashboardButton)filtersLayout.findViewWithTag(filterIndex)).setChecked(true);
            ((TextView)filterButton.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterIndex]);
        }

        // Back is handled here only when the list is a FragmentExplorerDeviceGDrive that is not at
        // its root; otherwise false lets the activity handle it.
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (explorerFragment instanceof FragmentExplorerDeviceGDrive) {
                        FragmentExplorerDeviceGDrive deviceFragment = (FragmentExplorerDeviceGDrive)explorerFragment;
                        if (!deviceFragment.isAtRoot()) {
                            return deviceFragment.handleBack();
                        }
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
        // Reconciles the displayed state with the stored tokens. Example: signed in but tokens
        // since removed leads to the sign-in state and a rebuilt list; signed out but tokens now
        // present leads to the logout state and a reloaded list.
        if (signedIn) {
            if (!loadTokens()) {
                showSignIn();
                applyFilter(-1, null);
            }
        } else {
            if (loadTokens()) {
                showLogout(true);
                applyFilter(-1, null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tokens are saved here under their own keys, but on restore onActivityCreated reads them
        // back from preferences through loadTokens.
        outState.putString("access_token", accessToken);
        outState.putString("refresh_token", refreshToken);
        outState.putInt("cur_files_filter", filterIndex);
        outState.putString("cur_files_text_filter", textFilter);
    }

    @Override
    public void clear(){
        // Loading is cancelled before the list fragment is handled; an exception from ft.commit() is
        // logged, not rethrown.
        Fragment list = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (list != null){
            if(list instanceof FragmentExplorerGDrive){
                ((FragmentExplorerGDrive)list).cancelLoading();
            }
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            // No transition animation is used when the list is only being removed.
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.remove(list);
            try {
                ft.commit();
            } catch (Exception ex) {
                AnalyticsTracker.logError(ex);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the toolbar and search views when the configuration change is delivered to the
        // fragment.
        updateToolbar(newConfig.orientation);
    }

    public void setReloadEnabled(boolean enabled) {
        // The button exists only after onCreateView and should be touched only while the fragment
        // is attached.
        if (reloadButton != null && isAdded()) {
            reloadButton.setEnabled(enabled);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // applyFilter returns early while activity is null, so no list is built before this
        // assignment.
        activity = (BaseActivity)getActivity();

        updateToolbar(getResources().getConfiguration().orientation);

        // prefs must be assigned before migrateTokens and loadTokens, which both use it.
        prefs = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
        migrateTokens();
        if (loadTokens()) {
            // After a restore the list is not rebuilt, because the child manager restores the
            // previous list fragment, which is picked up below.
            showLogout(savedInstanceState == null ? true : false);
        } else {
            showSignIn();
        }


        if (savedInstanceState != null) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            if (fragment != null) {
                if (fragment instanceof FragmentExplorerGDrive) {
                    explorerFragment = (FragmentExplorerGDrive)fragment;
                }
            }
        }

    }

    public void applyFilter(int newFilterIndex, String newTextFilter) {
        // Calls that arrive before attachment, after detachment, or while the activity is
        // finishing do nothing.
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }
        // A negative index or a null text keeps the current value; for example, applyFilter(-1,
        // "abc") keeps the type filter and sets the text to "abc".
        if (newFilterIndex >= 0) {
            filterIndex = newFilterIndex;
        }
        if (newTextFilter != null) {
            textFilter = newTextFilter;
        }

        // Keeps the search field in sync when the filter changes from a button or the dialog.
        searchEditText.setText(textFilter);

        TextView filterTextView = (TextView)rootView.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text);
        filterTextView.setText(filterNames[filterIndex]);

        for (DashboardButton filterItem : filterItems) {
            // Checks only the button whose tag equals filterIndex and unchecks all the others.
            filterItem.setChecked((Integer)filterItem.getTag() == filterIndex);
        }

        int searchMode = computeSearchMode();
        updateFilterCaption(searchMode);

        // The old list's loading is cancelled before it is replaced.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (fragment instanceof FragmentExplorerGDrive) {
            ((FragmentExplorerGDrive)fragment).cancelLoading();
        }
        // A fresh list fragment is created on every call. Its tokens are null while signed out.
        explorerFragment = FragmentExplorerGDrive.newInstance(searchMode, accessToken, refreshToken, useCache);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.files_cloud_storage_list, explorerFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the helper accepts the result, a progress indicator is shown; the callback hides it
        // and switches to the logout state after it stores the new token pair.
        if (GoogleAuthHelper.handleActivityResult(requestCode, data, activity, new GoogleAuthHelper.AuthCallback() {
            @Override
            public void onResult(Pair<String, String> result) {
                if (result != null) {
                    accessToken = result.first;
                    refreshToken = result.second;
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString("google_drive_refresh_token", refreshToken);
                    prefsEditor.putString("google_drive_access_token", accessToken);
                    // apply() writes asynchronously, while the fields are already updated for
                    // immediate use.
                    prefsEditor.apply();
                    activity.hideProgress();
                    showLogout(true);
                }
            }
        })) {
            activity.showProcessing();
        }
    }

    /**
     * Replaces only the access token in the field and in preferences; the refresh token stays as
     * it is.
     */
    public void saveAccessToken(String accessToken) {
        this.accessToken = accessToken;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("google_drive_access_token", this.accessToken);
        prefsEditor.apply();
    }
}
