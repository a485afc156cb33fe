// Stand-in for LoadSir (com.kingja.loadsir): a state (loading, empty, error...) whose view a
// LoadService lays over its target view. Subclasses give the layout; a click on the state view
// asks onReloadEvent and, unless it returns true, calls the service's reload listener.
package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class Callback {

    public interface OnReloadListener {
        void onReload(View v);
    }

    private View rootView;

    /** The layout id of this state's view. */
    protected abstract int onCreateView();

    /** Return true to keep a click on this state's view from triggering a reload. */
    protected boolean onReloadEvent(Context context, View view) {
        return false;
    }

    /** Inflates this state's view once (in a fresh copy owned by one LoadService) and wires the reload click. */
    public View obtainRootView(final Context context, final OnReloadListener listener) {
        if (rootView == null) {
            rootView = LayoutInflater.from(context).inflate(onCreateView(), null, false);
            rootView.setOnClickListener(v -> {
                if (onReloadEvent(context, rootView)) return;
                if (listener != null) listener.onReload(v);
            });
        }
        return rootView;
    }
}
