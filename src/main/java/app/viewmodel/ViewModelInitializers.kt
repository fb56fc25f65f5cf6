package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlin.reflect.KClass

class ViewModelInitializers {
    private val initializers: MutableList<ViewModelInitializer<*>> = ArrayList()

    fun build(): ViewModelProvider.Factory {
        val initializerArray = initializers.toTypedArray()
        return ViewModelFactory(*initializerArray)
    }

    fun <T : ViewModel> addInitializer(
        clazz: KClass<T>,
        initializer: (ViewModelExtras) -> T) {
        initializers.add(ViewModelInitializer(clazz.java, initializer))
    }
}
