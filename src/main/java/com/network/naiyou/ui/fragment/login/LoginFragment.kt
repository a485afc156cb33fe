/*
 * Runs the login screen. It fills the form from cached credentials, checks the input when login is
 * tapped, and sends the request through a separate request view model. On success it caches the
 * user, publishes it to the shared app and event view models, and replaces the activity with
 * MainActivity. Data binding routes clicks to ProxyClick, and the focus listener moves each
 * field's hint into its tag and back.
 */
package com.network.naiyou.ui.fragment.login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.fragment.app.viewModels
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.showMessage
import com.network.naiyou.app.util.CacheUtil
import com.network.naiyou.databinding.FragmentLoginBinding
import com.network.naiyou.ui.activity.MainActivity
import com.network.naiyou.viewmodel.request.RequestLoginViewModel
import com.network.naiyou.viewmodel.state.LoginViewModel
import me.hgj.jetpackmvvm.ext.nav
import me.hgj.jetpackmvvm.ext.navigateAction
import me.hgj.jetpackmvvm.ext.parseState

class LoginFragment : BaseFragment<LoginViewModel, FragmentLoginBinding>(),
    View.OnFocusChangeListener {
    override fun layoutId(): Int = R.layout.fragment_login

    /**
     * Holds the network login result, kept apart from mViewModel, which only holds the form
     * fields.
     */
    private val requestloginViewModel: RequestLoginViewModel by viewModels()
    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.click = ProxyClick()
        mDatabind.viewmodel = mViewModel

        // Prefill the form with the cached credentials
        val userName = CacheUtil.getUserName()
        val passWord = CacheUtil.getPassWord()
        // If a cached value is empty, its field keeps its default content.
        if (userName.isNotEmpty()) {
            mViewModel.mail.value = CacheUtil.getUserName()
        }
        if (passWord.isNotEmpty()) {
            mViewModel.password.set(CacheUtil.getPassWord())
        }
        mDatabind.usernameEdit.onFocusChangeListener = this
        mDatabind.passwdEdit.onFocusChangeListener = this
    }

    override fun createObserver() {
        // Observing with viewLifecycleOwner ties the observer to the fragment's view, so results
        // stop arriving once the view is destroyed.
        requestloginViewModel.loginResult.observe(viewLifecycleOwner) {
            parseState(it,
                { userInfo ->
                    CacheUtil.setUserInfo(userInfo)
                    CacheUtil.setIsLogin(true)
                    appViewModel.userinfo.value = userInfo
                    eventViewModel.islogin.value = true
                    // This goes through a new ProxyClick instance, which works because it is an
                    // inner class using the fragment's own mActivity.
                    ProxyClick().tomain()
                }, { error ->
                    showMessage(error.errorMsg)
                })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    // Hide the hint while the field has focus, restore it from the tag afterwards
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // A null view or any id other than the two edit fields falls through the when and does
        // nothing.
        val editText = v as EditText?
        when (editText?.id) {
            R.id.username_edit, R.id.passwd_edit -> {
                editText.run {
                    if (hasFocus){
                        // The hint is saved in the tag so that losing focus can put it back.
                        this.tag = this.hint.toString()
                        this.hint = ""
                    }else{
                        this.hint = this.tag.toString()
                    }
                }
            }
        }

    }


    inner class ProxyClick {
        //清除登录账号
        fun clear() {
            mViewModel.mail.value = ""
        }

        fun login() {
            when {
                // The account is checked before the password, so only the first missing field is
                // reported.
                mViewModel.mail.value.isEmpty() -> {
                    showMessage("请填写账号")
                }
                mViewModel.password.get().isEmpty() -> {
                    showMessage("请填写密码")
                }
                else -> {
                    requestloginViewModel.loginReq(mViewModel.mail.value, mViewModel.password.get())
                }
            }
        }

        fun reg() {
            nav().navigateAction(R.id.action_loginFragment_to_regFragment)
        }

        fun tomain() {
            // Finishing right after starting MainActivity takes the login screen off the back
            // stack.
            startActivity(Intent(mActivity, MainActivity::class.java))
            mActivity.finish()
            //淡出效果
            mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        fun forgot_password() {
            // Until the system config has loaded, tapping this does nothing.
            if (appViewModel.sysconfig.value != null) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(appViewModel.sysconfig.value?.user_reset)
                    )
                )
            }
        }
    }

}
