package com.network.naiyou.app.util

class VPNManager {
    public fun setStartCallbacks(startCallbacks: StartCallbacks) {
        // Only the first registration takes effect; later calls are ignored until deleteCallbacks
        // clears the field.
        if (mstartCallbacks == null) {
            mstartCallbacks = startCallbacks;
        }
    }

    /**
     * Each action is a no-op while no callback is registered.
     */
    fun StartVPN() {
        if (mstartCallbacks != null)
            mstartCallbacks!!.Start()
    }

    fun StopVPN() {
        if (mstartCallbacks != null)
            mstartCallbacks!!.Stop()
    }

    fun Reload() {
        if (mstartCallbacks != null)
            mstartCallbacks!!.Reload()
    }

    fun Test() {
        if (mstartCallbacks != null)
            mstartCallbacks!!.Test()
    }

    fun deleteCallbacks() {
        if (mstartCallbacks != null) {
            mstartCallbacks = null
        }
    }

    private var mstartCallbacks: StartCallbacks? = null

    companion object {

        private var instance: VPNManager? = null;

        private fun getInstance(): VPNManager? {
            if (instance == null) {
                instance = VPNManager();
            }
            return instance
        }

        /**
         * Synchronized so concurrent first calls share one instance; getInstance is only reached
         * through here.
         */
        @Synchronized
        fun get(): VPNManager {
            return VPNManager.getInstance()!!;
        }

    }


}
