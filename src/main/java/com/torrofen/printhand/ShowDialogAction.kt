/*
 * When invoked, passes the fragment's activity, which may be null, and a null second argument to
 * BaseActivity.sendErrorLog.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity

class ShowDialogAction(private val fragment: SettingsActivity.AboutFragment) : () -> Unit {

	override fun invoke() {
		execute()
	}

	fun execute() {
		BaseActivity.sendErrorLog(fragment.activity, null)
	}

}
