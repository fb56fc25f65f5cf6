/*
 * Default details screen for "splash" and any type without its own fragment. It shows the slogan
 * with bold highlighting when the downloads source is enabled and hides it otherwise.
 */
package com.torrofen.printhand.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.attrs.FeatureFlags;
import app.files.NetworkUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

public class FragmentDetailsBase extends FragmentDetails {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without a container, for example when the fragment is not placed in a layout, no view is
        // created.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_details, container, false);

        TextView tvSlogan = view.findViewById(R.id.text_slogan);
        FeatureFlags appComponent = ((App)requireActivity().getApplication()).getAppComponent();
        if (appComponent.isSourceDownloads()) {
            tvSlogan.setText(getString(R.string.app_slogan, getString(R.string.app_name)));
            // Reformats the slogan so the text marked by "[b]" is bold; SPANNABLE keeps the span.
            tvSlogan.setText(NetworkUtils.highlightBetween(tvSlogan.getText(), "[b]", new StyleSpan(Typeface.BOLD)),
                    TextView.BufferType.SPANNABLE);
        } else {
            tvSlogan.setVisibility(View.GONE);
        }

        return view;
    }

}
