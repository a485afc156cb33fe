// Stand-in for UnPeekLiveData (com.kunminx.architecture.ui.callback): a LiveData that does not
// replay the last value to a new observer.
package com.kunminx.architecture.ui.callback

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

/**
 * An observer gets only the values set after it registered; [getValue] still reads the latest.
 * Each observer is wrapped with the number of values set so far, and its wrapper lets through
 * only values numbered above that.
 */
open class UnPeekLiveData<T> : MutableLiveData<T>() {

    private var setCount = 0

    private val wrappers = HashMap<Observer<in T>, Observer<T>>()

    override fun setValue(value: T) {
        setCount++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, wrap(observer))
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever(wrap(observer))
    }

    override fun removeObserver(observer: Observer<in T>) {
        val wrapper = wrappers.remove(observer)
        if (wrapper != null) {
            super.removeObserver(wrapper)
        } else {
            // LiveData itself passes the wrapper when the observer's owner is destroyed.
            wrappers.entries.removeAll { it.value === observer }
            super.removeObserver(observer)
        }
    }

    private fun wrap(observer: Observer<in T>): Observer<T> =
        wrappers.getOrPut(observer) { Wrapper(observer, setCount) }

    private inner class Wrapper(private val observer: Observer<in T>, private val seenCount: Int) : Observer<T> {
        override fun onChanged(value: T) {
            if (setCount > seenCount) observer.onChanged(value)
        }
    }
}
