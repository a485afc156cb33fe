/*
 * Forwards clicks to one shared Listener: each instance carries a fixed sourceId, and onClick
 * passes that ID with the clicked view so one receiver can tell sources apart.
 */
package com.network.naiyou.generated.callback;

import android.view.View;

public final class OnClickListener implements android.view.View.OnClickListener {
    final Listener mListener;
    final int mSourceId;
    public OnClickListener(Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }
    @Override
    public void onClick(android.view.View callbackArg_0) {
        mListener._internalCallbackOnClick(mSourceId , callbackArg_0);
    }
    public interface Listener {
    public void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0);
    }
}
