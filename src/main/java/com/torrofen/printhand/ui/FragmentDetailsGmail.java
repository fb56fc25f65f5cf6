/*
 * Lists Gmail conversation threads for the stored account, filtered by a label the user picks.
 * When the activity is created it builds the list, footer and adapter, then shows either a sign-in
 * button or, if a refresh token is stored, starts reconnecting on a background thread.
 * Reconnecting makes sure an access token exists, fetches and localizes the labels, orders them
 * for the picker, then loads conversations for the first label. The shared loaderThread field
 * holds the current background job, and each worker clears it only if the field still holds that
 * worker. Tapping a thread opens ActivityEmailConversation with that thread's details.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.files.GoogleAuthHelper;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.ConversationAdapter;
import com.torrofen.printhand.ui.widget.LabelListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class FragmentDetailsGmail extends FragmentDetails{

    /**
     * Maps Gmail system label ids, plus the local "label_all_mail" key, to string resources;
     * localizeLabelNames uses it to replace their display names.
     */
    private static Map<String,Integer> systemLabelNames;
    /**
     * Keys that come first in the label picker, in this insertion order, ahead of any other
     * labels.
     */
    private static LinkedHashSet<String> preferredLabels;
    static{
        systemLabelNames = new HashMap<String,Integer>();
        systemLabelNames.put("INBOX", R.string.inbox);
        systemLabelNames.put("STARRED", R.string.starred);
        systemLabelNames.put("SENT", R.string.sent);
        systemLabelNames.put("DRAFT", R.string.drafts);
        systemLabelNames.put("label_all_mail", R.string.all_mail);
        systemLabelNames.put("SPAM", R.string.spam);
        systemLabelNames.put("TRASH", R.string.trash);
        systemLabelNames.put("CATEGORY_PERSONAL", R.string.primary);
        systemLabelNames.put("CATEGORY_SOCIAL", R.string.social);
        systemLabelNames.put("CATEGORY_PROMOTIONS", R.string.promotions);
        systemLabelNames.put("CATEGORY_UPDATES", R.string.updates);
        systemLabelNames.put("CATEGORY_FORUMS", R.string.forums);
        systemLabelNames.put("IMPORTANT", R.string.important);
        systemLabelNames.put("UNREAD", R.string.unread);
        preferredLabels = new LinkedHashSet<String>();
        preferredLabels.add("INBOX");
        preferredLabels.add("STARRED");
        preferredLabels.add("UNREAD");
        preferredLabels.add("SENT");
        preferredLabels.add("IMPORTANT");
        preferredLabels.add("label_all_mail");
        preferredLabels.add("CATEGORY_PERSONAL");
        preferredLabels.add("CATEGORY_SOCIAL");
        preferredLabels.add("CATEGORY_PROMOTIONS");
        preferredLabels.add("CATEGORY_UPDATES");
        preferredLabels.add("CATEGORY_FORUMS");
        // A LinkedHashSet keeps an element's first insertion position, so "label_all_mail" stays
        // right after IMPORTANT.
        preferredLabels.add("label_all_mail");
    }

    public Gmail gmailClient;
    public ListView listView;
    BaseActivity activity;
    public TextView footerView;
    private ConversationAdapter adapter;
    private Button accountButton;
    private Button labelButton;
    /**
     * Key into labelNames and labelOrder for the label whose conversations are shown.
     */
    public volatile String currentLabel;
    /**
     * Label id to display name, replaced as a whole once labels load.
     */
    public volatile Map<String, String> labelNames;
    /**
     * Label ids in picker order; dialog item i corresponds to labelOrder.get(i).
     */
    private volatile Vector<String> labelOrder;
    /**
     * The current background job; loaders compare it with themselves before posting results or
     * clearing it.
     */
    public volatile Thread loaderThread;
    /**
     * When nonzero, onResume starts a reconnect; reconnect resets it to 0.
     */
    private int needsReload;

    /**
     * May run on a worker thread through initLabels, so the text and enabled changes are posted to
     * the UI thread.
     */
    private void showLogout() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                accountButton.setText(R.string.logout);
                labelButton.setEnabled(true);
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging out empties the list, restores the sign-in button and clears the stored
                // tokens by saving nulls.
                adapter.clear();
                showSignIn();
                gmailClient.saveTokens(null, null);
            }
        });
    }

    /**
     * Puts the list into a loading state for currentLabel and starts a conversation fetch.
     */
    private void loadSelectedLabel(){
        labelButton.setText(labelNames.get(currentLabel));
        listView.setVisibility(View.VISIBLE);
        footerView.setText(R.string.loading);
        // loadConversations removes the footer after a successful load, so it is added back here
        // only when absent, which avoids a second footer.
        if(listView.getFooterViewsCount() == 0)
            listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        adapter.clear();
        // "label_all_mail" is a key added locally rather than a fetched label id, so it is sent as
        // an empty filter instead of as itself.
        if (currentLabel.equals("label_all_mail")) {
            gmailClient.setLabelFilter(new String[0]);
        } else {
            gmailClient.setLabelFilter(new String[]{currentLabel});
        }
        loadConversations();
    }
    private void showLabelPicker() {
        // Display names are built in labelOrder order so that the dialog position matches the
        // index SingleChoiceInfoListener reads.
        List<String> labelNamesOrdered = new ArrayList<String>();
        for(int i=0; i<labelOrder.size(); i++){
            labelNamesOrdered.add(labelNames.get(labelOrder.get(i)));
        }
        LabelListAdapter adapter = new LabelListAdapter(activity, labelNamesOrdered);
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.labels))
                .setSingleChoiceItems(adapter, -1, new SingleChoiceInfoListener()).show();
    }

    private class SingleChoiceInfoListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int item) {
            String  label = labelOrder.get(item);
            // Picking the label already shown only closes the dialog, with no reload.
            if(!label.equals(currentLabel)){
                currentLabel = label;
                loadSelectedLabel();
            }
            dialog.dismiss();
        }
    }

    /**
     * Runs on a background thread, started by reconnectInBackground or onResume, or from the
     * sign-in result callback. The token is ensured before any label request is made.
     */
    private void reconnect() {
        gmailClient.ensureAccessToken(activity);
        needsReload = 0;
        // The field is cleared before initLabels puts the new label loader into it.
        loaderThread = null;
        initLabels();
    }
    private void initLabels(){
        showLogout();
        loadLabelsInBackground();
    }

    /**
     * Tries up to three times. An auth error refreshes the access token before the next try, and
     * any other Gmail error waits one second. For example, two GmailExceptions followed by a
     * success cost about two seconds of waiting. If all three tries fail, progress is hidden and
     * an error text is shown.
     */
    private void loadLabelsInBackground(){
        loaderThread = new Thread() {
            public void run() {
                boolean success = false;
                for(int i=0; i < 3; i++){
                    // Each catch sets this again, and the success path breaks out first, so the
                    // initial value is never read.
                    boolean authProblem = true;
                    try {
                        final Map<String,String> labels = gmailClient.fetchLabels();
                        // The all-mail entry starts with an empty name; localizeLabelNames then
                        // gives it the all_mail string. This put needs the map from fetchLabels to
                        // accept new entries.
                        labels.put("label_all_mail","");
                        localizeLabelNames(labels);
                        // The labels are posted whether or not this thread is still the current
                        // loaderThread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                onLabelsLoaded(labels);
                            }
                        });
                        success = true;
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        AnalyticsTracker.logError(e);
                        authProblem = true;
                    } catch (Gmail.GmailException e) {
                        AnalyticsTracker.logError(e);
                        authProblem = false;
                    }
                    if (authProblem) {
                        try {
                            gmailClient.refreshAccessToken(activity);
                        } catch (Exception e) {
                            AnalyticsTracker.logError(e);
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            AnalyticsTracker.logError(e);
                        }
                    }
                }
                if(!success){
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            activity.hideProgress();
                            activity.showErrorText(getString(R.string.gmail_error));
                        }
                    });
                }
                // Clears the field only if no newer job has replaced this one.
                if (loaderThread == this)
                    loaderThread = null;
            }
        };
        loaderThread.start();
    }
    /**
     * Only values of keys already in the map are replaced, so the iteration over keySet is not
     * structurally changed. Labels without an entry in systemLabelNames keep their fetched names.
     */
    private void localizeLabelNames(Map<String, String> labels) {
        Set<String> keySet = labels.keySet();
        for(String key: keySet){
            if(systemLabelNames.containsKey(key)){
                labels.put(key, activity.getResources().getString(systemLabelNames.get(key)));
            }
        }
    }

    private void reconnectInBackground() {
        // getResources needs an attached fragment, so progress is shown only when the fragment is
        // added.
        if (isAdded()) {
            activity.showProgress(getResources().getString(R.string.processing));
        }
        loaderThread = new Thread() {
            public void run() {
                reconnect();
            }
        };
        loaderThread.start();
    }
    /**
     * Builds labelOrder from the preferred keys that are present ("label_all_mail" is always
     * included), then adds the remaining keys in the map's iteration order. For example, INBOX,
     * SENT, Work and label_all_mail give INBOX, SENT, label_all_mail, Work. The first entry
     * becomes currentLabel.
     */
    private void onLabelsLoaded(final Map<String,String> labels){
        if(labels.size() != 0){
            labelOrder.clear();
            Set<String> labelKeys = labels.keySet();
            for(String key: preferredLabels){
                if(labelKeys.contains(key) || key.equals("label_all_mail"))
                    labelOrder.add(key);
            }
            Iterator<String> it = labelKeys.iterator();
            while(it.hasNext()){
                String key = it.next();
                if(!preferredLabels.contains(key)){
                    labelOrder.add(key);
                }
            }
            // labelNames is replaced only after labelOrder is rebuilt, so every id in labelOrder
            // has a name.
            labelNames = labels;
            currentLabel = labelOrder.get(0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    labelButton.setText(labelNames.get(currentLabel));
                    labelButton.setEnabled(true);
                    activity.hideProgress();
                    loadSelectedLabel();
                }
            });
        } else {
            // An empty map leaves the previous order and names unchanged and only reports an
            // error.
            Log.d("gmail_error", "no labels loaded");
            loaderThread = null;
            activity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    activity.hideProgress();
                    activity.showErrorText(getString(R.string.gmail_error));
                }
            });
        }
    }

    private void showSignIn() {
        accountButton.setText(R.string.sign_in_with_google);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-in asks only for the read-only Gmail scope; the result comes back through
                // onActivityResult.
                GoogleAuthHelper.startSignIn(FragmentDetailsGmail.this, "https://www.googleapis.com/auth/gmail.readonly");
            }
        });
        // The label picker stays disabled until showLogout enables it.
        labelButton.setEnabled(false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is made, so the view fields stay unset.
        if(container==null){
            return null;
        }
        // Vector and Hashtable are synchronized, since worker threads and the UI thread both use
        // these collections.
        labelOrder = new Vector<>();
        labelNames = new Hashtable<>();
        View view = inflater.inflate(R.layout.fragment_details_emails, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView = (ListView) view.findViewById(android.R.id.list);
        accountButton = (Button) view.findViewById(R.id.button_account) ;
        accountButton.setBackgroundResource(R.drawable.btn_google_signin_light);
        labelButton = (Button) view.findViewById(R.id.button_label);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(needsReload != 0){
            loaderThread = new Thread() {
                public void run() {
                    reconnect();
                }
            };
            loaderThread.start();
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gmailClient = new Gmail(requireContext());
        activity = (BaseActivity) getActivity();
        footerView = new TextView(activity);
        footerView.setTextColor(Color.BLACK);
        footerView.setTextSize(16);
        // Converts 5dp to pixels with rounding. At density 2.0 this gives 10.0 + 0.5 = 10.5, which
        // truncates to 10 px.
        float density = getResources().getDisplayMetrics().density;
        Double dp5InPixels = ((double)(5*density) + 0.5);
        int p = (int)(double)dp5InPixels;
        footerView.setPadding(p, p, p, p);
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        adapter = new ConversationAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                Object tag = view.getTag();
                // The footer view has no tag
                if (tag != null) {
                    Gmail.ThreadSummary thread = (Gmail.ThreadSummary)adapter.getItem(position);
                    Intent intent = new Intent();
                    intent.putExtra("type", FragmentDetailsGmail.this.getType2());
                    intent.putExtra("thread_id", thread.threadId);
                    intent.putExtra("title", thread.subject);
                    intent.putExtra("from", thread.participants);
                    if (thread.date != null) {
                        intent.putExtra("date", thread.date.toString());
                    }
                    // Thread label ids are turned into display names; an id missing from
                    // labelNames becomes a null entry.
                    String[] labels = new String[thread.labelIds.length];
                    for (int i = 0; i<thread.labelIds.length; i++) {
                        labels[i] = labelNames.get(thread.labelIds[i]);
                    }
                    intent.putExtra("labels", labels);
                    intent.putExtra("is_unread", thread.unread);
                    intent.putExtra("is_starred", thread.starred);
                    intent.setClass(activity, ActivityEmailConversation.class);
                    startActivity(intent);
                }
            }
        });

        // A stored refresh token is enough to skip sign-in and reconnect straight away.
        if (gmailClient.hasRefreshToken()) {
            showLogout();
            reconnectInBackground();
        } else {
            showSignIn();
        }
        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLabelPicker();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Processing is shown only when the helper reports that it handled this result. Once
        // tokens arrive, the pair's second element is passed to saveTokens first, and reconnect
        // runs on the callback's thread.
        if(GoogleAuthHelper.handleActivityResult(requestCode, data, activity, new GoogleAuthHelper.AuthCallback() {
            @Override
            public void onResult(Pair<String,String> result) {
                // A null result saves nothing and does not reconnect.
                if (result != null) {
                    gmailClient.saveTokens(result.second, result.first);
                    activity.hideProgress();
                    reconnect();
                }
            }
        })) {
            activity.showProcessing();
        }
    }

    /**
     * Runs on its own thread with the same three-try policy as the label loader: token refresh
     * after an auth error, a one-second pause after other Gmail errors. Starting it replaces
     * loaderThread, which makes any earlier loader stale.
     */
    public void loadConversations() {
        loaderThread = new Thread() {
            public void run() {
                boolean success = false;
                for (int i=0; i<3; i++) {
                    boolean authProblem = true;
                    try {
                        // Lists thread ids (passing 22) under the current label filter, then
                        // fetches summaries for them.
                        String[] ids = gmailClient.listThreadIds(22);
                        final Gmail.ThreadSummary[] summaries = gmailClient.fetchThreadSummaries(ids);
                        // A loader that has been replaced by a newer one drops its results, so a
                        // slow fetch for an old label cannot fill the list for the new one.
                        if (loaderThread == this) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        listView.removeFooterView(footerView);
                                    } catch (Exception ex) {
                                        AnalyticsTracker.logError(ex);
                                    }
                                    listView.setFooterDividersEnabled(true);
                                    // Summaries are added to the adapter, which loadSelectedLabel
                                    // has already cleared. The list is hidden when nothing ends up
                                    // in it.
                                    if (summaries != null) {
                                        for (Gmail.ThreadSummary summary : summaries) {
                                            adapter.add(summary);
                                        }
                                    }
                                    if(adapter.getCount() == 0)
                                        listView.setVisibility(View.GONE);
                                    else
                                        listView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                        success = true;
                        break;
                    } catch (Gmail.GmailAuthException ex) {
                        authProblem = true;
                        AnalyticsTracker.logError(ex);
                    } catch (Gmail.GmailException ex) {
                        authProblem = false;
                        AnalyticsTracker.logError(ex);
                    }
                    if (authProblem) {
                        try {
                            gmailClient.refreshAccessToken(activity);
                        } catch (Exception ex) {
                            AnalyticsTracker.logError(ex);
                        }
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            AnalyticsTracker.logError(ex);
                        }

                    }
                }
                if (!success) {
                    // After three failures the loading footer shows an error, but only if this
                    // loader is still current.
                    if (loaderThread == this) {
                        activity.runOnUiThread(new Runnable(){
                            public void run() {
                                footerView.setText(activity.getResources().getString(R.string.error_loading_conversations));
                            }
                        });
                    }
                }
                if (loaderThread == this)
                    loaderThread = null;
            }
        };
        loaderThread.start();
    }

    /**
     * Signed-in state depends only on whether a refresh token is stored, not on whether an access
     * token is valid.
     */
    public boolean isSignedIn() {
        return gmailClient.hasRefreshToken();
    }


}
