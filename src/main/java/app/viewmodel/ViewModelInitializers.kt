/*
 * Gathers ViewModel initializers one by one and builds a ViewModelProvider.Factory from them.
 * Initializers must be added before build, because the factory receives a copy of the list at that
 * moment.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras as ViewModelExtras
import androidx.lifecycle.viewmodel.ViewModelInitializer
import kotlin.reflect.KClass

class ViewModelInitializers {
    private val initializers: MutableList<ViewModelInitializer<*>> = ArrayList()

    fun build(): ViewModelProvider.Factory {
        // toTypedArray copies the list, so initializers added after build do not reach a factory
        // already returned.
        val initializerArray = initializers.toTypedArray()
        return ViewModelProvider.Factory.from(*initializerArray)
    }

    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (ViewModelExtras) -> T) {
        // The KClass is passed on as its Java class, which is what ViewModelInitializer takes.
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }
}
