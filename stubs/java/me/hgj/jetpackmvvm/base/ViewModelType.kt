// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): finds a screen's view model class from the type
// arguments its class hierarchy gives.
package me.hgj.jetpackmvvm.base

import androidx.lifecycle.ViewModel
import java.lang.reflect.ParameterizedType

/**
 * Walks up from [screen]'s class and returns the first type argument that is a ViewModel class,
 * e.g. HomeViewModel for `HomeFragment : BaseFragment<HomeViewModel, FragmentHomeBinding>()`.
 */
@Suppress("UNCHECKED_CAST")
internal fun <VM : ViewModel> viewModelClassOf(screen: Any): Class<VM> {
    var type: Class<*>? = screen.javaClass
    while (type != null) {
        val generic = type.genericSuperclass
        if (generic is ParameterizedType) {
            generic.actualTypeArguments.firstOrNull { it is Class<*> && ViewModel::class.java.isAssignableFrom(it) }
                ?.let { return it as Class<VM> }
        }
        type = type.superclass
    }
    throw IllegalStateException("${screen.javaClass.name} names no ViewModel type argument")
}
