// Stand-in for LoadSir (com.kingja.loadsir): lets a caller reach into a state's view (e.g. set
// an error text) through LoadService.setCallBack.
package com.kingja.loadsir.core;

import android.content.Context;
import android.view.View;

public interface Transport {
    void order(Context context, View view);
}
