// Stand-in for LoadSir (com.kingja.loadsir): holds the registered state callbacks and the default
// one, and wraps a target view (or an Activity's content) in a LoadService.
package com.kingja.loadsir.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.kingja.loadsir.callback.Callback;

import java.util.ArrayList;
import java.util.List;

public class LoadSir {
    private static volatile LoadSir defaultLoadSir;

    private final List<Callback> callbacks;
    private final Class<? extends Callback> defaultCallback;

    private LoadSir(Builder builder) {
        callbacks = new ArrayList<>(builder.callbacks);
        defaultCallback = builder.defaultCallback;
    }

    public static LoadSir getDefault() {
        if (defaultLoadSir == null) {
            synchronized (LoadSir.class) {
                if (defaultLoadSir == null) defaultLoadSir = new Builder().build();
            }
        }
        return defaultLoadSir;
    }

    public static Builder beginBuilder() {
        return new Builder();
    }

    public <T> LoadService<T> register(Object target, Callback.OnReloadListener onReloadListener) {
        View view;
        if (target instanceof View) {
            view = (View) target;
        } else if (target instanceof Activity) {
            ViewGroup content = ((Activity) target).findViewById(android.R.id.content);
            view = content.getChildAt(0);
        } else {
            throw new IllegalArgumentException("LoadSir target must be a View or an Activity");
        }
        return new LoadService<>(view, callbacks, defaultCallback, onReloadListener);
    }

    public static class Builder {
        private final List<Callback> callbacks = new ArrayList<>();
        private Class<? extends Callback> defaultCallback;

        public Builder addCallback(Callback callback) {
            callbacks.add(callback);
            return this;
        }

        public Builder setDefaultCallback(Class<? extends Callback> callback) {
            defaultCallback = callback;
            return this;
        }

        /** Makes this configuration the one getDefault() returns. */
        public void commit() {
            synchronized (LoadSir.class) {
                // LoadSir's commit reconfigures the existing default instance. This stub builds a
                // new one, so a LoadSir got from getDefault() before commit keeps its old
                // callbacks.
                defaultLoadSir = new LoadSir(this);
            }
        }

        public LoadSir build() {
            return new LoadSir(this);
        }
    }
}
