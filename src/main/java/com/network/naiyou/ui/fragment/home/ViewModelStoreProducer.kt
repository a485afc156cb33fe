/*
 * Returns the ViewModelStore of the lazily resolved owner. The first call triggers resolving that
 * owner.
 */
package com.network.naiyou.ui.fragment.home

import androidx.lifecycle.ViewModelStore
import kotlin.Lazy
import androidx.lifecycle.ViewModelStoreOwner

internal class ViewModelStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
	() -> ViewModelStore {
	override fun invoke(): ViewModelStore = ownerDelegate.value.viewModelStore
}
