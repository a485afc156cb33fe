/*
 * Supplies CreationExtras for a lazily resolved ViewModel owner. A caller-given producer wins when
 * it returns non-null. Otherwise the owner's default extras are used, or Empty if the owner has no
 * default factory.
 */
package com.network.naiyou.ui.fragment.home

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.Lazy

internal class ViewModelExtrasProducer(
	private val extrasProducer: (() -> CreationExtras?)?,
	private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {
	override fun invoke(): CreationExtras {
		val producer = extrasProducer
		return if (producer != null) {
			// A producer that returns null falls back the same way as having no producer at all.
			producer() ?: ownerDelegate.value.let { owner ->
				if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
			}
		} else {
			ownerDelegate.value.let { owner ->
				if (owner is HasDefaultViewModelProviderFactory) owner.defaultViewModelCreationExtras else CreationExtras.Empty
			}
		}
	}
}
