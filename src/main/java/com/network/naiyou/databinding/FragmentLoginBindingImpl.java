package com.network.naiyou.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.network.naiyou.R;
import com.network.naiyou.viewmodel.state.LoginViewModel;

/**
 * Binds the login layout: the account field stays in two-way sync with viewmodel.mail and the
 * password field with viewmodel.password; the clear icon, the two buttons and the forgot-password
 * link forward clicks to the click handler. Dirty bits: 0x1 password, 0x2 mail, 0x4 click, 0x8
 * viewmodel, 0x10 full rebind.
 */
public class FragmentLoginBindingImpl extends FragmentLoginBinding implements com.network.naiyou.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The layout carries no binding_N tags: slot 0 is the root (by its layout tag), every
        // other view is found by its id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imagelogo, 1);
        sViewsWithIds.put(R.id.username_edit, 2);
        sViewsWithIds.put(R.id.iv_clear, 3);
        sViewsWithIds.put(R.id.passwd_edit, 4);
        sViewsWithIds.put(R.id.login_button, 5);
        sViewsWithIds.put(R.id.regbutton, 6);
        sViewsWithIds.put(R.id.forgot_password, 7);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    @Nullable
    private final android.view.View.OnClickListener mCallback3;
    @Nullable
    private final android.view.View.OnClickListener mCallback4;
    // dirty flags
    private long mDirtyFlags = -1L;
    // Inverse Binding Event Handlers
    /**
     * Copies passwdEdit into viewmodel.password. A null view model or field drops the edit.
     */
    private InverseBindingListener passwdEditandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.password.get()
            //         is viewmodel.password.set((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(passwdEdit);
            LoginViewModel viewmodel = mViewmodel;
            me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelPassword = null;

            if (viewmodel != null) {
                viewmodelPassword = viewmodel.getPassword();
                if (viewmodelPassword != null) {
                    viewmodelPassword.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    /**
     * Copies usernameEdit into viewmodel.mail. A null view model or field drops the edit.
     */
    private InverseBindingListener usernameEditandroidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Inverse of viewmodel.mail.getValue()
            //         is viewmodel.mail.setValue((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(usernameEdit);
            LoginViewModel viewmodel = mViewmodel;
            me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelMail = null;

            if (viewmodel != null) {
                viewmodelMail = viewmodel.getMail();
                if (viewmodelMail != null) {
                    viewmodelMail.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };

    public FragmentLoginBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentLoginBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: 0 is viewmodel.password, 1 is viewmodel.mail.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.Button) bindings[5]
            , (android.widget.EditText) bindings[4]
            , (android.widget.Button) bindings[6]
            , (android.widget.EditText) bindings[2]
            );
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.network.naiyou.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.network.naiyou.generated.callback.OnClickListener(this, 2);
        mCallback3 = new com.network.naiyou.generated.callback.OnClickListener(this, 3);
        mCallback4 = new com.network.naiyou.generated.callback.OnClickListener(this, 4);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 1 and 2 are the click and viewmodel variables (BR).
        if (1 == variableId) {
            setClick((com.network.naiyou.ui.fragment.login.LoginFragment.ProxyClick) variable);
        }
        else if (2 == variableId) {
            setViewmodel((com.network.naiyou.viewmodel.state.LoginViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClick(@Nullable com.network.naiyou.ui.fragment.login.LoginFragment.ProxyClick Click) {
        this.mClick = Click;
        synchronized(this) {
            // No view depends on the handler; clicks read mClick when they happen.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewmodel(@Nullable com.network.naiyou.viewmodel.state.LoginViewModel Viewmodel) {
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelPassword((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 1 :
                return onChangeViewmodelMail((me.hgj.jetpackmvvm.callback.livedata.StringLiveData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelPassword(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelPassword, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelMail(me.hgj.jetpackmvvm.callback.livedata.StringLiveData ViewmodelMail, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // viewmodel.password.get()
        java.lang.String viewmodelPasswordGet = null;
        // viewmodel.mail.getValue()
        java.lang.String viewmodelMailGetValue = null;
        // viewmodel.password
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelPassword = null;
        // viewmodel.mail
        me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelMail = null;
        // viewmodel
        LoginViewModel viewmodel = mViewmodel;

        // 0x1b is every bit except click's 0x4.
        if ((dirtyFlags & 0x1bL) != 0) {

            // 0x19 = 0x10 full rebind | 0x8 viewmodel | 0x1 password.
            if ((dirtyFlags & 0x19L) != 0) {
                    viewmodelPassword = (viewmodel != null) ? viewmodel.getPassword() : null;
                    updateRegistration(0, viewmodelPassword);

                    if (viewmodelPassword != null) {
                            viewmodelPasswordGet = viewmodelPassword.get();
                    }
            }
            // 0x1a = 0x10 full rebind | 0x8 viewmodel | 0x2 mail.
            if ((dirtyFlags & 0x1aL) != 0) {
                    viewmodelMail = (viewmodel != null) ? viewmodel.getMail() : null;
                    updateLiveDataRegistration(1, viewmodelMail);

                    if (viewmodelMail != null) {
                            viewmodelMailGetValue = viewmodelMail.getValue();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x10L) != 0) {

            // Listeners and text watchers are attached on a full rebind only.
            this.ivClear.setOnClickListener(mCallback1);
            this.loginButton.setOnClickListener(mCallback2);
            this.regbutton.setOnClickListener(mCallback3);
            this.forgotPassword.setOnClickListener(mCallback4);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.passwdEdit, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, passwdEditandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.usernameEdit, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, usernameEditandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // setText skips text equal to what the view shows, so the watcher's write-back does
            // not loop.
            TextViewBindingAdapter.setText(this.passwdEdit, viewmodelPasswordGet);
        }
        if ((dirtyFlags & 0x1aL) != 0) {

            TextViewBindingAdapter.setText(this.usernameEdit, viewmodelMailGetValue);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // Ids match the listeners built in the constructor: 1 clear, 2 login, 3 reg, 4
        // forgot_password. A click before a handler is set does nothing.
        com.network.naiyou.ui.fragment.login.LoginFragment.ProxyClick Click = mClick;
        if (Click == null) {
            return;
        }
        switch(sourceId) {
            case 1: {
                Click.clear();
                break;
            }
            case 2: {
                Click.login();
                break;
            }
            case 3: {
                Click.reg();
                break;
            }
            case 4: {
                Click.forgot_password();
                break;
            }
        }
    }
}
