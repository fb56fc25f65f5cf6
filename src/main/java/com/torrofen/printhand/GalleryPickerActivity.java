package com.torrofen.printhand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.Fragment;

/**
 * Picks one or more images from the device's gallery and returns the picker's intent, with the
 * images in its data or clip data.
 */
public class GalleryPickerActivity extends Activity {

    /**
     * Registers a launcher on the fragment. The callback gets the picker's intent, or null when
     * nothing was picked.
     */
    public static ActivityResultLauncher<Void> createPickerLauncher(Fragment fragment, ActivityResultCallback<Intent> callback) {
        return fragment.registerForActivityResult(new ActivityResultContract<Void, Intent>() {
            @Override
            public Intent createIntent(Context context, Void input) {
                return new Intent(context, GalleryPickerActivity.class);
            }

            @Override
            public Intent parseResult(int resultCode, Intent intent) {
                return resultCode == Activity.RESULT_OK ? intent : null;
            }
        }, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, null), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
