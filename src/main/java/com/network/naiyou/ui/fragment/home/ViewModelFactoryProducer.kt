package com.network.naiyou.ui.fragment.home

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

/**
 * Chooses the ViewModel factory for a lazily resolved owner, resolving that lazy owner on first
 * use.
 */
internal class ViewModelFactoryProducer(
	private val fragment: Fragment,
	private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {
	/**
	 * An owner without a default factory falls back to the fragment's own default factory.
	 */
	override fun invoke(): ViewModelProvider.Factory =
		ownerDelegate.value.let { owner ->
			(owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
				?: fragment.defaultViewModelProviderFactory
		}
}
