/*
 * Pairs a mutable nodel string with a mutable Int ms.
 */
package com.network.naiyou.app.util

class Listping(var nodel: String,var ms: Int)
