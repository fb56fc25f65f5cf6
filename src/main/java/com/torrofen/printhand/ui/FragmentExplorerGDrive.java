/*
 * Lists a user's Google Drive files through the Drive v2 REST API and downloads a tapped file for
 * preview. fetchFiles pages through results with a bearer token, refreshes the token once on a 401
 * and stores the new one through the parent fragment, while buildQuery turns the folder, type
 * filter and search text into the q parameter. A tapped row either enters a folder, is passed to
 * handleBack, or starts a DownloadThread. That thread reads accessToken, httpClient and host from
 * this fragment and reports back through worker and the shared error fields. refreshList and
 * handleBack do nothing in this class.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.files.FileItem;
import app.files.GoogleAuthHelper;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.FileItemView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentExplorerGDrive extends ListFragment {

    protected ArrayList<FileItem> fileList;
    protected ArrayList<FileItem> folderList;
    /**
     * The initial filter values are copied from FragmentDetailsGDrive's static fields when the
     * fragment is built; restored state overwrites them.
     */
    protected int filter = FragmentDetailsGDrive.filterIndex;
    protected String textFilter = FragmentDetailsGDrive.textFilter;

    /**
     * The listing starts at the Drive alias root; a folder tap replaces it with that folder's
     * path.
     */
    protected String currentDir = "root";
    protected String currentDirName = "/";

    String accessToken;
    String refreshToken;

    /**
     * One client is shared by the listing requests and by DownloadThread.
     */
    final OkHttpClient httpClient = new OkHttpClient();

    /**
     * Written on the UI thread in startDownload and cleared on the download thread when it ends,
     * hence volatile.
     */
    public volatile CancelableThread worker;

    /**
     * Set by the download thread or by OpenFileRunnable, then consumed and reset by FinishRunnable
     * on the UI thread.
     */
    boolean hasError = false;
    int errorResId;
    String errorDetail = null;

    BaseActivity host;

    /**
     * All four arguments travel in the bundle under the keys read back in onActivityCreated.
     */
    public static FragmentExplorerGDrive newInstance(final int filter, String accessToken, String refreshToken, boolean isTabletLayout) {
        // The returned instance is a FragmentExplorerDeviceGDrive, not this class itself.
        FragmentExplorerGDrive fragment = new FragmentExplorerDeviceGDrive();
        Bundle args = new Bundle();
        args.putInt("type", filter);
        args.putString("access_token", accessToken);
        args.putString("refresh_token", refreshToken);
        args.putBoolean("is_tablet", isTabletLayout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        accessToken = getArguments().getString("access_token");
        refreshToken = getArguments().getString("refresh_token");
        // DownloadThread and the runnables use host's progress, error and cancel members, so the
        // activity must be a BaseActivity.
        host = (BaseActivity) getActivity();
        // Restores list, folder and filter state under the same keys written in onSaveInstanceState; without this
        // the listing starts over at the root.
        if (savedInstanceState != null) {
            fileList = savedInstanceState.getParcelableArrayList("file_list");
            folderList = savedInstanceState.getParcelableArrayList("folders_list");
            currentDir = savedInstanceState.getString("current_dir");
            currentDirName = savedInstanceState.getString("current_dir_name");
            filter = savedInstanceState.getInt("m_filter");
            textFilter = savedInstanceState.getString("m_text_filter");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList("file_list", fileList);
        savedInstanceState.putParcelableArrayList("folders_list", folderList);
        savedInstanceState.putString("current_dir", currentDir);
        savedInstanceState.putString("current_dir_name", currentDirName);
        savedInstanceState.putInt("m_filter", filter);
        savedInstanceState.putString("m_text_filter", textFilter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The position indexes fileList directly, so the rows must appear in fileList order.
        FileItem item = fileList.get(position);

        // fileType 9 goes to handleBack and type 0 is entered as a folder; any other type is
        // downloaded if it has a path and ignored if the path is null.
        if (item.fileType == 9) {

            handleBack();

        } else if (item.fileType == 0) {
            currentDir = item.path;
            currentDirName = item.name + "/";
            // refreshList is empty in this class, so here only currentDir and currentDirName
            // change.
            refreshList(true);
        } else {
            if (item.path != null) {
                startDownload(item);
            }
        }

    }

    public boolean handleBack() {
        return false;
    }

    public void cancelLoading() {
        // cancel() only sets the thread's cancelled flag; it does not interrupt the thread.
        if (worker != null && worker.isAlive()) {
            worker.cancel();
        }
    }

    protected void refreshList(boolean fetchData) {

    }

    /**
     * Pages through Drive results for one folder or query and returns every non-trashed item that
     * passes the title check. Nothing is thrown: on an HTTP or network error an entry with the
     * error text is appended and the items gathered so far are returned.
     */
    protected Vector<FileItem> fetchFiles(String targetFolderId) {
        Vector<FileItem> result = new Vector<>();

        boolean tokenExpiredErrorAlreadyProcessed = false;
        String nextPageToken = null;
        do {
            Response response = null;
            try {
                String url = "https://www.googleapis.com/drive/v2/files?";
                if (nextPageToken != null) {
                    // Later pages put the server's pageToken first and keep the same query after
                    // it.
                    url = "https://www.googleapis.com/drive/v2/files?pageToken=" + nextPageToken + "&";
                }

                // mimeType/title/id/exportLinks/parents/labels.trashed/downloadUrl
                url += buildQuery(targetFolderId, filter, textFilter);
                // maxResults caps each page at 500 items, and fields limits each item to the
                // listed properties plus nextPageToken.
                url += "&maxResults=500&fields=items(downloadUrl%2CexportLinks%2Cid%2Clabels%2Ftrashed%2CmimeType%2Cparents(id%2CisRoot)%2Ctitle)%2CnextPageToken";

                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer " + accessToken)
                        .header("Accept-Encoding", "gzip")
                        .get()
                        .build();
                response = httpClient.newCall(request).execute();
                String responseText = "";
                if (response.isSuccessful()) {
                    // A success clears the retry flag, so the token may be refreshed again on a
                    // later page.
                    tokenExpiredErrorAlreadyProcessed = false;
                    // Because Accept-Encoding is set by hand, OkHttp leaves the body compressed,
                    // so it is unwrapped here; a body that is not gzip fails with an IOException
                    // and ends as a network error.
                    GZIPInputStream zippedStream = new GZIPInputStream(response.body().byteStream());
                    BufferedReader rd = new BufferedReader(new InputStreamReader(zippedStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    responseText = sb.toString();

                    try {
                        JSONObject jsonObj = new JSONObject(responseText);
                        JSONArray files = jsonObj.getJSONArray("items");

                        JSONObject jsonObject;
                        for (int i = 0; i < files.length(); i++) {
                            jsonObject = files.getJSONObject(i);
                            // An item is kept only when labels.trashed reads as the string false.
                            if (Boolean.toString(false).equals(jsonObject.getJSONObject("labels").getString("trashed"))) {
                                // A title check on top of the server-side fullText query: the
                                // title and the filter text are both lowercased.
                                if ((textFilter == null || textFilter.length() == 0) || (jsonObject.getString("title").toLowerCase().contains(textFilter.toLowerCase()))) {
                                    result.add(new FileItem(jsonObject));
                                }
                            }
                        }

                        // On the last page nextPageToken is absent, so getString throws and the
                        // catch sets the token to null, which ends the loop; items already added
                        // are kept.
                        nextPageToken = jsonObj.getString("nextPageToken");
                    } catch (JSONException e) {
                        AnalyticsTracker.logError(e);
                        nextPageToken = null;
                    }

                } else {

                    // On the first 401 or token-expired reply the token is refreshed and stored,
                    // and the flag keeps the loop running to retry the same page token; a second
                    // such reply in a row returns an error entry instead.
                    if (response.code() == 401 || "Token expired".equalsIgnoreCase(response.message())) {
                        if (!tokenExpiredErrorAlreadyProcessed) {
                            tokenExpiredErrorAlreadyProcessed = true;
                            accessToken = GoogleAuthHelper.refreshAccessToken(refreshToken, host);
                            updateParentToken(accessToken);
                        } else {
                            result.add(new FileItem("", host.getResources().getString(R.string.error) + " " + response.code() + ": " + response.message(), ""));
                            return result;
                        }
                    } else {
                        result.add(new FileItem("", host.getResources().getString(R.string.error) + " " + response.code() + ": " + response.message(), ""));
                        return result;
                    }

                }

            } catch (IOException e) {
                AnalyticsTracker.logError(e);
                result.add(new FileItem("", host.getResources().getString(R.string.network_error), ""));
                return result;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        } while (nextPageToken != null || tokenExpiredErrorAlreadyProcessed);

        return result;
    }

    /**
     * Builds the q parameter. Search text, when set, replaces the folder clause with a full-text
     * search over all non-folder files; otherwise filter 0 limits results to the folder's direct
     * children, and filters 1 and 2 add an image or a document MIME clause. With filter 1 and no
     * text, no folder clause is added, so the result is q= followed by the image clause alone.
     */
    private String buildQuery(String targetFolderId, int filter, String textFilter) throws UnsupportedEncodingException {
        String filter1 = "q=";

        if (textFilter != null && textFilter.length() > 0) {
            filter1 = "q=" + "(mimeType+!%3D+'application%2Fvnd.google-apps.folder'+and+fullText+contains+'" + URLEncoder.encode(textFilter, "UTF-8") + "')";
        } else if (filter == 0) {
            filter1 += "('" + targetFolderId + "'+in+parents)";
        }

        String filter2 = "";

        if (filter == 1) {
            filter2 += "(mimeType+%3D+'application%2Fvnd.google-apps.drawing'+or+mimeType+%3D+'application%2Fvnd.google-apps.photo'+or+mimeType+contains+'image')";
        } else if (filter == 2) {
            filter2 += "(mimeType+%3D+'application%2Fpdf'+or+mimeType+%3D+'application%2Fmsword'+or+mimeType+contains+'document'+or+mimeType+%3D+'application%2Fvnd.ms-excel'+and+mimeType+!%3D+'application%2Fvnd.google-apps.form'+or+mimeType+contains+'sheet'+or+mimeType+%3D+'text%2Fplain'+or+mimeType+%3D+'application%2Fvnd.ms-powerpoint'or+mimeType+contains+'presentation')";
        }

        String result = filter1;
        // A filter1 longer than the bare q= holds a clause, so an and is needed before filter2;
        // with filter 0 and no text, filter2 is empty and the result is q=('root'+in+parents).
        if (filter2.length() > 0 && filter1.length() > 5) {
            result += "+and+";
        }
        result += filter2;

        return result;
    }

    private void startDownload(FileItem item) {

        // An earlier download is flagged as cancelled and dropped before the new one starts.
        if (worker != null && worker.isAlive()) {
            worker.cancel();
            worker = null;
        }

        host.showProgressWithCancel(getResources().getString(R.string.loading), 2);

        worker = new DownloadThread(this, item);
        worker.start();
    }

    /**
     * The refreshed token is saved through the parent fragment when there is one; otherwise it
     * lives only in accessToken.
     */
    private void updateParentToken(String newAccessToken) {
        FragmentDetailsGDrive parentFragment = (FragmentDetailsGDrive) getParentFragment();
        if (parentFragment != null) {
            parentFragment.saveAccessToken(newAccessToken);
        }
    }

    /**
     * Shows or hides the scanning view, doing nothing if the activity is gone, is finishing or
     * lacks that view.
     */
    protected void setScanningVisible(final boolean visible) {

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        View scanningView = activity.findViewById(R.id.scanning);
        if (scanningView == null) {
            return;
        }
        scanningView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Adapts a FileItem list to FileItemView rows, with the list position as the item id.
     */
    protected static class FileListAdapter extends BaseAdapter {

        private Context context;
        private List<FileItem> fileList;

        public FileListAdapter(Context context, List<FileItem> fileList) {
            this.context = context;
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList.size();
        }

        @Override
        public Object getItem(int position) {
            return fileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows of fileType 1 are shown but cannot be clicked.
            return fileList.get(position).fileType != 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileItem item = fileList.get(position);
            View view;
            // A recycled view is assumed to be a FileItemView and is updated in place rather than
            // rebuilt.
            if (convertView == null) {
                view = new FileItemView(context, item.name, item.fileType, item.sizeText);
            } else {
                view = (FileItemView) convertView;
                ((FileItemView) convertView).setName(item.name);
                ((FileItemView) convertView).setDescription(item.sizeText);
                ((FileItemView) convertView).setType(item.fileType);
            }

            return view;
        }

    }

    /**
     * An inner class rather than a static one, so each instance needs an enclosing fragment, as
     * DownloadThread's constructor supplies.
     */
    protected class CancelableThread extends Thread {

        protected boolean cancelled;

        public void cancel() {
            cancelled = true;
        }

    }

}
