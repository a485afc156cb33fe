/*
 * RecyclerView adapter that lists app entries and toggles each entry's package name in a mutable
 * set when its row is tapped. onBindViewHolder fills the holder's four views from apps and checks
 * the box from set membership. The click handler flips membership, then asks for that one row to
 * be rebound. The set is the only state the adapter changes; it never modifies apps.
 */
package com.network.naiyou.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.network.naiyou.R
import com.network.naiyou.app.util.AppInfo

/**
 * 分应用代理的应用列表：图标、名称、包名与勾选框，点一行切换该应用是否在 [blacklist] 里。
 *
 * [blacklist] 是传入集合的副本（null 时为空），页面离开时把它存为 pref_per_app_proxy_set；
 * 搜索时页面用新的 [apps] 和这份集合再建一个适配器，已选的应用因此保留。
 */
class PerAppProxyAdapter(val apps: List<AppInfo>, blacklist: Set<String>?) :
    RecyclerView.Adapter<PerAppProxyAdapter.AppViewHolder>() {

    /**
     * A copy, so later edits to the caller's set don't reach this one, and the reverse holds too.
     */
    val blacklist: HashSet<String> = if (blacklist == null) HashSet() else HashSet(blacklist)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_recycler_bypass_list, parent, false)
        return AppViewHolder(view)
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        val app = apps[position]
        holder.icon.setImageDrawable(app.appIcon)
        holder.name.text = app.appName
        holder.packageName.text = app.packageName
        holder.checkBox.isChecked = blacklist.contains(app.packageName)
        holder.itemView.setOnClickListener {
            // The position is read at click time; rows may have moved since this bind.
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            val packageName = apps[pos].packageName
            // remove returns false when the package was absent, so this one line unchecks a
            // checked app or checks an unchecked one. Two taps on the same row leave the set as it
            // was.
            if (!blacklist.remove(packageName)) blacklist.add(packageName)
            notifyItemChanged(pos)
        }
    }

    override fun getItemCount(): Int = apps.size

    class AppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val name: TextView = itemView.findViewById(R.id.name)
        val packageName: TextView = itemView.findViewById(R.id.package_name)
        val checkBox: CheckBox = itemView.findViewById(R.id.check_box)
    }
}
