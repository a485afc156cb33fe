package com.network.naiyou.ui.fragment.home

import com.network.naiyou.app.util.PolicyManager

/** Refreshes the policy through PolicyManager. */
internal suspend fun refreshPolicy(): Boolean = PolicyManager.refresh()
