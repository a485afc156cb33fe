/*
 * Forwards start, stop, reload and test requests to one registered StartCallbacks through a
 * process-wide instance obtained from get(). A caller registers with setStartCallbacks, after
 * which any code holding the shared instance can trigger the four actions. Each action is dropped
 * silently while nothing is registered, and deleteCallbacks empties the slot so that a new
 * registration can take effect.
 */
package com.network.naiyou.app.util

class VPNManager {
    public fun setStartCallbacks(startCallbacks: StartCallbacks) {
        // Only the first registration takes effect; later calls are ignored until deleteCallbacks
        // clears the field.
        if (mStartCallbacks == null) {
            mStartCallbacks = startCallbacks;
        }
    }

    fun StartVPN() {
        if (mStartCallbacks != null)
            mStartCallbacks!!.Start()
    }

    fun StopVPN() {
        if (mStartCallbacks != null)
            mStartCallbacks!!.Stop()
    }

    fun Reload() {
        if (mStartCallbacks != null)
            mStartCallbacks!!.Reload()
    }

    fun Test() {
        if (mStartCallbacks != null)
            mStartCallbacks!!.Test()
    }

    fun deleteCallbacks() {
        if (mStartCallbacks != null) {
            mStartCallbacks = null
        }
    }

    private var mStartCallbacks: StartCallbacks? = null

    companion object {

        private var instance: VPNManager? = null;

        private fun getInstance(): VPNManager? {
            if (instance == null) {
                instance = VPNManager();
            }
            return instance
        }

        /**
         * The companion lock covers the lazy creation in getInstance, so concurrent first calls
         * still share one instance.
         */
        @Synchronized
        fun get(): VPNManager {
            return VPNManager.getInstance()!!;
        }

    }


}
