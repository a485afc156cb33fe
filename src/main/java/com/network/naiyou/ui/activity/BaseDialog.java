/*
 * Builds a themed dialog whose content is set at construction and which outside touches don't
 * cancel.
 */
package com.network.naiyou.ui.activity;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {
    public BaseDialog( Context context, int theme, int layoutId) {
        super( context, theme);
        setContentView(layoutId);
        setCanceledOnTouchOutside(false);
    }
}
