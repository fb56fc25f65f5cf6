/*
 * Lists printers reachable through a remote business print account and lets the user sign in, sign
 * up, log out and pick a printer to install. onActivityCreated reads credentials from default
 * shared preferences, falling back to the app component's remote account values. connect() then
 * starts a business search through the app's driver installer, passing the static PrinterCallback.
 * That callback turns listener events into numbered messages for handler2. handler2 fills the
 * printer list, saves credentials on success, clears them on failure and fills the sign-up group
 * spinner. onCreateView must run before onActivityCreated, which uses rootView2 and listView2.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.files.DisplayUtils;
import app.files.HandlerOperationListener;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;

import app.log.AnalyticsTracker;

import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrinterDriver;
import app.print.PrinterEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.attrs.FeatureFlags;

public class FragmentPrinterDetailsBusiness extends FragmentPrinterDetails {
    /**
     * List from the business layout; onCreateView wires its click listeners and onActivityCreated
     * sets its adapter.
     */
    protected ListView listView2;

    /**
     * App component that supplies the default remote username and password; set in
     * onActivityCreated, so it is null before then.
     */
    private FeatureFlags account;

    private View rootView2;
    private SharedPreferences prefs;
    private Button refreshButton;
    private Button accountsButton;
    private String username;
    private String password;
    private String server;
    private boolean useSsl;
    /**
     * Static, so it is shared by all instances; each onCreateView replaces it with one bound to
     * that instance's handler2.
     */
    public static PrinterCallback callback;
    /**
     * Settings map from the last onSettingsLoaded; after message 11 removes the two flag entries,
     * its keys are group ids and its values are the names shown in the spinner.
     */
    private Map groupsMap;
    /**
     * Belongs to the most recently built sign-up dialog; message 11 fills it.
     */
    private Spinner groupSpinner;
    private EditText serverField;
    /**
     * Set by signUp so that the success message 2 runs connect() with the new account instead of
     * showing the empty-list dialog.
     */
    private boolean busy = false;

    /**
     * Matches the whole string against Android's WEB_URL pattern; the sign-up dialog uses it to
     * decide whether the typed server replaces the default address.
     */
    public static boolean isValidUrl(String url) {
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * With either credential empty, opens the login dialog instead of searching, so sign-in always
     * comes before a search.
     */
    private void connect() {
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showLoginDialog();
        } else {
            boolean isHttps;
            if (!useSsl && (server == null || !server.toLowerCase().startsWith("https://"))) {
                isHttps = false;
            } else {
                isHttps = true;
            }
            useSsl = isHttps;

            // The progress indicator shown here is hidden by handler2 on message 2 or 11.
            hostActivity.showProgress(getResources().getString(R.string.processing));
            ((App) requireContext().getApplicationContext()).getDriverInstaller().startBusinessSearchDefault(username, password, server, useSsl, callback);
        }
    }

    /**
     * Falls back to the account's credentials in memory and removes all four stored keys, so the
     * next onActivityCreated also starts from the account defaults.
     */
    private void resetCredentials() {
        username = account.getRemoteUsername();
        password = account.getRemotePassword();
        server = null;
        useSsl = false;

        prefs.edit()
                .remove("BusinessUsername")
                .remove("BusinessPassword")
                .remove("BusinessServer")
                .remove("BusinessUseSSL")
                .apply();
    }

    /**
     * Puts the UI in the signed-out state: the refresh button reads Refresh if the account has a
     * remote username and Sign up otherwise, and the accounts button opens the login dialog.
     */
    private void setupSignInButton() {
        if (account.getRemoteUsername() != null)
            setupRefreshButton();
        else setupSignUpButton();

        accountsButton.setText(R.string.sign_in);
        accountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });
    }

    /**
     * Puts the UI in the signed-in state; logging out restores the sign-in buttons, empties the
     * shown list and the callback's last received list, and then resets the credentials.
     */
    private void setupLogoutButton() {
        setupRefreshButton();

        accountsButton.setText(R.string.logout);
        accountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupSignInButton();

                clearPrinters();
                callback.groupsReceived.clear();
                adapter.notifyDataSetChanged();

                resetCredentials();
            }
        });
    }

    private void setupRefreshButton() {
        refreshButton.setEnabled(true);
        refreshButton.setText(R.string.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connect();
            }
        });
    }

    private void setupSignUpButton() {
        refreshButton.setEnabled(true);

        refreshButton.setText(R.string.sign_up);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignUpDialog();
            }
        });
    }

    private void showLoginDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_fragment_auth_business, null);

        final EditText name = (EditText) dialogView.findViewById(R.id.auth_login);
        final EditText password = (EditText) dialogView.findViewById(R.id.auth_password);
        final EditText server = (EditText) dialogView.findViewById(R.id.auth_server);
        final CheckBox ssl = (CheckBox) dialogView.findViewById(R.id.checkbox_ssl);
        server.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().toLowerCase().startsWith("https://"))
                    ssl.setVisibility(View.GONE);
                else
                    ssl.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        username = name.getText().toString();
                        // Qualified with the outer instance because the local EditTexts named
                        // password and server shadow the fields.
                        FragmentPrinterDetailsBusiness.this.password = password.getText().toString();
                        FragmentPrinterDetailsBusiness.this.server = server.getText().toString();
                        useSsl = ssl.isChecked();

                        connect();
                        // The logout state is set right away, before the search reports back; a
                        // failure message 3 switches back to the sign-in buttons.
                        setupLogoutButton();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Does nothing in wizard mode or while the fragment is not visible, so the message only shows
     * on the visible standalone screen.
     */
    private void showNoPrintersDialog() {
        if (isWizard())
            return;

        if (!isVisible()) {
            return;
        }

        new AlertDialog.Builder(hostActivity)
                .setMessage(R.string.no_printers_were_found)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * Builds the sign-up dialog. Each change to the server text starts a network search with the
     * current SSL box state, and the resulting onSettingsLoaded posts message 11, which fills the
     * group spinner.
     */
    private void showSignUpDialog() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View dialogView = layoutInflater.inflate(R.layout.dialog_fragment_business_signup, null);

        final EditText name = (EditText) dialogView.findViewById(R.id.auth_name);
        final EditText password = (EditText) dialogView.findViewById(R.id.auth_password);
        serverField = (EditText) dialogView.findViewById(R.id.auth_server);
        groupSpinner = (Spinner) dialogView.findViewById(R.id.auth_groups);
        final CheckBox ssl = (CheckBox) dialogView.findViewById(R.id.checkbox_ssl);

        groupSpinner.setEnabled(true);

        serverField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().toLowerCase().startsWith("https://"))
                    ssl.setVisibility(View.GONE);
                else
                    ssl.setVisibility(View.VISIBLE);

                ((App) requireContext().getApplicationContext()).getDriverInstaller().startNetworkSearchDefaultAsync(String.valueOf(s), ssl.isChecked(), callback);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final EditText mail = (EditText) dialogView.findViewById(R.id.auth_email);
        final EditText nick = (EditText) dialogView.findViewById(R.id.auth_nick);
        final EditText phone = (EditText) dialogView.findViewById(R.id.auth_phone);
        final EditText country = (EditText) dialogView.findViewById(R.id.auth_country);
        final EditText zip = (EditText) dialogView.findViewById(R.id.auth_zip);
        final EditText address = (EditText) dialogView.findViewById(R.id.auth_address);
        final EditText state = (EditText) dialogView.findViewById(R.id.auth_state);
        final EditText city = (EditText) dialogView.findViewById(R.id.auth_city);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        String nameString = name.getText().toString();
                        String passString = password.getText().toString();
                        String server = serverField.getText().toString();
                        String nickString = nick.getText().toString();
                        String mailString = mail.getText().toString();
                        String phoneString = phone.getText().toString();
                        String countryString = country.getText().toString();
                        String zipString = zip.getText().toString();
                        String addressString = address.getText().toString();
                        String stateString = state.getText().toString();
                        String cityString = city.getText().toString();
                        String group = "";
                        boolean ssl2 = ssl.isChecked();

                        // Default service address, used when the server field is empty or does not
                        // pass isValidUrl.
                        String serverAddress = "https://server.business.example/paService.asmx";
                        // This local value, not the checkbox, is the ssl flag passed to signUp;
                        // the checkbox (ssl2) only rewrites the address scheme below.
                        boolean ssl = false;
                        if (server != null && !server.equals("")) {
                            if (!isValidUrl(server)) {
                                ssl = true;
                                serverAddress = "https://server.business.example/paService.asmx";
                            } else {
                                ssl = false;
                                serverAddress = server.toLowerCase();
                                if (!serverAddress.startsWith("http://") && !serverAddress.startsWith("https://")) {
                                    serverAddress = ("http://" + serverAddress);
                                }
                                if (!serverAddress.endsWith("/paservice.asmx")) {
                                    serverAddress += "/paservice.asmx";
                                }
                            }
                        }

                        if (ssl2) {
                            serverAddress = serverAddress.replace("http://", "https://");
                        }

                        // Finds the spinner's selected label among the map values and uses that
                        // entry's key as the group id; if several entries match, the last one
                        // wins, and the group stays empty when the spinner has no items.
                        if (groupSpinner != null && groupSpinner.getAdapter() != null && groupSpinner.getAdapter().getCount() > 0) {
                            for (Object o : groupsMap.entrySet()) {
                                if (groupSpinner.getSelectedItem().equals(((Map.Entry) o).getValue())) {
                                    group = String.valueOf(((Map.Entry) o).getKey());
                                }
                            }
                        }
                        signUp(nameString, passString, serverAddress, ssl, mailString, group, nickString, phoneString, countryString, zipString, addressString, stateString, cityString);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                })
                .create()
                .show();
    }

    /**
     * Returns silently once the fragment is detached; otherwise shows progress, stores the email
     * as username together with the password and server, and starts remote registration with the
     * shared callback.
     */
    private void signUp(String name, String pass, String server, boolean ssl, String mailString, String group, String nick,
                        String phoneString, String countryString, String zipString, String addressString, String stateString, String cityString) {
        if (getContext() == null) {
            return;
        }

        if (name == null || pass == null) {
            showSignUpDialog();
        } else {
            // Tells message 2 to follow a successful registration with connect() using these
            // stored credentials.
            busy = true;
            hostActivity.showProgress(getResources().getString(R.string.processing));
            username = mailString;
            password = pass;
            // Only the server is stored; useSsl keeps its earlier value, and connect() derives
            // HTTPS from the server prefix.
            this.server = server;

            ((App) requireContext().getApplicationContext()).getDriverInstaller().startRemotePrint(name, pass, server, ssl, mailString, group, nick, phoneString, countryString, zipString, addressString, stateString, cityString, this.callback);
        }
    }

    /**
     * Returns null without inflating when there is no container, which leaves rootView2 and
     * listView2 unset. Wizard mode uses the bottom refresh button and shows the account and bottom
     * panels in place of the top panel.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (container == null) {
            return null;
        }

        rootView2 = inflater.inflate(R.layout.fragment_printer_details_business, container, false);

        listView2 = (ListView) rootView2.findViewById(android.R.id.list);
        listView2.setOnItemClickListener(itemClickListener2);
        listView2.setOnItemLongClickListener(itemLongClickListener);

        wizardMode = isWizard();
        if (wizardMode) {
            refreshButton = (Button) rootView2.findViewById(R.id.button_refresh_bottom);
            rootView2.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
            rootView2.findViewById(R.id.top_panel).setVisibility(View.GONE);
            rootView2.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        } else {
            refreshButton = (Button) rootView2.findViewById(R.id.button_refresh);
        }

        // Rebinds the shared static callback so that search events go to this instance's handler.
        callback = new PrinterCallback(handler2);

        return rootView2;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the static callback only if it still points to this instance's handler, so a
        // newer instance's callback is kept.
        if (callback != null && callback.handler == handler2) {
            callback = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because && binds tighter than ||, this prompts when in wizard mode with no username, or
        // in any mode when the password is empty.
        if (wizardMode && TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showLoginDialog();
        }
    }

    /**
     * Stores the chosen printer and its first package in ActivityPrinter's static fields, then
     * starts a background setup that reports to driverInstaller; any exception is logged and the
     * list is still refreshed.
     */
    @Override
    public void onPrinterClick(ListView listView, View v, int position, long id){
        ActivityPrinter.selectedPrinter = printers.get(position);
        ActivityPrinter.pendingSelection = (LibraryPack) ActivityPrinter.selectedPrinter.getPackages().get(0);

        try {
            hostActivity.showProgress(getResources().getString(R.string.processing));
            ((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, null, ActivityPrinter.pendingSelection, false, driverInstaller);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hostActivity and account must be set before the preference reads below, which use the
        // account values as defaults.
        hostActivity = (BaseActivity) getActivity();
        account = ((App)requireContext().getApplicationContext()).getAppComponent();

        prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        username = prefs.getString("BusinessUsername", account.getRemoteUsername());
        password = prefs.getString("BusinessPassword", account.getRemotePassword());
        server = prefs.getString("BusinessServer", null);
        useSsl = prefs.getBoolean("BusinessUseSSL", false);

        ((TextView) rootView2.findViewById(R.id.text_account)).setText(username);

        accountsButton = (Button) rootView2.findViewById(R.id.button_accounts);
        // The accounts button is hidden when the app component already provides a remote username.
        accountsButton.setVisibility(account.getRemoteUsername() != null ? View.GONE : View.VISIBLE);

        // Setup results from onPrinterClick go to the inherited messageHandler through this
        // listener.
        driverInstaller = new HandlerOperationListener(messageHandler);

        // The existing list and adapter are kept only on a restore where both still exist;
        // otherwise a new empty list is created.
        if (savedInstanceState == null || adapter == null || printers == null) {
            printers = new ArrayList<>();
            adapter = new PrinterListAdapter(hostActivity, printers);
        }
        listView2.setAdapter(adapter);

        // With stored or default credentials present, the fragment starts in the logged-in state
        // and searches at once.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            setupLogoutButton();
            connect();
        } else {
            setupSignInButton();
        }
    }

    /**
     * Long clicks on a printer do nothing on this screen.
     */
    @Override
    protected void onPrinterLongClick(int position) {

    }

    /**
     * Forwards list taps to onPrinterClick.
     */
    protected final AdapterView.OnItemClickListener itemClickListener2 = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
            onPrinterClick((ListView) listView, v, position, id);
        }
    };

    // 0: printers found, 1: search started, 2: signed in, 3: failed, 10: busy, 11: server settings loaded
    private Handler handler2 = new Handler() {

        // Messages arrive from PrinterCallback; any that come after the fragment is detached are
        // dropped.
        @Override
        public void handleMessage(Message message) {

            if(getContext() == null){
                return;
            }

            switch (message.what) {
            case 0:
                try {
                    clearPrinters();
                    // Replaces the list contents with the found printers; in wizard mode
                    // DisplayUtils.fitListViewHeight runs on the list 100 ms later.
                    printers.addAll((List<PrinterDriver>)message.obj);
                    adapter.notifyDataSetChanged();
                    if(wizardMode) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DisplayUtils.fitListViewHeight((ListView)rootView2.findViewById(android.R.id.list));
                            }
                        }, 100);
                    }
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
                break;
            case 1:
                try {
                    // A new search empties the list before any results arrive.
                    clearPrinters();
                    adapter.notifyDataSetChanged();
                    if(wizardMode) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DisplayUtils.fitListViewHeight((ListView)rootView2.findViewById(android.R.id.list));
                            }
                        }, 100);
                    }
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
                break;
            case 2:
                try {
                    // Saves the credentials now in the fields, so later launches reconnect without
                    // the dialog.
                    prefs.edit()
                            .putString("BusinessUsername", username)
                            .putString("BusinessPassword", password)
                            .putString("BusinessServer", server)
                            .putBoolean("BusinessUseSSL", useSsl)
                            .apply();

                    hostActivity.hideProgress();

                    setupLogoutButton();

                    // After a registration, busy is set, so the new account is searched at once;
                    // after an ordinary search an empty list shows the no-printers dialog.
                    if (busy) {
                        busy = false;

                        connect();
                    } else {
                        busy = false;

                        if (printers.size() == 0) {
                            showNoPrintersDialog();
                        }
                    }
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
                busy = false;
                break;
            case 3:
                // On failure the stored credentials are wiped and the buttons revert before the
                // host activity shows the error status.
                busy = false;

                try {
                    resetCredentials();
                    setupSignInButton();
                    hostActivity.handleResultError((OperationStatus) message.obj);
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
                break;
            case 10:
                hostActivity.showProgress(getResources().getString(R.string.processing));
                break;
            case 11:
                groupsMap = (Map) message.obj;
                // Boolean.valueOf is true only for the text "true" in any letter case; a missing
                // key becomes "null", which is false, and the spinner is then left as it was.
                Boolean allowReg = Boolean.valueOf(String.valueOf(groupsMap.get("allow-registration")));
                if (allowReg) {
                    groupSpinner.setEnabled(true);
                    // Both flag entries are removed so that only group entries fill the spinner
                    // and the later lookup by value.
                    groupsMap.remove("allow-registration");
                    groupsMap.remove("allow-ssl");
                    Set keys = groupsMap.keySet();
                    int a = 0;
                    String[] names = new String[keys.size()];
                    Iterator iterator = keys.iterator();
                    while (iterator.hasNext()) {
                        // Names follow the key set's iteration order; the spinner shows them in
                        // that order.
                        names[a] = String.valueOf(groupsMap.get(iterator.next()));
                        a++;
                    }
                    ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(hostActivity, android.R.layout.simple_spinner_item, names);
                    groupSpinner.setAdapter(spinnerArrayAdapter);
                }
                // Progress is hidden whether or not registration is allowed.
                hostActivity.hideProgress();
                break;
            }
        }
    };

    /**
     * Turns driver-installer events into messages on the given handler: 0 with the printer list, 1
     * on search start, 2 for an OK result, 3 with any other status and 11 with the settings map.
     */
    public static class PrinterCallback implements PrinterEventListener {
        private Handler handler;

        /**
         * Holds the last list passed to printerFound; logout clears it.
         */
        private List<PrinterDriver> groupsReceived = new ArrayList<>();

        public PrinterCallback(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onResult(OperationStatus operationStatus) {
            if (operationStatus == OperationStatus.OK) {
                handler.sendEmptyMessage(2);
            } else {
                Message message2 = new Message();
                message2.what = 3;
                message2.obj = operationStatus;
                handler.sendMessage(message2);
            }
        }

        @Override
        public void start() {
            handler.sendEmptyMessage(1);
        }

        @Override
        public void printerFound(List<PrinterDriver> printers) {
            this.groupsReceived = printers;
            Message message = new Message();
            message.what = 0;
            message.obj = printers;
            handler.sendMessage(message);
        }

        @Override
        public void onError(String s) {

        }

        @Override
        public void onSettingsLoaded(Map map) {
            Message message = new Message();
            message.what = 11;
            message.obj = map;
            handler.sendMessage(message);
        }
    }
}
