// Stand-in for JetpackMvvm (me.hgj.jetpackmvvm): the view model every screen's model extends;
// `request` (ext) runs its calls in viewModelScope.
package me.hgj.jetpackmvvm.base.viewmodel

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
