/*
 * When invoked, shows a chooser to view the website_terms string address; does nothing while the
 * fragment has no context.
 */
package com.torrofen.printhand

import android.content.Intent
import android.net.Uri
import com.torrofen.printhand.huawei.R

class OpenTermsAction(private val fragment: SettingsActivity.AboutFragment) : () -> Unit {

	override fun invoke() {
		execute()
	}

	fun execute() {
		fragment.context?.let { context ->
			context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.website_terms))), null))
		}
	}

}
