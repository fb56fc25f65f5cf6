/*
 * Hosts the Facebook albums dashboard as a child fragment in gallery_dashboard2, and on a tablet
 * layout clear removes the children in gallery_details2 and gallery_dashboard2.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.huawei.R;

/**
 * Details fragment hosting the Facebook albums dashboard.
 */
public class FragmentDetailsFBAlbums extends FragmentDetails {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built.
		if(container == null) return null;
		View rootView = inflater.inflate(R.layout.fragment_details_fb_albums, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootView;
	}
	
	@Override
	public void clear() {
		View details = getActivity().findViewById(R.id.details);
		// The layout counts as a tablet when the activity has a visible details view; otherwise
		// clear does nothing.
		boolean tablet = details != null && (details.getVisibility() == View.VISIBLE);			
		if (tablet) {			
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.gallery_details2);
			if (fragment != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(fragment);
				ft.commit();
			}
			fragment = getChildFragmentManager().findFragmentById(R.id.gallery_dashboard2);			
			if (fragment != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(fragment);
				ft.commit();
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs on every creation, so after recreation the restored dashboard is replaced by a new
		// one.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.replace(R.id.gallery_dashboard2, new FragmentDetailsFBAlbumsDashboard());
		ft.commit();
	}
}
