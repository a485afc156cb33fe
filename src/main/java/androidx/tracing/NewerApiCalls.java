package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.color.view.ObservableSeekBar;

import java.util.Map;

/**
 * Each method forwards one framework call that older Android releases lack; callers must check the
 * device SDK level first, or the missing method or class fails at runtime.
 */
public final class NewerApiCalls {
    public static WindowInsets m(DrawerLayout drawerLayout) {
        // Null while the drawer is not attached to a window.
        return drawerLayout.getRootWindowInsets();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m(EditorInfo editorInfo, String[] strArr) {
        // Stores the caller's array itself, so later edits to it show through.
        editorInfo.contentMimeTypes = strArr;
    }

    public static void m(RecyclerView recyclerView, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        recyclerView.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }

    public static void m(ObservableSeekBar observableSeekBar, int i, boolean z) {
        // The flag asks for animated movement to the new progress.
        observableSeekBar.setProgress(i, z);
    }
}
