/*
 * Draws a home-screen switch widget whose background shows whether the V2Ray service is running,
 * and turns taps on it into starting or stopping that service. A tap sends a broadcast back to
 * this same provider, where onReceive reads V2RayServiceManager.isRunning and toggles the service.
 * The widget's colour is redrawn by updateWidgetBackground, either on a system update or when an
 * activity broadcast carries a status code in its "key" extra.
 */
package com.network.naiyou.app.receiver

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import com.network.naiyou.R
import com.network.naiyou.app.util.MessageUtil
import com.network.naiyou.app.util.Utils
import com.network.naiyou.bg.V2RayServiceManager

class WidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        val isRunning = V2RayServiceManager.isRunning
        updateWidgetBackground(context, appWidgetManager, appWidgetIds, isRunning)
    }

    /**
     * Builds one RemoteViews, sets both the click action and the background on it, and pushes that
     * same view to every id in appWidgetIds; an empty array updates nothing.
     */
    private fun updateWidgetBackground(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
        isRunning: Boolean,
    ) {
        val views = RemoteViews(context.packageName, R.layout.widget_switch)
        val onClick = Intent(context, WidgetProvider::class.java)
        onClick.action = "com.work.naiyou.action.widget.click"
        // Using R.id.layout_switch as the request code with FLAG_UPDATE_CURRENT means each redraw
        // reuses and refreshes the same PendingIntent instead of adding new ones; FLAG_IMMUTABLE
        // is added only on API 23 and above, where the flag exists.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            R.id.layout_switch,
            onClick,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.layout_switch, pendingIntent)

        // A running service gets the theme-coloured rounded background and a stopped one gets the
        // grey one, both applied through a reflective setBackgroundResource call on the layout.
        if (isRunning) {
            views.setInt(
                R.id.layout_switch,
                "setBackgroundResource",
                R.drawable.ic_rounded_corner_theme
            )
        } else {
            views.setInt(R.id.layout_switch, "setBackgroundResource", R.drawable.ic_rounded_corner_grey)
        }
        for (widgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call comes first, so standard widget broadcasts are still routed to
        // onUpdate before the custom actions below are checked.
        super.onReceive(context, intent)
        intent.let {
            if ("com.work.naiyou.action.widget.click" == it.action) {
                val isRunning = V2RayServiceManager.isRunning
                // Whether a tap starts or stops the service depends on the live state read at tap
                // time, not on the colour the widget is showing.
                if (isRunning) {
                    Utils.stopVService(context)
                } else {

                    Utils.startVServiceFromToggle(context)
                }
            } else if (MessageUtil.ACTION_ACTIVITY == it.action) {
                val appWidgetManager = AppWidgetManager.getInstance(context)

                appWidgetManager?.let { manager ->
                    // 接收Activity传过来的key
                    val value = intent.getIntExtra("key", 0)
                    var isRunning: Boolean
                    // Codes 11 and 31 paint the widget as running, and 12, 41 and 32 paint it as
                    // stopped; any other value, including the default 0 when the extra is missing,
                    // returns from the let block without redrawing.
                    when (value) {
                        11, 31 -> {
                            isRunning = true
                        }

                        12, 41,
                        32 -> {
                            isRunning = false
                        }

                        else -> return@let
                    }
                    // Fetches the ids of every placed instance of this provider, so all copies of
                    // the widget show the same state.
                    val appWidgetIds = manager.getAppWidgetIds(
                        ComponentName(
                            context,
                            WidgetProvider::class.java
                        )
                    )
                    updateWidgetBackground(context, manager, appWidgetIds, isRunning)
                }


            }

        }
    }
}
