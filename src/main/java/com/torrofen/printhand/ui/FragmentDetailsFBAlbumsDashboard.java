/*
 * Shows the signed-in Facebook user's photo albums as a grid of dashboard buttons and opens the
 * chosen album's details. When the host activity is created, a background AlbumsFetcher pages
 * through the Graph API "me/albums" edge and fills the shared albums list. It then posts message
 * 101 or 102 to messageHandler, which hides the progress indicator and either builds the buttons
 * or shows the error. A click resolves the button's tag back to an AlbumInfo. In two-pane layouts
 * the album details go into a side fragment, and otherwise they open in a separate activity. Each
 * step first checks that the current access token exists and has not expired.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityFBAlbumDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetailsFBAlbumsDashboard extends Fragment {

	private View rootView;

	private BaseActivity activityCallback;
	private ArrayList<AlbumInfo> albums;
	/**
	 * Kept across recreation through the "id", "name" and "image_url" keys in the saved state, so
	 * the same button can be checked again.
	 */
	private AlbumInfo selectedAlbum;
	/**
	 * Every button ever created is added here, and onAlbumSelected unchecks all of them except the
	 * clicked one.
	 */
	private ArrayList<DashboardButton> albumViews;

	/**
	 * Set in onActivityCreated from whether the activity has a visible details view. Decides
	 * whether a selection replaces the side fragment or starts a new activity.
	 */
	private boolean twoPane;

	private ExecutorService executor;
	
	private ExecutorService getExecutor() {
		// A shut-down executor cannot accept tasks, so after onDestroy a later call gets a fresh
		// pool of five threads instead of a rejected submission.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(5);
		}
		return executor;
	}
	
	private void showAlbums(AlbumInfo selectedAlbum) {
		LinearLayout bucketsHolder = (LinearLayout) rootView.findViewById(R.id.buckets_holder);

		// Clears earlier buttons so a re-render after a configuration change does not duplicate
		// them.
		bucketsHolder.removeAllViews();

		for (AlbumInfo album : albums) {
			// Each album has its own try block, so one failing button is logged and the remaining
			// albums still render.
			try {
				String name = album.name;
				DashboardButton dashboardButton = new DashboardButton(getActivity(), R.drawable.thumbnail, name, "printer_dashboard");
				// The tag is the boxed album id. Both the click listener and findViewWithTag in
				// onAlbumSelected depend on it.
				dashboardButton.setTag(album.id);
				bucketsHolder.addView(dashboardButton);
				albumViews.add(dashboardButton);
				dashboardButton.setOnClickListener(onAlbumClickListener);
				if (album.imageUrl != null) {
					try {
						App app = (App) requireContext().getApplicationContext();
						app.getLicenseManager().loadImage(album.imageUrl, dashboardButton.getImageView());
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				}
				// Ids are compared rather than object identity because a restored selectedAlbum is
				// a new AlbumInfo built from the saved bundle.
				if (selectedAlbum != null && selectedAlbum.id == album.id) {
					dashboardButton.setChecked(true);
				}
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Nothing to inflate into without a container
		if (container == null) {
			return null;
		}

		rootView = inflater.inflate(R.layout.fragment_fb_albums_dashboard, container, false);

		((TextView) rootView.findViewById(R.id.buckets_text_view)).setText(R.string.albums);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Without a usable token the Graph calls cannot succeed, so the hosting activity is
		// closed.
		if (accessToken == null || accessToken.isExpired()) {
			activityCallback.finish();
		}
	}

	@Override
	public void onDestroy() {
		// shutdown() stops new submissions but lets a fetch already in progress finish.
		if (executor != null) {
			executor.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedAlbum != null) {
			outState.putLong("id", selectedAlbum.id);
			outState.putString("name", selectedAlbum.name);
			outState.putString("image_url", selectedAlbum.imageUrl);
		}
	}

	private View.OnClickListener onAlbumClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			for (int i = 0; i < albums.size(); i++){
				// The tag unboxes to a long, so this compares values. The first album with a
				// matching id wins.
				if ((Long)view.getTag() == albums.get(i).id) {
					onAlbumSelected(albums.get(i));
					break;
				}
			}
		}
	};
	
	void onAlbumSelected(AlbumInfo albumInfo) {

		selectedAlbum = albumInfo;

		if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
			if (twoPane) {
				if (albumInfo != null) {
					// check album as selected
					DashboardButton dashboardButton = (DashboardButton) rootView.findViewWithTag(albumInfo.id);
					for (DashboardButton albumView : albumViews) {
						albumView.setChecked(albumView == dashboardButton);
					}
					// add album details fragment
					FragmentDetailsFBAlbumDetails fragmentAlbum = (FragmentDetailsFBAlbumDetails) getParentFragmentManager()
							.findFragmentById(R.id.gallery_details2);
					// Replacing the fragment only when it shows a different album avoids reloading
					// it when the same album is clicked again.
					if (fragmentAlbum == null || fragmentAlbum.getAlbumId() != albumInfo.id) {
						fragmentAlbum = FragmentDetailsFBAlbumDetails.newInstance("gallery", albumInfo.id, twoPane);
						FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
						fragmentTransaction.replace(R.id.gallery_details2, fragmentAlbum);
						fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						fragmentTransaction.commit();
					}
				}
			} else {
				if (albumInfo != null) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityFBAlbumDetails.class);
					intent.putExtra("type", "fb_albums");
					DashboardButton dashboardButton = (DashboardButton) rootView.findViewWithTag(albumInfo.id);
					if (dashboardButton != null) {
						// The button's text, which is the album name, is passed as the "bucket"
						// title when the button can still be found.
						intent.putExtra("bucket", dashboardButton.getText());
					}
					intent.putExtra("albumId", albumInfo.id);
					startActivity(intent);
				}

			}
		} else {
			// With no valid token, both the details fragment and this dashboard are removed in one
			// transaction instead of opening anything.
			FragmentDetailsFBAlbumDetails fragmentAlbum = (FragmentDetailsFBAlbumDetails) getParentFragmentManager()
					.findFragmentById(R.id.gallery_details2);
			if (fragmentAlbum == null || fragmentAlbum.getAlbumId() != albumInfo.id) {
				FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
				if (fragmentAlbum != null) {
					fragmentTransaction.remove(fragmentAlbum);
				}
				fragmentTransaction.remove(this);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.commit();
			}
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootView != null) {
			showAlbums(selectedAlbum);
		}
	}

	private class AlbumsFetcher implements Runnable {

		@Override
		public void run() {
			boolean areMoreAlbums = true;
			
			// The offset runs ahead of the real paging offset by one page of 5. The first request
			// sends no offset, and later ones send 5, 10, 15 and so on.
			int offset = 5;
			
			try {
				// The loop ends only on an error response or when a page returns fewer than 5
				// albums. For example, 12 albums take pages of 5, 5 and 2, which is three
				// requests.
				while (areMoreAlbums) {
					Bundle params = new Bundle();
					params.putString("limit", "5");
					params.putString("fields", "id,name,cover_photo{images}");
					
					if (offset != 5) {
						params.putString("offset", Integer.toString(offset - 5));
					}
					
					GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/albums", params, HttpMethod.GET);
					GraphResponse response = request.executeAndWait();
					FacebookRequestError requestError = response.getError();
					if (requestError != null) {
						// These fields are written on this worker thread and read later on the UI
						// thread to build the error text.
						hasError = true;
						errorMessage = requestError.getErrorMessage();
						errorRecoveryMessage = requestError.getErrorRecoveryMessage();
						areMoreAlbums = false;
					} else {

						JSONObject jsonObject = response.getJSONObject();
						if (jsonObject != null) {
							try {
								JSONArray array = jsonObject.getJSONArray("data");
								// A short page means the last page, but its items are still added
								// below.
								if (array.length() < 5) {
									areMoreAlbums = false;
								}
								for (int i = 0; i < array.length(); i++) {
									JSONObject item = array.getJSONObject(i);

									// pick the smallest cover image
									String imageUrl = null;
									JSONObject coverPhoto = item.optJSONObject("cover_photo");
									if (coverPhoto != null) {
										JSONArray images = coverPhoto.getJSONArray("images");
										int minWidth = Integer.MAX_VALUE;
										int minHeight = Integer.MAX_VALUE;
										for (int j = 0; j < images.length(); j++) {
											JSONObject imageInfo  = images.getJSONObject(j);
											int h = imageInfo .getInt("height");
											int w = imageInfo .getInt("width");
											// The current pick is replaced whenever either
											// dimension is below it. For example, 720x480 followed
											// by 130x100 ends on 130x100.
											if (h < minHeight || w < minWidth) {
												minWidth = w;
												minHeight = h;
												imageUrl = imageInfo.getString("source");
											}
										}
									}
									// Albums are appended to the shared list from the worker
									// thread. The UI reads the list only after message 101
									// arrives.
									albums.add(new AlbumInfo(item.getLong("id"), item.getString("name"), imageUrl));
								}
							} catch (JSONException e) {
								AnalyticsTracker.logError(e);
							}
						}
					}
					offset += 5;
				}

				// Success is signalled even after an error response, so the progress indicator is
				// hidden before the error text appears.
				messageHandler.sendEmptyMessage(101);

				if (hasError) {
					activityCallback.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							activityCallback.showErrorText(errorMessage + "\n\n" + errorRecoveryMessage);
							// Resetting the flag lets a later fetch report its own error.
							hasError = false;
						}
					});
				}

			} catch (Exception e) {
				AnalyticsTracker.logError(e);
				Message msg = new Message();
				msg.what = 102;
				msg.obj = e;
				messageHandler.sendMessage(msg);
			}
		}
	}

	String errorMessage;
	String errorRecoveryMessage;
	boolean hasError = false;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activityCallback = (BaseActivity) getActivity();

		// The list is null only on the first creation of this instance, so the progress indicator
		// is shown just once per instance.
		if (albums == null) {
			albums = new ArrayList<>();
			albumViews = new ArrayList<>();
			activityCallback.showProgress(getResources().getString(R.string.processing));
		}

		if (savedInstanceState != null) {
			// A bundle saved without a selection yields id 0 and null strings here, because Bundle
			// getters return defaults for missing keys.
			AlbumInfo selectedAlbum = new AlbumInfo(
					savedInstanceState.getLong("id"),
					savedInstanceState.getString("name"),
					savedInstanceState.getString("image_url"));
			this.selectedAlbum = selectedAlbum;
		}

		getExecutor().submit(new AlbumsFetcher());

		View details = getActivity().findViewById(R.id.details);
		// twoPane is only read when an album is clicked, which happens after the fetch has shown
		// the buttons.
		twoPane = (details != null && details.getVisibility() == View.VISIBLE);

	}


	/**
	 * 101 means the fetch finished and the buttons can be built. 102 carries the exception that
	 * stopped the fetch.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 102:
					activityCallback.hideProgress();
					// The exception message is shown only while the token is still valid. An
					// expired token is handled instead by onResume closing the activity.
					if (msg.obj != null && AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
						try {
							Exception e = (Exception) msg.obj;
							activityCallback.showErrorText(e.getMessage());
						} catch (Exception e1) {
							AnalyticsTracker.logError(e1);
						}
					}
					break;
				case 101:
					activityCallback.hideProgress();
					showAlbums(selectedAlbum);
					break;
			}
		}
	};

	
	/**
	 * Holds the Graph album id, the album name and the smallest cover image URL. The URL is null
	 * when the album has no cover photo.
	 */
	public class AlbumInfo {
		public String imageUrl;
		public long id;
		public String name;
		
		public AlbumInfo(long id, String name, String imageUrl) {
			this.id = id;
			this.name = name;
			this.imageUrl = imageUrl;
		}
		
	}
	
}
