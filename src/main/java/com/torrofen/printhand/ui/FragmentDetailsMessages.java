/*
 * Shows the device's SMS/MMS conversations as a multiple-choice list and opens the print preview
 * for the checked ones. Once the activity exists, the fragment takes one of three paths: it swaps
 * itself for the restricted notice, loads the threads at once, or asks for READ_SMS and loads only
 * if that is granted. Loading runs on the activity's background runner, which resolves each
 * conversation's recipient ids to addresses and contact names. The results then replace the
 * adapter's contents on the UI thread. The print button collects the checked rows as parcelable
 * ConversationThread objects.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.ConversationThread;

import java.util.ArrayList;
import java.util.List;

import app.log.AnalyticsTracker;
import util.ContactNameResolver;
import util.PermissionUtils;

/**
 * SMS/MMS source: lists the conversations of content://mms-sms/conversations and sends the
 * checked ones to ActivityPreviewMessages under "data".
 */
public class FragmentDetailsMessages extends FragmentDetails {

    /**
     * Matched in onRequestPermissionsResult to recognise this fragment's READ_SMS request.
     */
    private static final int PERMISSION_REQUEST_CODE = 34556;

    private ListView listView;
    private ArrayAdapter<ConversationThread> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment shows no UI, so no view is built and listView and adapter
        // stay null.
        if (container == null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.fragment_details_messages, container, false);
        listView = rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        listView.setAdapter(adapter);
        rootView.findViewById(R.id.button_print).setOnClickListener(v -> printChecked());
        return rootView;
    }

    private void printChecked() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        List<ConversationThread> threads = new ArrayList<>();
        // getCheckedItemPositions keeps entries for rows that were unchecked, with value false. So
        // only true entries are taken, and keyAt gives the adapter position.
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                threads.add(adapter.getItem(checked.keyAt(i)));
            }
        }
        if (threads.isEmpty()) {
            Toast.makeText(requireContext(), R.string.nothing_selected, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(requireContext(), ActivityPreviewMessages.class);
        intent.putExtra("type", getType2());
        // Passed as a typed array so the extra arrives as a Parcelable array.
        intent.putExtra("data", threads.toArray(new ConversationThread[0]));
        startActivity(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds without the SMS permission in the manifest show the restricted notice instead.
        if (((App) requireActivity().getApplication()).getAppComponent().getLacksSmsPermission()) {
            FragmentActivity activity = requireActivity();
            // The phone detail activities host details in details_content, while other hosts use
            // details. commitAllowingStateLoss lets the swap go through even after the activity
            // has saved its state.
            getParentFragmentManager().beginTransaction().replace(
                    (activity instanceof ActivityDetails || activity instanceof ActivityPrinterDetails) ? R.id.details_content : R.id.details,
                    new FragmentDetailsSmsAndCallsRestricted()).commitAllowingStateLoss();
        } else if (PermissionUtils.hasPermission(requireContext(), Manifest.permission.READ_SMS)) {
            loadThreads();
        } else {
            requestPermissions(new String[] { Manifest.permission.READ_SMS }, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Loads only if every requested permission is now held. A cancelled request arrives
            // with an empty grantResults and counts as refused.
            if (grantResults.length > 0 && PermissionUtils.hasPermissions(requireContext(), permissions)) {
                loadThreads();
            } else {
                showPermissionRequired(permissions, R.string.sms_access_required_to_print_messages);
            }
        }
    }

    private void loadThreads() {
        final App app = (App) requireContext().getApplicationContext();
        ((BaseActivity) requireActivity()).runInBackground(() -> {
            final List<ConversationThread> threads = new ArrayList<>();
            ContactNameResolver nameResolver = new ContactNameResolver(app);
            // Newest conversation first. Columns are read by index in this projection order: 0 id,
            // 1 date, 2 message count, 3 recipient ids, 4 snippet.
            try (Cursor cursor = app.getContentResolver().query(
                    Uri.parse("content://mms-sms/conversations?simple=true"),
                    new String[] { "_id", "date", "message_count", "recipient_ids", "snippet" },
                    null, null, "date DESC")) {
                while (cursor != null && cursor.moveToNext()) {
                    StringBuilder names = new StringBuilder();
                    StringBuilder numbers = new StringBuilder();
                    String recipientIds = cursor.getString(3);
                    if (recipientIds != null) {
                        // Ids are separated by one or more spaces, so "3  7" yields 3 and 7. Each
                        // id costs one canonical-addresses query, and an id with no address is
                        // skipped.
                        for (String id : recipientIds.trim().split(" +")) {
                            String number = recipientAddress(app, id);
                            if (number == null) {
                                continue;
                            }
                            // Both builders get the same separator, so the entries stay aligned by
                            // position: names "a, b" match the two numbers in the same order.
                            if (numbers.length() > 0) {
                                numbers.append(", ");
                                names.append(", ");
                            }
                            numbers.append(number);
                            names.append(nameResolver.resolveName(number));
                        }
                    }
                    threads.add(new ConversationThread(cursor.getLong(0), names.toString(), numbers.toString(),
                            cursor.getLong(1), cursor.getInt(2), cursor.getString(4)));
                }
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
            }
            // If the fragment detached while loading, the results are dropped. The adapter check
            // covers the case where onCreateView built no view.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.addAll(threads);
                    }
                });
            }
        });
    }

    private static String recipientAddress(App app, String recipientId) {
        // An empty recipient_ids string still yields one empty token after split. It is skipped
        // here without a query.
        if (recipientId.isEmpty()) {
            return null;
        }
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://mms-sms/canonical-addresses"), new String[] { "address" },
                "_id = ?", new String[] { recipientId }, null)) {
            // A null cursor or a missing row gives null, which the caller treats as an unknown
            // recipient. The cursor is closed by the try block.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
