/*
 * Fetches one note on a background thread, turns its content into HTML and opens
 * ActivityEvernoteBrowse with it. To-do tags become checkbox images. Each attached resource is
 * downloaded, written to the external cache under its hex hash, and its tag is rewritten either as
 * an inline image or as an attachment icon with the file name. The name is linked when an app
 * whose package starts with this app's package accepts that MIME type. Caught failures set the
 * explorer's error fields instead, and NoteLoadDone is posted at the end.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import app.log.AnalyticsTracker;
import app.files.FileItem;

import com.torrofen.printhand.huawei.R;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;

class NoteLoader extends FragmentExplorerEvernote.CancelableThread {

    final FragmentExplorerEvernote explorer;
    final FileItem note;

    @Override
    public void run() {
        try {
            String noteStoreUrl = explorer.getSession().getAuthToken();
            NoteStore.Client noteStore = explorer.getSession().getClientFactory().createNoteStoreClient().getClient();
            // Asks for the content only, without resource data, recognition or alternate data.
            // Resource bodies are fetched one by one below.
            Note data = noteStore.getNote(noteStoreUrl, note.path, true, false, false, false);

            if (data == null) {
                explorer.hasError = true;
                AnalyticsTracker.logError(new Exception("data == null"));
                explorer.errorMessageId = R.string.evernote_error;
            } else {
                File cache = explorer.requireContext().getExternalCacheDir();

                String content = data.getContent();
                content = content.replaceAll("<en-todo checked=\"true\"></en-todo>",
                        "<img valign=\"middle\" src=\"file:///android_asset/editor_check_on.png\"></img>");
                content = content.replaceAll("<en-todo></en-todo>",
                        "<img valign=\"middle\" src=\"file:///android_asset/editor_check_off.png\"></img>");

                if (data.isSetResources()) {
                    // Every en-media element becomes img but keeps its hash attribute, so each
                    // resource's tag can still be found by hash="..." below.
                    content = content.replaceAll("en-media", "img");

                    Iterator<Resource> iterator = data.getResourcesIterator();
                    while (iterator.hasNext()) {
                        try {
                            Resource noteResource = iterator.next();
                            // getNote left out the resource bodies, so the body hash is used to
                            // fetch the full resource with its data.
                            byte[] hash = noteResource.getData().getBodyHash();
                            noteResource = noteStore.getResourceByHash(noteStoreUrl, note.path, hash, true, false, false);

                            // Hex-encodes the hash with two lowercase digits per byte; byte 0x0A
                            // gives "0a". The result names the cache file and matches the hash
                            // attribute in the content.
                            StringBuffer hashSb = new StringBuffer();
                            for (int i = 0; i < hash.length; ++i) {
                                String hexString = Integer.toHexString(hash[i] & 0xFF);
                                while (hexString.length() < 2) {
                                    hexString = "0" + hexString;
                                }
                                hashSb.append(hexString);
                            }

                            File cacheFile = new File(cache, hashSb.toString());
                            BufferedOutputStream out = null;
                            byte[] content2 = noteResource.getData().getBody();
                            // A write failure is only logged, and the tag is still rewritten
                            // below.
                            try {
                                out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                                out.write(content2);
                            } catch (java.io.IOException e) {
                                AnalyticsTracker.logError(e);
                            } finally {
                                try {
                                    if (out != null) {
                                        // The nested try makes close run even when flush throws.
                                        try {
                                            out.flush();
                                        } finally {
                                            out.close();
                                        }
                                    }
                                } catch (Exception e) {
                                    AnalyticsTracker.logError(e);
                                }
                            }

                            // hashSb holds only hex digits, so it needs no regex quoting.
                            Pattern pattern = Pattern.compile("hash=\"" + hashSb + "\"");
                            Matcher matcher = pattern.matcher(content);
                            // A tag is rewritten only when its hash occurs in the content and the
                            // resource has a MIME type. Otherwise it stays a plain img tag.
                            if (matcher.find() && noteResource.isSetMime()) {
                                String type = noteResource.getMime();
                                // The link target is the cache path plus file_name and
                                // content_type query values. encodeQueryValue also escapes
                                // apostrophes so the value can sit inside the single-quoted
                                // location='...' handler.
                                Uri uri = Uri.parse(cacheFile.getAbsolutePath() + "?file_name=" + encodeQueryValue(noteResource.getAttributes().getFileName()) + "&content_type=" + encodeQueryValue(type));
                                // Any MIME type containing "image" is shown inline from the cached
                                // file and opens the link on click.
                                if (type.contains("image")) {
                                    content = matcher.replaceAll("onclick=\"location='" + uri + "'\" src=\"file://" + cacheFile.getAbsolutePath() + "\"");
                                } else {
                                    // Records where the first match began before replaceAll
                                    // rewrites the content. That spot is still inside the tag, so
                                    // the tag's end can be found from it afterwards.
                                    int pos = matcher.start();
                                    content = matcher.replaceAll("valign=\"middle\" src=\"file:///android_asset/evernote_attachment.png\"");

                                    boolean appFound = false;
                                    // The file name is wrapped in a link only if some SEND handler
                                    // for this MIME type has a package name that starts with this
                                    // app's package.
                                    PackageManager pm = explorer.host.getPackageManager();
                                    Intent intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType(type);
                                    List<ResolveInfo> resInfo = pm.queryIntentActivities(intent, PackageManager.GET_META_DATA);
                                    for (int i = 0; i < resInfo.size(); i++) {
                                        ResolveInfo ri = resInfo.get(i);
                                        ActivityInfo ai = ri.activityInfo;
                                        if (ai == null) {
                                            continue;
                                        }
                                        if (ai.packageName.startsWith(explorer.host.getPackageName())) {
                                            appFound = true;
                                            break;
                                        }
                                    }

                                    // Moves past the tag's ">" and past a following "</img>" if
                                    // there is one. In `<img hash="ab"></img>x`, pos ends on "x",
                                    // right after the element.
                                    pos = content.indexOf(">", pos);
                                    pos++;
                                    if (content.startsWith("</img>", pos)) {
                                        pos += "</img>".length();
                                    }

                                    // Inserts the optional opening anchor, the HTML-escaped bold
                                    // file name and the optional closing anchor, advancing pos
                                    // after each so they land in sequence.
                                    StringBuilder sb = new StringBuilder(content);
                                    String ref1 = "<a onclick=\"location='" + uri + "'\">";
                                    String ref2 = "<b>" + TextUtils.htmlEncode(String.valueOf(noteResource.getAttributes().getFileName())) + "</b>";
                                    if (appFound) {
                                        sb.insert(pos, ref1);
                                        pos += ref1.length();
                                    }
                                    sb.insert(pos, ref2);
                                    pos += ref2.length();
                                    if (appFound) {
                                        sb.insert(pos, "</a>");
                                    }

                                    content = sb.toString();
                                }
                            }

                        } catch (OutOfMemoryError e) {
                            // Running out of memory on one resource is logged, and the loop goes
                            // on to the next.
                            AnalyticsTracker.logError(e);
                        }
                    }
                }

                // Passes the note name and the rewritten HTML to the browse activity as extras.
                Intent intent = new Intent();
                intent.putExtra("evernote_name", note.name);
                intent.putExtra("evernote_content", content);
                intent.putExtra("type", "evernote");
                intent.setClass(explorer.host, ActivityEvernoteBrowse.class);
                explorer.startActivity(intent);
            }

        } catch (TTransportException e) {
            // Transport failures map to network_error, running out of memory to out_of_memory, and
            // any other exception to evernote_error.
            AnalyticsTracker.logError(e);
            explorer.hasError = true;
            explorer.errorMessageId = R.string.network_error;
        } catch (OutOfMemoryError e) {
            AnalyticsTracker.logError(e);
            explorer.hasError = true;
            explorer.errorMessageId = R.string.out_of_memory;
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            explorer.hasError = true;
            explorer.errorMessageId = R.string.evernote_error;
        }
        // Posted after success or a caught failure, so the indicator shown by openNote is hidden.
        explorer.host.runOnUiThread(new NoteLoadDone(this));
    }

    /**
     * String.valueOf turns null into "null" before encoding. Uri.encode leaves apostrophes as they
     * are, so they are replaced with %27 here.
     */
    private static String encodeQueryValue(String value) {
        return Uri.encode(String.valueOf(value)).replace("'", "%27");
    }

    NoteLoader(FragmentExplorerEvernote explorer, FileItem note) {
        // This qualified superclass call binds the inner CancelableThread to this explorer.
        explorer.super();
        this.explorer = explorer;
        this.note = note;
    }
}
