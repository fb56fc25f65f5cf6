/*
 * Shows a Facebook-only dashboard with a single "fb_albums" button, built by reloadButtons in
 * onCreateView. A tap goes to openItem. Without a live access token, openItem simulates a tap on
 * the SDK login button, which asks for user_photos. With a token, it fills the details pane in
 * two-pane layouts or starts ActivityDetails. onActivityCreated sets detailsVisible and restores
 * currentType but opens nothing until a button is tapped.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.files.DisplayUtils;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;

public class FragmentDashboardFacebook extends Fragment {

    /**
     * The view from this instance's most recent onCreateView.
     */
    private ViewGroup rootView;
    boolean isTablet;
    /**
     * Refilled by reloadButtons; openItem and onConfigurationChanged uncheck every entry except
     * the selected one.
     */
    ArrayList<DashboardButton> buttons;
    String currentType;
    /**
     * Set in onActivityCreated from the host's R.id.details frame being present and visible.
     */
    boolean detailsVisible;
    private ActivityFacebook facebookActivity;

    /**
     * Logged in means a current access token exists and has not expired.
     */
    private boolean isFacebookLoggedIn() {
        com.facebook.AccessToken accessToken = com.facebook.AccessToken
                .getCurrentAccessToken();

        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * Adds the button to both the given container and buttons, so the later listener loop reaches
     * it. This constructor takes no position argument.
     */
    private void addAlbumButton(String id, ViewGroup rootView, int iconRes, int stringRes) {
        DashboardButton button = new DashboardButton(getActivity(), iconRes, getResources().getString(stringRes), null);
        button.setTag(id);
        if (!isTablet) {
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        rootView.addView(button);
        buttons.add(button);
    }

    /**
     * Starts the SDK login flow by simulating a tap on the layout's login button. It needs
     * rootView from onCreateView.
     */
    private void triggerLogin() {
        LoginButton loginButton = (LoginButton) rootView.findViewById(R.id.fb_login_button);
        loginButton.performClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_facebook_dashboard, container, false);       
        
        facebookActivity = (ActivityFacebook) getActivity();
        isTablet = DisplayUtils.isLargeScreen(facebookActivity);
        
        LoginButton loginButton = (LoginButton) rootView.findViewById(R.id.fb_login_button);
        // Login asks for user_photos, which the albums source reads.
        loginButton.setPermissions("user_photos");
        
        reloadButtons();
        
        return rootView;
    }
       
    @Override
    public void onResume() {
        super.onResume();
        // Fetches the host again when no reference was kept yet.
        if (facebookActivity == null) {
            facebookActivity = (ActivityFacebook) getActivity();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the type even when it is null; onActivityCreated turns a null type into "splash"
        // for two-pane layouts.
        outState.putString("curType", currentType);
    }    
    
    /**
     * Clears the holder and adds the single album button with its listener. On phones it also
     * removes any details fragment left in R.id.details, logging any failure.
     */
    public void reloadButtons() {
        buttons = new ArrayList<DashboardButton>();
        ViewGroup container = rootView.findViewById(R.id.btn_holder);
        container.removeAllViews();

        addAlbumButton("fb_albums", container, R.drawable.icon_facebook_gallery, R.string.albums);
        
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem((String) v.getTag());
            }
        };
        
        for (View button : buttons) {
            button.setOnClickListener(itemClickListener);
        }
        
        if (!isTablet) {
            FragmentDetails details = (FragmentDetails) getParentFragmentManager().findFragmentById(R.id.details);
            if (details != null) {
                try {
                    details.clear();
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    ft.remove(details);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }
    }
    
    /**
     * Without a valid token it only starts login: currentType is unchanged, and the tap is not
     * repeated once login ends. With a token it follows the same pane-or-activity routing as the
     * main dashboard.
     */
    void openItem(String type) {
        if (!isFacebookLoggedIn()) {
            triggerLogin();
        } else {
            currentType = type;

            if (detailsVisible) {
                if (currentType != null && !"splash".equals(currentType)) {
                    DashboardButton selected = (DashboardButton) rootView.findViewWithTag(currentType);
                    selected.setChecked(true);
                    for (DashboardButton button : buttons) {
                        if (selected != button) {
                            button.setChecked(false);
                        }
                    }
                }

                FragmentDetails details = (FragmentDetails) getParentFragmentManager().findFragmentById(R.id.details);
                // Replaces the pane only when it shows a different type. getType2 returns "" for a
                // fragment without arguments, so that one is always replaced.
                if (details == null || !currentType.equals(details.getType2())) {
                    if (details != null) {
                        details.clear();
                    }
                    details = FragmentDetails.newInstance(currentType, isTablet);
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    ft.replace(R.id.details, details);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            } else {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityDetails.class);
                intent.putExtra("type", currentType);
                startActivity(intent);
            }
        }
    }

    /**
     * reloadButtons makes new button views, so on tablets the checked button is restored from
     * currentType.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        reloadButtons();

        if (isTablet) {
            if (currentType != null && !"splash".equals(currentType)) {
                DashboardButton selected = (DashboardButton) rootView.findViewWithTag(currentType);
                selected.setChecked(true);
                for (DashboardButton button : buttons) {
                    if (selected != button) {
                        button.setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Sets the layout mode and restores the saved type. A null type becomes "splash" only in
        // two-pane layouts.
        super.onActivityCreated(savedInstanceState);
        
        View detailsFrame = getActivity().findViewById(R.id.details);
        detailsVisible = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;        

        if (savedInstanceState != null) {
            currentType = savedInstanceState.getString("curType"); 
        }
        
        if (detailsVisible && currentType == null) {
            currentType = "splash";
        }
        
    }    

}
