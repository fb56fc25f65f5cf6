/*
 * Shows a print preview: paged content is configured from stored per-job options, counted on a
 * single background thread and drawn as lazily rendered thumbnails with per-page check boxes.
 * getView queues missing pages, a worker renders them into a bounded FIFO cache, and a generation
 * counter discards work from before the last reset; the pendingPageNums lock guards all of it.
 * Printing runs confirmPrint, then onPrepare, then printPagesInRange, which builds the page list
 * and submits it to the driver after network and secure-print checks, or first goes through a
 * document picker that writeToUri resolves. Job callbacks reach the UI through messageHandler and
 * are echoed to externalListener.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentTransaction;

import app.printer.details.BluetoothAdapters;

import kotlin.collections.ArraysKt;

import app.print2.FilteredPrintContent;
import app.print2.PaperOptions;
import app.print2.ScaledPrintContent;
import app.print2.TestPageSource;

import androidx.activity.result.contract.ActivityResultContracts;

import dialogs.DialogUtils;

import printer.driver.GenericFilePrinter;

import listeners.SecurePrintListener;

import app.log.AnalyticsTracker;

import app.print.model.ExtendedOption;
import app.print.model.PaperSize;
import app.print.model.PlainOption;
import app.print.model.PrinterConfig;
import app.print.model.Resolution;

import app.print.DriverOption;
import app.print.OperationStatus;
import app.print.PrintJobFactory;
import app.print.PrintJobListener;
import app.print.PrinterDriver;
import app.print.UnitConverter;

import app.printer.job.Printer2;

import app.files.DisplayUtils;
import app.files.NetworkUtils;
import app.files.PrintLabels;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentPages;
import com.torrofen.printhand.ui.dialog.DialogFragmentPayment;
import com.torrofen.printhand.ui.dialog.DialogFragmentTryAgain;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.CheckButton;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printservice.ScanRequest;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PrintPreviewActivity extends BaseActivity {
	
	/**
	 * Stamps generated file names as two-digit year, month and day, an underscore, then 24-hour
	 * hour and minute; Locale.US keeps the digits in ASCII whatever the device locale.
	 */
	public static final SimpleDateFormat FILE_DATE_FORMAT = new SimpleDateFormat("yyMMdd_HHmm", Locale.US);
	/**
	 * Fallback paper used when no printer is selected or its config can't supply a paper: 612 by
	 * 792 units with an image area covering the whole sheet, so renderPageBitmap whites out
	 * nothing.
	 */
	protected static final PaperSize DEFAULT_PAGE = new PaperSize("fp", 612, 792, new Rect(0, 0, 612, 792), "");

	/**
	 * Optional observer that printListener notifies after its own handling of each job event; it
	 * can also ask for a cancel through needCancel. Being static, it is shared by every instance
	 * of this activity.
	 */
	public static PrintJobListener externalListener = null;

	/**
	 * Request code that ties the options screen launched from the dashboard to onActivityResult.
	 */
	private static final int REQUEST_OPTIONS = 4567;
	
	protected PagePreviewAdapter previewAdapter;
	protected HorizontalListView previewList;
	/**
	 * Paper and thumbnail resolution are both set by resetPreviewCache; getView and the worker
	 * read them, so they must be set before the adapter reports any pages.
	 */
	private PaperSize pageSize;
	private Resolution previewSize;
	/**
	 * Check state per page, index 0 being page 1; resized in resetPreviewCache and turned into a
	 * 1-based list in onPrepare.
	 */
	private boolean[] selectedPages = new boolean[0];
	/**
	 * Page numbers and bitmaps of rendered thumbnails, kept as parallel lists in insertion order,
	 * so index 0 is the oldest entry and is evicted first.
	 */
	private final List<Integer> cachedPageNums = new ArrayList<>();
	private final List<Bitmap> cachedBitmaps = new ArrayList<>();
	/**
	 * Pages waiting for the worker. The head is the page being rendered and stays listed until its
	 * bitmap is cached, so getView doesn't queue it twice. This list's monitor also guards the two
	 * cache lists and loadGeneration.
	 */
	private final List<Integer> pendingPageNums = new ArrayList<>();
	/**
	 * Most thumbnails kept, and most pending requests, computed in resetPreviewCache as the pages
	 * that fit across the list plus four.
	 */
	private int cacheLimit;
	private int pageCount = 0;
	/**
	 * Bumped on each cache reset; a worker captures the value it started with and stops as soon as
	 * it no longer matches.
	 */
	private int loadGeneration = 0;

   /**
    * One worker thread runs thumbnail rendering, page counting and full-size preview rendering in
    * submission order.
    */
   private final Executor workExecutor = Executors.newSingleThreadExecutor();
   private final Handler uiHandler = new Handler(Looper.getMainLooper());

   /**
    * Page to open at full size on start, from the "pageNumber" extra; -1 turns this off.
    */
   private int initialPage = -1;
	/**
	 * From "force_print": print at once with options from the intent instead of asking the user.
	 */
	private boolean forcePrint = false;
	/**
	 * Set once the forced print has fired, and kept across recreation so it fires only once.
	 */
	private boolean forcePrintTriggered = false;
	/**
	 * Dashboard header values; each matching view is hidden while its value is left at -1 or null.
	 */
	protected int fileIconRes = -1;
	protected String prefixText = null;
	protected String documentName = null;
	/**
	 * Key under which stored options are read; it is also sent to the options screen.
	 */
	protected String jobType;
	/**
	 * When true, a finished job returns its outcome as the activity result and closes the screen
	 * instead of showing dialogs.
	 */
	private boolean returnResult;
	/**
	 * True while a test page is being written and false for a normal print; decides what
	 * writeToUri resumes and whether a successful job shows the sent dialog.
	 */
	protected boolean saveMode;
	
	/**
	 * Opens the system create-document picker; the chosen Uri, or null if the user backs out, goes
	 * to writeToUri. Registering in a field initializer happens before the activity is created, as
	 * registerForActivityResult requires.
	 */
	private final ActivityResultLauncher<String> saveLauncher =
			registerForActivityResult(new PdfZipContract(), uri -> writeToUri(uri));
	
	/**
	 * Print settings decoded from the intent extras for a forced print.
	 */
	private class PrintOptions {
		int copies;
		String range;
		String parity;
		boolean reverse;

		PrintOptions(int copies, String range, String parity, boolean reverse) {
			this.copies = copies;
			this.range = range;
			this.parity = parity;
			this.reverse = reverse;
		}
	}

	/**
	 * Reads and sanitises the forced-print extras. Copies below 1 become 1. A range other than
	 * "all" is kept only if isValidPageRange accepts it, else it falls back to "all"; for example
	 * "2-5" stays and "5-2" becomes "all". Parity is kept only when it reads odd or even, ignoring
	 * case, and reverse defaults to false.
	 */
	private PrintOptions readPrintOptionsFromIntent() {
		int copies = getIntent().getIntExtra("copies", 1);
		if (copies <= 0) {
			copies = 1;
		}
		String rangeRaw = getIntent().getStringExtra("range");
		String range = "all";
		if (rangeRaw == null || "all".equalsIgnoreCase(rangeRaw)) {
			range = "all";
		} else {
			if (isValidPageRange(rangeRaw)) {
				range = rangeRaw;
			}
		}
		String parityRaw = getIntent().getStringExtra("parity");
		String parity = "all";
		if ("odd".equalsIgnoreCase(parityRaw)) {
			parity = parityRaw;
		} else if ("even".equalsIgnoreCase(parityRaw)) {
			parity = parityRaw;
		}
		boolean reverse = getIntent().getBooleanExtra("reverse", false);
		return new PrintOptions(copies, range, parity, reverse);
	}

	/**
	 * Create-document contract that sets the MIME type from the suggested name's extension, so the
	 * picker offers a PDF for ".pdf" and a ZIP archive for ".zip"; any other name keeps the type
	 * chosen by the base contract.
	 */
	public static class PdfZipContract extends ActivityResultContracts.CreateDocument {
		@Override
		public Intent createIntent(Context context, String input) {
			Intent intent = super.createIntent(context, input);
			if (input.endsWith(".pdf")) {
				intent.setType("application/pdf");
			} else if (input.endsWith(".zip")) {
				intent.setType("application/zip");
			}
			return intent;
		}
	}

   /**
    * Renders one page at the given resolution and returns it, or null when memory runs out. The
    * whole sheet is rendered, then the strips outside paper.imageArea are painted white, so the
    * preview shows only what can be printed. Area edges are converted with the horizontal
    * resolution for left and right and the vertical one for top and bottom.
    */
   private Bitmap renderPageBitmap(PrintJobFactory.PageSource source, int pageNum,
                                   PaperSize paper, Resolution res) {
      PrintJobFactory.Page page = source.getPage(pageNum);
      Bitmap bitmap;
      try {
         bitmap = page.renderRegion(0, 0,
               UnitConverter.toPoints(paper.width, res.hResolution),
               UnitConverter.toPoints(paper.height, res.vResolution));

         Canvas canvas = new Canvas(bitmap);
         int left = UnitConverter.toPoints(paper.imageArea.left, res.hResolution);
         int top = UnitConverter.toPoints(paper.imageArea.top, res.vResolution);
         int right = UnitConverter.toPoints(paper.imageArea.right, res.hResolution);
         int bottom = UnitConverter.toPoints(paper.imageArea.bottom, res.vResolution);

         // blank out everything outside the printable area
         Paint paint = PaperOptions.helpers.createPaint();
         paint.setColor(Color.WHITE);
         // Four rectangles: the left strip, right strip, top strip and bottom strip. The corners
         // are covered twice, which changes nothing.
         canvas.drawRect(new Rect(0, 0, left, bitmap.getHeight()), paint);
         canvas.drawRect(new Rect(right, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
         canvas.drawRect(new Rect(0, 0, bitmap.getWidth(), top), paint);
         canvas.drawRect(new Rect(0, bottom, bitmap.getWidth(), bitmap.getHeight()), paint);

         // When the page reports isDone, the result is rotated by 270 degrees into a new bitmap,
         // which swaps the width and height used to size the list item.
         if (page.isDone()) {
            Matrix matrix = new Matrix();
            matrix.postRotate(270);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
         }
      } catch (OutOfMemoryError e) {
         // An out-of-memory render yields null; getView treats a cached null as rendered and shows
         // an empty item of the computed size.
         AnalyticsTracker.logError(e);
         bitmap = null;
      }
      // Closed outside the try, so the page is released after an out-of-memory render too.
      page.close();
      return bitmap;
   }

	/**
	 * Final dialog after a job: a cancelled job reports how many pages went out, or that none did,
	 * while a completed job shows "sent" only until the user ticks don't-show-again.
	 */
	private void showPrintResult(boolean canceled, int result) {
		if (isFinishing()) return;
		if (canceled) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.printing_canceled) + " "
							+ (result > 0 ? getString(R.string.__pages_were_printed, result) : getString(R.string.nothing_was_printed)))
					.setPositiveButton(R.string.ok, null)
					.show();
		} else if (((App) getApplication()).getPreferences().showPrintResultPref.getValue()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setMessage(R.string.print_job_was_sent)
					.setPositiveButton(R.string.ok, null);
			// The checkbox stores its inverse into showPrintResultPref, so ticking it turns this
			// dialog off.
			DialogUtils.addDontShowAgainCheckBox(builder, checked -> setPrintSentNotification(checked));
			builder.show();
		}
	}

	/**
	 * Shows the vertical dashboard in landscape and the two horizontal ones otherwise, then sizes
	 * the preview list. In portrait the list height is the first screen dimension minus the action
	 * bar and a 20 dp (large screen) or 40 dp margin. In landscape it fills the height, and its
	 * width is the screen width less 240 dp, capped at the second screen dimension; for example,
	 * width 1920 px at density 2 gives 1920 - 480 = 1440 px.
	 */
	private void updateLayoutForOrientation(int orientation) {
		boolean horizontal = orientation == Configuration.ORIENTATION_LANDSCAPE;
		findViewById(R.id.preview_dashboard_v).setVisibility(horizontal ? View.VISIBLE : View.GONE);
		findViewById(R.id.preview_dashboard_top_h).setVisibility(horizontal ? View.GONE : View.VISIBLE);
		findViewById(R.id.preview_dashboard_bottom_h).setVisibility(horizontal ? View.GONE : View.VISIBLE);

		int[] screen = DisplayUtils.screenSize(this);
		int longSide = screen[1];
		int shortSide = screen[0];
		int dpi = DisplayUtils.isLargeScreen(this) ? 20 : 40;
		int listHeight = shortSide - getUiHelper().getActionBarHeight()
				- (int) (dpi * getResources().getDisplayMetrics().density);
		int screenWidth = DisplayUtils.screenWidth(this);

		ViewGroup.LayoutParams params = previewList.getLayoutParams();
		params.height = horizontal ? ViewGroup.LayoutParams.MATCH_PARENT : listHeight;
		params.width = horizontal
				? Math.min(screenWidth - (int) (240.0F * getResources().getDisplayMetrics().density), longSide)
				: screenWidth;
		previewList.setLayoutParams(params);
		// Items are laid out again so thumbnails pick up the new list size.
		previewAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter with one item per page. It reads the activity's cache and queue directly, and
	 * getItem returns null because views are built from page positions alone.
	 */
	private class PagePreviewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	/**
	 * Worker loop started by getView when the queue goes from empty to one entry. It peeks at the
	 * head under the lock and renders outside the lock so getView isn't blocked, then rechecks the
	 * generation before caching; a reset during rendering throws the bitmap away. Each rendered
	 * page is appended to the cache, the oldest entry is dropped beyond cacheLimit, and an adapter
	 * refresh is posted. The loop ends when the queue empties or the generation changes, and then
	 * the page source is closed.
	 */
	private void renderPagesInBackground(PaperSize paper, Resolution res, int generation) {
      // One page source per worker run, built for the paper and resolution captured when the run
      // was queued.
      PrintJobFactory.PageSource source = pages.createJob(paper, res);
      while (true) {
         int pageNum;
         synchronized (pendingPageNums) {
            if (pendingPageNums.size() == 0 || generation != loadGeneration) {
               break;
            }
            pageNum = pendingPageNums.get(0);
         }
         Bitmap bitmap = renderPageBitmap(source, pageNum, paper, res);
         synchronized (pendingPageNums) {
         if (generation != loadGeneration) {
            break;
         }
         // Removed by value, because the queue may have shifted while the page rendered; if the
         // page was already trimmed away this does nothing and the bitmap is still cached.
         pendingPageNums.remove(Integer.valueOf(pageNum));
         cachedPageNums.add(pageNum);
         cachedBitmaps.add(bitmap);
         // Example: with cacheLimit 6, adding a seventh page drops the first cached page and its
         // bitmap together, keeping the two lists aligned.
         if (cachedPageNums.size() > cacheLimit) {
            cachedPageNums.remove(0);
            cachedBitmaps.remove(0);
         }
         }
         // Adapter changes must happen on the UI thread, hence the post from the worker.
         uiHandler.post(() -> refreshAdapter());
      }
      source.close();
   }

		private void refreshAdapter() {
			previewAdapter.notifyDataSetChanged();
		}

	/**
	 * Binds one page item. The thumbnail comes from the cache if present, and the item is sized to
	 * the bitmap, or to the paper at preview resolution while the bitmap is missing. A missing
	 * page shows the spinner and joins the queue once. The queue is trimmed to cacheLimit by
	 * dropping its oldest request, and a worker starts only when the queue had been empty, because
	 * a running worker keeps draining it.
	 */
	@Override
	public View getView(final int p, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = getLayoutInflater().inflate(R.layout.page_preview, parent, false);
		}
		View item = convertView.findViewById(R.id.item_paper);
		final ImageView iv = (ImageView) convertView.findViewById(R.id.item_surface);
		final View ppb = convertView.findViewById(R.id.progress);
		final CheckButton checkButton = (CheckButton) convertView.findViewById(R.id.check_button);
		TextView pn = (TextView) convertView.findViewById(R.id.item_page_num);

		int pageIndex;
		Bitmap bitmap;
		synchronized (pendingPageNums) {
			// Lookup and fetch happen under one lock, so the worker can't evict the entry between
			// them.
			pageIndex = cachedPageNums.indexOf(p);
			bitmap = pageIndex >= 0 ? cachedBitmaps.get(pageIndex) : null;
		}
		iv.setImageBitmap(bitmap);

		ViewGroup.LayoutParams layoutParams = item.getLayoutParams();
		layoutParams.width = bitmap != null
				? bitmap.getWidth()
				: UnitConverter.toPoints(pageSize.width, previewSize.hResolution);
		layoutParams.height = bitmap != null
				? bitmap.getHeight()
				: UnitConverter.toPoints(pageSize.height, previewSize.vResolution);
		item.setLayoutParams(layoutParams);

		// A page counts as present even with a null bitmap, so a failed render is not retried
		// until the next reset.
		if (pageIndex < 0) {
			ppb.setVisibility(View.VISIBLE);
			synchronized (pendingPageNums) {
			if (!pendingPageNums.contains(p)) {
				pendingPageNums.add(p);
				if (pendingPageNums.size() > cacheLimit) {
					// Dropping the head can remove the page the worker is rendering; the worker
					// still caches it when done.
					pendingPageNums.remove(0);
				}
				if (pendingPageNums.size() == 1) {
					// Paper, resolution and generation are captured now, so a later reset can't
					// change what this run renders or let it run past that reset.
					int generation = loadGeneration;
					final PaperSize paper = pageSize;
					final Resolution res = previewSize;
					workExecutor.execute(() -> renderPagesInBackground(paper, res, generation));
				}
			}
			}
		} else {
			ppb.setVisibility(View.GONE);
		}

		// selectedPages must be at least pageCount long; resetPreviewCache resizes it before
		// notifying the adapter.
		checkButton.setChecked(selectedPages[p]);
		checkButton.setOnClickListener(v -> onPageCheckToggled(checkButton, p, v));
		// Example: the third of ten pages fills the _of_ string with 3 and 10.
		pn.setText(String.format(getResources().getString(R.string._of_), p + 1, getCount()));
		return convertView;
	}

	/**
	 * Toggles the button by hand and mirrors its state into selectedPages, which onPrepare reads.
	 */
	private void onPageCheckToggled(CheckButton checkButton, int p, View v) {
		checkButton.toggle();
		selectedPages[p] = checkButton.isChecked();
	}

	}

	/**
	 * Keeps forcePrintTriggered so a recreated activity doesn't run the forced print a second
	 * time.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("forcePrintTriggered", forcePrintTriggered);
	}

	/**
	 * Sets the layout, reads the launch extras, builds the list and adapter, then sizes the list
	 * for the orientation. Tapping an item opens a full-size page only when the app component
	 * enables page selection. Pages arrive later through onPagesReady, so the list starts with a
	 * count of zero.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (((App) getApplicationContext()).getPreferences().keepScreenOnPref.getValue()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		setContentView(R.layout.activity_preview);

		Intent startIntent = getIntent();
		jobType = startIntent.getStringExtra("type");
		returnResult = startIntent.getBooleanExtra("return", false);
		initialPage = startIntent.getIntExtra("pageNumber", -1);
		forcePrint = startIntent.getBooleanExtra("force_print", false);

		getUiHelper().setActionBarTitle(getResources().getString(R.string.preview));

		previewList = (HorizontalListView) findViewById(R.id.h_list_view);
		previewAdapter = new PagePreviewAdapter();
		previewList.setAdapter(previewAdapter);
		if (((App) getApplication()).getAppComponent().isPageSelectionEnabled()) {
			previewList.setOnItemClickListener((parent, view, position, id) -> onPreviewItemClick(parent, view, position, id));
		}

		updateLayoutForOrientation(getResources().getConfiguration().orientation);

		if (savedInstanceState != null) {
			// Restored after setup, so a forced print that fired before recreation is not
			// repeated.
			forcePrintTriggered = savedInstanceState.getBoolean("forcePrintTriggered");
		}
	}

	/**
	 * Resizes the list and switches dashboards for the new orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateLayoutForOrientation(newConfig.orientation);
	}

	/**
	 * Stops the worker from taking new tasks; tasks already queued still run.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((ExecutorService) workExecutor).shutdown();
	}

	private void onPreviewItemClick(AdapterView<?> parent, View view, int position, long id) {
		requestPreviewPage(position, false);
	}

	/**
	 * Shows a progress dialog and renders one page at twice the thumbnail resolution on the
	 * worker, queued behind any thumbnail work. fromIntent marks the start-up preview, after which
	 * the activity finishes.
	 */
	private void requestPreviewPage(final int pageIndex, final boolean fromIntent) {
      showProgress(getResources().getString(R.string.processing));
      final PaperSize paper = pageSize;
      final Resolution res = new Resolution("_", previewSize.hResolution * 2, previewSize.vResolution * 2);
      workExecutor.execute(() -> renderPreviewPage(paper, res, pageIndex, fromIntent));
   }

   private void renderPreviewPage(PaperSize paper, Resolution res, int pageIndex, boolean fromIntent) {
      PrintJobFactory.PageSource source = pages.createJob(paper, res);
      Bitmap bitmap = renderPageBitmap(source, pageIndex, paper, res);
      source.close();
      uiHandler.post(() -> showPreviewBitmap(bitmap, fromIntent));
   }

   /**
    * Runs on the UI thread. A null bitmap from an out-of-memory render just closes the progress
    * dialog without opening the preview.
    */
   private void showPreviewBitmap(Bitmap bitmap, boolean fromIntent) {
      hideProgress();
      if (bitmap != null) {
         ActivityPagePreview.showPreview(this, bitmap);
      }
      if (fromIntent) {
         finish();
      }
   }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clears splashStarted so the deferred forced print and initial-page preview can
		// run on the next resume.
		if (requestCode == 89) {
			splashStarted = false;
		}
		// After the options screen returns OK, the stored options are read again and the previews
		// rebuilt.
		if (requestCode == REQUEST_OPTIONS && resultCode == RESULT_OK) {
			applyStoredOptions();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The forced print can become possible here, in onPagesReady or in onPageCountLoaded,
		// whichever comes last. forcePrintTriggered ensures it fires only once.
		if (forcePrint && !splashStarted && !forcePrintTriggered && pages != null && pageCount > 0) {
			forcePrintTriggered = true;
			confirmPrint();
		}
		// A start-up preview needs a known page count, which also means resetPreviewCache has
		// already set previewSize.
		if (initialPage >= 0 && initialPage < pageCount && !splashStarted && pages != null) {
			requestPreviewPage(initialPage, true);
		}
	}

	/**
	 * Entry for content with no preferred paper size; passes 0 by 0 to onPagesReady.
	 */
	protected void onPagesReadyDefault(PaperOptions pages) {
		onPagesReady(pages, 0, 0);
	}

	/**
	 * Called once the content is ready. The current printer first picks its best paper for the
	 * given size in dots, with errors logged and ignored. Then the content is stored and the
	 * stored options applied, which starts page counting. The forced print and start-up preview
	 * fire here only if the page count is already known; otherwise onPageCountLoaded fires them.
	 */
	protected void onPagesReady(PaperOptions pages, int paperWidthDots, int paperHeightDots) {
		PrinterDriver driver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (driver != null) {
			try {
				((PrinterConfig) driver.getContext()).selectBestPaper(paperWidthDots, paperHeightDots);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
		}
		this.pages = pages;
		applyStoredOptions();
		if (forcePrint && !splashStarted && !forcePrintTriggered && pageCount > 0) {
			forcePrintTriggered = true;
			confirmPrint();
		}
		if (initialPage >= 0 && initialPage < pageCount && !splashStarted) {
			requestPreviewPage(initialPage, true);
		}
	}

	/**
	 * Opens the print step. A forced print skips the dialog and prints with the intent's options:
	 * "all" becomes an empty range meaning every page, even maps to parity 2, odd to 1 and
	 * anything else to 0, with auto-rotate and the network check on and one page per sheet.
	 * Otherwise the checked pages become a 1-based list for the page dialog; for example, indices
	 * 0 and 2 give "1,3".
	 */
	@Override
	public void onPrepare() {
		if (forcePrint) {
			PrintOptions options = readPrintOptionsFromIntent();
			printPagesAsync(
					options.range.equals("all") ? "" : options.range,
					false,
					options.parity.equals("even") ? 2 : (options.parity.equals("odd") ? 1 : 0),
					options.copies,
					true,
					true,
					options.reverse,
					1);
			return;
		}
		ArrayList<String> pageNums = new ArrayList<>();
		for (int i = 0; i < selectedPages.length; i++) {
			if (selectedPages[i]) {
				pageNums.add("" + (i + 1));
			}
		}

		boolean extendedOptions = true;
		PrinterDriver currentDriver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		// Printers of type 11 don't get the extended options in the dialog.
		if (currentDriver != null && currentDriver.getType() == 11) {
			extendedOptions = false;
		}

		DialogFragmentPages dialog = DialogFragmentPages.newInstance(TextUtils.join(",", pageNums), pageCount > 1, extendedOptions);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Gate before printing. With no printer it offers setup. Without premium it offers an upgrade
	 * or a test page, except for printer types 8 and 11. Otherwise it goes on to onPrepare. It
	 * does nothing once the activity is finishing.
	 */
	protected void confirmPrint() {
		if (isFinishing()) return;
		PrinterDriver driver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (driver == null) {
			new AlertDialog.Builder(this)
					.setMessage(R.string.to_print_document_setup_printer_first__ask_setup_now)
					.setPositiveButton(R.string.ok, (dialog, which) -> openPrinterSetup(dialog, which))
					.setNegativeButton(R.string.cancel, null)
					.show();
		} else if (!((App) getApplicationContext()).getPurchaseManager().isPremium() && driver.getType() != 8 && driver.getType() != 11) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.upgrade_required)
					.setMessage(R.string.need_upgrade_or_print_test_page_text)
					.setPositiveButton(R.string.upgrade, (dialog, which) -> openPaymentOrRetry(dialog, which))
					.setNeutralButton(R.string.print_test_page_now, (dialog, which) -> printTestPageClicked(dialog, which))
					.setNegativeButton(R.string.cancel, null)
					.show();
		} else {
			onPrepare();
		}
	}

	/**
	 * Ticking don't-show-again stores the inverse, which turns off the Ethernet warning.
	 */
	private void setWifiWarningDisabled(boolean checked) {
		((App) getApplication()).getPreferences().showEthernetCheckPref.setValue(!checked);
	}

	/**
	 * Writes a test page through the current printer. Unless skipNetwork is set, the network check
	 * runs first, and its retry comes back with skipNetwork true so the check isn't repeated.
	 * saveMode is set so that writeToUri and the end-of-job handling treat the job as a test page.
	 */
	public void printTestPage(boolean skipNetwork) {
		PrinterDriver driver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (driver == null) return;
		if (skipNetwork || ensureNetworkReady(driver.getType(), new Runnable() {
			@Override
			public void run() {
				printTestPage(true);
			}
		})) {
			saveMode = true;
			// type 11 writes into a document picked by the user
			if (driver.getType() != 11) {
				saveToFileAsync();
			} else {
				saveLauncher.launch(buildFileName("TestPage", driver));
			}
		}
	}

	/**
	 * Returns true when the printer type can print now. Type 1 needs an enabled Bluetooth adapter.
	 * Types 0, 3, 9 and 10 need Wi-Fi or a hotspot when the app requires it, unless Ethernet is
	 * present and Wi-Fi isn't required over Ethernet. Every other type passes. When blocked it
	 * shows a message and returns false. If Ethernet is connected it may instead warn with a
	 * print-anyway button, or run onContinue at once when that warning is off; it still returns
	 * false, because the work then continues through onContinue.
	 */
	private boolean ensureNetworkReady(int driverType, Runnable onContinue) {
		if (driverType != 0) {
			if (driverType == 1) {
				// Bluetooth printer
				BluetoothAdapter adapter = BluetoothAdapters.getBluetoothAdapter(this);
				if (adapter != null && adapter.isEnabled()) {
					return true;
				}
				new AlertDialog.Builder(this)
						.setMessage(R.string.bluetooth_required)
						.setPositiveButton(R.string.ok, null)
						.show();
				return false;
			}
			// Only the types listed here fall through to the Wi-Fi check.
			if (driverType != 3 && driverType != 9 && driverType != 10) {
				return true;
			}
		}

		// the remaining types print over the network and need Wi-Fi
		int messageRes = driverType == 3
				? R.string.smb_wifi_required_text
				: R.string.wifi_required_text;
		if (!NetworkUtils.isWifiEnabled2(this)
				&& !NetworkUtils.isWifiApEnabled(this)
				&& ((App) getApplication()).getAppComponent().isWifiRequired()
				&& (!NetworkUtils.hasEthernetNetwork(this) || ((App) getApplication()).getAppComponent().isWifiRequiredOnEthernet())) {
			// With no Ethernet network or no Ethernet connection, printing can't go ahead; only a
			// connected Ethernet gets the print-anyway path.
			if (!NetworkUtils.hasEthernetNetwork(this) || !NetworkUtils.hasEthernetConnection(this)) {
				new AlertDialog.Builder(this)
						.setMessage(messageRes)
						.setPositiveButton(R.string.ok, null)
						.show();
			} else if (((App) getApplication()).getPreferences().showEthernetCheckPref.getValue()) {
				AlertDialog.Builder warningDialog = new AlertDialog.Builder(this)
						.setMessage(driverType == 3
								? R.string.ethernet_enabled_smb_wifi_required_text
								: R.string.ethernet_enabled_wifi_required_text)
						.setPositiveButton(R.string.print_anyway, (dialog, which) -> runIfConfirmed(onContinue, dialog, which))
						.setNegativeButton(R.string.cancel, null);
				DialogUtils.addDontShowAgainCheckBox(warningDialog, checked -> setWifiWarningDisabled(checked));
				warningDialog.show();
			} else if (onContinue != null) {
				onContinue.run();
			}
			return false;
		}
		return true;
	}

	private void openPrinterSetup(DialogInterface dialog, int which) {
		getUiHelper().showPrinterDialog(null);
	}

	/**
	 * Opens the payment dialog when a purchase flow is needed; otherwise it checks activation
	 * again.
	 */
	private void openPaymentOrRetry(DialogInterface dialog, int which) {
		if (((App) getApplication()).getPurchaseManager().needsPurchaseFlow()) {
			new DialogFragmentPayment().show(getSupportFragmentManager(), "payment");
		} else {
			DialogFragmentTryAgain.checkActivation(this);
		}
	}

	private void printTestPageClicked(DialogInterface dialog, int which) {
		printTestPage(false);
	}

	/**
	 * Static adapter from a dialog click to the retry runnable; a null runnable is ignored.
	 */
	private static void runIfConfirmed(Runnable onConfirm, DialogInterface dialog, int which) {
		if (onConfirm != null) {
			onConfirm.run();
		}
	}

	/**
	 * Sends a test page source with default settings to the current printer through the
	 * secure-print check; it runs by way of saveToFileAsync.
	 */
	private void startPrintJob() {
		PrinterDriver driver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		ScanRequest request = new ScanRequest("app", new TestPageSource(this), new ScanRequest.ScanSettings());
		submitWithSecureCheck(driver, request, printListener);
	}

	/**
	 * Starts the job directly unless the driver has a "secure_print" option whose value id is
	 * "enabled"; with several such options the last one wins. Otherwise it asks for a document
	 * name pre-filled by buildFileName, a user name remembered from the last secure print, and a
	 * PIN, and SecurePrintListener takes over when OK is pressed.
	 */
	private void submitWithSecureCheck(PrinterDriver currentDriver, ScanRequest scanRequest, PrintJobListener printJobListener) {
		DriverOption secureOption = null;
		for (DriverOption option : currentDriver.getOptions()) {
			if (option.getId().equals("secure_print")) {
				secureOption = option;
			}
		}
		if (secureOption == null || !secureOption.getValue().getId().equals("enabled")) {
			currentDriver.init(getApplication(), scanRequest, printJobListener);
			return;
		}

		final ExtendedOption secureOption2 = (ExtendedOption) secureOption.getValue();
		View view = getLayoutInflater().inflate(R.layout.dialog_secure_print, null);
		EditText editText = (EditText) view.findViewById(R.id.document_name);
		editText.setText(buildFileName(documentName, currentDriver));
		EditText userText = (EditText) view.findViewById(R.id.user_name);
		userText.setText(PreferenceManager.getDefaultSharedPreferences(this).getString("secure_print_user", null));
		EditText passwordText = (EditText) view.findViewById(R.id.pin);
		// With no transformation method, the PIN is shown as typed rather than masked.
		passwordText.setTransformationMethod(null);

		// The dialog is shown before the watcher runs, because the positive button exists only
		// once the dialog is shown.
		AlertDialog secureDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.secure_print)
				.setView(view)
				.setPositiveButton(R.string.ok, new SecurePrintListener(this, secureOption2, editText, userText, passwordText, currentDriver, scanRequest, printJobListener))
				.show();

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				secureDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(
						editText.getText().length() != 0
								&& userText.getText().length() != 0
								&& passwordText.getText().length() != 0
				);
			}
		};
		editText.addTextChangedListener(textWatcher);
		userText.addTextChangedListener(textWatcher);
		passwordText.addTextChangedListener(textWatcher);
		// Runs the check once at the start, so OK stays disabled until all three fields have text;
		// the watcher ignores its argument.
		textWatcher.afterTextChanged(null);
	}

	/**
	 * Static entry that forwards a confirmed secure-print dialog to the host activity's private
	 * handler.
	 */
	public static void onSecurePrintConfirmed(
			PrintPreviewActivity host,
			ExtendedOption secureOption2,
			EditText editText,
			EditText userText,
			EditText passwordText,
			PrinterDriver currentDriver,
			ScanRequest scanRequest,
			PrintJobListener printJobListener,
			DialogInterface dialog,
			int which
	) {
		host.saveSecureUserAndPrint(secureOption2, editText, userText, passwordText, currentDriver, scanRequest, printJobListener, dialog, which);
	}

	/**
	 * Copies the document name, user and PIN into the option's primary, secondary and tertiary
	 * fields. Only the user name is saved to default preferences. Then the job starts.
	 */
	private void saveSecureUserAndPrint(ExtendedOption secureOption2, EditText editText, EditText userText, EditText passwordText, PrinterDriver currentDriver, ScanRequest scanRequest, PrintJobListener printJobListener, DialogInterface dialog, int which) {
		secureOption2.primary = editText.getText().toString();
		secureOption2.secondary = userText.getText().toString();
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("secure_print_user", secureOption2.secondary).apply();
		secureOption2.tertiary = passwordText.getText().toString();
		currentDriver.init(getApplication(), scanRequest, printJobListener);
	}

	/**
	 * Checks a comma-separated list of pages and ranges. Each plain entry must parse to a number
	 * above 0, and each range must be two numbers with start below end; anything else fails. For
	 * example, "1,3-5" passes, while "5-3", "3-3", "0", "1-2-3" and "1,2," fail. The last fails
	 * because split with limit -1 keeps the trailing empty entry, which doesn't parse.
	 */
	private boolean isValidPageRange(String pageRange) {
		String[] parts = pageRange.trim().split(",", -1);
		for (String part : parts) {
			if (part.contains("-")) {
				String[] range = part.split("-");
				if (range.length == 2) {
					int start;
					int end;
					try {
						start = Integer.parseInt(range[0].trim());
						end = Integer.parseInt(range[1].trim());
					} catch (NumberFormatException e) {
						AnalyticsTracker.logError(e);
						return false;
					}
					if (start >= end) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				int number;
				try {
					number = Integer.parseInt(part.trim());
				} catch (NumberFormatException e) {
					AnalyticsTracker.logError(e);
					return false;
				}
				if (number <= 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entry from the page dialog. For printer type 11 the settings are stored in the pending
	 * fields and the document picker opens; writeToUri resumes the print once a file is chosen.
	 * Other printers print at once, with the network check.
	 */
	public void printPagesWithOptions(String pageRange, boolean fromSelection, int parity, int copies, boolean autoRotate, boolean reverseOrder, int pagesPerSheet) {
		PrinterDriver currentDriver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (currentDriver != null && currentDriver.getType() == 11) {
			String fileName = buildFileName(documentName, currentDriver);
			pendingRange = pageRange;
			pendingSelection = fromSelection;
			pendingParity = parity;
			pendingReverse = reverseOrder;
			pendingCopies = pagesPerSheet;
			saveLauncher.launch(fileName);
		} else {
			printPagesAsync(pageRange, fromSelection, parity, copies, autoRotate, true, reverseOrder, pagesPerSheet);
		}
	}

	/**
	 * Print settings held across the document picker and read back by writeToUri.
	 */
	String pendingRange = null;
	boolean pendingSelection = false;
	int pendingParity = 0;
	boolean pendingReverse = false;
	int pendingCopies = 1;

	/**
	 * Defers printing to a later pass of the UI thread's message loop, so calls from any thread
	 * end up on the UI thread.
	 */
	private void printPagesAsync(String pageRange, boolean fromSelection, int parity, int copies, boolean autoRotate, boolean checkNetwork, boolean reverseOrder, int pagesPerSheet) {
		uiHandler.post(() -> printPagesInRange(checkNetwork, pageRange, fromSelection, parity, copies, autoRotate, reverseOrder, pagesPerSheet));
	}

	/**
	 * Turns the settings into a page list and submits it. The network check can defer the print;
	 * its retry posts again with the check off. An empty range selects every page. Otherwise each
	 * comma token "a-b", "a", "-b" or "a-" marks pages: a missing or unparsable end takes the
	 * other end's value, and a token whose start is below 1 or whose end comes before its start is
	 * skipped. Parity 1 keeps odd pages and 2 even ones, and reverseOrder flips the list.
	 */
	private void printPagesInRange(boolean checkNetwork, String pageRange, boolean fromSelection, int parity, int copies, boolean autoRotate, boolean reverseOrder, int pagesPerSheet) {
		PrinterDriver driver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (driver == null) return;
		if (!checkNetwork || ensureNetworkReady(driver.getType(), new Runnable() {
			@Override
			public void run() {
				printPagesAsync(pageRange, fromSelection, parity, copies, autoRotate, false, reverseOrder, pagesPerSheet);
			}
		})) {
			saveMode = false;
			boolean[] allowedPages = new boolean[pageCount];
			Arrays.fill(allowedPages, false);
			if (!TextUtils.isEmpty(pageRange)) {
				StringTokenizer rangeTokens = new StringTokenizer(pageRange, ",");
				while (rangeTokens.hasMoreTokens()) {
					String pageRange2 = rangeTokens.nextToken();
					String start;
					String end;
					int separatorIndex = pageRange2.indexOf("-");
					if (separatorIndex >= 0) {
						start = pageRange2.substring(0, separatorIndex);
					} else {
						start = pageRange2;
					}
					start = start.trim();
					if (separatorIndex >= 0) {
						end = pageRange2.substring(separatorIndex + 1);
					} else {
						end = pageRange2;
					}
					end = end.trim();
					int pageFrom = 0;
					if (start.length() > 0) {
						try {
							pageFrom = Integer.parseInt(start);
						} catch (Exception e) {
							AnalyticsTracker.logError(e);
						}
					}
					int pageTo = 0;
					if (end.length() > 0) {
						try {
							pageTo = Integer.parseInt(end);
						} catch (Exception e) {
							AnalyticsTracker.logError(e);
						}
					}
					// Example: "-4" gives start 0 and end 4, so both become 4 and only page 4 is
					// marked; "3-" marks page 3 only.
					if (pageFrom == 0) {
						pageFrom = pageTo;
					}
					if (pageTo == 0) {
						pageTo = pageFrom;
					}
					if (pageFrom <= 0 || pageTo < pageFrom) {
						continue;
					}
					// Page numbers beyond pageCount are ignored rather than rejected. Example:
					// "1-3,5" with four pages marks pages 1 to 3 only.
					for (int i = pageFrom - 1; i < pageTo; i++) {
						if (i < pageCount) {
							allowedPages[i] = true;
						}
					}
				}
			} else {
				Arrays.fill(allowedPages, true);
			}
			ArrayList<Integer> selectedPageList = new ArrayList<>();
			for (int i = 0; i < pageCount; i++) {
				if (allowedPages[i]) {
					// Indices are 0-based, so an odd index is an even page number; parity 1 on
					// indices 0 to 2 keeps 0 and 2.
					if (parity == 0 || (parity == 2 && i % 2 == 1) || (parity == 1 && i % 2 == 0)) {
						selectedPageList.add(i);
					}
				}
			}
			if (reverseOrder) {
				Collections.reverse(selectedPageList);
			}
			if (selectedPageList.size() > 0) {
				// Wraps the content so only the chosen pages are printed, in the chosen order, and
				// passes pagesPerSheet to the scaling wrapper.
				ScaledPrintContent content = new ScaledPrintContent(new FilteredPrintContent(pages, selectedPageList), pagesPerSheet);
				ScanRequest.ScanSettings settings = new ScanRequest.ScanSettings();
				settings.copies = copies;
				settings.autoRotate = autoRotate;
				// The range mode is recorded only when a range was given.
				if (!TextUtils.isEmpty(pageRange)) {
					settings.pageRange = fromSelection ? "selection" : "range";
				}
				if (parity != 0) {
					settings.source = parity == 1 ? "odd" : "even";
				}
				settings.preview = reverseOrder;
				settings.quality = pagesPerSheet;
				ScanRequest request = new ScanRequest("app", content, settings);
				submitWithSecureCheck(driver, request, printListener);
			} else {
				// No page passed the filters, so the user is told the range is empty or incorrect.
				Toast.makeText(this, R.string.empty_or_incorrect_print_range, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs the test-page job through runInBackground.
	 */
	private void saveToFileAsync() {
		runInBackground(() -> startPrintJob());
	}

	/**
	 * Result of the document picker, null when the user backs out. Takes a lasting write grant on
	 * the chosen document and points the current file printer's output at it. Then it resumes
	 * either the test page or the stored print; the stored print resumes with one copy and the
	 * stored pages-per-sheet value.
	 */
	private void writeToUri(Uri uri) {
		if (uri == null) {
			return;
		}
		getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			PrinterDriver driver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
			Printer2 printer2 = (Printer2) driver;
			if (printer2 != null) {
				((GenericFilePrinter) printer2.driver).output = getContentResolver().openOutputStream(uri);
				if (saveMode) {
					saveToFileAsync();
				} else {
					printPagesAsync(pendingRange, pendingSelection, pendingParity, 1, true, true, pendingReverse, pendingCopies);
				}
			}
		} catch (FileNotFoundException e) {
			// Opening the stream can fail if the document can't be opened; that is logged and
			// nothing prints.
			AnalyticsTracker.logError(e);
		}
	}

	/**
	 * Listener handed to the driver. Each event is posted to messageHandler for the UI work and
	 * then forwarded to externalListener. The static is read once into a local, so a change to it
	 * can't land between the null check and the call. A failure to post is logged and doesn't stop
	 * the forwarding.
	 */
	private final PrintJobListener printListener = new PrintJobListener() {
		@Override
		public void start() {
			try {
				messageHandler.sendEmptyMessage(MSG_START_JOB);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			PrintJobListener listener = externalListener;
			if (listener != null) {
				listener.start();
			}
		}

		@Override
		public void preparePage(int page) {
			try {
				Message msg = messageHandler.obtainMessage();
				Bundle bundle = new Bundle();
				// Pages arrive 0-based and are shown 1-based.
				bundle.putInt("pageNum", page + 1);
				msg.setData(bundle);
				msg.what = MSG_PREPARE_PAGE;
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			PrintJobListener listener = externalListener;
			if (listener != null) {
				listener.preparePage(page);
			}
		}

		@Override
		public void sendingPage(int page, int percent) {
			try {
				Message msg = messageHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("pageNum", page + 1);
				bundle.putInt("percent", percent);
				msg.setData(bundle);
				msg.what = MSG_SENDING_PAGE;
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			PrintJobListener listener = externalListener;
			if (listener != null) {
				listener.sendingPage(page, percent);
			}
		}

		@Override
		public void startingPrintJob() {
			try {
				messageHandler.sendEmptyMessage(MSG_START_PRINT_JOB);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			PrintJobListener listener = externalListener;
			if (listener != null) {
				listener.startingPrintJob();
			}
		}

		@Override
		public void finishingPrintJob() {
			try {
				messageHandler.sendEmptyMessage(MSG_FINISH_PRINT_JOB);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			PrintJobListener listener = externalListener;
			if (listener != null) {
				listener.finishingPrintJob();
			}
		}

		@Override
		public void onJobResult(OperationStatus operationStatus, int pagesPrinted) {
			Message msg = new Message();
			msg.what = MSG_END_JOB;
			msg.obj = operationStatus;
			msg.arg1 = pagesPrinted;
			try {
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
			PrintJobListener listener = externalListener;
			if (listener != null) {
				listener.onJobResult(operationStatus, pagesPrinted);
			}
		}

		// The job stops if either the external listener or this screen asks; the external listener
		// is asked first.
		@Override
		public boolean needCancel() {
			PrintJobListener listener = externalListener;
			if (listener != null && listener.needCancel()) {
				return true;
			}
			return cancelRequested;
		}
	};

	/**
	 * Message codes handled by messageHandler.
	 */
	private static final int MSG_HIDE_PROGRESS = 0;
	private static final int MSG_START_JOB = 1;
	private static final int MSG_END_JOB = 2;
	private static final int MSG_SENDING_PAGE = 3;
	private static final int MSG_START_PRINT_JOB = 4;
	private static final int MSG_FINISH_PRINT_JOB = 5;
	private static final int MSG_PREPARE_PAGE = 6;

	/**
	 * Handler bound to the looper of the thread that constructs the activity, the UI thread, so
	 * driver callbacks from any thread are applied there.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_HIDE_PROGRESS:
					hideProgress();
					break;
				case MSG_START_JOB:
					showProgressWithCancel(getResources().getString(R.string.processing), 0);
					break;
				case MSG_PREPARE_PAGE:
					updatePreparingPage(msg.getData().getInt("pageNum"));
					break;
				case MSG_SENDING_PAGE:
					updatePageProgress(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
					break;
				// Without returnResult, a cancel shows the result dialog, and so does a success
				// unless a test page is being saved; every status then goes through
				// handleResultError. With returnResult, the status, its messages and the page
				// count become the activity result and the screen closes. Both page extras carry
				// the same arg1 count.
				case MSG_END_JOB:
					hideProgress();
					if (!returnResult) {
						if (msg.obj == OperationStatus.CANCEL
								|| (!saveMode && msg.obj == OperationStatus.OK)) {
							showPrintResult(msg.obj == OperationStatus.CANCEL, msg.arg1);
						}
						handleResultError((OperationStatus) msg.obj);
					} else {
						Intent intent = new Intent();
						intent.putExtra("result", ((OperationStatus) msg.obj).toString());
						intent.putExtra("resultString", BaseActivity.operationMessage(PrintPreviewActivity.this, (OperationStatus) msg.obj));
						intent.putExtra("resultType", ((OperationStatus) msg.obj).toResultCode().toString());
						intent.putExtra("resultTypeString", BaseActivity.errorCodeMessage(PrintPreviewActivity.this, (OperationStatus) msg.obj));
						intent.putExtra("resultDetailedMessage", ((OperationStatus) msg.obj).toResultCode().getMessage());
						intent.putExtra("pagesCount", msg.arg1);
						intent.putExtra("pagesPrinted", msg.arg1);
						setResult(RESULT_OK, intent);
						finish();
					}
					break;
				case MSG_START_PRINT_JOB:
					showPrintJobMessage(true);
					break;
				case MSG_FINISH_PRINT_JOB:
					showPrintJobMessage(false);
					break;
			}
		}
	};

	/**
	 * Display name for a content Uri: the provider's "_display_name" column when the query is
	 * allowed and returns a value, else the decoded last path segment, else "unknown". Once
	 * opened, the cursor is closed on every path.
	 */
	protected String resolveFileName(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
		} catch (SecurityException e) {
			AnalyticsTracker.logError(e);
		}
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String name = cursor.getString(0);
					if (name != null) {
						return name;
					}
				}
			} finally {
				cursor.close();
			}
		}
		String segment = uri.getLastPathSegment();
		if (segment != null) {
			String decoded = Uri.decode(segment);
			if (decoded != null) {
				return decoded;
			}
		}
		return "unknown";
	}

	/**
	 * Example: documentName "Report" with a driver whose first plain option has id "pdf" gives
	 * "Report_", then the stamp, then ".pdf"; any other id gives ".zip". With no plain option
	 * there is no extension, and a null name leaves only the stamp. Only the first plain option
	 * counts.
	 */
	public static String buildFileName(String documentName, PrinterDriver driver) {
		String fileName = (documentName != null ? documentName + "_" : "") + FILE_DATE_FORMAT.format(new Date());
		for (DriverOption option : driver.getOptions()) {
			if (option.getValue() instanceof PlainOption) {
				fileName += option.getValue().getId().equals("pdf") ? ".pdf" : ".zip";
				break;
			}
		}
		return fileName;
	}

	/**
	 * Ticking don't-show-again stores the inverse into showPrintResultPref.
	 */
	private void setPrintSentNotification(boolean checked) {
			((App) getApplicationContext()).getPreferences().showPrintResultPref.setValue(!checked);
		}

		/**
		 * Fills one dashboard: the icon, prefix, name and page count are each hidden when unset. A
		 * dashboard without an "options" container hosts the options fragment in both holders. One
		 * with it gets a button that opens the options screen for REQUEST_OPTIONS, plus a
		 * read-only list of printer options and then page options as "name: value" rows. Every
		 * dashboard's print button leads to confirmPrint.
		 */
		private void bindPreviewDashboard(ViewGroup viewGroup) {
		ImageView iv_file_icon = (ImageView) viewGroup.findViewById(R.id.file_icon);
		TextView tv_prefix = (TextView) viewGroup.findViewById(R.id.preview_prefix);
		TextView tv_name = (TextView) viewGroup.findViewById(R.id.preview_name);
		TextView tv_description = (TextView) viewGroup.findViewById(R.id.preview_description);

		iv_file_icon.setVisibility(fileIconRes < 0 ? View.GONE : View.VISIBLE);
		if (fileIconRes >= 0) {
			iv_file_icon.setImageResource(fileIconRes);
		}

		tv_prefix.setVisibility(prefixText == null ? View.GONE : View.VISIBLE);
		if (prefixText != null) {
			tv_prefix.setText(prefixText);
		}
		tv_name.setVisibility(documentName == null ? View.GONE : View.VISIBLE);
		if (documentName != null) {
			tv_name.setText(documentName);
		}
		tv_description.setVisibility(pageCount <= 0 ? View.GONE : View.VISIBLE);
		if (pageCount > 0) {
			tv_description.setText(String.format(getResources().getString(R.string.__pages), pageCount));
		}

		LinearLayout options = (LinearLayout) viewGroup.findViewById(R.id.options);
		if (options == null) {
			viewGroup.findViewById(R.id.button_options).setVisibility(View.GONE);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			// Each holder gets its own instance, since a fragment can sit in only one container.
			FragmentOptions fragment = FragmentOptions.newInstance(jobType, printCallback, pages);
			fragmentTransaction.replace(R.id.fragment_options_holder_h, FragmentOptions.newInstance(jobType, printCallback, pages));
			fragmentTransaction.replace(R.id.fragment_options_holder_v, fragment);
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.commit();
		} else {
			viewGroup.findViewById(R.id.button_options).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(PrintPreviewActivity.this, ActivityOptions.class);
					intent.putExtra("type", jobType);
					intent.putExtra("context_type", printCallback);
											intent.putExtra("options", ActivityOptions.createArguments(pages));
					startActivityForResult(intent, REQUEST_OPTIONS);
				}
			});

			options.removeAllViews();
			PrinterDriver currentDriver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
			if (currentDriver != null) {
				for (DriverOption option : currentDriver.getOptions()) {
					// A row that fails to build is logged and skipped, so the other rows still
					// show.
					try {
						ViewGroup optionView = (ViewGroup) getLayoutInflater().inflate(R.layout.preview_option, null);
						((TextView) optionView.findViewById(R.id.item_name)).setText(PrintLabels.optionName(this, option) + ":");
						((TextView) optionView.findViewById(R.id.item_value)).setText(PrintLabels.optionDisplayName(this, option.getValue()));
						options.addView(optionView);
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				}
			}
				if (pages != null) {
					for (PaperOptions.PaperOption pageOption : pages.getOptions()) {
						try {
							ViewGroup optionView = (ViewGroup) getLayoutInflater().inflate(R.layout.preview_option, null);
							((TextView) optionView.findViewById(R.id.item_name)).setText(PrintLabels.settingLabel(this, pageOption) + ":");
							((TextView) optionView.findViewById(R.id.item_value)).setText(PrintLabels.valueLabel(this, pageOption.getValue()));
							options.addView(optionView);
						} catch (Exception e) {
							AnalyticsTracker.logError(e);
						}
					}
				}
		}

		viewGroup.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmPrint();
			}
		});
	}

	/**
	 * Applies the options saved for jobType to the content again, then lays the content out on the
	 * printer's paper, or DEFAULT_PAGE, and restarts counting and previews. Only stored values
	 * found in an option's allowed list are applied; unknown ids and values are ignored. Does
	 * nothing before pages is set.
	 */
	public void applyStoredOptions() {
		if (pages != null) {
			Map<String, String> defaultOptions = new HashMap<>();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String jobOptions = preferences.getString(jobType, "");
			// stored as alternating option id and value separated by ';'
			if (jobOptions != null && jobOptions.length() > 0) {
				// Stored as alternating id and value; for example, "a;1;b;2" gives a mapped to 1
				// and b mapped to 2.
				String[] optionArray = jobOptions.split(";");
				for (int i = 0; i < optionArray.length; i += 2) {
					defaultOptions.put(optionArray[i], optionArray[i + 1]);
				}
			}
			for (PaperOptions.PaperOption option : pages.getOptions()) {
				String value = defaultOptions.get(option.getId());
				if (value != null && ArraysKt.contains(option.getAllowedValues(), value)) {
					option.setValue(value);
				}
			}
				PaperSize paper = DEFAULT_PAGE;
				PrinterDriver currentDriver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
				if (currentDriver != null) {
					try {
					paper = ((PrinterConfig) currentDriver.getContext()).getPaper();
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				}
			pages.applyOptions(paper);
			refreshPreviews();
		}
	}

	/**
	 * Shows progress, counts pages on the worker at 72 by 72 with the printer's paper, then passes
	 * the count to onPageCountLoaded on the UI thread.
	 */
	private void refreshPreviews() {
		showProgress(getResources().getString(R.string.processing));
		PaperSize paper = DEFAULT_PAGE;
		PrinterDriver currentDriver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (currentDriver != null) {
			try {
				paper = ((PrinterConfig) currentDriver.getContext()).getPaper();
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
		}
		final PaperSize targetPaper = paper;
		final Resolution res = new Resolution("_", 72, 72);
		workExecutor.execute(() -> {
			PrintJobFactory.PageSource src = pages.createJob(targetPaper, res);
			int count = src.getPageCount();
			src.close();
			uiHandler.post(() -> onPageCountLoaded(count));
		});
	}

	/**
	 * UI-thread step after counting. It stores the count, fills both dashboards and resets the
	 * thumbnail cache, then may fire the forced print or the start-up preview. pages is known to
	 * be set here, because counting starts only from applyStoredOptions once pages is set.
	 */
	private void onPageCountLoaded(int count) {
		pageCount = count;
		bindPreviewDashboard((ViewGroup) findViewById(R.id.preview_dashboard_h));
		bindPreviewDashboard((ViewGroup) findViewById(R.id.preview_dashboard_v));
		resetPreviewCache();
		hideProgress();
		if (forcePrint && !splashStarted && !forcePrintTriggered) {
			forcePrintTriggered = true;
			confirmPrint();
		}
		if (initialPage >= 0 && initialPage < pageCount && !splashStarted) {
			requestPreviewPage(initialPage, true);
		}
	}

   /**
    * Rebuilds the thumbnail setup for the current paper. The height is taken from the list's
    * height, then its measured height, then the screen width, less 40 dp, and the preview
    * resolution scales the paper height to fit. Example: 1000 px at density 2 leaves 920, and a
    * paper 792 high gives 920 * 72 / 792 = 83. The caches and queue are cleared and the generation
    * bumped under the lock, so running workers stop. The scroll position is saved first and
    * restored last.
    */
   private void resetPreviewCache() {
      Parcelable state = previewList.onSaveInstanceState();
      pageSize = DEFAULT_PAGE;
      PrinterDriver currentDriver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
      if (currentDriver != null) {
         try {
            pageSize = ((PrinterConfig) currentDriver.getContext()).getPaper();
         } catch (Exception e) {
            AnalyticsTracker.logError(e);
         }
      }
      int listHeight = previewList.getHeight();
      if (listHeight <= 0) {
         listHeight = previewList.getMeasuredHeight();
      }
      if (listHeight <= 0) {
         listHeight = DisplayUtils.screenWidth(this);
      }
      listHeight -= (int) (40 * getResources().getDisplayMetrics().density);
      int targetDpi = listHeight * 72 / pageSize.height;
      previewSize = new Resolution("pp", targetDpi, targetDpi);
      cacheLimit = previewList.getWidth()
            / UnitConverter.toPoints(pageSize.width, previewSize.hResolution) + 4;
      synchronized (pendingPageNums) {
      cachedPageNums.clear();
      cachedBitmaps.clear();
      pendingPageNums.clear();
      loadGeneration++;
      }
      // Check marks are kept by index when the count changes, and new pages start unchecked.
      boolean[] oldSelected = selectedPages;
      if (oldSelected.length != pageCount) {
         selectedPages = new boolean[pageCount];
         for (int i = 0; i < selectedPages.length; i++) {
            selectedPages[i] = i < oldSelected.length ? oldSelected[i] : false;
         }
      }
      previewAdapter.notifyDataSetChanged();
      previewList.onRestoreInstanceState(state);
   }

	/**
	 * Content being previewed and printed; it is null until onPagesReady, so several paths check
	 * it before use.
	 */
	private PaperOptions pages = null;
}
