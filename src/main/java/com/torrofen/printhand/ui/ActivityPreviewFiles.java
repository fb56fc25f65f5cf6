/*
 * Turns a document handed over by intent into a preview: a background thread copies it into the
 * external cache directory, picks a renderer, opens it and passes page 0's size and a
 * DocumentSection to the base preview activity. The source is a cloud file extra, a shared stream
 * or the intent data URI, and local schemes are read through the ContentResolver while others are
 * fetched with an OkHttp GET. A missing renderer, unsettled font question or missing storage
 * permission ends the pass with a dialog or request. The install completion, a declined font
 * prompt or a granted permission then call loadDocument again. The two once-flags let those later
 * passes reuse the cached copy instead of copying again.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import cloud.CloudFileData;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

import app.print.ContentType;

import dialogs.DialogUtils;

import app.print2.DocumentSection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import library.DownloadListener;
import library.LibraryManager;

import app.log.AnalyticsTracker;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.attrs.AppPreferences;

import app.render.AndroidPdfRenderer;
import app.render.K2PageRenderer;
import app.render.PdfiumRenderer;
import app.render.Renderer;

import app.files.FileItem;
import app.files.NetworkUtils;
import util.PermissionUtils;

public class ActivityPreviewFiles extends PrintPreviewActivity  {

    /**
     * Request code sent with requestPermissions and matched in onRequestPermissionsResult to start
     * another loading pass.
     */
    private static final int REQUEST_PERMISSION_READ_FILES_FROM_DOCVIEW = 34556;

    private AppPreferences settings;
    private LibraryManager libraryManager;
    /**
     * Set when the user confirms a renderer install or declines the font download; lets the check
     * before opening skip the font prompt for the rest of this activity instance.
     */
    private boolean fontPromptSkipped = false;

    /**
     * Set after the cloud file was copied once; later passes rebuild the cache path from the file
     * name instead of reading the cloud stream again.
     */
    private boolean cloudLoadOnlyOnce = false;
    /**
     * Set after a successful stream or HTTP copy, so reruns after install or permission reuse the
     * cached file rather than fetching it again.
     */
    private boolean streamLoadOnlyOnce = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        printCallback = ContentType.FILES;

        settings = ((App) getApplication()).getPreferences();
        libraryManager = ((App)getApplication()).getPrinterManager();

        // Keeps a job type already set by the base class and only fills in a default when none
        // exists.
        if (jobType == null) {
            jobType = "file_external";
        }

        // May be null; onDocumentReady then falls back to the cached file's name.
        documentName = getIntent().getStringExtra("description");

        loadDocument();
    }

    /**
     * Can run many times per activity (after installs, a declined font prompt or a permission
     * grant); each call shows progress and starts a new thread that repeats the whole sequence.
     */
    private void loadDocument() {
        showProgress(getResources().getString(R.string.processing));

        new Thread() {
            @Override
            public void run() {
                // Sources are checked in order cloud extra, EXTRA_STREAM, intent data, and each
                // later one overwrites the earlier, so an intent carrying both a stream and data
                // uses the data URI.
                Uri contentUri = null;

                /* Copy the cloud file into the cache */
                if (getIntent().getParcelableExtra("one_cloud_data") != null) {
                    CloudFileData cloudFileData = getIntent().getParcelableExtra("one_cloud_data");

                    if (!cloudLoadOnlyOnce) {
                        try {
                            // A cloud file name that reduces to empty, "." or ".." gives null and
                            // is treated as an I/O failure.
                            File file = cacheFile(cloudFileData.getFileName());
                            if (file == null) {
                                throw new IOException("Invalid file name");
                            }
                            try (FileOutputStream fos = new FileOutputStream(file);
                                 InputStream is = cloudFileData.openStream()) {
                                byte[] buffer = new byte[4096];
                                int len;
                                while ((len = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                            }
                            cloudLoadOnlyOnce = true;
                            contentUri = Uri.fromFile(file);
                        } catch (Exception e) {
                            AnalyticsTracker.logError(e);
                        }
                    } else {
                        File file = cacheFile(cloudFileData.getFileName());
                        if (file != null) {
                            contentUri = Uri.fromFile(file);
                        }
                    }
                }

                Uri tmpContentUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
                if (tmpContentUri != null) {
                    contentUri = tmpContentUri;
                }

                if (getIntent().getData() != null) {
                    contentUri = getIntent().getData();
                }

                if (contentUri != null) {
                    // The cache copy is named after resolveFileName's result, so a URI whose name
                    // cannot be turned into a usable base name ends the pass with onMissingFile.
                    File file = cacheFile(resolveFileName(contentUri));
                    if (file == null) {
                        runOnUiThread(this::onMissingFile);
                        return;
                    }

                    // content, file and data URIs are read locally; any other or
                    // absent-scheme-free URI, such as http, goes to the download branch below.
                    if (contentUri.getScheme() != null && contentUri.getScheme().matches("content|file|data")) {
                        // Permission is requested only when neither a URI read grant nor
                        // READ_EXTERNAL_STORAGE is held; this pass then still reaches the
                        // file.exists() check, and the grant callback starts a fresh pass.
                        if (checkUriPermission(contentUri, Process.myPid(), Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION ) != PackageManager.PERMISSION_GRANTED
                                && !PermissionUtils.hasPermission(ActivityPreviewFiles.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            runOnUiThread(() -> requestStoragePermission(Manifest.permission.READ_EXTERNAL_STORAGE));
                        } else if (!streamLoadOnlyOnce && !file.getPath().equals(contentUri.getPath())) {
                            try (InputStream inputStream = getContentResolver().openInputStream(contentUri);
                                 OutputStream outputStream = new FileOutputStream(file)) {

                                byte[] buffer = new byte[4096];
                                int len;
                                while ((len = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, len);
                                }
                                outputStream.close();
                                inputStream.close();
                                streamLoadOnlyOnce = true;
                            } catch (IOException e) {
                                // A partial copy is deleted so the exists check below reports a
                                // missing file instead of rendering truncated data.
                                file.delete();
                                AnalyticsTracker.logError(e);
                            } catch (SecurityException e) {
                                file.delete();
                                AnalyticsTracker.logError(e);
                            } catch (IllegalStateException e) {
                                file.delete();
                                AnalyticsTracker.logError(e);
                            }
                        }
                    } else {
                        if (!streamLoadOnlyOnce) {
                            Response response = null;
                            try {
                                AnalyticsTracker.logMessage(contentUri.toString());
                                OkHttpClient client = new OkHttpClient();
                                Request request = new Request.Builder()
                                        .url(contentUri.toString())
                                        .get()
                                        .build();

                                response = client.newCall(request).execute();
                                // The cache file is written only for a successful response with a
                                // body; otherwise nothing is created and, without an earlier copy,
                                // the pass ends in onMissingFile.
                                if (response.isSuccessful() && response.body() != null) {
                                    InputStream inputStream = response.body().byteStream();
                                    try (OutputStream outputStream = new FileOutputStream(file)) {
                                        byte[] buffer = new byte[8192];
                                        int len;
                                        while ((len = inputStream.read(buffer)) > 0) {
                                            outputStream.write(buffer, 0, len);
                                        }
                                    }
                                    streamLoadOnlyOnce = true;
                                }
                            } catch (IOException e) {
                                file.delete();
                                AnalyticsTracker.logError(e);
                            }  finally {
                                if (response != null) {
                                    response.close();
                                }
                            }
                        }
                    }

                    if (file.exists()) {
                        Renderer renderer;

                        // When the file type code is 3 the pdfRendererPref value selects the
                        // renderer: "Pdfium", "System", and any other value falls back to
                        // K2PageRenderer, which every other file type uses too.
                        if (FileItem.getFileTypeOf(file.getName()) == 3) {
                            switch (settings.pdfRendererPref.getValue()) {
                                case "Pdfium":
                                    renderer = new PdfiumRenderer(libraryManager);
                                    break;
                                case "System":
                                    renderer = new AndroidPdfRenderer();
                                    break;
                                case "Default":
                                default:
                                    renderer = new K2PageRenderer(ActivityPreviewFiles.this, libraryManager);
                            }
                        } else {
                            renderer = new K2PageRenderer(ActivityPreviewFiles.this, libraryManager);
                        }

                        // The document opens directly only when the renderer is installed and
                        // either not loaded or the font question is settled (skipped this session,
                        // fonts bundled, or "don't show" saved); for example an installed, loaded
                        // renderer with none of those leads to promptInstall.
                        if (renderer.isInstalled() &&
                                (!renderer.isLoaded()
                                        || fontPromptSkipped
                                        || libraryManager.isBundled("lib_extra_fonts")
                                        || PreferenceManager.getDefaultSharedPreferences(ActivityPreviewFiles.this).getBoolean("install_fonts_dont_show", false))
                        ) {
                            openDocument(renderer, file);
                        } else {
                            runOnUiThread(() -> promptInstall(renderer));
                        }
                    } else {
                        runOnUiThread(this::onMissingFile);
                    }
                } else {
                    runOnUiThread(this::hideProgress);
                }
            }

            // Runs on whichever thread calls it: the loader thread on the first attempt, the UI
            // thread when retried from the password dialog. Result 0 opens, -1 asks for a
            // password, anything else is shown as an error code, and an exception becomes
            // Integer.MIN_VALUE so it lands in the error branch.
            private void openDocument(Renderer renderer, File file) {
                int response;
                try {
                    response = renderer.open(file);
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                    response = Integer.MIN_VALUE;
                }

                if (response == 0) {
                    // Only page 0 is measured, and the renderer is closed before it is handed to
                    // DocumentSection.
                    renderer.setPage(0);
                    int pagePxWidth = renderer.getPageWidth();
                    int pagePxHeight = renderer.getPageHeight();
                    renderer.closePage();
                    renderer.close();

                    runOnUiThread(() -> onDocumentReady(file, renderer, pagePxWidth, pagePxHeight));

                } else if (response == -1) {
                    // The dialog retries openDocument with the typed password, so a wrong password
                    // returns -1 again and reopens the dialog.
                    runOnUiThread(() -> askPassword(renderer, file));
                } else {
                    String errorString = Integer.toString(response);
                    runOnUiThread(() -> showRenderError(errorString));
                }
            }

            private void askPassword(Renderer renderer, File file) {
                hideProgress();
                // Reuses the login dialog layout with its login fields hidden, leaving only the
                // password field.
                final View view = LayoutInflater.from(ActivityPreviewFiles.this).inflate(R.layout.dialog_authorization, null);
                view.findViewById(R.id.login_label).setVisibility(View.GONE);
                view.findViewById(R.id.login_edit).setVisibility(View.GONE);
               new android.app.AlertDialog.Builder(ActivityPreviewFiles.this)
                       .setTitle(R.string.password_required)
                       .setView(view)
                       .setCancelable(false)
                       .setPositiveButton(R.string.ok, (dialog, which) -> onPasswordEntered(
                               view, renderer, file, dialog, which))
                       .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelled(
                               dialog, which))
                       .create().show();

            }

            private void showRenderError(String errorCode) {
                hideProgress();

                // With support enabled the message also carries the support email string next to
                // the error code.
                if (((App)getApplication()).getAppComponent().isSupportEnabled()) {
                    showErrorText(
                            getString(
                                    R.string.rendering_error_send_file_text,
                                    errorCode,
                                    getString(R.string.support_email)
                            )
                    );
                } else {
                    showErrorText(getString(R.string._error, errorCode));
                }
            }

            private void onDocumentReady(File file, Renderer renderer, int pagePxWidth, int pagePxHeight) {
                hideProgress();
                // The icon is looked up by indexing iconResIds with the same type code used to
                // pick the renderer.
                int fileIconRes = FileItem.iconResIds[FileItem.getFileTypeOf(file.getName())];
                ActivityPreviewFiles.this.fileIconRes = fileIconRes;
                if (documentName == null) {
                    documentName = file.getName();
                }
                DocumentSection source = new DocumentSection(renderer, file);
                onPagesReady(source, pagePxWidth, pagePxHeight);
            }

            private void onPasswordEntered(View view, Renderer renderer, File file,
                                           DialogInterface dialog, int which) {
                String password =
                        ((EditText) view.findViewById(R.id.password_edit))
                                .getText().toString();
                renderer.setPassword(password);
                openDocument(renderer, file);
            }

            // Hides progress before the system dialog; the outcome arrives in
            // onRequestPermissionsResult.
            private void requestStoragePermission(String permission) {
                ActivityPreviewFiles.this.hideProgress();
                ActivityPreviewFiles.this.requestPermissions(
                        new String[]{permission},
                        REQUEST_PERMISSION_READ_FILES_FROM_DOCVIEW
                );
            }

            // needsFonts is the inverse of the "only renderer" radio button, so leaving it
            // unchecked chains a font download after the renderer install.
            private void onInstallConfirmed(Renderer renderer, RadioButton onlyRenderer,
                                            DialogInterface dialog, int which) {
                fontPromptSkipped = true;
                installRenderer(renderer, !onlyRenderer.isChecked());
            }

            // Marking the prompt skipped before reloading lets the next pass open the document
            // despite fonts being absent.
            private void onFontPromptDeclined(DialogInterface dialog, int which) {
                fontPromptSkipped = true;
                loadDocument();
            }

            // Stores the checkbox state under the same key that the open check and promptInstall
            // read.
            private void saveFontPromptChoice(boolean checked) {
                PreferenceManager.getDefaultSharedPreferences(ActivityPreviewFiles.this)
                        .edit()
                        .putBoolean("install_fonts_dont_show", checked)
                        .apply();
            }

            // Three outcomes: a renderer that is not installed but available is installed at once,
            // one that is not available gets a confirmation dialog, and an installed, loaded
            // renderer with an open font question gets fonts installed or offered. In any other
            // case the call only hides progress.
            private void promptInstall(Renderer renderer) {
                hideProgress();
                
                if (!renderer.isInstalled()) {
                    if (renderer.isAvailable()) {
                        installRenderer(renderer, false);
                    } else {
                        View view = getLayoutInflater().inflate(R.layout.install_libs_dialog, null);
                        RadioButton onlyRenderer = view.findViewById(R.id.only_render);
                        TextView installMsg = view.findViewById(R.id.install_message);
                        // When fonts are already bundled or installed the library choice is hidden
                        // and the message mentions only the renderer.
                        if (libraryManager.isBundled("lib_extra_fonts") ||
                                libraryManager.isInstalled("lib_extra_fonts")) {
                            installMsg.setText(R.string.ask_install_render_library_text);
                            view.findViewById(R.id.choose_libs).setVisibility(View.GONE);
                        } else {
                            installMsg.setText(R.string.ask_install_render_library_and_fonts_text);
                        }

                        // Cancel only closes the dialog; progress is already hidden and the
                        // document stays unopened.
                        new AlertDialog.Builder(ActivityPreviewFiles.this).setTitle(R.string.user_action_required).setView(view)
                                .setPositiveButton(R.string.ok, (dialog, which) -> onInstallConfirmed(
                                        renderer, onlyRenderer, dialog, which))
                                .setNegativeButton(R.string.cancel, null).show();
                    }
                } else if (renderer.isLoaded() && !fontPromptSkipped &&
                        !libraryManager.isBundled("lib_extra_fonts") &&
                        !PreferenceManager.getDefaultSharedPreferences(
                                ActivityPreviewFiles.this).
                                getBoolean("install_fonts_dont_show", false)) {
                    // install fonts
                    if (libraryManager.isInstalled("lib_extra_fonts")) {
                        // Fonts reported as installed go straight to installFonts, whose
                        // successful download reloads the document.
                        installFonts();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPreviewFiles.this)
                                .setCancelable(false)
                                .setMessage(R.string.ask_install_fonts_text)
                                .setPositiveButton(R.string.yes, (dialog, which) -> onFontPromptAccepted(dialog, which))
                                .setNegativeButton(R.string.no, (dialog, which) -> onFontPromptDeclined(dialog, which));

                        DialogUtils.addDontShowAgainCheckBox(builder, checked -> saveFontPromptChoice(checked));

                        builder.show();
                    }
                }
            }

            private void hideProgress() {
                ActivityPreviewFiles.this.hideProgress();
            }

            private void onCancelled(DialogInterface dialog, int which) {
                hideProgress();
            }
            private void onFontPromptAccepted(DialogInterface dialog, int which) {
                installFonts();
            }
            // Hides progress only; no error text is shown for a missing file.
            private void onMissingFile() {
                hideProgress();
            }
        }.start();
    }
    
    /**
     * Keeps only the last path segment so names containing directories stay inside the cache
     * directory, e.g. "a/b/report.pdf" and "../report.pdf" both become report.pdf there. Empty,
     * "." and ".." return null, which callers treat as a missing file.
     */
    private File cacheFile(String name) {
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            return null;
        }
        return new File(getExternalCacheDir(), baseName);
    }

    /**
     * The network check is skipped when the font library is already installed, but download is
     * still called. Progress and completion are ignored once the activity is finishing, and
     * success starts a new loading pass.
     */
    private void installFonts() {
        if (!libraryManager.isInstalled("lib_extra_fonts") && !NetworkUtils.isNetworkConnected(this)) {
            new AlertDialog.Builder(ActivityPreviewFiles.this)
                    .setMessage(R.string.no_internet_text)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
    
        showProcessing();
        libraryManager.download("lib_extra_fonts", new DownloadListener() {
            @Override
            public void onProgress(int percent) {
                if (!isFinishing()) {
                    updateProgressPercent(percent);
                }
            }

            @Override
            public void onComplete(boolean success) {
                if (!isFinishing()) {
                    hideProgress();
                    if (success) {
                        loadDocument();
                    } else {
                        showErrorText(getString(R.string.cant_install_render_library__unknown_error));
                    }
                }
            }
        });
    }
    

    /**
     * No network is needed when the renderer reports itself available. The listener registered on
     * the renderer either chains installFonts (needsFonts true) or reloads the document on
     * success; on failure it shows a fixed error text.
     */
    private void installRenderer(Renderer renderer, boolean needsFonts) {
        if (!renderer.isAvailable() && !NetworkUtils.isNetworkConnected(this)) {
            new AlertDialog.Builder(ActivityPreviewFiles.this)
                    .setMessage(R.string.no_internet_text)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }

        showProcessing();

        renderer.setDownloadListener(new DownloadListener() {
            @Override
            public void onProgress(int percent) {
                if (!isFinishing()) {
                    updateProgressPercent(percent);
                }
            }

            @Override
            public void onComplete(boolean success) {
                if (!isFinishing()) {
                    hideProgress();
                    if (success) {
                        if (needsFonts) {
                            installFonts();
                        } else {
                            loadDocument();
                        }
                    } else {
                        showErrorText(getString(R.string.cant_install_render_library__unknown_error));
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Another loading pass starts only for this request code and when the permissions are now
        // held; a denial leaves the screen without a document.
        if (requestCode == REQUEST_PERMISSION_READ_FILES_FROM_DOCVIEW && grantResults.length > 0 &&
                PermissionUtils.hasPermissions(this, permissions)) {
            loadDocument();
        }
    }
}
