/*
 * Shows one album's details in FragmentDetailsFBAlbumDetails on phone-sized screens and finishes
 * at once on large screens. The album id, 0 when absent, comes from the intent's "albumId" extra,
 * and the action bar title comes from its "bucket" extra.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.files.DisplayUtils;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentDetailsFBAlbumDetails;
import com.torrofen.printhand.ui.BaseActivity;

public class ActivityFBAlbumDetails extends BaseActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (DisplayUtils.isLargeScreen(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_fb_album_details);
        
        if (savedInstanceState == null) {
            Fragment fragment = FragmentDetailsFBAlbumDetails.newInstance("gallery",
                    getIntent().getLongExtra("albumId", 0), false);
            // The intent's extras replace any arguments that newInstance attached, so the fragment
            // sees the same keys the launcher sent.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().
                add(R.id.details_content, fragment).
                commit();
        }
        getUiHelper().setActionBarTitle(getIntent().getStringExtra("bucket"));
    }

}
