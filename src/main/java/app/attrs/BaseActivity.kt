/*
 * Base activity that, on Android 10 and later, lets content draw behind the system bars with a
 * transparent navigation bar. It also supplies stateless inset listeners that subclasses attach to
 * views so those views stay clear of the bars. The up button finishes the activity, and the
 * application's print manager is exposed to subclasses.
 */
package app.attrs

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.print.PrintManager
import com.torrofen.printhand.App

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With decor fitting turned off, no view is inset automatically, so views must apply
        // insets themselves, for example through the listener objects below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.navigationBarColor = Color.TRANSPARENT
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun enableHomeAsUp() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Casts the application context to App on every access, so a different Application class would
     * throw ClassCastException.
     */
    val appComponent: PrintManager
        get() = (applicationContext as App).driverInstaller

    object TopInsetsListener: OnApplyWindowInsetsListener {

        /**
         * Requires MarginLayoutParams. A 63 px system-bar top inset becomes a 63 px top margin,
         * and the insets are returned unconsumed so children still receive them.
         */
        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = statusBar.top
            v.layoutParams = lp
            return insets
        }
    }

    object BottomPaddingListener: OnApplyWindowInsetsListener {

        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, statusBar.bottom)
            return insets
        }
    }

    object BottomMarginListener: OnApplyWindowInsetsListener {

        override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, statusBar.bottom)
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = statusBar.top
            v.layoutParams = lp
            return insets
        }
    }
}
