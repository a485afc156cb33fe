/*
 * Connects the "me" screen's views to a MeViewModel and a MeFragment.ProxyClick handler. The
 * constructor takes the views from a 19-slot array filled from the inflated tree and creates
 * eleven click listeners, each carrying a numeric source id, then calls invalidateAll to queue a
 * first full bind. The setters and the observed-field callbacks OR bits into mDirtyFlags.
 * executeBindings takes and clears those bits under the lock, re-reads only the view-model values
 * whose bits are set, and writes them into five text views. Clicks come back through
 * _internalCallbackOnClick, which routes by source id to one ProxyClick method.
 */
package com.network.naiyou.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.network.naiyou.BR;
import com.network.naiyou.R;
import com.network.naiyou.generated.callback.OnClickListener;
import com.network.naiyou.viewmodel.state.MeViewModel;

/**
 * Implements OnClickListener.Listener so that every listener created in the constructor calls back
 * into this one object with its source id.
 */
public class FragmentMeBindingImpl extends FragmentMeBinding implements OnClickListener.Listener {

    /**
     * No included layouts go through this table; the toolbar include is bound by hand from slot 16
     * in the constructor.
     */
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    /**
     * Binding for the included toolbar found in slot 16; it stays null when that slot holds no
     * view.
     */
    private final IncludeToolbarBinding toolbar;
    /**
     * Each listener holds only a source id and this object, never the click handler itself, so
     * replacing mClick needs no new listeners.
     */
    @Nullable
    private final View.OnClickListener refreshTrafficListener;
    @Nullable
    private final View.OnClickListener resourceManagerListener;
    @Nullable
    private final View.OnClickListener vpnRouteListener;
    @Nullable
    private final View.OnClickListener ttrulListener;
    @Nullable
    private final View.OnClickListener buyListener;
    @Nullable
    private final View.OnClickListener runLogListener;
    @Nullable
    private final View.OnClickListener perAppProxyListener;
    @Nullable
    private final View.OnClickListener downloadListener;
    @Nullable
    private final View.OnClickListener swoftjcListener;
    @Nullable
    private final View.OnClickListener ticketListener;
    @Nullable
    private final View.OnClickListener loginOutListener;

    @NonNull
    private final LinearLayout layoutUser;

    @NonNull
    private final TextView textUsername;

    @NonNull
    private final LinearLayout layoutMode;

    @NonNull
    private final TextView textModeTitle;

    @NonNull
    private final LinearLayout layoutResourceManager;

    @NonNull
    private final LinearLayout layoutRunLog;

    @NonNull
    private final LinearLayout layoutLoginOut;

    @NonNull
    private final TextView textExtime;

    @NonNull
    private final TextView textUnusedTraffic;

    @NonNull
    private final TextView textReTraffic;

    @NonNull
    private final LinearLayout layoutBuy;

    @NonNull
    private final LinearLayout layoutTicket;

    @NonNull
    private final LinearLayout layoutTtrul;

    @NonNull
    private final LinearLayout layoutSwoftjc;

    @NonNull
    private final LinearLayout layoutDownload;

    /**
     * Pending-update bits, named in the mapping below. The initial -1 is replaced by the
     * constructor's invalidateAll call, which leaves just bit 7 (0x80), the bit that drives
     * first-time setup in executeBindings.
     */
    private long mDirtyFlags = -1L;
    /* flag mapping
        flag 0 (0x1L): viewmodel.extime
        flag 1 (0x2L): viewmodel.unusedTraffic
        flag 2 (0x4L): viewmodel.username
        flag 3 (0x8L): viewmodel.mode_title
        flag 4 (0x10L): viewmodel.reTraffic
        flag 5 (0x20L): click
        flag 6 (0x40L): viewmodel
        flag 7 (0x80L): null
    flag mapping end*/

    static {
        sIncludes = null;
        // Maps views that have an id but no bound expression to their slot in the bindings array:
        // slots 17 and 18, after the tagged slots 0 to 16.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.status_mian, 17);
        sViewsWithIds.put(R.id.mode_switch, 18);
    }

    public FragmentMeBindingImpl(@Nullable final androidx.databinding.DataBindingComponent bindingComponent,
            final View root) {
        // mapBindings walks root and fills a 19-element array, slots 0 to 16 by view tag and 17
        // and 18 through sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }

    private FragmentMeBindingImpl(final androidx.databinding.DataBindingComponent bindingComponent,
            final View root, final Object[] bindings) {
        // Passes 5 as the local field count, one for each observed view-model field (ids 0 to 4 in
        // onFieldChange), and hands the views in slots 12, 18 and 17 to the base class.
        super(bindingComponent, root, 5, (android.widget.LinearLayout) bindings[12],
                (androidx.appcompat.widget.SwitchCompat) bindings[18],
                (androidx.cardview.widget.CardView) bindings[17]);
        // Each view's tag is reset to null once the view has been found, so the layout's marker
        // tags do not stay on the views.
        this.appProxy.setTag(null);
        this.toolbar = bindings[16] != null ? IncludeToolbarBinding.bind((View) bindings[16]) : null;
        this.layoutUser = (android.widget.LinearLayout) bindings[0];
        this.layoutUser.setTag(null);
        this.textUsername = (android.widget.TextView) bindings[1];
        this.textUsername.setTag(null);
        this.layoutMode = (android.widget.LinearLayout) bindings[10];
        this.layoutMode.setTag(null);
        this.textModeTitle = (android.widget.TextView) bindings[11];
        this.textModeTitle.setTag(null);
        this.layoutResourceManager = (android.widget.LinearLayout) bindings[13];
        this.layoutResourceManager.setTag(null);
        this.layoutRunLog = (android.widget.LinearLayout) bindings[14];
        this.layoutRunLog.setTag(null);
        this.layoutLoginOut = (android.widget.LinearLayout) bindings[15];
        this.layoutLoginOut.setTag(null);
        this.textExtime = (android.widget.TextView) bindings[2];
        this.textExtime.setTag(null);
        this.textUnusedTraffic = (android.widget.TextView) bindings[3];
        this.textUnusedTraffic.setTag(null);
        this.textReTraffic = (android.widget.TextView) bindings[4];
        this.textReTraffic.setTag(null);
        this.layoutBuy = (android.widget.LinearLayout) bindings[5];
        this.layoutBuy.setTag(null);
        this.layoutTicket = (android.widget.LinearLayout) bindings[6];
        this.layoutTicket.setTag(null);
        this.layoutTtrul = (android.widget.LinearLayout) bindings[7];
        this.layoutTtrul.setTag(null);
        this.layoutSwoftjc = (android.widget.LinearLayout) bindings[8];
        this.layoutSwoftjc.setTag(null);
        this.layoutDownload = (android.widget.LinearLayout) bindings[9];
        this.layoutDownload.setTag(null);
        // Stores this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // listeners
        this.loginOutListener = new OnClickListener(this, 11);
        this.resourceManagerListener = new OnClickListener(this, 9);
        this.vpnRouteListener = new OnClickListener(this, 7);
        this.ttrulListener = new OnClickListener(this, 4);
        this.buyListener = new OnClickListener(this, 2);
        this.runLogListener = new OnClickListener(this, 10);
        this.perAppProxyListener = new OnClickListener(this, 8);
        this.downloadListener = new OnClickListener(this, 6);
        this.swoftjcListener = new OnClickListener(this, 5);
        this.ticketListener = new OnClickListener(this, 3);
        this.refreshTrafficListener = new OnClickListener(this, 1);
        // Queues the first full bind; until it runs, no click listener or text is set on any view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only bit 7, but 0x80 is part of every mask in executeBindings, so this one bit
            // forces every read, every text update and the listener setup. For example, 0x80 &
            // 0xc1 = 0x80, which is non-zero, so extime is re-read.
            mDirtyFlags = 128L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True while any bit is set, including the 0x20 click bit, which executeBindings does
            // no work for.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(final int variableId, @Nullable final Object variable) {
        boolean variableSet = true;
        // Ids 1 and 2 are the click and viewmodel ids that the setters also pass to
        // notifyPropertyChanged. Any other id returns false and changes nothing, and a value of
        // the wrong type throws ClassCastException from the cast.
        if (1 == variableId) {
            setClick((com.network.naiyou.ui.fragment.me.MeFragment.ProxyClick) variable);
        } else if (2 == variableId) {
            setViewmodel((MeViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setClick(@Nullable final com.network.naiyou.ui.fragment.me.MeFragment.ProxyClick Click) {
        // Sets only bit 0x20, and no branch in executeBindings acts on that bit alone, because
        // each click reads mClick at the moment it happens.
        this.mClick = Click;
        synchronized (this) {
            mDirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public void setViewmodel(@Nullable final MeViewModel Viewmodel) {
        // Bit 0x40 is in every view-model mask (0xc1, 0xc2, 0xc4, 0xc8, 0xd0), so a new view model
        // re-reads and re-registers all five fields. A null view model unregisters them and clears
        // all five texts to null.
        this.mViewmodel = Viewmodel;
        synchronized (this) {
            mDirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(final int localFieldId, final Object object,
            final int fieldId) {
        // localFieldId is the slot given to the registration calls in executeBindings: 0 extime, 1
        // unusedTraffic, 2 username, 3 mode_title, 4 reTraffic. Any other slot reports no change.
        switch (localFieldId) {
            case 0:
                return onChangeViewmodelExtime((me.hgj.jetpackmvvm.callback.livedata.StringLiveData) object, fieldId);
            case 1:
                return onChangeViewmodelUnusedTraffic((me.hgj.jetpackmvvm.callback.livedata.StringLiveData) object,
                        fieldId);
            case 2:
                return onChangeViewmodelUsername((me.hgj.jetpackmvvm.callback.livedata.StringLiveData) object,
                        fieldId);
            case 3:
                return onChangeViewmodelModeTitle(
                        (me.hgj.jetpackmvvm.callback.databind.StringObservableField) object, fieldId);
            case 4:
                return onChangeViewmodelReTraffic((me.hgj.jetpackmvvm.callback.livedata.StringLiveData) object,
                        fieldId);
        }
        return false;
    }

    private boolean onChangeViewmodelExtime(
            final me.hgj.jetpackmvvm.callback.livedata.StringLiveData Viewmodel_Extime, final int fieldId) {
        // Only a whole-value change (BR._all) marks the field dirty and returns true, which makes
        // the base class request a rebind. A change reported under any other property id is
        // ignored.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewmodelUnusedTraffic(
            final me.hgj.jetpackmvvm.callback.livedata.StringLiveData Viewmodel_UnusedTraffic, final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewmodelUsername(
            final me.hgj.jetpackmvvm.callback.livedata.StringLiveData Viewmodel_Username, final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewmodelModeTitle(
            final me.hgj.jetpackmvvm.callback.databind.StringObservableField Viewmodel_ModeTitle, final int fieldId) {
        // mode_title is an observable field rather than LiveData, but the same rule holds: bit 0x8
        // is set only on BR._all.
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeViewmodelReTraffic(
            final me.hgj.jetpackmvvm.callback.livedata.StringLiveData Viewmodel_ReTraffic, final int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags are copied and cleared inside the lock, so a change that arrives while the
            // views are being updated sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewmodelExtimeGet = null;
        java.lang.String viewmodelUnusedTrafficGet = null;
        // Both variables are read once into locals, so the whole pass uses one view model and one
        // handler.
        com.network.naiyou.ui.fragment.me.MeFragment.ProxyClick Click = mClick;
        MeViewModel viewmodel = mViewmodel;
        java.lang.String viewmodelUsernameGet = null;
        me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelExtime = null;
        java.lang.String viewmodelModeTitleGet = null;
        me.hgj.jetpackmvvm.callback.databind.StringObservableField viewmodelModeTitle = null;
        java.lang.String viewmodelReTrafficGet = null;
        me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelUnusedTraffic = null;
        me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelReTraffic = null;
        me.hgj.jetpackmvvm.callback.livedata.StringLiveData viewmodelUsername = null;

        // 0xdf is every bit except 0x20, the click bit, so a change of the click handler alone
        // skips all view-model reads.
        if ((dirtyFlags & 0xdfL) != 0) {

            // 0xc1 = 0x80 (full bind) + 0x40 (view model) + 0x1 (extime). Each block below follows
            // the same pattern with its own field bit.
            if ((dirtyFlags & 0xc1L) != 0) {

                if (viewmodel != null) {
                    // read viewmodel.extime
                    viewmodelExtime = viewmodel.getExtime();
                }
                // Points slot 0 at the current extime object so later changes reach
                // onChangeViewmodelExtime; a null object clears the slot.
                updateLiveDataRegistration(0, viewmodelExtime);


                // A null LiveData and a LiveData with no value yet both leave viewmodelExtimeGet
                // null, and setText then shows empty text.
                if (viewmodelExtime != null) {
                    // read viewmodel.extime.getValue()
                    viewmodelExtimeGet = viewmodelExtime.getValue();
                }
            }
            if ((dirtyFlags & 0xc2L) != 0) {

                if (viewmodel != null) {
                    // read viewmodel.unusedTraffic
                    viewmodelUnusedTraffic = viewmodel.getUnusedTraffic();
                }
                updateLiveDataRegistration(1, viewmodelUnusedTraffic);


                if (viewmodelUnusedTraffic != null) {
                    // read viewmodel.unusedTraffic.getValue()
                    viewmodelUnusedTrafficGet = viewmodelUnusedTraffic.getValue();
                }
            }
            if ((dirtyFlags & 0xc4L) != 0) {

                if (viewmodel != null) {
                    // read viewmodel.username
                    viewmodelUsername = viewmodel.getUsername();
                }
                updateLiveDataRegistration(2, viewmodelUsername);


                if (viewmodelUsername != null) {
                    // read viewmodel.username.getValue()
                    viewmodelUsernameGet = viewmodelUsername.getValue();
                }
            }
            if ((dirtyFlags & 0xc8L) != 0) {

                if (viewmodel != null) {
                    // read viewmodel.mode_title
                    viewmodelModeTitle = viewmodel.getMode_title();
                }
                // Uses updateRegistration instead of the LiveData variant because mode_title is an
                // observable field.
                updateRegistration(3, viewmodelModeTitle);


                if (viewmodelModeTitle != null) {
                    // read viewmodel.mode_title.get()
                    viewmodelModeTitleGet = viewmodelModeTitle.get();
                }
            }
            if ((dirtyFlags & 0xd0L) != 0) {

                if (viewmodel != null) {
                    // read viewmodel.reTraffic
                    viewmodelReTraffic = viewmodel.getReTraffic();
                }
                updateLiveDataRegistration(4, viewmodelReTraffic);


                if (viewmodelReTraffic != null) {
                    // read viewmodel.reTraffic.getValue()
                    viewmodelReTrafficGet = viewmodelReTraffic.getValue();
                }
            }
        }
        // Listeners are attached only on the full-bind bit, that is on the first pass and after
        // any later invalidateAll. setClick does not need to reattach them because they already
        // forward to this object.
        if ((dirtyFlags & 0x80L) != 0) {
            this.appProxy.setOnClickListener(this.perAppProxyListener);
            this.layoutMode.setOnClickListener(this.vpnRouteListener);
            this.layoutResourceManager.setOnClickListener(this.resourceManagerListener);
            this.layoutRunLog.setOnClickListener(this.runLogListener);
            this.layoutLoginOut.setOnClickListener(this.loginOutListener);
            // Tapping the remaining-traffic text fires source id 1, the traffic refresh.
            this.textReTraffic.setOnClickListener(this.refreshTrafficListener);
            this.layoutBuy.setOnClickListener(this.buyListener);
            this.layoutTicket.setOnClickListener(this.ticketListener);
            this.layoutTtrul.setOnClickListener(this.ttrulListener);
            this.layoutSwoftjc.setOnClickListener(this.swoftjcListener);
            this.layoutDownload.setOnClickListener(this.downloadListener);
        }
        // Each setText runs under the same mask that read its value, so a null local here means
        // the view model or field was null, and the text is cleared.
        if ((dirtyFlags & 0xc4L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textUsername, viewmodelUsernameGet);
        }
        if ((dirtyFlags & 0xc8L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textModeTitle, viewmodelModeTitleGet);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textExtime, viewmodelExtimeGet);
        }
        if ((dirtyFlags & 0xc2L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textUnusedTraffic,
                    viewmodelUnusedTrafficGet);
        }
        if ((dirtyFlags & 0xd0L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textReTraffic, viewmodelReTrafficGet);
        }
    }

    // Listener Stub Implementations
    // callback impls
    @Override
    public final void _internalCallbackOnClick(final int sourceId, final android.view.View callbackArg_0) {
        // localize variables for thread safety
        // Click != null
        boolean ClickJavaLangObjectNull = false;
        // Click
        com.network.naiyou.ui.fragment.me.MeFragment.ProxyClick Click = mClick;

        // Click was copied from mClick once, so the null check and the call see the same object.
        // With no handler set, every tap is dropped, and a source id with no case does nothing.
        switch (sourceId) {
            case 11: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    Click.loginOut();
                }
                break;
            }
            case 9: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    Click.resourceManager();
                }
                break;
            }
            case 7: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    // Source 7 comes from the mode row, layoutMode.
                    Click.vpnRoute();
                }
                break;
            }
            case 4: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    Click.ttrul();
                }
                break;
            }
            case 2: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    Click.buy();
                }
                break;
            }
            case 10: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    Click.runLog();
                }
                break;
            }
            case 8: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    // Source 8 comes from the appProxy view held by the base class.
                    Click.PerAppProxy();
                }
                break;
            }
            case 6: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    // Source 6 comes from the download row, layoutDownload.
                    Click.swoftdownload();
                }
                break;
            }
            case 5: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    Click.swoftjc();
                }
                break;
            }
            case 3: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    Click.ticket();
                }
                break;
            }
            case 1: {
                // Click != null

                ClickJavaLangObjectNull = (Click) != (null);
                if (ClickJavaLangObjectNull) {


                    Click.refreshTraffic();
                }
                break;
            }
        }
    }
}
