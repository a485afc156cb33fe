/*
 * View type codes shared by rows and adapter; they must differ.
 */
package com.network.naiyou.ui.adapter

const val TYPE_PROXY_HEADER = 0
const val TYPE_PROXY_NODE = 1
