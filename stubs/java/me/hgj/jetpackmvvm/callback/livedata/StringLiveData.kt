// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): a MutableLiveData<String> for two-way data
// binding; it starts out as "" so a field nobody typed into reads empty, not null.
package me.hgj.jetpackmvvm.callback.livedata

import androidx.lifecycle.MutableLiveData

open class StringLiveData : MutableLiveData<String>("")
