/*
 * Runs the registration screen: the form fields come from the bound RegViewModel, and submitting
 * them calls RequestRegViewModel.reg. The email and password are prefilled from CacheUtil when
 * their cached values are non-empty. createObserver listens to regResult, and on success stores
 * the user info, marks the user logged in on the shared app and event view models, and then
 * switches to MainActivity. The fragment also handles focus changes on its three text fields to
 * swap their hints.
 */
package com.network.naiyou.ui.fragment.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.viewModels
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.showMessage
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.databinding.FragmentRegBinding
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.viewmodel.request.RequestRegViewModel
import com.network.naiyou.viewmodel.state.RegViewModel
import me.hgj.jetpackmvvm.ext.parseState

class RegFragment : BaseFragment<RegViewModel, FragmentRegBinding>(),
    View.OnFocusChangeListener {
    private val requestRegViewModel: RequestRegViewModel by viewModels()

    override fun layoutId(): Int = R.layout.fragment_reg

    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.click = ProxyClick()
        mDatabind.viewmodel = mViewModel
        // These three fields send focus changes to onFocusChange, so their ids must stay in sync
        // with its when branches; any other id is ignored.
        mDatabind.username.onFocusChangeListener = this
        if (CacheUtil.userName.isNotEmpty()) {
            mViewModel.mail.value = CacheUtil.userName
        }
        if (CacheUtil.passWord.isNotEmpty()) {
            mViewModel.password.set(CacheUtil.passWord)
        }

        mDatabind.usernameEdit.onFocusChangeListener = this
        mDatabind.passwdEdit.onFocusChangeListener = this
    }

    override fun createObserver() {
        requestRegViewModel.regResult.observe(viewLifecycleOwner) {
            // parseState calls the first lambda with the user info on success, or the second with
            // the error, whose errorMsg is shown.
            parseState(it, { userInfo ->
                //保存登录信息
                CacheUtil.userInfo = userInfo
                CacheUtil.isLogin = true
                appViewModel.userinfo.value = userInfo
                eventViewModel.islogin.value = true
                // A fresh ProxyClick is enough here because it keeps no state of its own and only
                // uses the fragment's members.
                ProxyClick().tomain()
            }, { error ->
                showMessage(error.errorMsg)
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // Hides the hint while a field has focus and restores it from the tag afterwards
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val mEditText = v as EditText?

        when (mEditText?.id) {
            R.id.username -> {
                if (hasFocus) {
                    mEditText?.tag = mEditText?.hint.toString()
                    mEditText?.hint = ""
                } else {
                    // Restoring relies on the focus-gain branch having stored the hint in the tag
                    // first.
                    mEditText?.hint = mEditText?.tag.toString()
                }
            }
            R.id.username_edit -> {
                if (hasFocus) {
                    mEditText?.tag = mEditText?.hint.toString()
                    mEditText?.hint = ""
                } else {
                    mEditText?.hint = mEditText?.tag.toString()
                }
            }
            R.id.passwd_edit -> {
                if (hasFocus) {
                    mEditText?.tag = mEditText?.hint.toString()
                    mEditText?.hint = ""
                } else {
                    mEditText?.hint = mEditText?.tag.toString()
                }
            }
        }
    }

    inner class ProxyClick {
        fun clear() {
            // Clears only the email; the password and both confirmation fields keep their values.
            mViewModel.mail.value = ""
        }

        fun login() {
            // Checks run in a fixed order: email mismatch, then password mismatch, then emptiness.
            // For example, mail "a@b" with sr_mail "a@c" shows the email message and sends no
            // request.
            if (mViewModel.mail.value != mViewModel.sr_mail.value) {
                showMessage("邮箱不一致")
                return
            }
            if (mViewModel.password.get() != mViewModel.sr_password.get()) {
                showMessage("密码不一致")
                return
            }
            when {
                // An empty but matching email stops here before any request.
                mViewModel.mail.value.isEmpty() -> showMessage("请填写账号")
                mViewModel.password.get().isEmpty() -> showMessage("请填写密码")
                else ->
                    requestRegViewModel.reg(mViewModel.name.value, mViewModel.mail.value, mViewModel.password.get())
            }
        }

        fun tomain() {
            // The current activity is finished after MainActivity starts, so Back does not return
            // to this screen, and the fade transition replaces the default animation.
            startActivity(Intent(mActivity, MainActivity::class.java))
            mActivity.finish()
            //动画
            mActivity.overridePendingTransition(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        }

        fun reg() {
        }
    }
}
