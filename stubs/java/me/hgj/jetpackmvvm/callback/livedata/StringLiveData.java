// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): a MutableLiveData<String> for two-way data
// binding whose value is never null: "" until something is set.
// Java, not Kotlin: Kotlin callers read `value` as a String and still set it, which a Kotlin
// override of getValue would not allow.
package me.hgj.jetpackmvvm.callback.livedata;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

public class StringLiveData extends MutableLiveData<String> {

    public StringLiveData() {
        super("");
    }

    @NonNull
    @Override
    public String getValue() {
        String value = super.getValue();
        return value == null ? "" : value;
    }
}
