/*
 * Starts the screens that show a cloud file once the host activity reports it as selected or
 * opened. Both handlers build the same task stack. ActivityMain sits at the bottom. On top goes a
 * preview activity, chosen by the file's MIME type, that receives the file data as an extra.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewImages;

import cloud.CloudFileData;
import cloud.HostActivity;

public class BoxReceiver extends HostActivity {

	@Override
	public void onFileSelected(Context context, CloudFileData cloudFileData) {
		// TaskStackBuilder puts ActivityMain under the preview, so Back from the preview returns
		// to the main screen instead of leaving the task.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(new Intent(context, ActivityMain.class));

		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_VIEW);
		// With null data only ActivityMain is pushed, so the user lands on the main screen.
		if (cloudFileData != null) {
			// The MIME prefix picks the preview: "image/png" goes to ActivityPreviewImages, while
			// "application/pdf" or any other non-image type goes to ActivityPreviewFiles.
			if (cloudFileData.getMimeType().startsWith("image/")) {
				intent.setClass(context, ActivityPreviewImages.class);
			} else {
				intent.setClass(context, ActivityPreviewFiles.class);
			}
			// The source tag and the parcelable file data travel to the preview under these two
			// keys, so any change here must be matched where they are read.
			intent.putExtra("type", "box");
			intent.putExtra("one_cloud_data", cloudFileData);
			stackBuilder.addNextIntent(intent);
		}
		stackBuilder.startActivities();
	}

	@Override
	public void onFileOpened(Context context, CloudFileData cloudFileData) {
		// Same steps as onFileSelected, so an opened file ends up in the same preview stack as a
		// selected one.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(new Intent(context, ActivityMain.class));

		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setAction(Intent.ACTION_VIEW);
		if (cloudFileData != null) {
			if (cloudFileData.getMimeType().startsWith("image/")) {
				intent.setClass(context, ActivityPreviewImages.class);
			} else {
				intent.setClass(context, ActivityPreviewFiles.class);
			}
			intent.putExtra("type", "box");
			intent.putExtra("one_cloud_data", cloudFileData);
			stackBuilder.addNextIntent(intent);
		}
		stackBuilder.startActivities();
	}

	@Override
	public void onFileDeleted(Context context, CloudFileData cloudFileData) {
	}
	
	@Override
	public void onFileUploaded(Context context, CloudFileData cloudFileData) {
	}	

}
