/*
 * Runs an in-app browser screen: it loads a page from the fragment's arguments or from a typed
 * address, shows the page title and load progress, and hands the current page to
 * ActivityPreviewWebPages for printing. onCreateView inflates the layout, wires the chrome and
 * view clients, applies WebView settings, then reads the "intentAction" argument to choose the
 * first load. The geolocation prompt saves its origin and callback in fields, and
 * onRequestPermissionsResult answers them later under the same request code. setupPrintButton
 * shows one of two print buttons based on compactLayout and orientation, and
 * onConfigurationChanged repeats that choice only when compactLayout is false.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.log.AnalyticsTracker;
import com.torrofen.printhand.huawei.R;

public class FragmentDetailsWeb extends FragmentDetails {

	View rootView;
	private WebView webView;

	private Button goButton;

	private EditText urlField;
	
	/**
	 * Set once from isTablet() in onCreateView, then read by setupPrintButton and
	 * onConfigurationChanged.
	 */
	boolean compactLayout;
	
	/**
	 * These two fields hold a pending geolocation request while the runtime permission dialog is
	 * open.
	 */
	private String geoOrigin;
	private GeolocationPermissions.Callback geoCallback;
	
	private BaseActivity host;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container no view is built, so rootView, webView and the other view
		// fields stay unset.
		if (container == null) {
			return null;
		}

		host = (BaseActivity) getActivity();

		rootView = inflater.inflate(R.layout.fragment_web, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// This must run before setupPrintButton, which reads the flag.
		compactLayout = isTablet();

		setupPrintButton(getResources().getConfiguration().orientation);

		// The setters store these views in fields so the listeners and loadUrlFromInput can reach
		// them later.
		setGoButton((Button) rootView.findViewById(R.id.button_go));
		setUrlField((EditText) rootView.findViewById(R.id.enter_url));
		setWebView((WebView) rootView.findViewById(R.id.web_view));
		
		getUrlField().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the address field gains focus, the WebView drops its own focus but is told
				// its window still has focus.
				if (hasFocus) {
					webView.clearFocus();
					webView.onWindowFocusChanged(true);
				}
			}
		});

		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		final TextView captionText = (TextView) rootView.findViewById(R.id.text_web_caption);
		final TextView loadingText = (TextView) rootView.findViewById(R.id.text_web_loading);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				captionText.setText(title);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is shown only when it is hidden and a load is under way. For example,
				// after a load reaches 100 the bar is GONE, and the next load's first report (say
				// 10) shows it again.
				if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
					loadingText.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
				loadingText.setText(newProgress + "%");
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
				}
				
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				String permission = android.Manifest.permission.ACCESS_COARSE_LOCATION;
				if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					geoOrigin = origin;
					geoCallback = callback;
					requestPermissions(new String[] {permission}, 4566);
				}
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					final HttpAuthHandler handler, String host, String realm) {
				String login = null;
				String password = null;
				if (handler.useHttpAuthUsernamePassword()) {
					String[] up = view.getHttpAuthUsernamePassword(host, realm);
					if ((up != null) && (up.length == 2)) {
						login = up[0];
						password = up[1];
					}
				}

				if ((login != null) && (password != null)) {
					handler.proceed(login, password);
				} else {
					handler.cancel();
				}
			}
			
			@Override
			public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
				// When the fragment has an activity, the error goes to the user in a dialog that
				// cannot be cancelled. The load waits until either continue or cancel is tapped.
				if (getActivity() != null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.trust_server)
								.setMessage(R.string.ask_trust_certificate_text)
								.setCancelable(false)
								.setPositiveButton(R.string.continue_, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										handler.proceed();
									}
								}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										handler.cancel();
									}
								});
						final AlertDialog alert = builder.create();
						alert.show();
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.getSettings().setSupportZoom(false);

		// The fragment expects arguments, because args is read without a check.
		Bundle args = getArguments();
		String action = args.getString("intentAction");
		if ((action != null) && (action.equals("ACTION_SEND"))) {
			// Shared text in the extra wins over intentData.
			Object o = args.get("android.intent.extra.TEXT");
			String s = null;
			if (o != null) {
				s = o.toString();
			} else {
				s = args.getString("intentData");
			}
			if (s != null) {
				String type = args.getString("intentType");
				getUrlField().setText(s);
				if ("text/html".equals(type) && (s.startsWith("content:") || s.startsWith("http:") || s.startsWith("https:"))) {
					webView.loadUrl(s);
				} else {
					webView.loadDataWithBaseURL(null, s, type, "UTF-8", null);
				}
			}
		}

		if ((action != null) && (action.equals("ACTION_VIEW"))) {
			Uri uri = null;
			if (args.getString("intentData") != null) {
				uri = Uri.parse(args.getString("intentData"));
			}
			String type = args.getString("intentType");
			if (uri != null) {
				// The resolver's type is used only when no intentType was given.
				final String mimeType = host.getContentResolver().getType(uri);
				if (type == null) {
					type = mimeType;
				}
				// The address field shows only the URI's encoded path, not its scheme or host.
				getUrlField().setText(uri.getEncodedPath());
				if ("file".equals(uri.getScheme())) {
					webView.loadUrl(uri.toString());
				} else {
					final String url = uri.toString();
					// For this host, content that is not HTML is polled on a background thread
					// before loading. HTML loads directly.
					if ("gmail-ls".equals(uri.getHost())) {
						if (!"text/html".equals(type)) {
							// Wait while the attachment download is still pending (status 192), then load it
							new Thread() {
								@Override
								public void run() {
									// Both the status query and the final load use the URL with
									// "BEST" replaced by "SIMPLE".
									String realUrl = url.replace("BEST", "SIMPLE");
									Cursor cursor = host.getContentResolver().query(Uri.parse(realUrl + "/download"), new String[] {"status"}, null, null, null);
									int status = 0;
									if (cursor != null) {
										// The status is checked at most 1000 times, one second
										// apart. The loop stops when the status changes or a query
										// returns null. For example, two pending reads followed by
										// 200 take about two seconds, and then the load happens.
										for (int i = 0; i < 1000; i++) {
											cursor.moveToFirst();
											status = cursor.getInt(0);
											if (status != 192) {
												break;
											}
											try {
												Thread.sleep(1000);
											} catch (InterruptedException e) {
												AnalyticsTracker.logError(e);
											}
											cursor = host.getContentResolver().query(Uri.parse(realUrl + "/download"), new String[] {"status"}, null, null, null);
											if (cursor == null) {
												break;
											}
										}
										if (cursor != null) {
											cursor.close();
										}
									}
									// Only status 200 leads to a load. The call is posted because
									// a WebView must be used from the thread that created it.
									if (status == 200) {
										webView.post(() -> webView.loadUrl(realUrl));
									}
								}
							}.start();
						} else {
							webView.loadUrl(url);
						}
					} else {
						webView.loadUrl(url);
					}
				}
			}
		}

		getGoButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				captionText.setText(R.string.loading__please_wait);
				loadUrlFromInput();
			}
		});
		getUrlField().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed on both key down and key up but loads only on up, so one press
				// loads once.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						loadUrlFromInput();
					}
					return true;
				}
				return false;
			}
		});

		return rootView;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The saved callback gets the result. Granted is true only if the first result reports a
		// grant.
		if (requestCode == 4566) {
			boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			geoCallback.invoke(geoOrigin, permissionGranted, false);
			Log.i("testest", permissionGranted + "");
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When compactLayout is true, the button chosen in onCreateView is kept whatever the
		// orientation.
		if (!compactLayout) {
			setupPrintButton(newConfig.orientation);
		}
	}
	
	private void loadUrlFromInput() {
		String url = getUrlField().getText().toString();
		if (url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		if (url.length() > 0) {
			webView.loadUrl(url);
		}
		// After loading, the soft keyboard is hidden for whichever view has focus. Any exception
		// is logged rather than thrown.
		try {
			View focusView = getView().findFocus();
			if (focusView != null) {
				InputMethodManager inputManager = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager != null) {
					inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		} catch (Exception e) {
			AnalyticsTracker.logError(e);
		}
	}
	
	private void setupPrintButton(int orientation) {
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

		View printCurrent;
		// Only the case of compactLayout false and portrait uses button_print_2. Every other case
		// uses button_print. The unused button is hidden each time, so only one button is visible.
		if (!compactLayout && !landscape) {
			printCurrent = rootView.findViewById(R.id.button_print_2);
			rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
		} else {
			printCurrent = rootView.findViewById(R.id.button_print);
			rootView.findViewById(R.id.button_print_2).setVisibility(View.GONE);
		}
		
		printCurrent.setVisibility(View.VISIBLE);
		printCurrent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The WebView itself is passed so the preview renders the page as currently
				// loaded.
				ActivityPreviewWebPages.renderWebPagesPreview(requireContext(), webView, getType2(), null, null, null);
			}
		});
	}

	public Button getGoButton() {
		return goButton;
	}

	public EditText getUrlField() {
		return urlField;
	}

	public void setGoButton(Button goButton) {
		this.goButton = goButton;
	}

	public void setUrlField(EditText urlField) {
		this.urlField = urlField;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

}
