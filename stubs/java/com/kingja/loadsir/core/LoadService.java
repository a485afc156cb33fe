// Stand-in for LoadSir (com.kingja.loadsir): wraps the target view in a FrameLayout ("load
// layout") that takes its place in the parent; showing a state puts that state's view over the
// hidden target, showSuccess shows the target again.
package com.kingja.loadsir.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadService<T> {
    private final Context context;
    private final View target;
    private final FrameLayout loadLayout;
    private final Callback.OnReloadListener onReloadListener;
    // one fresh copy of each registered callback per service: a state view belongs to one layout
    private final Map<Class<? extends Callback>, Callback> callbacks = new HashMap<>();
    private Class<? extends Callback> current;

    LoadService(View target, List<Callback> registered, Class<? extends Callback> defaultCallback,
                Callback.OnReloadListener onReloadListener) {
        this.context = target.getContext();
        this.target = target;
        this.onReloadListener = onReloadListener;
        for (Callback c : registered) callbacks.put(c.getClass(), copyOf(c));

        loadLayout = new FrameLayout(context);
        ViewGroup parent = (ViewGroup) target.getParent();
        ViewGroup.LayoutParams params = target.getLayoutParams();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            parent.removeViewAt(index);
            if (params != null) parent.addView(loadLayout, index, params);
            else parent.addView(loadLayout, index);
        } else if (params != null) {
            loadLayout.setLayoutParams(params);
        }
        loadLayout.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (defaultCallback != null) showCallback(defaultCallback);
    }

    private static Callback copyOf(Callback prototype) {
        try {
            // The library copies a callback by Java serialization. This stub calls its no-argument
            // constructor instead and, when that fails, shares the registered instance between
            // services, so one state view can be taken from another service's layout.
            return prototype.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return prototype;
        }
    }

    public void showSuccess() {
        runOnMain(() -> {
            removeStateViews();
            target.setVisibility(View.VISIBLE);
            current = null;
        });
    }

    public void showCallback(Class<? extends Callback> callback) {
        final Callback c = require(callback);
        runOnMain(() -> {
            View view = c.obtainRootView(context, onReloadListener);
            if (view.getParent() != loadLayout) {
                removeStateViews();
                if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
                loadLayout.addView(view, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            target.setVisibility(View.INVISIBLE);
            current = callback;
        });
    }

    /** The state shown now, or null while the target itself is shown. */
    public Class<? extends Callback> getCurrentCallback() {
        // Once the target is shown, LoadSir returns SuccessCallback.class here, where this stub
        // returns null.
        return current;
    }

    /** Hands the view of a state to the caller, e.g. to change its text. */
    public LoadService<T> setCallBack(Class<? extends Callback> callback, Transport transport) {
        final Callback c = require(callback);
        runOnMain(() -> transport.order(context, c.obtainRootView(context, onReloadListener)));
        return this;
    }

    public FrameLayout getLoadLayout() {
        return loadLayout;
    }

    private Callback require(Class<? extends Callback> callback) {
        Callback c = callbacks.get(callback);
        if (c == null) throw new IllegalArgumentException("The Callback (" + callback + ") is nonexistent.");
        return c;
    }

    private void removeStateViews() {
        for (int i = loadLayout.getChildCount() - 1; i >= 0; i--) {
            if (loadLayout.getChildAt(i) != target) loadLayout.removeViewAt(i);
        }
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
