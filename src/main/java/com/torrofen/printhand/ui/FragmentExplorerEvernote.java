/*
 * Browses an Evernote account as a list. At root it shows notebooks, with stacked notebooks folded
 * under a group row whose child rows live in childMap; inside a notebook, or under a title filter,
 * it shows notes. reload resets state as asked, shows the scanning bar and starts a
 * DirectoryLoader that calls loadItems off the UI thread, and UiUpdate then installs a fresh
 * adapter. Tapping a note starts a NoteLoader instead. Both kinds of worker share the single
 * worker field, and starting one first flags any live one as cancelled.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.log.AnalyticsTracker;
import app.files.FileItem;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.ItemListAdapter;
import com.evernote.client.android.EvernoteSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Notebook;

public class FragmentExplorerEvernote extends ListFragment {

    /**
     * Holds whichever loader thread is current. It is volatile so the UI thread sees the latest
     * one. Cancelling only sets a flag, which DirectoryLoader checks after its fetch.
     */
    public volatile CancelableThread worker;

    BaseActivity host;
    ItemListAdapter adapter;
    ListView explorerList;
    /**
     * Rows on screen. loadItems fills this list on the worker thread, and UiUpdate hands it to a
     * new adapter on the UI thread.
     */
    ArrayList<FileItem> items;
    /**
     * Maps a stack name to its notebook rows of type 13. These rows are passed to
     * adapter.toggleItems when their group row is tapped.
     */
    private HashMap<String, ArrayList<FileItem>> childMap;
    /**
     * Saved scroll and selection state from a recreated instance. UiUpdate applies it only after a
     * non-clearing reload.
     */
    Parcelable listState;

    /**
     * Starts as the value of FragmentDetailsEvernote.textFilter when the fragment is constructed.
     * A non-empty filter makes loadItems search note titles instead of listing notebooks.
     */
    protected String textFilter = FragmentDetailsEvernote.textFilter;

    /**
     * GUID of the notebook being listed, or the literal "root" for the notebook list.
     */
    protected String currentDir = "root";
    /**
     * Caption path. Entering a notebook appends its name, and goToRoot resets it.
     */
    protected String currentDirName = "/";

    /**
     * The workers set this on failure. UiUpdate or NoteLoadDone clears it after showing the
     * errorMessageId string on the UI thread.
     */
    boolean hasError = false;
    int errorMessageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When there is no container, no view is created.
        if (container == null) {
            return null;
        }

        explorerList = (ListView) inflater.inflate(R.layout.list_explorer, container, false);
        // Multiple-choice mode makes the list track checked positions, which shiftCheckedItems
        // reads and rewrites.
        explorerList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        explorerList.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }

                // Acts only on key release and only below root, so back at root falls through to
                // default handling. Returning true consumes the key.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (!isAtRoot()) {
                        return goToRoot();
                    }
                }
                return false;
            }

        });
        return explorerList;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save current data to outState
        outState.putParcelableArrayList("file_list", items);
        // HashMap and ArrayList are Serializable, so childMap can be stored whole. explorerList
        // must exist here, which needs onCreateView to have run.
        outState.putSerializable("child_map", childMap);
        outState.putParcelable("list_state", explorerList.onSaveInstanceState());
        outState.putString("current_dir", currentDir);
        outState.putString("current_dir_name", currentDirName);
        outState.putString("m_text_filter", textFilter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Rows are dispatched by their type code; loadItems gives notes type 10.
        FileItem file = items.get(position);
        switch (file.fileType) {
            case 11: // notebook group
                // toggleItems gets the index just below the group and the group's notebooks. For
                // example, with a 3-notebook group at position 2, checked positions after 2 move
                // by -3 when it returns true and by +3 otherwise, so check marks stay on the same
                // rows.
                boolean checked = adapter.toggleItems(position + 1, childMap.get(file.name));
                int scrollTo = 0;
                if (checked) {
                    scrollTo = -childMap.get(file.name).size();
                } else {
                    scrollTo = childMap.get(file.name).size();
                }
                shiftCheckedItems(position, scrollTo);
                break;
            case 9: // up
                goToRoot();
                break;
            case 12: // notebook
            case 13: // notebook inside a group
                // The notebook's GUID becomes the path to list, and its name is appended to the
                // caption: "/" plus "Work" gives "/Work".
                currentDir = file.path;
                currentDirName = currentDirName + file.name;
                reload(true);
                break;
            default:
                // Any other type, such as a note row, opens the note.
                openNote(file);
        }
    }

    /**
     * Keys after `of` move by `pos`, and keys at or before it stay. With of=2 and pos=3, a check
     * at 5 moves to 8 while one at 2 stays. The new map is built before clearChoices, which
     * empties the list's own checked-state array.
     */
    private void shiftCheckedItems(int of, int pos) {
        SparseBooleanArray tempCheckedItemPosition = explorerList.getCheckedItemPositions();
        SparseBooleanArray shiftedCheckedItemPositions = new SparseBooleanArray();
        int key;
        for (int i = 0; i < tempCheckedItemPosition.size(); i++) {
            key = tempCheckedItemPosition.keyAt(i);
            if (key > of) {
                shiftedCheckedItemPositions.put(key + pos, tempCheckedItemPosition.valueAt(i));
            } else {
                shiftedCheckedItemPositions.put(key, tempCheckedItemPosition.valueAt(i));
            }
        }
        explorerList.clearChoices();
        restoreChecked(shiftedCheckedItemPositions);
    }

    /**
     * Only flags a running worker. A network call already in progress still runs to its end.
     */
    public void stopLoading() {
        if (worker != null && worker.isAlive()) {
            worker.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (BaseActivity) getActivity();

        // First creation triggers a full fetch. After recreation, the saved rows, map, path and
        // filter are restored, and reload(false) reuses them without fetching so the saved list
        // state can be reapplied.
        if (savedInstanceState == null) {
            reload(true);
        } else {
            items = savedInstanceState.getParcelableArrayList("file_list");
            childMap = (HashMap<String, ArrayList<FileItem>>) savedInstanceState.getSerializable("child_map");
            listState = savedInstanceState.getParcelable("list_state");
            currentDir = savedInstanceState.getString("current_dir");
            currentDirName = savedInstanceState.getString("current_dir_name");
            textFilter = savedInstanceState.getString("m_text_filter");
            reload(false);
        }
    }

    /**
     * Appends to the items and childMap it starts with, without clearing them. With an empty
     * filter at root it lists notebooks. Otherwise it lists notes of `path`, or notes matching the
     * title filter when one is set. Failures become a single network_error row rather than an
     * exception.
     */
    protected void loadItems(String path) {
        // Local copies of the fields keep a worker appending to the lists it saw when it started,
        // even if a later reload(true) swaps in new ones.
        ArrayList<FileItem> items = this.items;
        HashMap<String, ArrayList<FileItem>> childMap = this.childMap;
        try {
            // Holds the session's auth token, which is passed as the first argument to every note
            // store call below.
            String noteStoreUrl = getSession().getAuthToken();
            if (path.equals("root") && (textFilter == null || textFilter.length() == 0)) {
                List<Notebook> notebooks = getSession().getClientFactory().createNoteStoreClient().getClient().listNotebooks(noteStoreUrl);
                for (Notebook notebook : notebooks) {
                    // A notebook outside a stack becomes a plain row of type 12. A stacked
                    // notebook adds one group row per stack name to items, plus a type-13 child
                    // under that name in childMap.
                    if (!notebook.isSetStack()) {
                        FileItem notebookItem = new FileItem(notebook.getGuid(), // path
                                notebook.getName(), // name
                                12); // type
                        items.add(notebookItem);
                    } else {
                        String groupName = notebook.getStack();
                        FileItem groupItem = new FileItem("", // path
                                groupName, // name
                                11); // type
                        if (!items.contains(groupItem)) {
                            items.add(groupItem);
                        }
                        // The first notebook of a stack creates its child list, and later ones
                        // append to it in server order.
                        if (!childMap.containsKey(groupName)) {
                            childMap.put(groupName, new ArrayList<FileItem>(Arrays.asList(new FileItem(notebook.getGuid(), // path
                                    notebook.getName(), // name
                                    13)))); // type
                        } else {
                            childMap.get(groupName).add(new FileItem(notebook.getGuid(), // path
                                    notebook.getName(), // name
                                    13)); // type
                        }
                    }
                }
            } else {
                // Fetches ten notes per page. The offset advances by the number actually returned,
                // and the loop ends once it reaches the server's total: for 23 notes the offsets
                // go 0, 10, 20, 23.
                int pageSize = 10;
                int offset = 0;
                NotesMetadataList notes;
                NotesMetadataResultSpec spec = new NotesMetadataResultSpec();
                spec.setIncludeTitle(true);
                NoteFilter filter = new NoteFilter();
                if (textFilter != null && textFilter.length() > 0) {
                    // A text filter searches every notebook for a title prefix and ignores path.
                    // Without a filter, results are limited to the notebook whose GUID is path.
                    filter.setWords("intitle:" + textFilter + "*");
                } else {
                    filter.setNotebookGuid(path);
                }

                do {
                    notes = getSession().getClientFactory().createNoteStoreClient().getClient().findNotesMetadata(noteStoreUrl, filter, offset, pageSize, spec);
                    List<NoteMetadata> list = notes.getNotes();
                    for (NoteMetadata note : list) {
                        FileItem noteItem = new FileItem(note.getGuid(), // path
                                note.getTitle(), // name
                                10); // type
                        items.add(noteItem);
                    }
                    offset = offset + notes.getNotesSize();
                } while (notes.getTotalNotes() > offset);
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            // Rows added before the failure stay in the list, and one network_error row is
            // appended after them.
            items.add(new FileItem("", host.getResources().getString(R.string.network_error), ""));
        }
    }

    protected void reload(boolean clear) {
        // The parent fragment may be absent. When it is present, its reload control stays disabled
        // until UiUpdate re-enables it.
        FragmentDetailsEvernote details = (FragmentDetailsEvernote) getParentFragment();
        if (details != null) {
            details.setReloadEnabled(false);
        }

        // clear is also passed to the loader as its reload flag, so only clearing reloads fetch
        // from the server. Setting the adapter to null hides the old rows while the fetch runs.
        if (clear) {
            items = new ArrayList<FileItem>();
            childMap = new HashMap<String, ArrayList<FileItem>>();
            setListAdapter(null);
        }

        setScanning(true);

        // The old worker is only flagged, not stopped. A flagged DirectoryLoader returns after its
        // fetch without posting UiUpdate.
        if (worker != null && worker.isAlive()) {
            worker.cancel();
            worker = null;
        }
        worker = new DirectoryLoader(this, clear, details);
        worker.start();
    }

    private void restoreChecked(SparseBooleanArray checked) {
        for (int i = 0; i < checked.size(); i++) {
            explorerList.setItemChecked(checked.keyAt(i), checked.valueAt(i));
        }
    }

    /**
     * Does nothing when the fragment is detached, the activity is finishing, or the layout has no
     * scanning view.
     */
    protected void setScanning(boolean scanning) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View scanningBar = activity.findViewById(R.id.scanning);
        if (scanningBar != null) {
            scanningBar.setVisibility(scanning ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always returns true so the back-key handler consumes the event.
     */
    public boolean goToRoot() {
        currentDir = "root";
        currentDirName = "/";
        reload(true);
        return true;
    }

    /**
     * NoteLoadDone later hides this progress indicator. Any running worker is flagged and replaced
     * by the NoteLoader.
     */
    private void openNote(FileItem file) {
        host.showProgress(getResources().getString(R.string.loading));
        if (worker != null && worker.isAlive()) {
            worker.cancel();
            worker = null;
        }
        worker = new NoteLoader(this, file);
        worker.start();
    }

    /**
     * Non-static inner class, so each subclass is built with explorer.super(). Cancellation is
     * cooperative, through cancelRequested.
     */
    protected class CancelableThread extends Thread {
        protected volatile boolean cancelRequested;

        public void cancel() {
            cancelRequested = true;
        }
    }

    /**
     * Requires the parent fragment to be a FragmentDetailsEvernote.
     */
    final EvernoteSession getSession() {
        return ((FragmentDetailsEvernote) getParentFragment()).evernoteSession;
    }

    final boolean isSessionValid() {
        return getSession().isLoggedIn();
    }

    /**
     * dualPane is stored in the arguments under "is_tablet".
     */
    public static FragmentExplorerEvernote newInstance(boolean dualPane) {
        FragmentExplorerEvernote f = new FragmentExplorerEvernote();

        Bundle args = new Bundle();
        args.putBoolean("is_tablet", dualPane);
        f.setArguments(args);

        return f;
    }

    public boolean isAtRoot() {
        return "root".equals(currentDir);
    }
}
