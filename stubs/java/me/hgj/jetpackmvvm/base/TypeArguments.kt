// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): finds a screen's view model and binding classes
// from the type arguments its class hierarchy gives.
package me.hgj.jetpackmvvm.base

import java.lang.reflect.ParameterizedType

/**
 * Walks up from [screen]'s class and returns the first type argument that is a [base] class,
 * e.g. HomeViewModel for ViewModel and `HomeFragment : BaseFragment<HomeViewModel, FragmentHomeBinding>()`.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> typeArgumentOf(screen: Any, base: Class<in T>): Class<T> {
    var type: Class<*>? = screen.javaClass
    while (type != null) {
        val generic = type.genericSuperclass
        if (generic is ParameterizedType) {
            generic.actualTypeArguments.firstOrNull { it is Class<*> && base.isAssignableFrom(it) }
                ?.let { return it as Class<T> }
        }
        type = type.superclass
    }
    throw IllegalStateException("${screen.javaClass.name} names no ${base.simpleName} type argument")
}
