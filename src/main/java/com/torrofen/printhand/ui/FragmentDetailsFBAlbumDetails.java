/*
 * Loads the photos of one Facebook album page by page on a background thread through the Graph
 * API, and shows them in a grid where the user can toggle photos, mark or unmark all, and print.
 * Each photo found is handed through a main-thread Handler into an ImageSelectionAdapter. The
 * static loadingThread names the newest load across all instances; starting a load interrupts the
 * previous one, and the loader's UI callbacks return early once they are no longer that thread.
 * updateToolbar picks the vertical or horizontal toolbar and rebinds markedText and markAllButton
 * to it, and updateMarkedCount keeps the count and the mark-all toggle current. Print collects the
 * checked URIs and opens ActivityPreviewImages.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.CheckableImageView;
import com.torrofen.printhand.ui.widget.ImageSelectionAdapter;
import com.torrofen.printhand.ui.widget.ImageItem;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import app.log.AnalyticsTracker;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Details fragment showing the photos of a Facebook album for selection and printing.
 */
public class FragmentDetailsFBAlbumDetails extends Fragment {

	private BaseActivity hostActivity;

	View rootView, progressContainer;

	ImageSelectionAdapter imageAdapter;
	
	GridView imageGrid;
	
	/**
	 * Static, so it is shared by every instance: a new load interrupts whichever load started
	 * last, and the loader compares itself with it to ignore a superseded run.
	 */
	private static Thread loadingThread;

	/**
	 * This instance's own loader, interrupted in onDestroy even if a newer load has taken over
	 * loadingThread.
	 */
	private Thread ownLoadingThread;
	
	boolean tabletLayout, verticalToolbar;

	ProgressBar progressBar;

	TextView loadingText;

	Button reloadButton;

	TextView markedText;
	ImageButton markAllButton;

	
	/**
	 * Called by framework
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without a container no view is built.
		if(container == null) return null;

		hostActivity = (BaseActivity)getActivity();
		
		rootView = inflater.inflate(R.layout.fragment_details_fb_albums_details, container, false);

		progressContainer = rootView.findViewById(R.id.progress_bar_fb);
		progressBar = ((ProgressBar)rootView.findViewById(R.id.progress_bar));
		loadingText = ((TextView)rootView.findViewById(R.id.text_fb_loading));
		
		reloadButton = (Button)rootView.findViewById(R.id.button_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The old adapter is released and replaced so photos from the earlier load are
					// dropped. The toolbar and count are then refreshed before a new load starts.
					imageAdapter.release();
					imageAdapter = new ImageSelectionAdapter(getActivity());
					imageGrid.setAdapter(imageAdapter); 
					imageGrid.invalidateViews();	
					updateToolbar(getResources().getConfiguration().orientation);
					loadAlbumImages();
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
			}
		});
		reloadButton.setEnabled(true);
		
		// The grid and adapter must exist before loading, because loaded photos are added to
		// imageAdapter.
		setupGrid();
		
		loadAlbumImages();	

		rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
		rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);
		rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllClickListener);
		rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllClickListener);
		
		tabletLayout = isTablet();
		updateToolbar(getResources().getConfiguration().orientation);
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		// With imageAdapter null, late ADD_ITEM messages are dropped and updateMarkedCount does
		// nothing.
		imageAdapter = null;
		if(ownLoadingThread != null) ownLoadingThread.interrupt();
		if(imageGrid != null) {
			imageGrid.setAdapter(null);
			imageGrid = null;
		}
	  super.onDestroy();
	}
	
	
    @Override
    public void onResume() {
	  super.onResume();

	  if(hostActivity == null) hostActivity = (ActivityFacebook)getActivity();
	  // On phone layout the host is finished when there is no current access token or it has expired.
	  if(!tabletLayout && (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())) hostActivity.finish();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On a tablet the toolbar is never vertical, so a rotation needs no update.
		if(!tabletLayout) updateToolbar(newConfig.orientation);
	}

	private void updateToolbar(int orientation) {
		// Vertical only on a phone in landscape: a phone in landscape gets the vertical bar, while
		// a tablet in landscape or a phone in portrait gets the horizontal one.
		verticalToolbar = !tabletLayout && orientation == Configuration.ORIENTATION_LANDSCAPE;

		View toolbarV = rootView.findViewById(R.id.image_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.image_toolbar_h);
		if(verticalToolbar) {
			toolbarV.setVisibility(View.VISIBLE);
			toolbarH.setVisibility(View.GONE);
			
			// markedText and markAllButton are rebound to the visible toolbar so count updates
			// reach the one on screen.
			markedText = (TextView)rootView.findViewById(R.id.text_marked_v);
			markAllButton = (ImageButton)rootView.findViewById(R.id.button_mark_all_v);
		} else {
			toolbarH.setVisibility(View.VISIBLE);
			toolbarV.setVisibility(View.GONE);			

			markedText = (TextView)rootView.findViewById(R.id.text_marked_h);
			markAllButton = (ImageButton)rootView.findViewById(R.id.button_mark_all_h);
		}
		updateMarkedCount();
	}

	private void setupGrid() {
		imageGrid = (GridView)rootView.findViewById(R.id.images);
		// 95 dp converted to pixels, for example 190 px at density 2.0; AUTO_FIT then fits as many
		// columns as the width allows.
		imageGrid.setColumnWidth((int)(95 * getResources().getDisplayMetrics().density));
		imageGrid.setNumColumns(GridView.AUTO_FIT);
		imageGrid.setClipToPadding(false);
		imageGrid.setOnItemClickListener(new ImageItemClickListener());

		imageAdapter = new ImageSelectionAdapter(getActivity());
		imageGrid.setAdapter(imageAdapter);
	}

	public static FragmentDetailsFBAlbumDetails newInstance(String serviceName, Long albumId, boolean tablet) {
		FragmentDetailsFBAlbumDetails instance = new FragmentDetailsFBAlbumDetails();
		Bundle args = new Bundle();
		// albumId is unboxed here, so a null value throws NullPointerException.
		args.putLong("albumId", albumId);
		args.putString("type", serviceName);
		args.putBoolean("is_tablet", tablet);
		instance.setArguments(args);
		return instance;
	}

	public long getAlbumId() {
		return getArguments().getLong("albumId");
	}
	
	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}

	private void loadAlbumImages() {
		// Reload stays disabled until the current load's final callback re-enables it.
		if(reloadButton != null) reloadButton.setEnabled(false);
		
		if(loadingThread != null) {
			loadingThread.interrupt();
		}
		setLoadingProgress(0, true);			
		updateMarkedCount();
		
		loadingThread = new Thread() {
			@Override
			public void run() {
				// albumImagesCount is the running offset into the album; albumImagesEnded counts
				// the photos handled in the current page.
				int albumImagesCount = 0, albumImagesEnded;
				final Thread self = this;
				
				// Pages of five are requested at offsets 0, 5, 10 and so on. The loop ends when a
				// page handles no photo, which covers an empty page and a failed request, or when
				// the thread is interrupted.
				final int step = 5;
				long id;
				JSONArray imgs, sizes;
				JSONObject img, size;
				GraphResponse response;
				do {
					Bundle params = new Bundle();
					params.putString("limit", Integer.toString(step));								
					params.putString("offset", Integer.toString(albumImagesCount));			
					params.putString("fields", "id,images");
			
					Exception exc = null;
					albumImagesEnded = 0;
					
					try {
						response = new GraphRequest(AccessToken.getCurrentAccessToken(), getAlbumId() + "/photos", params, HttpMethod.GET).executeAndWait();
						// A Graph error becomes an exception whose recovery message is later shown
						// through showErrorText.
						if(response.getError() != null) throw new Exception(response.getError().getErrorRecoveryMessage());						
						
						imgs = response.getJSONObject().getJSONArray("data");					
						for (int i = 0; i < imgs.length() && !isInterrupted(); i++) {
							try {
								img = imgs.getJSONObject(i);
								id = img.getLong("id");
								sizes = img.getJSONArray("images");
								// max is replaced whenever either side exceeds the current max,
								// and min whenever either side is below the current min. For
								// 720x960, 130x173 and 2048x1536 in that order, the first sets
								// both, the second becomes min, and the third becomes max.
								int minH = Integer.MAX_VALUE, minW = Integer.MAX_VALUE, maxH = 0, maxW = 0, h, w;
								String max = null, min = null;
								// Pick the largest and the smallest available image sizes
								for (int j = 0; j < sizes.length(); j++) {
									size = sizes.getJSONObject(j);
									h = size.getInt("height");
									w = size.getInt("width");
									if(h > maxH || w > maxW) {
										max = size.getString("source");
										maxH = h; maxW = w;
									}
									if(h < minH || w < minW) {
										min = size.getString("source");
										minH = h; minW = w;
									}
								}
								// Counted before the source check, so a photo without a source
								// still advances the offset and paging continues.
								albumImagesEnded++;
								
								// A failing photo is logged and skipped; the rest of the page
								// carries on.
								if(max == null || min == null) throw new Exception("source is null");
								addImageItem(new ImageItem(id, max, min));
							} catch (Exception exc1) {
								AnalyticsTracker.logError(exc1);
							}
						}  
					} catch (final Exception e) {
						AnalyticsTracker.logError(e);
						exc = e;						
					}					
					// When the request fails before any photo is handled, albumImagesEnded stays
					// 0, so after this error is shown the loop ends.
					if(exc != null) {
						final Exception error = exc;
						hostActivity.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								hostActivity.showErrorText(error.getMessage());
							}
						});						
					}
					if(albumImagesEnded != 0) {
						// Progress shows the cumulative count: pages of 5 and then 3 show 5 and
						// then 8.
						albumImagesCount += albumImagesEnded;
						final int curAlbumImagesEnded = albumImagesCount;
						hostActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(loadingThread != self) return;
								setLoadingProgress(curAlbumImagesEnded, true);				
								updateMarkedCount();
							}
						});
					}
				} while (albumImagesEnded != 0 && !isInterrupted());
				
				// Only the current load hides the progress and re-enables reload.
				hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(loadingThread != self) return;
						setLoadingProgress(0, false);
						reloadButton.setEnabled(true);
					}
				});
			}
		};
		// Kept per instance so onDestroy can interrupt this load.
		ownLoadingThread = loadingThread;
		loadingThread.start();
	}

	private void addImageItem(ImageItem item) {
		// Runs on the loader thread; the message hands the item to the handler so the adapter is
		// changed only on the handler's thread.
		Message msg = handler.obtainMessage();
		msg.what = ADD_ITEM;
		msg.obj = item;
		handler.sendMessage(msg);
	}
	
	private final int ADD_ITEM = 111;
	
	private android.os.Handler handler = new android.os.Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == ADD_ITEM) {
				// Items arriving after onDestroy are dropped.
				if(imageAdapter != null) {
					imageAdapter.addItem((ImageItem)msg.obj);
					imageAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private class ImageItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int pos, long id) {
			CheckableImageView imageItemView = (CheckableImageView)itemView;
			// The view's check mark and the adapter item's flag are flipped together so the grid
			// and the checked lists stay in step.
			boolean isChecked = !imageItemView.isChecked();
			imageItemView.setChecked(isChecked);
			ImageItem item = ((ImageItem)imageAdapter.getItem(pos));
			item.setChecked(isChecked);
			updateMarkedCount();
		}
	}
	
	private View.OnClickListener printClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((BaseActivity) getActivity()).showProgress(getResources().getString(R.string.processing));
			new Thread() {
				@Override
				public void run() {
					final ArrayList<Long> ids = imageAdapter.getCheckedIds();
		    		final ArrayList<String> uris = imageAdapter.getCheckedUris();
		
		    		// With nothing checked, the progress is hidden and a toast shown; nothing is
		    		// launched.
		    		if(ids.size() == 0) {
		    			getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((BaseActivity)getActivity()).hideProgress();
								Toast.makeText(getActivity(), R.string.nothing_selected, Toast.LENGTH_LONG).show();
							}
						});
		    			return;
		    		}
		    		
		        	getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stops any further page fetches before leaving for the preview.
							loadingThread.interrupt();
							
							ArrayList<Uri> uriList = new ArrayList<Uri>();

							for(String uri : uris) {
								uriList.add(Uri.parse(uri));
							}
							
							// The checked URIs go to ActivityPreviewImages as EXTRA_STREAM, tagged
							// with type "facebook".
							Intent intent = new Intent();
							intent.setClass(getActivity(), ActivityPreviewImages.class);
							intent.putExtra("type", "facebook");
							intent.putExtra(Intent.EXTRA_STREAM, uriList);
							startActivity(intent);
							
							((BaseActivity) getActivity()).hideProgress();
						}
					});
				}
			}.start();
		} 
	};
	
	private View.OnClickListener markAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			imageAdapter.setAllChecked(true);
			imageGrid.invalidateViews();
			updateMarkedCount();
		}
	};
	
	private View.OnClickListener unmarkAllClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			imageAdapter.setAllChecked(false);
			imageGrid.invalidateViews();
			updateMarkedCount();
		}
	};
	
	private void updateMarkedCount() {
		if(markedText != null && imageAdapter != null) {
			int checked = imageAdapter.getCheckedCount();
			int total = imageAdapter.getCount();		
			// For example, three checked out of ten shows those two numbers in the marked__of_
			// string.
			markedText.setText(String.format(getResources().getString(R.string.marked__of_), checked, total));
			// When every photo is checked, the button unmarks all and shows icon_ok3; otherwise it
			// marks all. With no photos, 0 equals 0, so it shows the unmark state.
			markAllButton.setOnClickListener(checked == total ? unmarkAllClickListener : markAllClickListener);
			markAllButton.setImageResource(checked == total ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
		}
	}
	
	private void setLoadingProgress(final int count, final boolean visible) {
		// Posted to the UI thread so it can be called from the loader thread; failures, such as
		// views no longer present, are only logged.
		hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
					loadingText.setVisibility(visible ? View.VISIBLE : View.GONE);
					loadingText.setText(String.format(hostActivity.getResources().getString(R.string._images_loading), count));							
					loadingText.invalidate();
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
			}
		});
	}		
}
