/*
 * Colors or clears the status bar through the window's statusBarColor. Where the system ignores
 * that color, it instead adds a view the height of the status bar to the top of the decor view.
 * setColor and setTranslucent each hide the overlay view the other one shows, so they can be
 * called in either order. Overlay views are looked up by id and reused, so each is added at most
 * once per window. When setColor paints its own view, it also turns on fitsSystemWindows for the
 * content root.
 */
package com.network.naiyou.app.util

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.view.WindowCompat
import com.network.naiyou.R

/**
 * 状态栏着色 / 透明。
 *
 * 窗口按边到边绘制时（Android 15 起、targetSdk 35 的应用）系统不再理会 statusBarColor，
 * 这时在 DecorView 顶部垫一块状态栏高度的 View（id statusbarutil_fake_status_bar_view）来着色。
 * setTranslucent 让内容延伸到状态栏下面，并在顶部放一块半透明黑色的
 * View（id statusbarutil_translucent_view），alpha 为 0 时完全透明。
 */
object StatusBarUtil {

    /**
     * 状态栏设成 color；statusBarAlpha（0..255）越大颜色越暗，0 为原色。
     */
    fun setColor(activity: Activity, color: Int, statusBarAlpha: Int) {
        val window = activity.window
        val barColor = calculateStatusColor(color, statusBarAlpha)
        // The translucent flag must be cleared and the bar-background flag set, or statusBarColor
        // has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = barColor

        val decor = window.decorView as ViewGroup
        // A translucent cover left by setTranslucent would tint the new color.
        decor.findViewById<View>(R.id.statusbarutil_translucent_view)?.visibility = View.GONE
        if (drawsEdgeToEdge(activity)) {
            // An existing painted view is reused, so repeated calls only recolor it.
            val fake = decor.findViewById<View>(R.id.statusbarutil_fake_status_bar_view)
                ?: addTopView(activity, decor, R.id.statusbarutil_fake_status_bar_view)
            fake.setBackgroundColor(barColor)
            fake.visibility = View.VISIBLE
            // Keeps the layout below the painted bar instead of under it.
            fitContentBelowBars(activity)
        } else {
            // Below Android 15, or with a lower targetSdk, the window color is enough, so a
            // painted view left from an earlier call is hidden.
            decor.findViewById<View>(R.id.statusbarutil_fake_status_bar_view)?.visibility = View.GONE
        }
    }

    /**
     * 状态栏透明，内容铺到状态栏下面；statusBarAlpha（0..255）为顶部黑色遮罩的不透明度。
     */
    fun setTranslucent(activity: Activity, statusBarAlpha: Int) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        // This lets the layout extend under the status bar, where the cover view then lies on top
        // of the content.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val decor = window.decorView as ViewGroup
        decor.findViewById<View>(R.id.statusbarutil_fake_status_bar_view)?.visibility = View.GONE
        val cover = decor.findViewById<View>(R.id.statusbarutil_translucent_view)
            ?: addTopView(activity, decor, R.id.statusbarutil_translucent_view)
        // The alpha is clamped, so 300 gives opaque black and -5 gives a fully clear cover.
        cover.setBackgroundColor(Color.argb(statusBarAlpha.coerceIn(0, 255), 0, 0, 0))
        cover.visibility = View.VISIBLE
    }

    /** Android 15 enforces edge-to-edge for apps targeting it: statusBarColor is then ignored. */
    private fun drawsEdgeToEdge(activity: Activity): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            activity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM

    /** Adds a full-width view of the status bar's height at the top of the decor view. */
    private fun addTopView(activity: Activity, decor: ViewGroup, id: Int): View {
        val view = View(activity)
        view.id = id
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            getStatusBarHeight(activity)
        )
        params.gravity = Gravity.TOP
        // Added last to the decor's FrameLayout, the view is drawn above the content, at the top
        // edge.
        decor.addView(view, params)
        return view
    }

    private fun fitContentBelowBars(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val root = content.getChildAt(0) as? ViewGroup ?: return
        // The root is only changed when it is not set already, so repeated calls do not request
        // insets again. clipToPadding keeps children out of the inset padding.
        if (!root.fitsSystemWindows) {
            root.fitsSystemWindows = true
            root.clipToPadding = true
            root.requestApplyInsets()
        }
    }

    private fun getStatusBarHeight(activity: Activity): Int {
        val res = activity.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        // The platform dimension is used when it exists. Otherwise the height is 24 dp, which is
        // 72 px at density 3.0.
        return if (id > 0) res.getDimensionPixelSize(id) else (24 * res.displayMetrics.density).toInt()
    }

    /** Darkens color by alpha/255, as if a black layer of that opacity lay over it. */
    private fun calculateStatusColor(color: Int, alpha: Int): Int {
        if (alpha <= 0) return color
        // With red 200 and alpha 51, keep is 1 - 0.2 = 0.8, and 200 × 0.8 + 0.5 = 160.5, which
        // truncates to 160. The result is always fully opaque.
        val keep = 1 - alpha.coerceAtMost(255) / 255f
        val red = (Color.red(color) * keep + 0.5).toInt()
        val green = (Color.green(color) * keep + 0.5).toInt()
        val blue = (Color.blue(color) * keep + 0.5).toInt()
        return Color.argb(255, red, green, blue)
    }
}
