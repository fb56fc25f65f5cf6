/*
 * Lets the user browse a folder tree of printer drivers, search it, and either open a driver or,
 * in pick mode, return one to the caller. The activity starts one asynchronous load of the tree
 * and puts the root node into an activity-scoped ViewModel's LiveData. Every branch fragment
 * observes that root and rebuilds its own list from it, either by walking its path argument down
 * the folders or by filtering all drivers by its query. Entering a folder pushes a fragment with a
 * longer path, and a search replaces the content with a query fragment kept on the "search" back
 * stack entry. Picked drivers travel back to the caller as three intent extras, written by
 * putDriverEntry and read by getDriverEntry.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.SearchView
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attrs.BaseActivity
import com.torrofen.printhand.huawei.R
import app.printer.job.DriverEntry
import app.printer.job.Printer2
import app.printer.job.PrinterCapabilities
import app.print.FileNode

class DriversActivity : BaseActivity() {

    /**
     * Holds the loaded root across configuration changes, so the tree is fetched once and is
     * handed again to observers on a recreated activity or fragment.
     */
    class DriversViewModel : ViewModel() {
        val branchLiveData = MutableLiveData<FileNode>()

        /**
         * Guards the load in onCreate so that rotating the screen does not start a second
         * asynchronous load.
         */
        var isInitialized = false
    }

    /**
     * Lazy because the launching intent can only be read once the activity is attached; a missing
     * extra means normal browse mode.
     */
    private val isPick by lazy { intent?.getBooleanExtra(EXTRA_IS_PICK, false) ?: false }
    /**
     * Null when the caller supplied no spec bundle; otherwise rebuilt by readSpecs from the bundle
     * that toBundle wrote.
     */
    private val printerSpecs by lazy { readSpecs(intent?.getBundleExtra(EXTRA_PRINTER_SPECS_RAW)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_drivers)

        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.toolbar),
                BaseActivity.TopInsetsListener)

        setSupportActionBar(findViewById(R.id.toolbar))
        enableHomeAsUp()

        // Only a fresh start adds the root fragment; on recreation the fragment manager restores
        // the existing fragments itself.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, newFragment(isPick))
                    .setReorderingAllowed(true)
                    .commit()
        } else {
            // A restored search result is dropped, so the screen comes back in tree-browsing state
            // beneath the collapsed search view.
            popSearchBackStack()
        }

        val viewModel = ViewModelProvider(this).get(DriversViewModel::class.java)
        // LiveData replays its last value to a new observer, so the progress view is hidden again
        // after recreation once the tree has loaded.
        viewModel.branchLiveData.observe(this) { hideProgress(this, it) }

        if (!viewModel.isInitialized) {
            viewModel.isInitialized = true

            appComponent.loadJobDetailAsync(printerSpecs) { postBranch(viewModel, it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_drivers, menu)

        // searching
        val searchItem: MenuItem? = menu.findItem(R.id.search)
        if (searchItem != null) {
            val searchView = searchItem.actionView as SearchView
            searchView.isQueryRefinementEnabled = true

            val systemService = getSystemService(SEARCH_SERVICE)
            val searchManager = systemService as SearchManager
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            searchView.setOnSuggestionListener(object : SearchView.OnSuggestionListener {
                override fun onSuggestionSelect(position: Int): Boolean {
                    return false
                }

                // Copies the suggestion text into the box without submitting; returning false lets
                // SearchView carry out its default action for the chosen suggestion.
                override fun onSuggestionClick(position: Int): Boolean {
                    val cursor = searchView.suggestionsAdapter.cursor
                    if (cursor?.moveToPosition(position) == true) {
                        val query = searchView.suggestionsAdapter.convertToString(cursor)
                        if (query != null) {
                            searchView.setQuery(query, false)
                        }
                    }

                    return false
                }
            })
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Returning true marks the change as handled, which stops SearchView from
                    // showing suggestions, so suggestions only appear from the third character on,
                    // for example "hp" shows none and "hpl" does.
                    return newText == null || newText.length < 3
                }
            })

            searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                // Closing the search view also removes any search result, so the user lands back
                // on the tree they were browsing.
                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    popSearchBackStack()

                    return true
                }
            })
        }

        return true
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)

        // Only search intents are handled here; the query is saved as a recent suggestion before
        // the results are shown.
        if (Intent.ACTION_SEARCH == newIntent!!.action) {
            val query = newIntent.getStringExtra(SearchManager.QUERY) ?: ""
            DriversSearchSuggestionsProvider.search(this, query)

            // Popping first keeps at most one search result on the back stack, so consecutive
            // searches do not pile up and a single back press or collapse returns to the tree.
            popSearchBackStack()
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, newFragment(isPick, query = query))
                    .setReorderingAllowed(true)
                    .addToBackStack("search")
                    .commit()
        }
    }

    private fun popSearchBackStack() {
        supportFragmentManager.popBackStack("search", FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    class DriversSearchSuggestionsProvider : SuggestionsProvider() {
        companion object {
            /**
             * Returns null only when no context is given; callers assert non-null, so they need a
             * context.
             */
            fun getAuthority(context: Context?): String? {
                return context?.getString(R.string.drivers_search_suggestions_authority)
            }

            fun search(context: Context, query: String) {
                SuggestionsProvider.saveRecentQuery(context, getAuthority(context)!!, query)
            }
        }

        override fun onCreate(): Boolean {
            // The authority comes from a string resource, so the provider and search() use the
            // same value.
            setAuthority(getAuthority(context)!!)

            return super.onCreate()
        }
    }

    class DriversTreeBranchFragment : Fragment(R.layout.activity_drivers_fragment) {
        private inner class BranchViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.activity_drivers_fragment_item, parent, false)
        ) {
            private val text: TextView = itemView.findViewById(R.id.text)
            private val image: ImageView = itemView.findViewById(R.id.image)
            private val info: ImageView = itemView.findViewById(R.id.info)

            /**
             * Null stands for the ".." row, a FileNode for a folder and a DriverEntry for a
             * driver; bind sets it and the click handlers read it.
             */
            private var item: Any? = null

            init {
                itemView.setOnClickListener(this::onItemClicked)
                info.setOnClickListener(this::onInfoClicked)
            }

            private fun onItemClicked(view: View) {
                val item = item

                // Clicks do nothing unless the host is a DriversActivity, because the fragment
                // relies on its container and back stack.
                if (requireActivity() is DriversActivity) {
                    if (item == null) {
                        // Each folder step was added to the back stack, so going back from ".."
                        // returns to the parent folder's fragment.
                        requireActivity().onBackPressed()
                    }
                    if (item is FileNode) {
                        // The child path is the current path plus the folder name, for example
                        // ["HP"] plus "LaserJet" gives ["HP", "LaserJet"], added to the back stack
                        // so back returns here.
                        parentFragmentManager.beginTransaction()
                                .replace(R.id.container, newFragment(isPick,
                                        ArrayList(path + item.name)))
                                .setReorderingAllowed(true)
                                .addToBackStack(null)
                                .commit()
                    }
                    if (item is DriverEntry) {
                        if (isPick) {
                            // In pick mode a plain tap returns the driver at once through the same
                            // callback that the info screen's result uses.
                            pickCallback.onActivityResult(item)
                        } else {
                            DriverActivity.launch(requireActivity(), item)
                        }
                    }
                }
            }

            fun bind(item: Any?) {
                this.item = item

                if (item == null) {
                    text.text = ".."
                    image.setImageResource(R.drawable.ic_arrow_up_24)
                }
                if (item is FileNode) {
                    text.text = when (item.name) {
                        // The special branch is stored under a fixed marker name and shown with a
                        // localized label instead.
                        POSSIBLY_COMPATIBLE -> getString(R.string.possibly_compatible)
                        else -> item.name
                    }
                    image.setImageResource(R.drawable.ic_folder_24)
                }
                if (item is DriverEntry) {
                    text.text = item.printerName
                    image.setImageResource(R.drawable.ic_driver_24)
                }
                // The info button only exists for drivers in pick mode, where the row tap already
                // picks and info opens details instead.
                info.visibility = when (item is DriverEntry && isPick) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
            }

            private fun onInfoClicked(view: View) {
                // The cast holds because the button is only visible when the bound item is a
                // DriverEntry.
                pickLauncher.launch(item as DriverEntry)
            }
        }

        private val branchAdapter = object : RecyclerView.Adapter<BranchViewHolder>() {
            // Mixed list: null for the ".." row, FileNode folders, then DriverEntry drivers;
            // getSpanSize reads it by position too.
            val items = mutableListOf<Any?>()

            override fun getItemCount() = items.size

            override fun onBindViewHolder(holder: BranchViewHolder, position: Int) {
                holder.bind(items[position])
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BranchViewHolder {
                return BranchViewHolder(parent)
            }
        }

        private val isPick by lazy { requireArguments().getBoolean(EXTRA_IS_PICK, false) }
        /**
         * Non-empty only for fragments made by onNewIntent; it switches onBranchLoaded from folder
         * view to flat search results.
         */
        private val query by lazy { requireArguments().getString("query") ?: "" }
        /**
         * Folder names from the root down to this fragment's folder; empty means the root.
         */
        private val path by lazy {
            requireArguments().getStringArrayList("path") ?: arrayListOf()
        }

        /**
         * Runs on every LiveData delivery and always starts from the full root, so each fragment
         * rebuilds its list from scratch.
         */
        private fun onBranchLoaded(branch: FileNode) {
            branchAdapter.items.clear()

            if (query.isNotEmpty()) {
                // Words are matched independently and in any order, for example "Laser HP" gives
                // ["laser", "hp"], which both occur in "hp laserjet 1020". Two adjacent spaces
                // yield an empty word, which every name contains.
                val subQuery = query.lowercase().split(" ")
                val matches = mutableListOf<DriverEntry>()

                collectMatches(matches, subQuery, branch)
                branchAdapter.items.addAll(matches)
            } else {
                if (path.isNotEmpty()) {
                    // The leading null becomes the full-width ".." row, omitted at the root where
                    // there is no parent.
                    branchAdapter.items.add(null)
                }

                var branch = branch
                // Each path segment is looked up among the current node's children; if several
                // share the name the last one wins, and if none matches the node stays where it
                // is.
                path.forEach {
                    branch.children.forEach { subBranch ->
                        if (subBranch.name == it) {
                            branch = subBranch
                        }
                    }
                }

                // Subfolders are listed before the drivers of the same folder.
                branchAdapter.items.addAll(branch.children)
                branchAdapter.items.addAll(branch.entries)
            }

            branchAdapter.notifyDataSetChanged()
        }

        private fun collectMatches(result: MutableList<DriverEntry>, subQuery: List<String>,
                                   branch: FileNode) {
            // Depth-first: children are searched before this branch's own entries, and the
            // children of the possibly compatible branch are still searched because recursion
            // comes before the name check.
            branch.children.forEach { collectMatches(result, subQuery, it) }
            // match all entries except those in the possibly compatible branch
            if (branch.name != POSSIBLY_COMPATIBLE) {
                branch.entries.forEach { handle ->
                    if (!result.contains(handle)) {
                        val driverName = handle.printerName.lowercase()
                        if (subQuery.all { it in driverName }) {
                            result.add(handle)
                        }
                    }
                }
            }
        }

        /**
         * Declared before pickLauncher because property initializers run in order, so the callback
         * exists when it is registered.
         */
        private val pickCallback = ActivityResultCallback<DriverEntry?> { onPicked(it) }
        val pickLauncher = DriverActivity.register(this, pickCallback)

        private fun onPicked(value: DriverEntry?) {
            // A null result, such as returning from the info screen without choosing, leaves this
            // screen open.
            if (value != null) {
                val intent = putDriverEntry(Intent(), value)
                requireActivity().setResult(Activity.RESULT_OK, intent)
                requireActivity().finish()
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val layoutManager = GridLayoutManager(requireContext(),
                    resources.getInteger(R.integer.grid_span_count))
            // Gives the ".." row a whole row, for example with a span count of 3 the items [null,
            // A, B] get sizes 3, 1 and 1.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    var result = 1

                    // the ".." item takes a whole row
                    if (branchAdapter.items[position] == null) {
                        result = layoutManager.spanCount
                    }

                    return result
                }
            }

            view.findViewById<RecyclerView>(R.id.list).let {
                ViewCompat.setOnApplyWindowInsetsListener(it, BaseActivity.BottomPaddingListener)
                it.layoutManager = layoutManager
                it.adapter = branchAdapter
            }

            // Observed with the view lifecycle, so fragments on the back stack without a view get
            // no updates and receive the current root again when their view is recreated.
            ViewModelProvider(requireActivity()).get(DriversViewModel::class.java)
                    .branchLiveData.observe(viewLifecycleOwner, this::onBranchLoaded)
        }
    }

    companion object {
        const val EXTRA_PRINTER_SPECS_RAW = "printer_specs_raw"
        const val EXTRA_IS_PICK = "is_pick"

        /**
         * Name of the folder whose drivers are shown under a localized label and left out of
         * search results.
         */
        private const val POSSIBLY_COMPATIBLE = "_pos_com_"

        /**
         * The branch argument is unused; any delivered tree means loading is over.
         */
        private fun hideProgress(activity: DriversActivity, branch: FileNode) {
            activity.findViewById<View>(R.id.progress).visibility = View.GONE
        }

        private fun postBranch(viewModel: DriversViewModel, branch: FileNode) {
            viewModel.branchLiveData.value = branch
        }

        @JvmStatic
        fun createPickLauncher(resultCaller: ActivityResultCaller,
                               resultCallback: ActivityResultCallback<DriverEntry?>):
                ActivityResultLauncher<Printer2> {
            // Lets other screens start this activity in pick mode for a printer and receive the
            // chosen driver, or null, in their callback.
            return resultCaller.registerForActivityResult(object : ActivityResultContract<Printer2,
                    DriverEntry?>() {
                // The printer is converted to capability params and flattened with toBundle, so
                // readSpecs can rebuild them on this side.
                override fun createIntent(context: Context, input: Printer2): Intent {
                    return Intent(context, DriversActivity::class.java)
                            .putExtra(EXTRA_IS_PICK, true)
                            .putExtra(EXTRA_PRINTER_SPECS_RAW,
                                    toBundle(PrinterCapabilities.Params(input)))
                }

                override fun parseResult(resultCode: Int, intent: Intent?): DriverEntry? {
                    // The result code is ignored; a cancel without the three extras yields null
                    // through getDriverEntry.
                    return getDriverEntry(intent)
                }
            }, resultCallback)
        }

        private fun newFragment(isPick: Boolean, path: ArrayList<String> = arrayListOf(),
                                query: String = ""): DriversTreeBranchFragment {
            return DriversTreeBranchFragment().apply {
                // The same keys are read back by the fragment's lazy isPick, path and query
                // properties.
                arguments = bundleOf(EXTRA_IS_PICK to isPick, "path" to path, "query" to query)
            }
        }

        /**
         * Inverse of toBundle: "title" carries the manufacturer, a missing "ipp" means false, and
         * every value under "caps" must be a String or the cast throws.
         */
        private fun readSpecs(bundle: Bundle?): PrinterCapabilities.Params? {
            return bundle?.let {
                val caps = HashMap<String, String>()
                (bundle.get("caps") as Bundle?)?.apply {
                    keySet().forEach { caps[it] = get(it) as String }
                }

                return PrinterCapabilities.Params(
                        bundle.get("model") as String?, bundle.get("title") as String?,
                        bundle.get("ipp") as Boolean? ?: false, caps)
            }
        }

        private fun toBundle(specs: PrinterCapabilities.Params?): Bundle? {
            return specs?.let {
                val caps = Bundle()
                // Null properties leave an empty "caps" bundle, which readSpecs turns into an
                // empty map.
                specs.properties?.forEach { caps.putString(it.key, it.value) }

                bundleOf("model" to specs.model, "title" to specs.manufacturer,
                        "ipp" to specs.compatible, "caps" to caps)
            }
        }

        /**
         * All three extras must be present; if any one is missing, or the intent is null, the
         * result is null.
         */
        fun getDriverEntry(intent: Intent?): DriverEntry? {
            val packId = intent?.getStringExtra("driver_pack_id")
            val id = intent?.getStringExtra("driver_id")
            val driverName = intent?.getStringExtra("driver_name")

            return when {
                packId != null && id != null && driverName != null ->
                    DriverEntry(packId, id, driverName)
                else -> null
            }
        }

        fun putDriverEntry(intent: Intent, driverHandle: DriverEntry?): Intent {
            intent.apply {
                // A null handle writes null extras, which getDriverEntry turns back into null.
                putExtra("driver_pack_id", driverHandle?.libraryId)
                putExtra("driver_id", driverHandle?.driverPath)
                putExtra("driver_name", driverHandle?.printerName)
            }

            return intent
        }
    }
}
