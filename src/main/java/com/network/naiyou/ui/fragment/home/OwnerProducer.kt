/*
 * Wraps a ViewModelStoreOwner supplier and calls it again on every invoke, keeping no owner of its
 * own.
 */
package com.network.naiyou.ui.fragment.home

import androidx.lifecycle.ViewModelStoreOwner

internal class OwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) :
	() -> ViewModelStoreOwner {
	override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
