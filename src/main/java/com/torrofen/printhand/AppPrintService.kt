/*
 * Connects Android's system print framework to the app's own printer drivers. A discovery session
 * publishes the installed drivers as system printers and, when one is selected, builds its
 * capabilities from the driver's option groups. Each queued job is either blocked behind a
 * notification, when needsUserAction finds something the user must do first, or rendered.
 * Rendering maps the job's attributes onto the driver's options, copies the document to a cache
 * file and runs the driver on a single background executor, whose listener posts progress and
 * results back to the main handler. Two pieces of state are shared: pendingUris holds per-job
 * output URIs, and cancelledJobs is what the driver polls through needCancel; startUpdate makes
 * onStartCommand re-check blocked jobs.
 */
package com.torrofen.printhand

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.torrofen.printhand.huawei.R
import com.torrofen.printhand.purchasing.PurchaseManager
import com.torrofen.printhand.ui.phone.ActivityOptions
import com.torrofen.printservice.ScanRequest
import app.print2.DocumentSection
import printer.driver.GenericFilePrinter
import app.files.PrintLabels
import library.DownloadListener
import library.LibraryManager
import app.log.AnalyticsTracker
import app.print.model.PaperSize
import app.print.model.OptionGroup
import app.print.model.Resolution
import app.printer.job.Printer2
import app.print.LibraryInstallListener
import app.print.OperationStatus
import app.print.PrintJobListener
import app.print.PrintManager
import app.print.PrinterDriver
import app.render.AndroidPdfRenderer
import app.render.PdfiumRenderer
import app.render.Renderer

import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.math.min

class AppPrintService : PrintService() {

    companion object {
        /**
         * Keyed by the system job id. needsUserAction reads it for type 11 printers, and
         * renderDocument reads it to give a GenericFilePrinter its output stream.
         */
        private val pendingUris: MutableMap<PrintJobId, Uri> = mutableMapOf()

        @JvmStatic
        fun getPendingUris(): MutableMap<PrintJobId, Uri> {
            return pendingUris
        }

        @JvmStatic
        fun startUpdate(context: Context) {
            val intent = Intent(context, AppPrintService::class.java)
                .setAction("update_jobs")
            context.startService(intent)
        }
    }

    /**
     * A single thread, so document renders and the transport checks in updatePrinterStatus run one
     * at a time, in the order they are submitted. It is shut down in onDestroy.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Driver and library callbacks are posted through this handler, so that calls on PrintJob and
     * on the discovery session happen on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Synchronized because onRequestCancelPrintJob adds to it, the posted result callback removes
     * from it, and the driver reads it through needCancel while it prints.
     */
    private val cancelledJobs: MutableList<PrintJob> = Collections.synchronizedList(mutableListOf<PrintJob>())

    /**
     * The lazy properties cast application only on first use, after the service is attached.
     * printersManager and libraryLoader come from differently named App properties; use them as
     * they are.
     */
    private val purchaseManager: PurchaseManager by lazy { (application as App).purchaseManager }
    private val printersManager: PrintManager by lazy { (applicationContext as App).driverInstaller }
    private val libraryLoader: LibraryManager by lazy { (application as App).printerManager }
    private val notificationManager: NotificationManagerCompat by lazy { NotificationManagerCompat.from(this) }

    /**
     * Kotlin binds && tighter than ||, so each line below is its own condition and any one of them
     * blocks the job. The conditions are: no printer library that is supported or installed for
     * this printer; API below 21 with lib_modpdfium neither loaded nor installed; a type other
     * than 8 or 11 without premium; or type 11 with no URI yet stored for this job. Example: a
     * type 11 job with nothing in pendingUris stays blocked until an entry is added and
     * startUpdate runs.
     */
    private fun needsUserAction(job: PrintJob, printer: Printer2): Boolean =
        !printersManager.isLibrarySupportedFor(printer) && !printersManager.isLibraryInstalledFor(printer) ||
            SDK_INT < 21 && !libraryLoader.isLoaded("lib_modpdfium") && !libraryLoader.isInstalled("lib_modpdfium") ||
            printer.type != 8 &&
            printer.type != 11 &&
            !purchaseManager.isPremium ||
            printer.type == 11 && pendingUris[job.id] == null

    private fun showUserActionNotification(job: PrintJob) {
        // The job's hashCode serves as both the request code and the notification id. Each job
        // therefore gets its own PendingIntent, FLAG_UPDATE_CURRENT refreshes its extras, and
        // dismissNotification can cancel it by the same id. FLAG_IMMUTABLE is passed only from API
        // 23, where the constant exists.
        val pendingIntent = PendingIntent.getActivity(
            this,
            job.hashCode(),
            Intent(this, ActivityOptions::class.java)
                .putExtra("android.intent.extra.print.PRINT_JOB_INFO", job.info)
                .putExtra("update_jobs", true),
            if (SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            },
        )
        // Posts to the "print" channel created in onCreate. Because it is ongoing and not
        // auto-cancelled, it stays until dismissNotification removes it, either on cancel or once
        // onStartCommand finds the job unblocked.
        val notification = NotificationCompat.Builder(applicationContext, "print")
            .setSmallIcon(R.drawable.ic_notification_alert)
            .setContentTitle(getString(R.string.user_action_required))
            .setContentText(getString(R.string.tap_to_see_details_of_what_you_shoud_do))
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .build()
        notificationManager.notify(job.hashCode(), notification)
    }

    /**
     * The PrinterId is built from the driver's name, which is exactly what findAppPrinter later
     * compares against localId to map a system printer back to its driver.
     */
    private fun createPrinterInfo(printer: PrinterDriver): PrinterInfo {
        val builder = PrinterInfo.Builder(
            generatePrinterId(printer.name),
            PrintLabels.printerName(this, printer),
            PrinterInfo.STATUS_IDLE,
        )
            .setDescription(PrintLabels.printerDisplayName(this, printer))
        // The info intent and the custom icon are only set from API 24 on. From API 31 a
        // mutability flag must be given explicitly, so FLAG_MUTABLE is passed there and 0 before.
        if (SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInfoIntent(
                PendingIntent.getActivity(
                    applicationContext, printer.name.hashCode(),
                    Intent(applicationContext, ActivityOptions::class.java)
                        .putExtra("is_print_service", true)
                        .putExtra("printer", printer.name),
                    if (SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
                ),
            )
                .setIconResourceId(getPrinterIconRes(printer))
        }
        return builder.build()
    }

    private fun startRendering(job: PrintJob, printer: Printer2) {
        // API 21 and later use the platform PdfRenderer. Older devices use Pdfium, which relies on
        // lib_modpdfium being present, as needsUserAction checks.
        val renderer: Renderer =
            if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) AndroidPdfRenderer() else PdfiumRenderer(libraryLoader)
        if (renderer.isInstalled) {
            applyPrintOptions(job, printer, renderer)
        } else {
            // If the renderer is not installed but can be downloaded, rendering resumes from the
            // download listener. A failed download fails the job, and so does a renderer that is
            // neither installed nor available.
            if (renderer.isAvailable) {
                renderer.setDownloadListener(object : DownloadListener {
                    override fun onProgress(progress: Int) {}
                    override fun onComplete(success: Boolean) {
                        if (success) applyPrintOptions(job, printer, renderer) else failJob(job)
                    }
                })
            } else {
                failJob(job)
            }
        }
    }

    /**
     * Selects in each driver option group the value whose id matches the system attribute. Paper
     * and resolution match by id because addCapabilitiesAndPublish used the driver's value ids
     * when it built the MediaSize and Resolution objects. Options the job leaves unmatched keep
     * their current selection.
     */
    private fun applyPrintOptions(job: PrintJob, printer: Printer2, renderer: Renderer) {
        val info = job.info
        for (option in printer.options) {
            when (option.id) {
                "paper" -> {
                    val mediaSize: PrintAttributes.MediaSize? = info.attributes.mediaSize
                    for (value in option.valuesList) {
                        if (mediaSize != null && value.id == mediaSize.id) {
                            (option as OptionGroup).select(value, false)
                        }
                    }
                }
                "printoutmode" -> {
                    val resolution = info.attributes.resolution
                    for (value in option.valuesList) {
                        if (resolution != null && value.id == resolution.id) {
                            (option as OptionGroup).select(value, false)
                        }
                    }
                }
                "duplexmode" -> {
                    // duplexMode is only read from API 23 on. Below that the driver's duplex
                    // option keeps whatever it already held.
                    if (SDK_INT >= Build.VERSION_CODES.M) {
                        val duplexMode = info.attributes.duplexMode
                        for (value in option.valuesList) {
                            when (value.id) {
                                "DuplexOn", "DuplexNoTumble" -> if (duplexMode == PrintAttributes.DUPLEX_MODE_LONG_EDGE) (option as OptionGroup).select(
                                    value,
                                    false,
                                )
                                "DuplexTumble" -> if (duplexMode == PrintAttributes.DUPLEX_MODE_SHORT_EDGE) (option as OptionGroup).select(
                                    value,
                                    false,
                                )
                                "DuplexOff", "None" -> if (duplexMode == PrintAttributes.DUPLEX_MODE_NONE) (option as OptionGroup).select(
                                    value,
                                    false,
                                )
                            }
                        }
                    }
                }
                "color_mode" -> {
                    // Gray = 1, Color = 2
                    val colorMode: Int = info.attributes.colorMode
                    // A COLOR_MODE_MONOCHROME job selects "gray" and a COLOR_MODE_COLOR job
                    // selects "color". Any other value id is left alone.
                    for (value in option.valuesList) {
                        when (value.id) {
                            "gray" -> if (colorMode == PrintAttributes.COLOR_MODE_MONOCHROME) (option as OptionGroup).select(value, false)
                            "color" -> if (colorMode == PrintAttributes.COLOR_MODE_COLOR) (option as OptionGroup).select(value, false)
                        }
                    }
                }
            }
        }

        // The descriptor is taken here on the calling thread, but it is only read later, on the
        // executor.
        val data: ParcelFileDescriptor = job.document.data!!
        val fileDescriptor: FileDescriptor = data.fileDescriptor
        // Builds the cache file name from the label's last path segment plus the current time in
        // milliseconds, so two jobs with the same label get different files.
        val cacheDir = File(externalCacheDir, cacheFileName(info.label) + "_" + System.currentTimeMillis())
        // Reads the URI now, so the task uses whatever pendingUris held at the moment rendering
        // was scheduled.
        val uri = pendingUris[job.id]
        val service = this
        executor.execute { renderDocument(fileDescriptor, printer, uri, service, renderer, cacheDir, job, info) }
    }

    /**
     * Backslashes become slashes before File.name takes the last segment. Example:
     * "docs\\report.pdf" becomes "report.pdf". A null label becomes the text "null" through
     * Kotlin's nullable toString.
     */
    private fun cacheFileName(label: String?): String =
        File(label.toString().replace('\\', '/')).name

    /**
     * Runs on the executor. It copies the system document into the file at cacheDir, checks that
     * the renderer can open it, then starts the driver with a listener that reports back on the
     * main thread. Any IOException on this path fails the job.
     */
    private fun renderDocument(
        fileDescriptor: FileDescriptor,
        printer: Printer2,
        uri: Uri?,
        service: AppPrintService,
        renderer: Renderer,
        cacheDir: File,
        job: PrintJob,
        info: PrintJobInfo,
    ) {
        try {
            FileInputStream(fileDescriptor).use { fis ->
                FileOutputStream(cacheDir).use { fos -> fis.copyTo(fos) }

                // Only onJobResult, the page callbacks and needCancel do any work here; start,
                // startingPrintJob and finishingPrintJob are left empty.
                val listener: PrintJobListener = object : PrintJobListener {
                    private fun notifyResult(result: OperationStatus, job: PrintJob, service: AppPrintService) {
                        when (result) {
                            // OK completes the job. CANCEL does nothing, because
                            // onRequestCancelPrintJob already cancelled it. Every other status
                            // fails the job.
                            OperationStatus.OK -> job.complete()
                            OperationStatus.CANCEL -> {}
                            else -> service.failJob(job)
                        }
                    }

                    // The result code is not used. Removing the job from cancelledJobs after the
                    // result keeps the list from growing across jobs.
                    override fun onJobResult(result: OperationStatus, code: Int) {
                        service.mainHandler.post {
                            notifyResult(result, job, service)
                            cancelledJobs.remove(job)
                        }
                    }

                    override fun start() {}
                    override fun startingPrintJob() {}
                    override fun finishingPrintJob() {}

                    override fun preparePage(page: Int) {
                        // PrintJob.setStatus and setProgress exist only from API 24, so page
                        // updates are skipped on older devices.
                        if (SDK_INT >= Build.VERSION_CODES.N) {
                            service.mainHandler.post { showPreparePage(job, service, page) }
                        }
                    }

                    override fun sendingPage(page: Int, progress: Int) {
                        if (SDK_INT >= Build.VERSION_CODES.N) {
                            service.mainHandler.post { showProcessingPage(job, service, page, progress) }
                        }
                    }

                    private fun showPreparePage(job: PrintJob, service: AppPrintService, page: Int) {
                        val status: String =
                            String.format(service.getString(R.string.prepare_page_), page + 1)
                        job.setStatus(status)
                    }

                    private fun showProcessingPage(job: PrintJob, service: AppPrintService, page: Int, progress: Int) {
                        val status: String = String.format(
                            service.getString(R.string.processing_page__of_),
                            page + 1,
                            progress,
                        )
                        job.setStatus(status)
                        val pageCount = job.document.info.pageCount
                        // Guarding pageCount > 0 avoids dividing by zero and skips documents whose
                        // page count is unknown.
                        if (pageCount > 0) {
                            // The finished pages plus the fraction of the current page, divided by
                            // the page count. Example: page 1 at progress 50 out of 4 pages gives
                            // (1 + 0.5) / 4 = 0.375, clamped to the range 0 to 1.
                            job.setProgress(((page + progress / 100f) / pageCount).coerceIn(0f, 1f))
                        }
                    }

                    // The driver polls this. It turns true once onRequestCancelPrintJob has added
                    // the job.
                    override fun needCancel(): Boolean = cancelledJobs.contains(job)
                }
                val driver = printer.driver
                // A GenericFilePrinter writes to the URI stored for the job. Without a URI its
                // output is left as it was.
                if (driver is GenericFilePrinter && uri != null) {
                    driver.output = service.contentResolver.openOutputStream(uri)
                }

                val docSection = DocumentSection(renderer, cacheDir)
                val orientationOption = docSection.orientationOption
                val mediaSize = info.attributes.mediaSize
                // The system media size decides the page orientation: a portrait size gives
                // "orientation_portrait" and anything else gives landscape.
                orientationOption.value =
                    if (mediaSize!!.isPortrait) "orientation_portrait" else "orientation_landscape"
                // The renderer opens the copied file only as a check and is closed again right
                // away. A non-zero result becomes an IOException, which the catch below turns into
                // a failed job.
                val open = renderer.open(cacheDir)
                renderer.close()
                if (open != 0) {
                    throw IOException("failed open document")
                }

                val scanSettings = ScanRequest.ScanSettings()
                scanSettings.copies = info.copies
                // When the system supplies page ranges, the page range setting is switched to
                // "range".
                if (info.pages != null) {
                    scanSettings.pageRange = "range"
                }
                val scanRequest = ScanRequest("system_service", docSection, scanSettings)
                // Hands the request to the driver. Everything after this point reaches the job
                // only through the listener's callbacks.
                printer.init(service.application, scanRequest, listener)
            }
        } catch (e: IOException) {
            AnalyticsTracker.logError(e)
            service.mainHandler.post { service.failJobOnMainThread(job) }
        }
    }

    /**
     * Returns null when no current driver has the given localId, which callers treat as a printer
     * that is gone.
     */
    private fun findAppPrinter(id: PrinterId): PrinterDriver? =
        loadInstalledPrinters().firstOrNull { it.name == id.localId }

    override fun onCreate() {
        super.onCreate()
        // The "print" channel has to exist before showUserActionNotification posts to it, so it is
        // created once, only when it is missing.
        if (notificationManager.getNotificationChannel("print") == null) {
            notificationManager.createNotificationChannel(
                NotificationChannelCompat.Builder("print", NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName(getString(R.string.print))
                    .build(),
            )
        }
    }

    override fun onPrintJobQueued(job: PrintJob) {
        // The job is started first, so that the block or fail calls below apply to a started job.
        job.start()
        val printer = findAppPrinter(job.info.printerId) as Printer2?
        if (printer != null) {
            if (needsUserAction(job, printer)) {
                job.block(
                    getString(R.string.user_action_required) + " - " +
                        getString(R.string.please_tap_to_appropriated_notification),
                )
                showUserActionNotification(job)
            } else {
                startRendering(job, printer)
            }
        } else {
            // Jobs whose printer no longer maps to an installed driver fail straight away.
            failJob(job)
        }
    }

    override fun onRequestCancelPrintJob(job: PrintJob) {
        // Adding the job lets the driver see the cancellation through needCancel. The driver's
        // later CANCEL result leaves the job as it is and removes it from the list.
        cancelledJobs.add(job)
        job.cancel()
        dismissNotification(job)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only blocked jobs are re-checked. A job that still needs user action stays blocked and
        // keeps its notification.
        if ("update_jobs" == intent?.action) {
            for (job in activePrintJobs) {
                if (job.isBlocked) {
                    val printer = findAppPrinter(job.info.printerId) as Printer2?
                    if (printer != null) {
                        if (!needsUserAction(job, printer)) {
                            job.start()
                            startRendering(job, printer)
                        }
                    } else {
                        failJob(job)
                    }
                    // The notification is removed once the job has been started or failed above.
                    if (!job.isBlocked) dismissNotification(job)
                }
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    private fun dismissNotification(job: PrintJob) {
        val notifId = job.hashCode()
        notificationManager.cancel(notifId)
    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession = PrinterDiscovery()

    override fun onDestroy() {
        // shutdown lets tasks already queued finish but accepts no new ones, so late posts from
        // running tasks can still arrive.
        executor.shutdown()
        super.onDestroy()
    }

    private fun failJobOnMainThread(job: PrintJob) {
        failJob(job)
    }

    private fun failJob(job: PrintJob) {
        job.fail(getString(R.string.internal_error))
    }

    /**
     * toList copies the recent printers, so iterating the result is not affected by later changes
     * to the manager's list.
     */
    private fun loadInstalledPrinters(): List<PrinterDriver> =
        printersManager.recentPrinters.toList()

    private fun getPrinterIconRes(printer: PrinterDriver): Int =
        when (printer.type) {
            4 -> R.drawable.ic_system_print_service_usb
            1 -> R.drawable.ic_system_print_service_bluetooth
            12 -> R.drawable.ic_system_print_service_wifi_direct
            5 -> R.drawable.ic_system_print_service_printhand_client
            8 -> R.drawable.ic_system_print_service_printhand_business
            0,
            6,
            9,
            10 -> R.drawable.ic_system_print_service_wifi

            11 ->
                R.drawable.ic_system_print_service_print_to_file

            3 -> R.drawable.ic_system_print_service_smb
            else -> R.drawable.ic_launcher
        }

    inner class PrinterDiscovery : PrinterDiscoverySession() {

        /**
         * Printers already known to this session are kept, keyed by their driver, if a driver
         * still exists for them; the rest are queued for removal. Every installed driver then gets
         * a fresh PrinterInfo, which replaces the entry for its key.
         */
        override fun onStartPrinterDiscovery(priorityList: List<PrinterId>) {
            val printersMap = mutableMapOf<PrinterDriver, PrinterInfo>()
            val removeInfo = mutableListOf<PrinterId>()
            for (info in printers) {
                val printer = findAppPrinter(info.id)
                if (printer != null) {
                    printersMap[printer] = info
                }
                if (!printersMap.containsValue(info)) {
                    removeInfo.add(info.id)
                }
            }
            for (printer in loadInstalledPrinters()) {
                printersMap[printer] = createPrinterInfo(printer)
            }
            // Adds are reported before removals. Only ids with no matching driver end up in
            // removeInfo.
            addPrinters(printersMap.values.toList())
            removePrinters(removeInfo)

            // When the session's list is empty after that, a single unavailable placeholder is
            // added that shows the suggestion text.
            if (printers.size == 0) {
                addPrinters(
                    listOf(
                        PrinterInfo.Builder(
                            generatePrinterId("suggestion"),
                            getString(R.string.system_print_service_no_printers_suggestion),
                            PrinterInfo.STATUS_UNAVAILABLE,
                        ).build(),
                    ),
                )
            }
        }

        /**
         * Selecting the printer goes through the manager together with the callback. Capabilities
         * are published only when the callback reports OK. If either the driver or the session's
         * PrinterInfo is missing, nothing is tracked.
         */
        override fun onStartPrinterStateTracking(printerId: PrinterId) {
            val printer = findAppPrinter(printerId)
            var systemPrinter: PrinterInfo? = null
            for (info in printers) {
                if (info.id == printerId) {
                    systemPrinter = info
                }
            }
            if (printer != null && systemPrinter != null) {
                val callback: LibraryInstallListener = SystemPrinterCallback(
                    this@AppPrintService,
                    printerId,
                    printer as Printer2,
                    systemPrinter,
                    this,
                )
                printersManager.selectPrinter(printer, callback)
            }
        }

        /**
         * Holds everything needed to publish the tracked printer once the manager reports back
         * through onResult.
         */
        private inner class SystemPrinterCallback(
            private val service: AppPrintService,
            private val printerId: PrinterId,
            private val appPrinter: Printer2,
            private val systemPrinter: PrinterInfo,
            private val discovery: PrinterDiscovery,
        ) : LibraryInstallListener {
            override fun start() {}
            override fun libraryPackInstallationProcess(i: Int) {}

            override fun onResult(result: OperationStatus) {
                // The result may arrive on any thread, so capability building and publishing are
                // posted to the main handler.
                service.mainHandler.post { addCapabilitiesAndPublish(result) }
            }

            private fun addCapabilitiesAndPublish(result: OperationStatus) {
                if (result == OperationStatus.OK) {
                    val builder = PrinterCapabilitiesInfo.Builder(printerId)
                    var colorModes = 0
                    var defaultColorModes = 0
                    var duplexModes = 0
                    var defaultDuplexModes = 0
                    var hasDefaults = false
                    for (option in appPrinter.options) {
                        when (option.id) {
                            "paper" -> {
                                // Each side starts at Int.MAX_VALUE, so min leaves the smallest
                                // margin across all paper sizes. That smallest value is then set
                                // as the printer's minimum margin.
                                val margins = Rect(
                                    Int.MAX_VALUE,
                                    Int.MAX_VALUE,
                                    Int.MAX_VALUE,
                                    Int.MAX_VALUE,
                                )
                                for (value in option.valuesList) {
                                    value as PaperSize
                                    // sizes in points, converted to mils
                                    builder.addMediaSize(
                                        PrintAttributes.MediaSize(
                                            value.id,
                                            PrintLabels.paperSizeWithAutoPrefix(service, value),
                                            value.width * 1000 / 72,
                                            value.height * 1000 / 72,
                                        ),
                                        value === option.value,
                                    )
                                    margins.apply {
                                        // The imageArea edges are in points. Left and top are
                                        // offsets from the page edge, while right and bottom are
                                        // subtracted from the page width and height to get a
                                        // margin.
                                        left = min(left, value.imageArea.left * 1000 / 72)
                                        top = min(top, value.imageArea.top * 1000 / 72)
                                        right = min(
                                            right,
                                            (value.width - value.imageArea.right) * 1000 / 72,
                                        )
                                        bottom = min(
                                            bottom,
                                            (value.height - value.imageArea.bottom) * 1000 / 72,
                                        )
                                    }
                                    // Set only once at least one paper size has been added, and
                                    // only this flag decides whether capabilities are published
                                    // below.
                                    hasDefaults = true
                                }
                                builder.setMinMargins(PrintAttributes.Margins(margins.left, margins.top, margins.right, margins.bottom))
                            }

                            "printoutmode" -> {
                                for (value in option.valuesList) {
                                    // Resolution ids are kept as they are, so that
                                    // applyPrintOptions can match the job's resolution back to
                                    // this value.
                                    value as Resolution
                                    builder.addResolution(
                                        PrintAttributes.Resolution(value.id, PrintLabels.qualityLabel(service, value), value.hResolution, value.vResolution),
                                        value === option.value,
                                    )
                                }
                            }

                            "color_mode" -> {
                                // Gray = 1, Color = 2
                                for (value in option.valuesList) {
                                    // Unknown ids map to 0 and add nothing to the mask. The
                                    // driver's current value sets the default mode.
                                    val mode = when (value.id) {
                                        "gray" -> PrintAttributes.COLOR_MODE_MONOCHROME
                                        "color" -> PrintAttributes.COLOR_MODE_COLOR
                                        else -> 0
                                    }
                                    colorModes = colorModes or mode
                                    if (value === option.value) defaultColorModes = mode
                                }
                            }

                            "duplexmode" -> {
                                if (SDK_INT >= Build.VERSION_CODES.M) {
                                    // Both "DuplexOff" and "None" map to no duplex, and "DuplexOn"
                                    // and "DuplexNoTumble" both map to long edge. This mirrors the
                                    // matching in applyPrintOptions.
                                    for (value in option.valuesList) {
                                        val mode =
                                            when (value.id) {
                                                "DuplexOff" -> PrintAttributes.DUPLEX_MODE_NONE
                                                "None" -> PrintAttributes.DUPLEX_MODE_NONE
                                                "DuplexOn" -> PrintAttributes.DUPLEX_MODE_LONG_EDGE
                                                "DuplexNoTumble" -> PrintAttributes.DUPLEX_MODE_LONG_EDGE
                                                "DuplexTumble" -> PrintAttributes.DUPLEX_MODE_SHORT_EDGE
                                                else -> 0
                                            }
                                        duplexModes = duplexModes or mode
                                        if (value === option.value) defaultDuplexModes = mode
                                    }
                                }
                            }
                        }
                    }
                    // A mask of 0 (no recognised color values) or 1 (monochrome only) is replaced
                    // by both modes with color as the default. Example: a driver listing only
                    // "gray" is published with both gray and color.
                    if (colorModes == 0 || colorModes == 1) {
                        colorModes = PrintAttributes.COLOR_MODE_MONOCHROME or PrintAttributes.COLOR_MODE_COLOR
                        defaultColorModes = PrintAttributes.COLOR_MODE_COLOR
                    }
                    builder.setColorModes(colorModes, defaultColorModes)
                    // Duplex is set only from API 23 and only when at least one duplex mode was
                    // recognised.
                    if (SDK_INT >= Build.VERSION_CODES.M && duplexModes > 0) {
                        builder.setDuplexModes(duplexModes, defaultDuplexModes)
                    }
                    if (hasDefaults) {
                        val updatedSystemPrinter = PrinterInfo.Builder(systemPrinter)
                            .setCapabilities(builder.build())
                            .build()
                        // initTransport may do I/O, so the status check runs on the executor and
                        // the result is posted back.
                        service.executor.execute { updatePrinterStatus(updatedSystemPrinter) }
                    } else {
                        // With no paper sizes the printer is published as unavailable, without
                        // capabilities.
                        discovery.addPrinters(
                            listOf(
                                PrinterInfo.Builder(systemPrinter).setStatus(PrinterInfo.STATUS_UNAVAILABLE).build(),
                            ),
                        )
                    }
                } else {
                    // A non-OK result from selectPrinter also publishes the printer as
                    // unavailable.
                    discovery.addPrinters(
                        listOf(
                            PrinterInfo.Builder(systemPrinter).setStatus(PrinterInfo.STATUS_UNAVAILABLE).build(),
                        ),
                    )
                }
            }

            private fun updatePrinterStatus(updatedSystemPrinter: PrinterInfo) {
                // The status stays idle unless initTransport throws, in which case the error is
                // logged and the printer is marked unavailable.
                var updatedStatus = PrinterInfo.STATUS_IDLE
                try {
                    appPrinter.initTransport()
                } catch (e: Exception) {
                    AnalyticsTracker.logError(e)
                    updatedStatus = PrinterInfo.STATUS_UNAVAILABLE
                }
                service.mainHandler.post { publishStatus(updatedSystemPrinter, updatedStatus) }
            }

            private fun publishStatus(updatedSystemPrinter: PrinterInfo, updatedStatus: Int) {
                // Calling addPrinters with an id already in the session replaces its earlier info
                // with this one.
                discovery.addPrinters(
                    listOf(
                        PrinterInfo.Builder(updatedSystemPrinter).setStatus(updatedStatus).build(),
                    ),
                )
            }
        }

        override fun onStopPrinterStateTracking(printerId: PrinterId) {}

        /**
         * Rebuilds the info for every id that still maps to a driver. Ids without a driver are
         * simply not re-added.
         */
        override fun onValidatePrinters(printerIds: List<PrinterId>) {
            val printersInfo = mutableListOf<PrinterInfo>()
            for (id in printerIds) {
                val printer = findAppPrinter(id)
                if (printer != null) {
                    printersInfo.add(createPrinterInfo(printer))
                }
            }
            addPrinters(printersInfo)
        }

        override fun onStopPrinterDiscovery() {}
        override fun onDestroy() {}
    }
}
