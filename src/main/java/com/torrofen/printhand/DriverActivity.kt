/*
 * Shows the option groups of one driver's print job as a grid and, in pick mode, lets the caller
 * choose that driver and get it back as an activity result. The DriverEntry travels in intent
 * extras through DriversActivity, and the "is_pick" extra turns on a select menu. On first
 * creation the ViewModel's loaded flag starts one asynchronous job load. Its result goes into
 * LiveData, whose observer flattens it into the items list. The adapter and the span lookup both
 * read that list: group titles and null dividers fill a whole row, and values take one cell each.
 */
package com.torrofen.printhand

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.view.ViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.attrs.BaseActivity
import app.files.PrintLabels
import app.print.DriverOption
import app.print.DriverOptionValue
import app.printer.job.DriverEntry
import com.torrofen.printhand.huawei.R
import printer.driver.PrintJob2

class DriverActivity : BaseActivity() {

	companion object {

		/**
		 * Opens the screen for browsing only: without the "is_pick" extra the select menu is never
		 * inflated.
		 */
		fun launch(context: Context, driverHandle: DriverEntry) {
			context.startActivity(DriversActivity.putDriverEntry(Intent(context, DriverActivity::class.java), driverHandle))
		}

		/**
		 * The caller's callback receives whatever DriversActivity.getDriverEntry reads from the
		 * result intent.
		 */
		fun register(resultCaller: ActivityResultCaller, resultCallback: ActivityResultCallback<DriverEntry?>): ActivityResultLauncher<DriverEntry> =
			resultCaller.registerForActivityResult(PickDriverContract(), resultCallback)

		/**
		 * Rebuilds the one list shared by OptionsAdapter and OptionSpanSizeLookup. It adds each
		 * group, then its values, then null as a divider. Example: groups A(a1, a2) and B(b1) give
		 * A, a1, a2, null, B, b1, null, and removing the last item leaves no trailing divider.
		 */
		private fun fillItems(items: MutableList<Any?>, view: RecyclerView, printJob: PrintJob2) {
			items.clear()
			printJob.settings.optionGroups.forEach { option ->
				items.add(option)
				items.addAll(option.valuesList)
				items.add(null)
			}
			// drop the divider after the last option
			if (items.size > 0) items.removeLast()
			// The whole list was replaced in place, so a full refresh is used instead of range
			// notifications.
			view.adapter?.notifyDataSetChanged()
		}

		/**
		 * LiveData setValue is only allowed on the main thread, so this relies on the load
		 * callback arriving there.
		 */
		private fun postResult(viewModel: DriverViewModel, printJob: PrintJob2?) {
			viewModel.results.value = printJob
		}

		class PickDriverContract : ActivityResultContract<DriverEntry, DriverEntry?>() {
			override fun createIntent(context: Context, input: DriverEntry): Intent =
				DriversActivity.putDriverEntry(Intent(context, DriverActivity::class.java), input)
					.putExtra("is_pick", true)
			/**
			 * The result code is ignored, so a cancelled pick still goes through getDriverEntry
			 * with the returned intent, which may be null.
			 */
			override fun parseResult(resultCode: Int, intent: Intent?): DriverEntry? =
				DriversActivity.getDriverEntry(intent)
		}

	}

	private val isPick: Boolean by lazy {
		intent?.getBooleanExtra("is_pick", false) ?: false
	}
	private val driverHandle: DriverEntry? by lazy {
		intent?.let { DriversActivity.getDriverEntry(it) }
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_driver)
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appbar), BaseActivity.TopInsetsListener)
		setSupportActionBar(findViewById(R.id.toolbar))
		enableHomeAsUp()

		val items = ArrayList<Any?>()

		// A null driver entry leaves the title and header text null.
		title = driverHandle?.printerName
		findViewById<TextView>(R.id.text).text = title

		val lm = GridLayoutManager(this, resources.getInteger(R.integer.grid_span_count))
		// The lookup and the adapter hold the same items list, so both see each fillItems rebuild
		// without being handed a new list.
		lm.spanSizeLookup = OptionSpanSizeLookup(items, lm)
		val view = findViewById<RecyclerView>(R.id.list)
		ViewCompat.setOnApplyWindowInsetsListener(view, BaseActivity.BottomMarginListener)
		view.layoutManager = lm
		view.adapter = OptionsAdapter(items, this)

		// The ViewModel outlives configuration changes. After recreation, the new observer
		// receives the last loaded job and refills the fresh list.
		val viewModel = ViewModelProvider(this).get(DriverViewModel::class.java)
		viewModel.results.observe(this) { printJob ->
			fillItems(items, view, printJob)
		}
		// Setting the flag before starting the load means a recreated activity never starts a
		// second load, even while the first is still running.
		if (!viewModel.loaded) {
			viewModel.loaded = true
			appComponent.loadJobAsync(driverHandle) { printJob ->
				postResult(viewModel, printJob)
			}
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// The select action exists only when a caller asked to pick a driver.
		if (isPick) menuInflater.inflate(R.menu.activity_driver, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.select) {
			// Hands back the same entry this screen was opened with; the observed job plays no
			// part.
			setResult(RESULT_OK, DriversActivity.putDriverEntry(Intent(), driverHandle))
			finish()
		}
		return super.onOptionsItemSelected(item)
	}

	inner class OptionTitleViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.activity_driver_item_option_title, parent, false)) {

		private val titleText: TextView = itemView.findViewById(R.id.text)
		private val iconImage: ImageView = itemView.findViewById(R.id.image)

		fun bind(option: DriverOption) {
			titleText.text = PrintLabels.optionName(itemView.context, option)
			iconImage.setImageDrawable(PrintLabels.optionIcon(itemView.context, option))
		}

	}

	inner class OptionValueViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.activity_driver_item_option_value, parent, false)) {

		fun bind(value: DriverOptionValue) {
			(itemView as TextView).text = PrintLabels.optionDisplayName(itemView.context, value)
		}

	}

	inner class DividerViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.activity_driver_item_divider, parent, false))

	/**
	 * Keeps the loaded job and the load-started flag across activity recreation.
	 */
	class DriverViewModel : ViewModel() {

		val results = MutableLiveData<PrintJob2>()
		var loaded = false

	}

	class OptionSpanSizeLookup(private val items: List<Any?>, private val manager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {

		/**
		 * Values take one column, and titles and null dividers take the full width. Example: with
		 * a span count of 3, values wrap three per row under their title.
		 */
		override fun getSpanSize(position: Int): Int {
			val item = items[position]
			return if (item is DriverOptionValue) 1 else manager.spanCount
		}

	}

	class OptionsAdapter(private val items: List<Any?>, private val activity: DriverActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

		override fun getItemViewType(position: Int): Int {
			val item = items[position]
			// View types are 0 for a group title and 1 for a value. Every other item, including a
			// null divider, is type 2.
			return if (item is DriverOption) 0 else if (item is DriverOptionValue) 1 else 2
		}

		/**
		 * Divider holders have nothing to bind. The type checks skip any holder whose kind does
		 * not match its item.
		 */
		override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
			val item = items[position]
			if (item is DriverOption && holder is OptionTitleViewHolder) {
				holder.bind(item)
			} else if (item is DriverOptionValue && holder is OptionValueViewHolder) {
				holder.bind(item)
			}
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
			when (viewType) {
				0 -> activity.OptionTitleViewHolder(parent)
				1 -> activity.OptionValueViewHolder(parent)
				else -> activity.DividerViewHolder(parent)
			}

		override fun getItemCount(): Int =
			items.size

	}

}
