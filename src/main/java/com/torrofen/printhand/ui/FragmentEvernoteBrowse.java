/*
 * Shows Evernote note HTML, passed in through the fragment arguments, in a WebView with a print
 * button. newInstance stores the type, name and content; onCreateView sets up the WebView, its
 * link handling and the print button, and onActivityCreated loads the stored content. Links that
 * start with the external cache directory path open in a preview activity chosen by their
 * content_type query parameter, and other links go to an app chooser.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;

public class FragmentEvernoteBrowse extends Fragment {

	BaseActivity host;
	private WebView webView;
	private String cacheBaseUrl;
	private View rootView;
	
	public static FragmentEvernoteBrowse newInstance(String type, String filename, String content) {
		FragmentEvernoteBrowse f = new FragmentEvernoteBrowse();
	
	    Bundle args = new Bundle();
	    args.putString("type", type);
	    args.putString("evernote_name", filename);
	    args.putString("evernote_content", content);
	    f.setArguments(args);
	
	    // Logs the content length, using 0 when the content is null.
	    Log.i("test", "content length: " + (content == null ? 0 : content.length()));
	    
	    return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without a container no view is built, and the cache path is left unset.
		if (container == null) return null;
		cacheBaseUrl = requireContext().getExternalCacheDir().getAbsolutePath();
		rootView = (View) inflater.inflate(R.layout.fragment_email_conversation, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		host = (BaseActivity) getActivity();
		
		webView = (WebView) rootView.findViewById(R.id.web_view);
		
		View btnPrint = rootView.findViewById(R.id.button_print);
		btnPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The note name serves as the title; the from and date slots are passed as null.
				ActivityPreviewWebPages.renderWebPagesPreview(requireContext(), webView, getArguments().getString("type"), getArguments().getString("evernote_name"), null, null);
			}
		} );
		
		webView.setWebViewClient(new WebViewClient() {
			    @Override
				public boolean shouldOverrideUrlLoading(WebView v, String url) {
					if (url.startsWith(cacheBaseUrl)) {
						Uri uri = Uri.parse("file://" + url);
						String contentType = uri.getQueryParameter("content_type");
						Intent intent = new Intent();
						intent.putExtra("type", "evernote");
						intent.setDataAndType(uri, contentType);
						// The same type-prefix choice as for email attachments, but the intent is
						// marked "type" = "evernote".
						if (contentType != null && contentType.startsWith("image/")) {
							intent.setClass(host, ActivityPreviewImages.class);
						} else if (contentType != null && contentType.startsWith("text/html")) {
							intent.setClass(host, ActivityDetails.class);
						} else if (contentType != null && contentType.startsWith("text/plain")) {
							intent.setClass(host, ActivityPreviewText.class);
						} else {
							intent.setClass(host, ActivityPreviewFiles.class);
						}
						
						startActivity(intent);
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setData(Uri.parse(url));
						startActivity(Intent.createChooser(intent, null));
					}
						// Returning true keeps the WebView from loading any clicked URL itself.
						return true;
					}
				});
	        webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			// JavaScript on and file access allowed, but file URLs cannot reach other files or
			// origins.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setLoadWithOverviewMode(false);
			webView.getSettings().setUseWideViewPort(true);
			
			return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A null base URL is used, and this runs only after onCreateView has created the WebView.
		webView.loadDataWithBaseURL(null, getArguments().getString("evernote_content"), "text/html", "UTF-8", null);
	}
	
}
