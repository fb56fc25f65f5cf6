package com.torrofen.printhand

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import app.attrs.AppPreferences
import app.attrs.FeatureFlags
import app.print.PrintManager
import com.torrofen.printhand.purchasing.PurchaseManager
import library.LibraryManager

/**
 * Base of the settings screens: inflates the given layout and gives access to the app's services.
 */
abstract class AppFragment(@LayoutRes layoutRes: Int) : Fragment(layoutRes) {
    private val app: App get() = requireContext().applicationContext as App

    val appFeatures: FeatureFlags get() = app.appComponent
    val printersManager: PrintManager get() = app.driverInstaller
    val libraryManager: LibraryManager get() = app.printerManager
    val preferences: AppPreferences get() = app.preferences
    val purchasingManager: PurchaseManager get() = app.purchaseManager
}
