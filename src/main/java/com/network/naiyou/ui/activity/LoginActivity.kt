/*
 * Supplies the activity_login layout to BaseActivity with MainViewModel as its model type; view
 * setup and observer registration are both empty, so the screen only shows its inflated layout.
 */
package com.network.naiyou.ui.activity

import android.os.Bundle
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseActivity
import com.network.naiyou.databinding.ActivityLoginBinding
import com.network.naiyou.viewmodel.state.MainViewModel

class LoginActivity : BaseActivity<MainViewModel, ActivityLoginBinding>() {

    override fun layoutId() = R.layout.activity_login

    override fun initView(savedInstanceState: Bundle?) {

    }

    override fun createObserver() {
    }

}
