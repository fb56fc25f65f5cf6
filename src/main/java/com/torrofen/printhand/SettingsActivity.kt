/*
 * Shows the app's settings as one activity that swaps list fragments in and out of a single
 * container: a root menu, a printer list, library packs, dialog switches, advanced timeouts and an
 * about page. A boolean "is_system_print_service" flag comes in through the launch intent. The
 * activity reads it once and passes it as an argument to each fragment it creates, where it hides
 * some entries and settings. Tapping a root-menu entry calls showFragment, which replaces the
 * container, pushes a back-stack entry and sets the title; the back-stack listener and
 * onSupportNavigateUp later pop entries and restore the root title. Each fragment builds its item
 * list lazily and feeds a grid RecyclerView whose adapter reads that list or manager state
 * directly, so every edit is followed by a notify call.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attrs.AppPreferences
import app.attrs.BaseActivity
import app.files.NetworkUtils
import app.files.PrintLabels
import app.library.LibraryStatusListener
import app.print.LibraryInstallListener
import app.print.OperationStatus
import app.print.PrinterDriver
import app.print.PrintingPreferences
import com.torrofen.printhand.huawei.R
import com.torrofen.printhand.ui.ActivityPrinter
import com.torrofen.printhand.ui.FragmentSettingsDetailsMenu
import com.torrofen.printhand.ui.BaseActivity as UiBaseActivity
import com.torrofen.printhand.ui.phone.ActivityOptions
import java.util.Locale

class SettingsActivity : BaseActivity() {

    /**
     * Entry point for other screens. The extra key written here must match the key that
     * systemPrintService reads back in the activity.
     */
    companion object Launcher {
        @JvmStatic
        fun start(activity: Activity, isSystemPrintService: Boolean) {
            // The flag travels as an intent extra so the activity can copy it into each fragment's
            // arguments later.
            activity.startActivity(Intent(activity, SettingsActivity::class.java).putExtra("is_system_print_service", isSystemPrintService))
        }

        // Restores the root title once the back stack is empty again
        private fun setTitleIfRoot(activity: SettingsActivity) {
            // The listener fires on every push and pop, but only a return to the root menu resets
            // the title. Child titles are set by showFragment before their transaction runs.
            if (activity.supportFragmentManager.backStackEntryCount == 0) {
                activity.setTitle(R.string.settings)
            }
        }
    }

    /**
     * Read once, on first use. A null intent or a missing extra both give false, so a plain launch
     * behaves as the normal app rather than the print service.
     */
    private val systemPrintService by lazy { intent?.getBooleanExtra("is_system_print_service", false) ?: false }
    private fun isSystemPrintService() = systemPrintService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // The toolbar gets the top-inset listener so its content is not drawn under the status
        // bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.toolbar), BaseActivity.TopInsetsListener)
        setSupportActionBar(findViewById(R.id.toolbar))
        enableHomeAsUp()

        // Registered on every onCreate, outside the savedInstanceState check, because the listener
        // belongs to this activity instance and is not restored after recreation.
        supportFragmentManager.addOnBackStackChangedListener { setTitleIfRoot(this) }
        // Only a fresh start adds the root fragment. After recreation the fragment manager
        // restores the fragments and back stack itself, and adding again would stack a second
        // MainFragment. The title is not restored by the framework here, because showFragment sets
        // it by hand, so it is read back from the saved bundle.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, MainFragment().apply {
                    arguments = bundleOf("is_system_print_service" to isSystemPrintService())
                }).commit()
        } else {
            setTitle(savedInstanceState.getCharSequence("title"))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the current title so that a recreated child screen, for example after rotation,
        // keeps its own title instead of the activity default.
        outState.putCharSequence("title", title)
    }

    override fun onSupportNavigateUp(): Boolean {
        // popBackStackImmediate returns true when it removed an entry; at the root it returns
        // false and up navigation falls through to the activity's default handling. A successful
        // pop also fires the back-stack listener, which restores the root title when the stack is
        // empty.
        return supportFragmentManager.popBackStackImmediate() || super.onSupportNavigateUp()
    }

    /**
     * The fragment is built by class through the fragment factory with the flag bundle as
     * arguments, so every child screen sees the same flag. addToBackStack lets back and up return
     * to the previous screen. The title is set right away, even though commit runs later.
     */
    fun showFragment(fragmentClass: Class<out Fragment>, titleRes: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragmentClass, bundleOf("is_system_print_service" to isSystemPrintService()))
            .addToBackStack(null)
            .commit()
        setTitle(titleRes)
    }

    /**
     * Root menu: a grid of entries, each opening one settings screen through
     * SettingsActivity.showFragment.
     */
    class MainFragment : AppFragment(R.layout.activity_settings_fragment_main) {
        private val systemPrintService by lazy { requireArguments().getBoolean("is_system_print_service", false) }
        /**
         * Built once per fragment instance and lazily, because it needs the arguments and
         * appFeatures, which are not ready at construction. Example: with the system print service
         * flag set and libraries allowed, the list is printers, libraries, advanced, about, giving
         * 4 tiles, since menu customizing and dialogs are left out.
         */
        private val items by lazy {
            val items: MutableList<MainItem> = ArrayList()
            items.add(MainItem(R.string.manage_printers, R.drawable.ic_print_24, PrintersFragment::class.java))
            if (!systemPrintService && appFeatures.canCustomizeMenu()) {
                items.add(MainItem(R.string.menu_customize, R.drawable.ic_list_24, FragmentSettingsDetailsMenu::class.java))
            }
            if (appFeatures.canShowLibraries()) {
                items.add(MainItem(R.string.libraries, R.drawable.ic_extension_24, LibrariesFragment::class.java))
            }
            if (!systemPrintService && appFeatures.canShowDialogs()) {
                items.add(MainItem(R.string.dialogs, R.drawable.ic_dialogs_24, DialogsFragment::class.java))
            }
            items.add(MainItem(R.string.advanced, R.drawable.ic_advanced_24, AdvancedFragment::class.java))
            items.add(MainItem(R.string.about, R.drawable.ic_about_24, AboutFragment::class.java))
            items
        }

        /**
         * Positions map one to one onto items, so the click handler in MainViewHolder can index
         * the same list.
         */
        private val adapter = object : RecyclerView.Adapter<MainViewHolder>() {
            override fun getItemCount(): Int = items.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = MainViewHolder(parent)
            override fun onBindViewHolder(holder: MainViewHolder, position: Int) {
                items[position].let {
                    holder.title?.setText(it.getTitleRes())
                    // Icons are loaded through AppCompatResources so vector drawables resolve on
                    // every supported API level.
                    holder.icon?.setImageDrawable(AppCompatResources.getDrawable(context!!, it.getIconRes()))
                }
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The column count comes from an integer resource, so resource qualifiers can give a
            // different grid width per configuration.
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.grid_span_count))
            view.findViewById<RecyclerView>(R.id.list).apply {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.BottomPaddingListener)
                this.layoutManager = layoutManager
                this.adapter = this@MainFragment.adapter
            }
        }

        /**
         * The default parameter inflates the row with attachToRoot false, since RecyclerView
         * attaches the view itself.
         */
        private inner class MainViewHolder(
            parent: ViewGroup,
            view: View = LayoutInflater.from(parent.context).inflate(R.layout.activity_settings_fragment_main_item, parent, false)
        ) : RecyclerView.ViewHolder(view) {
            val title: TextView? = view.findViewById(R.id.title)
            val icon: ImageView? = view.findViewById(R.id.image)

            init {
                view.setOnClickListener {
                    // The position is read when the click happens, not captured at creation,
                    // because holders are reused for different rows as the list scrolls.
                    val item = items[bindingAdapterPosition]
                    (activity as SettingsActivity).showFragment(item.getFragmentClass(), item.getTitleRes())
                }
            }
        }

        /**
         * Ties a title string, an icon drawable and the fragment class that showFragment opens for
         * this entry.
         */
        private inner class MainItem(private val titleRes: Int, private val iconRes: Int, private val fragmentClass: Class<out Fragment>) {
            fun getTitleRes() = titleRes
            fun getIconRes(): Int = iconRes
            fun getFragmentClass(): Class<out Fragment> = fragmentClass
        }
    }

    /**
     * Lists the recent printers. Users can open a printer's options, delete it, or make it
     * current, and the list switches to an empty view when no printers remain.
     */
    class PrintersFragment : AppFragment(R.layout.activity_settings_fragment_printers) {
        private val systemPrintService by lazy { requireArguments().getBoolean("is_system_print_service", false) }

        private var recyclerView: RecyclerView? = null
        private var emptyView: View? = null

        /**
         * Printers whose selection is still running. A row shows its spinner while its printer is
         * in this list. Entries are added on an icon tap and removed in the selection callback.
         */
        private val pendingPrinters = ArrayList<PrinterDriver>()
        private val adapter = object : RecyclerView.Adapter<PrinterViewHolder>() {
            // The count reads printersManager.recentPrinters live. Any change to that list must be
            // followed by a notify, which updateEmptyView does.
            override fun getItemCount() = printersManager.recentPrinters.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
                return PrinterViewHolder(parent)
            }
            override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
                // Rows are read straight from printersManager.recentPrinters by position, so the
                // adapter keeps no copy that could drift out of step.
                val printer = printersManager.recentPrinters[position]
                val ctx = context
                holder.titleView?.text = PrintLabels.printerName(ctx, printer)
                holder.descriptionView?.text = PrintLabels.printerDisplayName(ctx, printer)

                val r = PrintLabels.printerIcon(ctx, printer)
                holder.typeView?.setImageDrawable(r)

                // The check mark appears only on the row whose printer equals
                // printersManager.currentPrinter.
                holder.checkView?.visibility = if (printer == printersManager.currentPrinter) View.VISIBLE else View.GONE
                holder.progressView?.visibility = if (pendingPrinters.contains(printer)) View.VISIBLE else View.GONE
            }
        }

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Needed so the fragment manager calls onCreateOptionsMenu and the add action shows in
            // the toolbar.
            setHasOptionsMenu(true)
        }

        /**
         * The toolbar add action and the empty view's button both end in addPrinter.
         */
        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            if (item.itemId == R.id.add) {
                addPrinter()
                return true
            }
            return super.onOptionsItemSelected(item)
        }

        override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
            inflater.inflate(R.menu.activity_settings_fragment_printers, menu)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.grid_span_count))

            recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.BottomPaddingListener)
                this.layoutManager = layoutManager
                this.adapter = this@PrintersFragment.adapter
            }

            // The empty view and its add button are looked up as nullable and wired only when the
            // layout has them.
            emptyView = view.findViewById<View?>(R.id.empty)?.apply {
                findViewById<Button?>(R.id.add)?.setOnClickListener(this@PrintersFragment::onEmptyAddClick)
            }

            // Sets the first visibility state as soon as the view exists, before any resume.
            updateEmptyView()
        }

        override fun onResume() {
            super.onResume()
            // Runs again on every return to this screen, because a printer may have been added in
            // the activity that addPrinter starts, and the list is read live.
            updateEmptyView()
        }

        private fun updateEmptyView() {
            // Rebinds every row first, then shows exactly one of the empty view and the list.
            // Example: 0 recent printers shows the empty view and hides the list; 2 printers does
            // the reverse.
            adapter.notifyDataSetChanged()
            emptyView?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            recyclerView?.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
        }

        private fun onEmptyAddClick(view: View) {
            addPrinter()
        }

        private fun addPrinter() {
            // Opens the printer setup flow and passes the same flag on to it.
            ActivityPrinter.startPrinterActivity(requireActivity(), systemPrintService)
        }

        private inner class PrinterViewHolder(
            parent: ViewGroup,
            view: View = LayoutInflater.from(parent.context).inflate(R.layout.activity_settings_fragment_printers_item, parent, false)
        ) : RecyclerView.ViewHolder(view) {
            val titleView: TextView? = view.findViewById(R.id.title)
            val descriptionView: TextView? = view.findViewById(R.id.description)
            val typeView: ImageView? = view.findViewById(R.id.type)
            val checkView: ImageView? = view.findViewById(R.id.check)
            val progressView: ProgressBar? = view.findViewById(R.id.progress)

            init {
                view.setOnClickListener {
                    // A row tap opens ActivityOptions for that printer, identified by its name in
                    // the "printer" extra.
                    val printer = printersManager.recentPrinters[bindingAdapterPosition]

                    val intent = Intent(context, ActivityOptions::class.java).putExtra("printer", printer.name)
                    startActivity(intent)
                }
                view.findViewById<ImageView>(R.id.delete).setOnClickListener {
                    // Deleting asks for confirmation first. The position is read again when OK is
                    // pressed, at which point the removal is applied.
                    AlertDialog.Builder(context!!)
                        .setMessage(R.string.confirm_delete_printer_message)
                        .setPositiveButton(R.string.ok) { dialog, which ->
                            printersManager.removeRecent(printersManager.recentPrinters[bindingAdapterPosition])
                            // Refreshes rows after the removal and switches to the empty view if
                            // the last printer was removed.
                            updateEmptyView()
                        }
                        .setNegativeButton(R.string.cancel, null)
                        .show()
                }
                view.findViewById<ImageView>(R.id.image).setOnClickListener {
                    val p = printersManager.recentPrinters[bindingAdapterPosition]
                    // A printer already being selected is skipped, so repeated taps do not start a
                    // second selection for it.
                    if (!pendingPrinters.contains(p)) {
                        pendingPrinters.add(p)
                        // Rebinds this row so its spinner shows while the selection runs.
                        adapter.notifyItemChanged(bindingAdapterPosition)

                        // Only onResult is acted on; the start and progress callbacks are left
                        // empty.
                        printersManager.selectPrinter(printersManager.recentPrinters[bindingAdapterPosition], object : LibraryInstallListener {
                            override fun start() {

                            }

                            override fun libraryPackInstallationProcess(i: Int) {

                            }

                            override fun onResult(operationStatus: OperationStatus) {
                                // The pending entry is cleared before any UI work, so the spinner
                                // goes away on the next refresh, including when the activity is
                                // gone.
                                pendingPrinters.remove(p)
                                // UI work is skipped when the fragment has no activity or the
                                // activity is finishing. Otherwise it is posted with
                                // runOnUiThread, so views are only touched on the main thread.
                                activity?.let {
                                    if (!it.isFinishing) {
                                        it.runOnUiThread {
                                            updateEmptyView()
                                            // The refresh removes the spinner and moves the check
                                            // mark; any status other than OK also shows an error
                                            // for that status.
                                            if (operationStatus != OperationStatus.OK) {
                                                UiBaseActivity.showOperationError(activity, operationStatus)
                                            }
                                        }
                                    }
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * Lists optional library packs with their size and state, and starts installs and uninstalls
     * through libraryManager, whose status callbacks refresh single rows.
     */
    class LibrariesFragment : AppFragment(R.layout.activity_settings_fragment_libraries) {
        private val systemPrintService by lazy { requireArguments().getBoolean("is_system_print_service", false) }
        /**
         * Built once, lazily. Rendering and font packs are listed only outside the system print
         * service; the pdfium pack is also kept there below Lollipop. All four driver packs are
         * added together when any one of the five driver checks is true. Example: system print
         * service on API 21 or later, no drivers and no scan support gives an empty list.
         */
        private val libraries by lazy {
            mutableListOf<LibraryItem>().apply {
                if (!systemPrintService) add(LibraryItem(getString(R.string.rendering_library), "lib_k2render"))
                if (!systemPrintService) add(LibraryItem(getString(R.string.fonts_collection), "lib_extra_fonts"))
                if (!systemPrintService || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) add(
                    LibraryItem(getString(R.string.pdf_rendering_library_pdfium), "lib_modpdfium")
                )
                if (appFeatures.hasEscprDriver() || appFeatures.hasGutenprintDriver() || appFeatures.hasHplipDriver() || appFeatures.hasSplixDriver() || appFeatures.hasCupsDriver()) {
                    add(LibraryItem("ESCPR", "drv_escpr"))
                    add(LibraryItem("Gutenprint", "drv_gutenprint"))
                    add(LibraryItem("HPLIP", "drv_hplip"))
                    add(LibraryItem("Splix", "drv_splix"))
                }
                if (!systemPrintService && appFeatures.isScan) {
                    add(LibraryItem(getString(R.string.scan_library_sane), "lib_sane"))
                }
            }
        }

        /**
         * Receives the id of each library whose state changed and passes it to onStatusChanged.
         */
        private val installListener = LibraryStatusListener {
            onStatusChanged(it)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.grid_span_count))
            view.findViewById<RecyclerView>(R.id.list).apply {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.BottomPaddingListener)
                this.layoutManager = layoutManager
                this.adapter = this@LibrariesFragment.adapter
            }

            // The listener is added here and removed in onDestroyView, so it only runs while the
            // view exists. The refresh runs only on a first creation, not after recreation.
            libraryManager.addListener(this.installListener)
            if (savedInstanceState == null) {
                libraryManager.refresh()
            }
        }

        override fun onDestroyView() {
            libraryManager.removeListener(this.installListener)
            super.onDestroyView()
        }

        private fun onStatusChanged(libId: String) {
            // Finds the row by library id, because callbacks report ids while the adapter works by
            // position in the libraries list.
            val idx = libraries.indexOfFirst { it.libId == libId }
            adapter.notifyItemChanged(idx, "status")
        }

        private val adapter = object : RecyclerView.Adapter<LibraryViewHolder>() {
            override fun getItemCount() = libraries.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = LibraryViewHolder(parent)
            // Every control is derived from libraryManager state at bind time, so a notify call is
            // enough to show any state change.
            override fun onBindViewHolder(holder: LibraryViewHolder, position: Int) = libraries[position].let {
                val m = libraryManager

                holder.titleView?.text = it.title
                holder.sizeView?.text = it.sizeText
                // The install button is hidden once the pack is installed or being deleted. It is
                // disabled while the progress is zero or more, which is also when the installing
                // text shows.
                holder.installView?.visibility = if (m.isInstalled(it.libId) || m.isDeleting(it.libId)) View.GONE else View.VISIBLE
                holder.installView?.isEnabled = m.getProgress(it.libId) < 0
                holder.uninstallView?.visibility = if (m.isInstalled(it.libId)) View.VISIBLE else View.GONE
                // Uninstall is shown for installed packs but disabled while a delete is running,
                // so it cannot be started twice.
                holder.uninstallView?.isEnabled = m.isInstalled(it.libId) && !m.isDeleting(it.libId)
                holder.installedView?.isActivated = m.isInstalled(it.libId)
                // Text priority is install progress first, then the deleting text, otherwise
                // empty. Example: progress 40 shows the installing string with 40; progress -1
                // while deleting shows the deleting string.
                holder.progressView?.text = if (m.getProgress(it.libId) >= 0) getString(
                    R.string.installing_progress,
                    m.getProgress(it.libId)
                ) else if (m.isDeleting(it.libId)) getString(R.string.deleting) else ""

                // A failed state shows an error dialog when the row is bound.
                if (m.hasFailed(it.libId)) {
                    AlertDialog.Builder(requireContext())
                        .setTitle(R.string.error_during_setup)
                        .setMessage(R.string.library_pack_installation_error)
                        .setPositiveButton(R.string.ok, null)
                        .show()
                }
            }
        }

        /**
         * Pairs a display title with the id that libraryManager uses for every query and action on
         * that pack.
         */
        private inner class LibraryItem(val title: String, val libId: String) {
            val sizeText: String
            init {
                // The size is divided by 1024 once, and once more if the result is still above
                // 1024, which picks the _mb string. Example: 3145728 becomes 3072.0, then 3.00
                // with _mb; 512000 becomes 500.00 with _kb. Locale.US keeps the decimal point as a
                // dot.
                var size = (libraryManager.getSize(libId)) / 1024.0
                val sizeRes = if (size > 1024) {
                    size /= 1024.0
                    R.string._mb
                } else {
                    R.string._kb
                }
                sizeText = getString(sizeRes, String.format(Locale.US, "%.2f", size))
            }
        }

        private inner class LibraryViewHolder(
            parent: ViewGroup,
            view: View = LayoutInflater.from(parent.context).inflate(R.layout.activity_settings_fragment_libraries_item, parent, false)
        ) : RecyclerView.ViewHolder(view) {
            val titleView: TextView? = view.findViewById(R.id.title)
            val sizeView: TextView? = view.findViewById(R.id.size)
            val installView: ImageView? = view.findViewById(R.id.install)
            val uninstallView: ImageView? = view.findViewById(R.id.uninstall)
            val installedView: TextView? = view.findViewById(R.id.installed)
            val progressView: TextView? = view.findViewById(R.id.progress)

            init {
                // When the pack is not available through libraryManager and there is no network, a
                // no-internet dialog is shown and no install is started. Otherwise the install is
                // handed to libraryManager, and its status callbacks update the row.
                installView?.setOnClickListener {
                    val position = bindingAdapterPosition
                    val item = libraries[position]
                    if (!libraryManager.isAvailable(item.libId) && !NetworkUtils.isNetworkConnected(requireContext())) {
                        AlertDialog.Builder(requireContext())
                            .setTitle(R.string.error_during_setup)
                            .setMessage(R.string.no_internet_text)
                            .setPositiveButton(R.string.ok, null)
                            .show()
                    } else {
                        libraryManager.install(item.libId)
                    }
                }
                uninstallView?.setOnClickListener {
                    val position = bindingAdapterPosition
                    val item = libraries[position]
                    // Uninstall is handed straight to libraryManager, and the row updates through
                    // the status listener.
                    libraryManager.uninstall(item.libId)
                }
            }
        }
    }

    /**
     * Shows on/off switches for optional dialogs and screen behaviour, each bound to a stored
     * boolean preference.
     */
    class DialogsFragment : AppFragment(R.layout.activity_settings_fragment_dialogs) {
        /**
         * Each entry pairs a label with the BooleanPref it toggles. The ethernet entry is added
         * only when both ethernet checks are true.
         */
        private val dialogItems by lazy {
            mutableListOf<DialogItem>().apply {
                add(DialogItem(getString(R.string.keep_screen_on_while_printing), preferences.keepScreenOnPref))
                add(DialogItem(getString(R.string.show_print_result_dialog), preferences.showPrintResultPref))
                add(DialogItem(getString(R.string.show_welcome_dialog), preferences.showWelcomePref))
                if (appFeatures.hasEthernetCheck() && appFeatures.hasEthernetActive()) {
                    add(DialogItem(getString(R.string.show_turn_wifi_on_dialog_if_ethernet_connection_active), preferences.showEthernetCheckPref))
                }
            }
        }

        private val adapter = object : RecyclerView.Adapter<DialogViewHolder>() {
            override fun getItemCount() = dialogItems.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = DialogViewHolder(parent)
            override fun onBindViewHolder(holder: DialogViewHolder, position: Int) = dialogItems[position].let {
                holder.textView?.text = it.title
                // The switch always shows the stored value, which is why the click handler rebinds
                // after writing it.
                holder.checkView?.isChecked = it.setting.value
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.grid_span_count))
            view.findViewById<RecyclerView>(R.id.list).apply {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.BottomPaddingListener)
                this.layoutManager = layoutManager
                this.adapter = this@DialogsFragment.adapter
            }
        }

        private inner class DialogItem(val title: String, val setting: AppPreferences.BooleanPref)

        private inner class DialogViewHolder(
            parent: ViewGroup,
            view: View = LayoutInflater.from(parent.context).inflate(R.layout.activity_settings_fragment_dialogs_item, parent, false)
        ) : RecyclerView.ViewHolder(view) {
            val textView: TextView? = view.findViewById(R.id.text)
            val checkView: SwitchCompat? = view.findViewById(R.id.check)

            init {
                // A tap anywhere on the row flips the stored preference, then rebinds the row with
                // a "check" payload so the switch redraws from the new value.
                view.setOnClickListener {
                    val p = dialogItems[bindingAdapterPosition].setting
                    p.value = !p.value
                    adapter.notifyItemChanged(bindingAdapterPosition, "check")
                }
            }
        }
    }

    /**
     * Shows timeout and rendering settings in sections. A tap opens a choice list or a number
     * field, depending on the setting's type.
     */
    class AdvancedFragment : AppFragment(R.layout.activity_settings_fragment_advanced) {
        private val systemPrintService by lazy { requireArguments().getBoolean("is_system_print_service", false) }

        // Headers are Strings, settings are AdvancedItems, null entries are dividers
        private val advancedItems by lazy {
            // Example: protocol settings on, general settings off, normal app: the protocol
            // header, 8 protocol items, a divider, the rendering header and the pdf item, 12
            // entries in all.
            val items = mutableListOf<Any?>()
            if (appFeatures.hasGeneralSettings()) {
                items.add(getString(R.string.general))
                // The default paper setting is left out under the system print service.
                if (!systemPrintService) items.add(AdvancedItem(getString(R.string.default_paper), printersManager.portRegistry.defaultPaper))
                items.add(AdvancedItem(getString(R.string.wifi_discover_timeout), printersManager.portRegistry.wifiTimeout))
                items.add(AdvancedItem(getString(R.string.bluetooth_discover_timeout), printersManager.portRegistry.bluetoothTimeout))
                items.add(AdvancedItem(getString(R.string.wifi_direct_discover_timeout), printersManager.portRegistry.wifiDirectTimeout))
                items.add(AdvancedItem(getString(R.string.printer_initialization_timeout), printersManager.portRegistry.wifiInitTimeout))
                items.add(AdvancedItem(getString(R.string.bluetooth_printer_initialization_timeout), printersManager.portRegistry.bluetoothInitTimeout))
                items.add(AdvancedItem(getString(R.string.wifi_direct_printer_initialization_timeout), printersManager.portRegistry.wifiDirectInitTimeout))
            }
            if (appFeatures.hasProtocolSettings()) {
                // A divider is added only when an earlier section exists, so the list never starts
                // with one.
                if (items.isNotEmpty()) items.add(null)
                items.add(getString(R.string.protocol))
                items.add(AdvancedItem(getString(R.string.bjnp_connect_timeout), printersManager.portRegistry.bjnpConnectTimeout))
                items.add(AdvancedItem(getString(R.string.bjnp_check_timeout), printersManager.portRegistry.bjnpCheckTimeout))
                items.add(AdvancedItem(getString(R.string.ipp_timeout), printersManager.portRegistry.ippTimeout))
                items.add(AdvancedItem(getString(R.string.lpd_timeout), printersManager.portRegistry.lpdTimeout))
                items.add(AdvancedItem(getString(R.string.raw_timeout), printersManager.portRegistry.rawTimeout))
                items.add(AdvancedItem(getString(R.string.tpl_timeout), printersManager.portRegistry.tplTimeout))
                items.add(AdvancedItem(getString(R.string.wprt_timeout), printersManager.portRegistry.wprtTimeout))
                items.add(AdvancedItem(getString(R.string.usb_delay), printersManager.portRegistry.usbDelay))
            }
            // The rendering section is offered only outside the system print service.
            if (!systemPrintService) {
                if (items.isNotEmpty()) items.add(null)
                items.add(getString(R.string.rendering))
                items.add(AdvancedItem(getString(R.string.pdf_rendering_library), preferences.pdfRendererPref))
            }
            items
        }

        private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = advancedItems.size
            // View types are the layout ids themselves, and onCreateViewHolder maps them back to
            // holder classes. A null entry gets the divider layout.
            override fun getItemViewType(position: Int): Int {
                return when (advancedItems[position]) {
                    is AdvancedItem -> R.layout.activity_settings_fragment_advanced_item
                    is String -> R.layout.activity_settings_fragment_advanced_item_header
                    else -> R.layout.activity_settings_fragment_advanced_item_divider
                }
            }
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                return when (viewType) {
                    R.layout.activity_settings_fragment_advanced_item -> SettingViewHolder(parent)
                    R.layout.activity_settings_fragment_advanced_item_header -> HeaderViewHolder(parent)
                    else -> DividerViewHolder(parent)
                }
            }
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                when (holder) {
                    is HeaderViewHolder -> holder.headerView?.text = advancedItems[position] as String
                    is SettingViewHolder -> (advancedItems[position] as AdvancedItem).let {
                        holder.primaryView?.text = it.title

                        // The summary line depends on the setting's runtime type; any other type
                        // shows empty text.
                        val secondaryText = when (val setting = it.setting) {
                            is PrintingPreferences.StringPreference -> setting.value
                            is PrintingPreferences.IntPreference -> setting.value.toString()
                            is AppPreferences.StringPref -> setting.value
                            else -> ""
                        }
                        holder.secondaryView?.text = secondaryText
                    }
                }
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.grid_span_count)).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    // Headers and dividers take the full row and settings take one column.
                    // Example: with 2 columns, a header fills the row and the two settings after
                    // it sit side by side.
                    override fun getSpanSize(position: Int): Int {
                        return when (advancedItems[position]) {
                            null -> spanCount
                            is String -> spanCount
                            else -> 1
                        }
                    }
                }
            }
            view.findViewById<RecyclerView>(R.id.list).apply {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.BottomPaddingListener)
                this.layoutManager = layoutManager
                this.adapter = this@AdvancedFragment.adapter
            }
        }

        private inner class SettingViewHolder(
            parent: ViewGroup,
            view: View = LayoutInflater.from(parent.context).inflate(R.layout.activity_settings_fragment_advanced_item, parent, false)
        ) : RecyclerView.ViewHolder(view) {
            val primaryView: TextView? = view.findViewById(R.id.primary_text)
            val secondaryView: TextView? = view.findViewById(R.id.secondary_text)

            init {
                view.setOnClickListener {
                    // Only AdvancedItem entries get a SettingViewHolder, so this cast matches the
                    // view type chosen for the row.
                    val item = advancedItems[bindingAdapterPosition] as AdvancedItem
                    val ctx = context!!
                    val adialog = AlertDialog.Builder(ctx)
                            .setTitle(item.title)
                            .setNegativeButton(R.string.cancel, null)

                    when (val setting = item.setting) {
                        is PrintingPreferences.StringPreference -> {
                            // indexOf gives -1 when the stored value is not in the options, so
                            // no choice starts checked. Picking a choice saves it at once and
                            // closes the dialog; no OK button is needed.
                            adialog.setSingleChoiceItems(setting.options, setting.options.indexOf(setting.value)) { di, idx ->
                                setting.value = setting.options[idx]
                                di.dismiss()

                                adapter.notifyItemChanged(bindingAdapterPosition)
                            }.show()
                        }
                        is AppPreferences.StringPref -> {
                            // Same flow as the StringPreference case, using allowedValues as the
                            // choices.
                            adialog.setSingleChoiceItems(setting.allowedValues, setting.allowedValues.indexOf(setting.value)) { di, idx ->
                                setting.value = setting.allowedValues[idx]
                                di.dismiss()

                                adapter.notifyItemChanged(bindingAdapterPosition)
                            }.show()
                        }
                        is PrintingPreferences.IntPreference -> {
                            // Inflated with a null parent because the view is handed to the
                            // dialog, which attaches it.
                            val dialogView = layoutInflater.inflate(R.layout.activity_settings_fragment_advanced_dialog_edit_text, null, false)
                            val editText: EditText = dialogView.findViewById(R.id.edit_text)
                            // Digits-only input. The hint shows the default when the field is
                            // cleared, and the cursor starts at the end of the current value.
                            editText.inputType = InputType.TYPE_CLASS_NUMBER
                            editText.hint = setting.defaultValue.toString()
                            editText.setText(setting.value.toString())
                            editText.setSelection(editText.text.length)
                            // On OK, text that does not parse as an Int falls back to
                            // defaultValue. Example: "45" stores 45; an empty field or
                            // "99999999999", which is past the Int range, stores the default.
                            adialog.setView(dialogView)
                                    .setPositiveButton(R.string.ok) { _, _ ->
                                        setting.value = editText.text.toString().toIntOrNull() ?: setting.defaultValue

                                        adapter.notifyItemChanged(bindingAdapterPosition)
                                    }
                            // The dialog is created before it is shown so the show listener can be
                            // attached. The keyboard is requested once the window exists, with the
                            // edit text as its target.
                            val dialog = adialog.create()
                            dialog.setOnShowListener { WindowInsetsControllerCompat(dialog.window!!, editText).show(WindowInsetsCompat.Type.ime()) }
                            dialog.show()
                        }
                    }
                }
            }
        }

        private inner class HeaderViewHolder(
            parent: ViewGroup,
            view: View = LayoutInflater.from(parent.context).inflate(R.layout.activity_settings_fragment_advanced_item_header, parent, false)
        ) : RecyclerView.ViewHolder(view) {
            val headerView: TextView? = view.findViewById(R.id.text)
        }

        private inner class DividerViewHolder(
            parent: ViewGroup,
            view: View = LayoutInflater.from(parent.context).inflate(R.layout.activity_settings_fragment_advanced_item_divider, parent, false)
        ) : RecyclerView.ViewHolder(view)

        /**
         * setting is typed Any, so binding and clicks choose by runtime type; a setting of any
         * other type shows empty text and does nothing on tap.
         */
        private inner class AdvancedItem(val title: String, val setting: Any)
    }

    /**
     * Shows app and device information plus links, with dividers between groups. Rows run an
     * attached action on tap, and the device id row can be copied.
     */
    class AboutFragment : AppFragment(R.layout.activity_settings_fragment_about) {
        // null entries are dividers
        private val aboutItems by lazy {
            // The rows appear in this order. A null entry becomes a full-width divider, and web
            // links are added only when the website feature is on.
            mutableListOf<AboutItem?>().apply {
                add(AboutItem(getString(R.string.app_name), "printhandFreemiumWwHuaweiRetail"))
                // The version text gets " [purchased]" appended when purchasingManager reports
                // premium.
                add(AboutItem(getString(R.string.version), "13.5.2${if (purchasingManager.isPremium()) " [purchased]" else ""}", action = NoOpAction(this@AboutFragment)))
                // The third argument sets checked, which is what shows the copy button on this
                // row.
                add(AboutItem(getString(R.string.device_id), purchasingManager.deviceId, appFeatures.isDeviceIdChecked()))
                if (appFeatures.hasWebSite()) {
                    add(AboutItem(getString(R.string.web_site), getString(R.string.website), action = OpenWebsiteAction(this@AboutFragment)))
                }
                add(null)
                add(AboutItem(getString(R.string.supported_drivers), action = OpenDriversAction(this@AboutFragment)))
                if (appFeatures.hasFeedback()) {
                    add(AboutItem(getString(R.string.send_feedback), action = ShowDialogAction(this@AboutFragment)))
                }
                if (appFeatures.hasWebSite()) {
                    add(null)
                    add(AboutItem(getString(R.string.terms_of_use), action = OpenTermsAction(this@AboutFragment)))
                    add(AboutItem(getString(R.string.privacy_policy), action = OpenPrivacyAction(this@AboutFragment)))
                    if (appFeatures.hasSubscriptionTerms()) {
                        add(AboutItem(getString(R.string.subscription_terms), action = OpenSubsTermsAction(this@AboutFragment)))
                    }
                }
            }
        }

        private val adapter = object : RecyclerView.Adapter<AboutViewHolder>() {
            override fun getItemCount() = aboutItems.size
            // The layout id doubles as the view type, and AboutViewHolder inflates it directly.
            override fun getItemViewType(position: Int) = if (aboutItems[position] != null) R.layout.activity_settings_fragment_about_item else R.layout.activity_settings_fragment_about_item_divider
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AboutViewHolder(parent, viewType)
            override fun onBindViewHolder(holder: AboutViewHolder, position: Int) = aboutItems[position].let {
                // Divider rows have a null item and may lack these views, so both the lookups and
                // the text writes are null-tolerant and fall back to empty text.
                holder.primaryView?.text = it?.primaryText ?: ""
                holder.secondaryView?.text = it?.secondaryText ?: ""
                // The secondary line is hidden when empty. Example: the supported drivers row has
                // no secondary text, so it shows one line.
                holder.secondaryView?.visibility = if (it?.secondaryText?.isNotEmpty() == true) View.VISIBLE else View.GONE
                // Only rows created with checked set to true show the copy button.
                holder.copyView?.visibility = if (it?.checked == true) View.VISIBLE else View.GONE
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.grid_span_count)).apply {
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Dividers take the full row width; every item row takes one column.
                        return when (aboutItems[position]) {
                            null -> spanCount
                            else -> 1
                        }
                    }
                }
            }
            view.findViewById<RecyclerView>(R.id.list).apply {
                ViewCompat.setOnApplyWindowInsetsListener(this, BaseActivity.BottomPaddingListener)
                this.layoutManager = layoutManager
                this.adapter = this@AboutFragment.adapter
            }
        }

        private inner class AboutViewHolder(
            parent: ViewGroup,
            viewType: Int,
            view: View = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        ) : RecyclerView.ViewHolder(view) {
            val primaryView: TextView? = view.findViewById(R.id.primary_text)
            val secondaryView: TextView? = view.findViewById(R.id.secondary_text)
            /**
             * Copies the row's secondary text, with the primary text as the clip label, then shows
             * a confirmation toast.
             */
            val copyView: View? = view.findViewById<View?>(R.id.copy)?.apply {
                setOnClickListener {
                    val item = aboutItems[bindingAdapterPosition]
                    val clipboard = it.context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    clipboard?.setPrimaryClip(ClipData.newPlainText(item?.primaryText, item?.secondaryText))

                    Toast.makeText(it.context?.applicationContext, getString(R.string.device_id_copied_to_clipboard), Toast.LENGTH_SHORT).show()
                }
            }

            init {
                view.setOnClickListener {
                    val item = aboutItems[bindingAdapterPosition]
                    // Nothing happens for a divider row or for an item that has no action.
                    item?.action?.invoke()
                }
            }
        }

        /**
         * Only primaryText is required. The defaults give no secondary line, no copy button and no
         * tap action.
         */
        private inner class AboutItem(
            val primaryText: String,
            val secondaryText: String = "",
            val checked: Boolean = false,
            val action: (() -> Unit)? = null
        )
    }
}
