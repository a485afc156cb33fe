// Stand-in for CheckVersionLib (com.allenliu.versionchecklib.v2): called when the user gives up
// the update (cancels a dialog or the download, or the download fails without a retry dialog).
package com.allenliu.versionchecklib.v2.callback;

public interface OnCancelListener {
    void onCancel();
}
