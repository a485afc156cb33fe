/*
 * Keeps a registration screen's five text fields and its button in step with a RegViewModel and a
 * click handler, in both directions. Setters and observer callbacks only set bits in a shared
 * dirty mask and request a rebind. executeBindings later takes and clears that mask under the
 * object lock, then re-reads, re-registers and redisplays just the fields whose own bit, the
 * viewmodel bit or the full-invalidate bit is set. Text typed into a field flows back through one
 * of five inverse listeners into the matching viewmodel field, whose change then marks that field
 * dirty again. A button click goes through a callback object to _internalCallbackOnClick, which
 * calls login on the handler current at that moment.
 */
package com.network.naiyou.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.network.naiyou.R;
import com.network.naiyou.viewmodel.state.RegViewModel;

public class FragmentRegBindingImpl extends FragmentRegBinding implements com.network.naiyou.generated.callback.OnClickListener.Listener {

    /**
     * The layout has no included layouts, so mapBindings gets null for them.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The logo has an id but no bound expression, so it is placed by id into slot 7 of the 8
        // slots mapBindings fills; slots 0 to 6 hold the bound views.
        sViewsWithIds.put(R.id.imagelogo, 7);
    }
    // views
    @NonNull
    private final android.widget.ScrollView mboundView0;
    // variables
    @Nullable
    private final android.view.View.OnClickListener mCallback18;
    // dirty flags
    private long mDirtyFlags = -1L;
    // Inverse Binding Event Handlers
    private InverseBindingListener passwdEditandroidTextAttrChanged = new InverseBindingListener() {
        // Runs on each text change of passwdEdit and writes the text into viewmodel.password, but
        // only when both the viewmodel and that field are non-null; otherwise the typed text stays
        // only in the view.
        @Override
        public void onChange() {
            // Inverse of viewmodel.password.get()
            //         is viewmodel.password.set((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(passwdEdit);
            // localize variables for thread safety
            // viewmodel
            RegViewModel viewmodel = mViewmodel;
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel.password
            me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelPassword = null;
            // viewmodel.password != null
            boolean viewmodelPasswordJavaLangObjectNull = false;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {


                // The field is fetched at event time, so after setViewmodel the edit goes to the
                // new viewmodel without reattaching the watcher.
                viewmodelPassword = viewmodel.getPassword();

                viewmodelPasswordJavaLangObjectNull = (viewmodelPassword) != (null);
                if (viewmodelPasswordJavaLangObjectNull) {




                    // Setting the field fires its change callback, which sets bit 0x8 and
                    // schedules a rebind; the rebind writes the same text back, and
                    // TextViewBindingAdapter.setText skips text that is unchanged, so the edit
                    // does not loop.
                    viewmodelPassword.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    private InverseBindingListener srUsernameEditandroidTextAttrChanged = new InverseBindingListener() {
        // Same pattern for srUsernameEdit, whose text goes into the LiveData viewmodel.sr_mail
        // (local id 1, bit 0x2) through setValue.
        @Override
        public void onChange() {
            // Inverse of viewmodel.sr_mail.getValue()
            //         is viewmodel.sr_mail.setValue((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(srUsernameEdit);
            // localize variables for thread safety
            // viewmodel.sr_mail
            me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelSrMail = null;
            // viewmodel.sr_mail != null
            boolean viewmodelSrMailJavaLangObjectNull = false;
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel
            RegViewModel viewmodel = mViewmodel;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {


                viewmodelSrMail = viewmodel.getSr_mail();

                viewmodelSrMailJavaLangObjectNull = (viewmodelSrMail) != (null);
                if (viewmodelSrMailJavaLangObjectNull) {




                    // LiveData.setValue must run on the main thread; the text watcher that drives
                    // this listener fires there.
                    viewmodelSrMail.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    private InverseBindingListener suPasswdEditandroidTextAttrChanged = new InverseBindingListener() {
        // suPasswdEdit's text goes into the observable field viewmodel.sr_password (local id 0,
        // bit 0x1); a null viewmodel or field drops the edit.
        @Override
        public void onChange() {
            // Inverse of viewmodel.sr_password.get()
            //         is viewmodel.sr_password.set((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(suPasswdEdit);
            // localize variables for thread safety
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel
            RegViewModel viewmodel = mViewmodel;
            // viewmodel.sr_password
            me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelSrPassword = null;
            // viewmodel.sr_password != null
            boolean viewmodelSrPasswordJavaLangObjectNull = false;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {


                viewmodelSrPassword = viewmodel.getSr_password();

                viewmodelSrPasswordJavaLangObjectNull = (viewmodelSrPassword) != (null);
                if (viewmodelSrPasswordJavaLangObjectNull) {




                    viewmodelSrPassword.set(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    private InverseBindingListener usernameandroidTextAttrChanged = new InverseBindingListener() {
        // username's text goes into the LiveData viewmodel.name (local id 2, bit 0x4).
        @Override
        public void onChange() {
            // Inverse of viewmodel.name.getValue()
            //         is viewmodel.name.setValue((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(username);
            // localize variables for thread safety
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel
            RegViewModel viewmodel = mViewmodel;
            // viewmodel.name
            me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelName = null;
            // viewmodel.name != null
            boolean viewmodelNameJavaLangObjectNull = false;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {


                viewmodelName = viewmodel.getName();

                viewmodelNameJavaLangObjectNull = (viewmodelName) != (null);
                if (viewmodelNameJavaLangObjectNull) {




                    viewmodelName.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };
    private InverseBindingListener usernameEditandroidTextAttrChanged = new InverseBindingListener() {
        // usernameEdit's text goes into the LiveData viewmodel.mail (local id 4, bit 0x10).
        @Override
        public void onChange() {
            // Inverse of viewmodel.mail.getValue()
            //         is viewmodel.mail.setValue((java.lang.String) callbackArg_0)
            String callbackArg_0 = TextViewBindingAdapter.getTextString(usernameEdit);
            // localize variables for thread safety
            // viewmodel != null
            boolean viewmodelJavaLangObjectNull = false;
            // viewmodel
            RegViewModel viewmodel = mViewmodel;
            // viewmodel.mail != null
            boolean viewmodelMailJavaLangObjectNull = false;
            // viewmodel.mail
            me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelMail = null;



            viewmodelJavaLangObjectNull = (viewmodel) != (null);
            if (viewmodelJavaLangObjectNull) {


                viewmodelMail = viewmodel.getMail();

                viewmodelMailJavaLangObjectNull = (viewmodelMail) != (null);
                if (viewmodelMailJavaLangObjectNull) {




                    viewmodelMail.setValue(((java.lang.String) (callbackArg_0)));
                }
            }
        }
    };

    /**
     * mapBindings walks the root's view tree and fills an 8-slot array, with the ScrollView root
     * at 0 and the logo at 7, before the private constructor stores the views.
     */
    public FragmentRegBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentRegBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 5 is the number of observed local fields, ids 0 to 4, that onFieldChange dispatches on.
        // Each slot is cast to the type this layout needs, so a view of another type at that slot
        // throws ClassCastException here.
        super(bindingComponent, root, 5
            , (android.widget.ImageView) bindings[7]
            , (android.widget.Button) bindings[6]
            , (android.widget.EditText) bindings[4]
            , (android.widget.EditText) bindings[3]
            , (android.widget.EditText) bindings[5]
            , (android.widget.EditText) bindings[1]
            , (android.widget.EditText) bindings[2]
            );
        // Each captured view's tag is cleared once the view is stored; setRootTag then links the
        // root view to this binding.
        this.loginButton.setTag(null);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.passwdEdit.setTag(null);
        this.srUsernameEdit.setTag(null);
        this.suPasswdEdit.setTag(null);
        this.username.setTag(null);
        this.usernameEdit.setTag(null);
        setRootTag(root);
        // listeners
        mCallback18 = new com.network.naiyou.generated.callback.OnClickListener(this, 1);
        // Construction ends with a full invalidation, so the first executeBindings attaches the
        // click and text listeners and fills every field.
        invalidateAll();
    }

    /**
     * Bits: 0x1 sr_password, 0x2 sr_mail, 0x4 name, 0x8 password, 0x10 mail, 0x20 click, 0x40
     * viewmodel, 0x80 everything. Assigning 0x80 rather than OR-ing it in loses nothing, because
     * every mask tested in executeBindings includes 0x80.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // The mask is read under the lock because setters and observer callbacks change it; any
        // set bit counts as pending work.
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
        // Ids 1 and 2 are the click and viewmodel variable ids, the same ones the setters pass to
        // notifyPropertyChanged. Any other id returns false, so a generic caller learns this
        // layout lacks that variable; a value of the wrong type throws ClassCastException at the
        // cast.
        if (1 == variableId) {
            setClick((com.network.naiyou.ui.fragment.login.RegFragment.ProxyClick) variable);
        }
        else if (2 == variableId) {
            setViewmodel((com.network.naiyou.viewmodel.state.RegViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setClick(@Nullable com.network.naiyou.ui.fragment.login.RegFragment.ProxyClick Click) {
        // No text depends on the handler, and 0x20 is outside every read mask, so the new handler
        // is only used at the next click.
        this.mClick = Click;
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewmodel(@Nullable com.network.naiyou.viewmodel.state.RegViewModel Viewmodel) {
        // Bit 0x40 is in every field mask, so a new viewmodel makes the next pass re-read,
        // re-register and redisplay all five fields. With null, each registration is dropped and
        // each text view is set to null, which clears it.
        this.mViewmodel = Viewmodel;
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the id passed to updateRegistration or updateLiveDataRegistration in
        // executeBindings: 0 sr_password, 1 sr_mail, 2 name, 3 password, 4 mail. A true result
        // makes the base class request a rebind; an unknown id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewmodelSrPassword((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 1 :
                return onChangeViewmodelSrMail((me.hgj.jetpackmvvm.callback.livedata.StringLiveData) object, fieldId);
            case 2 :
                return onChangeViewmodelName((me.hgj.jetpackmvvm.callback.livedata.StringLiveData) object, fieldId);
            case 3 :
                return onChangeViewmodelPassword((me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 4 :
                return onChangeViewmodelMail((me.hgj.jetpackmvvm.callback.livedata.StringLiveData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewmodelSrPassword(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelSrPassword, int fieldId) {
        // Only fieldId 0, the whole-value change, marks bit 0x1 and returns true; any other
        // property id returns false and causes no rebind.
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
    private boolean onChangeViewmodelSrMail(me.hgj.jetpackmvvm.callback.livedata.StringLiveData ViewmodelSrMail, int fieldId) {
        // Same rule for sr_mail, bit 0x2.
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
    private boolean onChangeViewmodelName(me.hgj.jetpackmvvm.callback.livedata.StringLiveData ViewmodelName, int fieldId) {
        // Same rule for name, bit 0x4.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelPassword(me.hgj.jetpackmvvm.callback.databind.StringObservableField ViewmodelPassword, int fieldId) {
        // Same rule for password, bit 0x8.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeViewmodelMail(me.hgj.jetpackmvvm.callback.livedata.StringLiveData ViewmodelMail, int fieldId) {
        // Same rule for mail, bit 0x10.
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and zeroing the mask under the lock means a change that arrives while views are
        // being written sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // viewmodel.password.get()
        java.lang.String viewmodelPasswordGet = null;
        // viewmodel.mail
        me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelMail = null;
        // viewmodel.sr_password != null
        boolean viewmodelSrPasswordJavaLangObjectNull = false;
        // click
        com.network.naiyou.ui.fragment.login.RegFragment.ProxyClick Click = mClick;
        // viewmodel.mail.getValue()
        java.lang.String viewmodelMailGetValue = null;
        // viewmodel.name.getValue()
        java.lang.String viewmodelNameGetValue = null;
        // viewmodel.sr_mail
        me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelSrMail = null;
        // viewmodel
        RegViewModel viewmodel = mViewmodel;
        // viewmodel.sr_mail != null
        boolean viewmodelSrMailJavaLangObjectNull = false;
        // viewmodel.name != null
        boolean viewmodelNameJavaLangObjectNull = false;
        // viewmodel.sr_mail.getValue()
        java.lang.String viewmodelSrMailGetValue = null;
        // viewmodel.password
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelPassword = null;
        // viewmodel.sr_password
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelSrPassword = null;
        // viewmodel.mail != null
        boolean viewmodelMailJavaLangObjectNull = false;
        // viewmodel.sr_password.get()
        java.lang.String viewmodelSrPasswordGet = null;
        // viewmodel.name
        me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelName = null;
        // viewmodel.password != null
        boolean viewmodelPasswordJavaLangObjectNull = false;

        // 0xdf is every bit except click's 0x20, since no text depends on the handler.
        if ((dirtyFlags & 0xdfL) != 0) {


            // Example: after only sr_password changes, dirtyFlags is 0x1. 0x1 & 0xc1 is non-zero,
            // so this block and suPasswdEdit's setText run, while 0x1 & 0xc2, 0xc4, 0xc8 and 0xd0
            // are all zero, so the other fields are left alone.
            if ((dirtyFlags & 0xc1L) != 0) {
                    // read viewmodel.sr_password
                    viewmodelSrPassword = (viewmodel != null) ? viewmodel.getSr_password() : null;

                    // Registering under id 0 moves the observer to the field object the viewmodel
                    // now returns; passing null drops the old registration so a replaced field no
                    // longer reports here.
                    updateRegistration(0, viewmodelSrPassword);


                    // read viewmodel.sr_password != null
                    viewmodelSrPasswordJavaLangObjectNull = (viewmodelSrPassword) != (null);
                    if(viewmodelSrPasswordJavaLangObjectNull) {
                            // read viewmodel.sr_password.get()
                            viewmodelSrPasswordGet = viewmodelSrPassword.get();
                    }
            }
            if ((dirtyFlags & 0xc2L) != 0) {
                    // read viewmodel.sr_mail
                    viewmodelSrMail = (viewmodel != null) ? viewmodel.getSr_mail() : null;

                    // LiveData sources are observed through the binding's lifecycle owner, so
                    // without one set on the binding their later changes do not reach
                    // onFieldChange.
                    updateLiveDataRegistration(1, viewmodelSrMail);


                    // read viewmodel.sr_mail != null
                    viewmodelSrMailJavaLangObjectNull = (viewmodelSrMail) != (null);
                    if(viewmodelSrMailJavaLangObjectNull) {
                            // read viewmodel.sr_mail.getValue()
                            viewmodelSrMailGetValue = viewmodelSrMail.getValue();
                    }
            }
            if ((dirtyFlags & 0xc4L) != 0) {
                    // read viewmodel.name
                    viewmodelName = (viewmodel != null) ? viewmodel.getName() : null;

                    // Local id 2 must match case 2 in onFieldChange, which sets bit 0x4 for name.
                    updateLiveDataRegistration(2, viewmodelName);


                    // read viewmodel.name != null
                    viewmodelNameJavaLangObjectNull = (viewmodelName) != (null);
                    if(viewmodelNameJavaLangObjectNull) {
                            // read viewmodel.name.getValue()
                            viewmodelNameGetValue = viewmodelName.getValue();
                    }
            }
            if ((dirtyFlags & 0xc8L) != 0) {
                    // read viewmodel.password
                    viewmodelPassword = (viewmodel != null) ? viewmodel.getPassword() : null;

                    // Local id 3 must match case 3 in onFieldChange, which sets bit 0x8 for
                    // password.
                    updateRegistration(3, viewmodelPassword);


                    // read viewmodel.password != null
                    viewmodelPasswordJavaLangObjectNull = (viewmodelPassword) != (null);
                    if(viewmodelPasswordJavaLangObjectNull) {
                            // read viewmodel.password.get()
                            viewmodelPasswordGet = viewmodelPassword.get();
                    }
            }
            if ((dirtyFlags & 0xd0L) != 0) {
                    // read viewmodel.mail
                    viewmodelMail = (viewmodel != null) ? viewmodel.getMail() : null;

                    // Local id 4 must match case 4 in onFieldChange, which sets bit 0x10 for mail.
                    updateLiveDataRegistration(4, viewmodelMail);


                    // read viewmodel.mail != null
                    viewmodelMailJavaLangObjectNull = (viewmodelMail) != (null);
                    if(viewmodelMailJavaLangObjectNull) {
                            // read viewmodel.mail.getValue()
                            viewmodelMailGetValue = viewmodelMail.getValue();
                    }
            }
        }
        // batch finished
        if ((dirtyFlags & 0x80L) != 0) {

            // Listeners are attached only on a full invalidation (0x80), such as the one the
            // constructor requests. They read mClick and mViewmodel at event time, so they need no
            // refresh when either variable changes.
            this.loginButton.setOnClickListener(mCallback18);
            // The before, on and after hooks are all null; the watcher calls only the inverse
            // listener, once for each text change.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.passwdEdit, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, passwdEditandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.srUsernameEdit, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, srUsernameEditandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.suPasswdEdit, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, suPasswdEditandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.username, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, usernameandroidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.usernameEdit, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, usernameEditandroidTextAttrChanged);
        }
        if ((dirtyFlags & 0xc8L) != 0) {

            // A null value, from a missing viewmodel or field, clears the text view.
            TextViewBindingAdapter.setText(this.passwdEdit, viewmodelPasswordGet);
        }
        if ((dirtyFlags & 0xc2L) != 0) {

            // sr_mail is shown in srUsernameEdit, under the same 0xc2 mask used to read it.
            TextViewBindingAdapter.setText(this.srUsernameEdit, viewmodelSrMailGetValue);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            // sr_password is shown in suPasswdEdit (mask 0xc1).
            TextViewBindingAdapter.setText(this.suPasswdEdit, viewmodelSrPasswordGet);
        }
        if ((dirtyFlags & 0xc4L) != 0) {

            // name is shown in username (mask 0xc4).
            TextViewBindingAdapter.setText(this.username, viewmodelNameGetValue);
        }
        if ((dirtyFlags & 0xd0L) != 0) {

            // mail is shown in usernameEdit (mask 0xd0).
            TextViewBindingAdapter.setText(this.usernameEdit, viewmodelMailGetValue);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // click
        com.network.naiyou.ui.fragment.login.RegFragment.ProxyClick Click = mClick;
        // click != null
        boolean ClickJavaLangObjectNull = false;



        // The handler is read when the click happens, so a later setClick applies at once; with no
        // handler the click does nothing. sourceId is not checked because this binding creates one
        // callback, id 1.
        ClickJavaLangObjectNull = (Click) != (null);
        if (ClickJavaLangObjectNull) {




            Click.login();
        }
    }
}
