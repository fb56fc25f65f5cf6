/*
 * Collects the images handed to the preview through an intent and lays them out for printing.
 * loadImages runs on a worker thread and builds one URI list from four sources: an attached cloud
 * file copied into the external cache, EXTRA_STREAM (as a single URI and as a list), ClipData, and
 * the data URI. Any URI whose scheme is not content, file or data is downloaded first. The list
 * then goes to showImages on the UI thread. showImages may stop to ask for storage permission, and
 * an SSLException opens a dialog instead; both paths later restart loadImages. cloudFileSaved and
 * downloadedUris outlive these restarts, so files already cached are reused rather than fetched
 * again.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import cloud.CloudFileData;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import app.log.AnalyticsTracker;
import app.network.TlsSocketUtils;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.print2.ImagesLayout;
import app.print.ContentType;
import app.attrs.FeatureFlags;
import util.PermissionUtils;

public class ActivityPreviewImages extends PrintPreviewActivity {

	/**
	 * Not final, because the certificate dialog replaces it with a rebuilt client before loading
	 * again; any later download in this activity uses that client.
	 */
	private OkHttpClient httpClient = new OkHttpClient();
	/**
	 * Becomes true once the cloud file has been copied, so a restarted run skips the copy and uses
	 * the cached file's URI directly.
	 */
	private boolean cloudFileSaved = false;
	/**
	 * Holds the remote URIs already saved to the cache, so a restart after a permission or
	 * certificate prompt reuses those files instead of downloading again.
	 */
	private final List<Uri> downloadedUris = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		printCallback = ContentType.IMAGES;

		// Defaulting here keeps the switch below and the equals checks in showImages from running
		// on null, and puts the job in the group that gets the gallery or single-image icon.
		if (jobType == null) jobType = "image_external";
		// Job types that are not listed keep whatever fileIconRes the superclass set; gallery,
		// files and image_external get their icon in showImages, once the image count is known.
		switch (jobType) {
			case "google_docs":
				fileIconRes = R.drawable.icon_gdrive;
				break;
			case "gmail":
				fileIconRes = R.drawable.icon_gmail;
				break;
			case "emails":
				fileIconRes = R.drawable.icon_all_emails;
				break;
			case "evernote":
				fileIconRes = R.drawable.icon_evernote;
				break;
			case "dropbox":
				fileIconRes = R.drawable.icon_dropbox;
				break;
			case "box":
				fileIconRes = R.drawable.icon_box;
				break;
			case "skydrive":
				fileIconRes = R.drawable.icon_skydrive;
				break;
			case "facebook":
				fileIconRes = R.drawable.icon_facebook;
				break;
		}

		// May be null, in which case showImages derives a name from the images.
		documentName = getIntent().getStringExtra("description");

		loadImages();
	}

	private void loadImages() {
		showProgress(getResources().getString(R.string.processing));
		new Thread() {
			@Override
			public void run() {
				// Entries are added in the order of the sources below, and that order becomes the
				// order of images in the layout.
				final List<Uri> uris = new ArrayList<Uri>();
				CloudFileData cloudFileData = getIntent().getParcelableExtra("one_cloud_data");
				if (null != cloudFileData && !cloudFileSaved) {
					try {
						File file = new File(getExternalCacheDir(), cloudFileData.getFileName());
						try (OutputStream output = new FileOutputStream(file);
								InputStream input = cloudFileData.openStream()) {

							// Copies in 4 KB chunks until read returns -1; try-with-resources
							// closes both streams even when the copy fails.
							byte[] buf = new byte[4096];
							int len;
							while ((len = input.read(buf)) != -1) {
								output.write(buf, 0, len);
							}
						}
						// Set only after the copy has finished, so a failed copy is tried again on
						// the next run; on failure the cloud file is left out and the other
						// sources still load.
						cloudFileSaved = true;

						uris.add(Uri.fromFile(file));
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				} else if (null != cloudFileData) {
					// Restart path: an earlier run already wrote the file, so only its URI is
					// rebuilt.
					uris.add(Uri.fromFile(new File(getExternalCacheDir(), cloudFileData.getFileName())));
				}
				try {
					Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
					// Downloaded entries are stored as file URIs, so this contains check only
					// filters repeats of content, file and data URIs.
					if (uri != null && !uris.contains(uri)) {
						resolveUri(uri, uris);
					}
					ArrayList<Uri> uris2 = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					if (uris2 != null) {
						for (Uri uri2 : uris2) {
							if (uri2 != null && !uris.contains(uri2)) {
								resolveUri(uri2, uris);
							}
						}
					}
					ClipData clipData = getIntent().getClipData();
					if (clipData != null) {
						for (int i = 0; i < clipData.getItemCount(); i++) {
							ClipData.Item item = clipData.getItemAt(i);
							// Clip items that carry no URI are skipped.
							if (item.getUri() != null && !uris.contains(item.getUri())) {
								resolveUri(item.getUri(), uris);
							}
						}
					}
					uri = getIntent().getData();
					if (uri != null && !uris.contains(uri)) {
						resolveUri(uri, uris);
					}

					// The list is final so the lambda can capture it, and showImages is posted to
					// the UI thread because it works with views and starts the layout.
					runOnUiThread(() -> showImages(uris));
				} catch (SSLException e) {
					AnalyticsTracker.logError(e);
					runOnUiThread(this::showCertificateDialog);
				}
			}

			// Appends to output either the URI itself or a file URI for its cached copy. matches
			// requires the whole scheme to equal one of the three words, so https, or an
			// upper-case CONTENT, goes to the download branch. The cache file name comes from
			// resolveFileName, so entries that resolve to the same name share one file.
			void resolveUri(Uri uri, List<Uri> output) throws SSLException {
				if (uri.getScheme() != null && uri.getScheme().matches("content|file|data")) {
					output.add(uri);
				} else {
					File file = new File(getExternalCacheDir(), resolveFileName(uri));
					if (!downloadedUris.contains(uri)) {
						Response response = null;
						try {
							AnalyticsTracker.logMessage(uri.toString());
							Call call = httpClient.newCall(new Request.Builder()
									.url(uri.toString())
									.get()
									.build());
							response = call.execute();
							// A non-success status or a missing body adds nothing and leaves no
							// file behind, because the output stream is only opened inside this
							// branch.
							if (response.isSuccessful() && response.body() != null) {
								InputStream is = response.body().byteStream();
								try (OutputStream os = new FileOutputStream(file)) {
									byte[] buf = new byte[8192];
									int len;
									// Stops on a read of 0 bytes as well as on -1.
									while ((len = is.read(buf)) > 0) {
										os.write(buf, 0, len);
									}
								}
								// Recorded only after the whole body has been written, so a
								// partial download is never marked as done.
								downloadedUris.add(uri);
								output.add(Uri.fromFile(file));
							}
						} catch (SSLException e) {
							// The partial file is removed before the exception is passed up, so
							// that loadImages can show the certificate dialog.
							file.delete();
							throw e;
						} catch (IOException e) {
							// Any other I/O error drops only this URI; the remaining images still
							// load.
							file.delete();
							AnalyticsTracker.logError(e);
						} finally {
							// Closing the response releases its connection; this sits in finally
							// so that every path after execute closes it.
							if (response != null) {
								response.close();
							}
						}
					} else {
						output.add(Uri.fromFile(file));
					}
				}
			}

			private void showCertificateDialog() {
				hideProgress();

				// Cancel only closes the dialog; progress is already hidden, and no images are
				// shown.
				new AlertDialog.Builder(ActivityPreviewImages.this)
						.setMessage(R.string.ask_trust_certificate_text)
						.setPositiveButton(R.string.ok, (dialog, which) -> acceptCertificateAndRetry(dialog, which))
						.setNegativeButton(R.string.cancel, null)
						.show();
			}

			private void acceptCertificateAndRetry(DialogInterface dialogInterface, int btn) {
				// The new client is stored in the field before the rerun, and downloadedUris and
				// cloudFileSaved carry over, so work already finished is not redone.
				httpClient = TlsSocketUtils.trustAllCertificatesPlain(httpClient.newBuilder()).build();
				loadImages();
			}

			private void showImages(final List<Uri> uris) {
				hideProgress();

				// Read access is checked for every URI, and a single refusal is enough to require
				// the storage permission.
				boolean uriPermissionsGranted = true;
				for (Uri uri : uris) {
					if (checkUriPermission(uri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
						uriPermissionsGranted = false;
					}
				}

				// Returns without building a layout. Request code 34556 is matched in
				// onRequestPermissionsResult, which reruns loadImages from the start.
				if (!uriPermissionsGranted && !PermissionUtils.hasPermission(ActivityPreviewImages.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 34556);
					return;
				}

				if (jobType.equals("gallery") || jobType.equals("files") || jobType.equals("image_external")) {
					// One URI gets the single-image icon and two or more get the gallery icon;
					// other job types keep the icon chosen in onCreate.
					fileIconRes = uris.size() == 1 ? R.drawable.icon_file_image : R.drawable.icon_gallery;
				}

				if (documentName == null) {
					if (uris.size() == 1) {
						documentName = resolveFileName(uris.get(0));
					} else {
						// With three URIs the __images format receives 3; an empty list gives 0.
						documentName = String.format(getString(R.string.__images), uris.size());
					}
				}

				ImagesLayout imagesLayout = new ImagesLayout(ActivityPreviewImages.this, uris);

				// Each switch below maps a stored preference string onto one option value of the
				// layout, and any value that is not listed falls to the default branch.
				final FeatureFlags appPreferences = ((App)getApplication()).getAppComponent();

				// items per page
				switch (appPreferences.getDefaultCopies()) {
					case "2":
						imagesLayout.getItemsPerPage().setValue("items_per_page_2");
						break;
					case "4":
						imagesLayout.getItemsPerPage().setValue("items_per_page_4");
						break;
					case "6":
						imagesLayout.getItemsPerPage().setValue("items_per_page_6");
						break;
					case "9":
						imagesLayout.getItemsPerPage().setValue("items_per_page_9");
						break;
					case "16":
						imagesLayout.getItemsPerPage().setValue("items_per_page_16");
						break;
					default:
						imagesLayout.getItemsPerPage().setValue("items_per_page_1");
						break;
				}

				// content size
				switch (appPreferences.getDefaultPaperSize()) {
					case "original":
						// original
						imagesLayout.getContentSize().setValue("content_size_original");
						break;
					case "fit":
						// fit
						imagesLayout.getContentSize().setValue("content_size_fit");
						break;
					case "3_5":
						// 3x5"
						imagesLayout.getContentSize().setValue("content_size_3_5");
						break;
					case "5_7":
						// 5x7"
						imagesLayout.getContentSize().setValue("content_size_5_7");
						break;
					case "8_10":
						// 8x10"
						imagesLayout.getContentSize().setValue("content_size_8_10");
						break;
					case "8_12":
						// 8x12"
						imagesLayout.getContentSize().setValue("content_size_8_12");
						break;
					case "11_14":
						// 11x14"
						imagesLayout.getContentSize().setValue("content_size_11_14");
						break;
					default:
						// 4x6"
						imagesLayout.getContentSize().setValue("content_size_4_6");
						break;
				}

				// getDefaultAutoMode sets the orientation, falling back to automatic.
				switch (appPreferences.getDefaultAutoMode()) {
					case "portrait":
						imagesLayout.getOrientation().setValue("orientation_portrait");
						break;
					case "landscape":
						imagesLayout.getOrientation().setValue("orientation_landscape");
						break;
					default:
						imagesLayout.getOrientation().setValue("orientation_auto");
						break;
				}

				// getDefaultOffset sets the margin, falling back to zero.
				switch (appPreferences.getDefaultOffset()) {
					case "1_4":
						imagesLayout.getMargin().setValue("margin_quarter");
						break;
					case "1_2":
						imagesLayout.getMargin().setValue("margin_half");
						break;
					case "1_3":
						imagesLayout.getMargin().setValue("margin_third");
						break;
					default:
						imagesLayout.getMargin().setValue("margin_zero");
						break;
				}

				switch (appPreferences.getDefaultFitMode()) {
					case "inside":
						imagesLayout.getScaleType().setValue("scale_type_inside");
						break;
					default:
						imagesLayout.getScaleType().setValue("scale_type_crop");
						break;
				}

				switch (appPreferences.getDefaultHorizontalAlign()) {
					case "center":
						imagesLayout.getHorizontalAlign().setValue("horizontal_align_center");
						break;
					case "right":
						imagesLayout.getHorizontalAlign().setValue("horizontal_align_right");
						break;
					default:
						imagesLayout.getHorizontalAlign().setValue("horizontal_align_left");
						break;
				}

				switch (appPreferences.getDefaultVerticalAlign()) {
					case "center":
						imagesLayout.getVerticalAlign().setValue("vertical_align_center");
						break;
					case "bottom":
						imagesLayout.getVerticalAlign().setValue("vertical_align_bottom");
						break;
					default:
						imagesLayout.getVerticalAlign().setValue("vertical_align_top");
						break;
				}

				// Hands the configured layout to the superclass to build the preview pages.
				onPagesReadyDefault(imagesLayout);
			}
		}.start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the storage request from showImages counts. An empty grantResults, as when the
		// request is interrupted, or a denial leaves no images shown.
		if (requestCode == 34556 && grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
			loadImages();
		}
	}

}
