/*
 * When invoked, opens DriversActivity from the fragment's context, or does nothing when the
 * fragment has no context.
 */
package com.torrofen.printhand

import android.content.Intent

class OpenDriversAction(private val fragment: SettingsActivity.AboutFragment) : () -> Unit {

	override fun invoke() {
		execute()
	}

	fun execute() {
		fragment.context?.let { context ->
			context.startActivity(Intent(fragment.context, DriversActivity::class.java))
		}
	}

}
