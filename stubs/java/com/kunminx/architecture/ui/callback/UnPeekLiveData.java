// Stand-in for UnPeekLiveData (com.kunminx.architecture.ui.callback): a LiveData that does not
// replay the last value to a new observer.
// Java, not Kotlin: a Kotlin override of setValue would hide the `value` property Kotlin callers set.
package com.kunminx.architecture.ui.callback;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An observer gets only the values set after it registered; getValue() still reads the latest.
 * Each observer is wrapped with the number of values set so far, and its wrapper lets through
 * only values numbered above that.
 */
public class UnPeekLiveData<T> extends MutableLiveData<T> {

    private int setCount = 0;

    private final Map<Observer<? super T>, Wrapper> wrappers = new HashMap<>();

    @Override
    public void setValue(T value) {
        setCount++;
        super.setValue(value);
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super T> observer) {
        super.observe(owner, wrap(observer));
    }

    @Override
    public void observeForever(@NonNull Observer<? super T> observer) {
        super.observeForever(wrap(observer));
    }

    @Override
    public void removeObserver(@NonNull Observer<? super T> observer) {
        Wrapper wrapper = wrappers.remove(observer);
        if (wrapper != null) {
            super.removeObserver(wrapper);
            return;
        }
        // LiveData itself passes the wrapper when the observer's owner is destroyed.
        for (Iterator<Wrapper> it = wrappers.values().iterator(); it.hasNext(); ) {
            if (it.next() == observer) it.remove();
        }
        super.removeObserver(observer);
    }

    private Wrapper wrap(Observer<? super T> observer) {
        Wrapper wrapper = wrappers.get(observer);
        if (wrapper == null) {
            wrapper = new Wrapper(observer, setCount);
            wrappers.put(observer, wrapper);
        }
        return wrapper;
    }

    private final class Wrapper implements Observer<T> {
        private final Observer<? super T> observer;
        private final int seenCount;

        Wrapper(Observer<? super T> observer, int seenCount) {
            this.observer = observer;
            this.seenCount = seenCount;
        }

        @Override
        public void onChanged(T value) {
            if (setCount > seenCount) observer.onChanged(value);
        }
    }
}
