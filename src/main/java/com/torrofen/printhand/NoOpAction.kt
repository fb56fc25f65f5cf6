/*
 * Invoking this does nothing, and the held fragment is never read.
 */
package com.torrofen.printhand

class NoOpAction(private val fragment: SettingsActivity.AboutFragment) : () -> Unit {

	override fun invoke() {
		execute()
	}

	fun execute() {
	}

}
