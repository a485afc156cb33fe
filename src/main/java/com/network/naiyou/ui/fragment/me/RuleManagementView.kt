/*
 * Shows the managed routing rules as a list that the user can reorder by dragging a handle, delete
 * by swiping left or through an accessibility action, and add or edit in a dialog form. The
 * settings snapshot is loaded once, and `layout` holds the current RuleLayout. `refresh` rebuilds
 * `rules` from `KernelConfigRenderer.managedRules` using that layout. Every change goes through
 * `persist`, which saves first and only then swaps `layout` and calls `changed`. Long-press drag
 * is off, so drags start from a custom touch listener, and the `moved` flag links `onMove` to
 * `onSelectedChanged` so the order is saved once per drag.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.network.naiyou.R
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.Utils
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.velo.ManagedRule
import com.network.naiyou.bg.kernel.velo.RuleLayout
import com.network.naiyou.bg.kernel.velo.SavedRule
import com.network.naiyou.bg.kernel.velo.VeloConfRenderer
import com.network.naiyou.bg.kernel.velo.VeloSettings
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max

/**
 * `display` may be null, in which case only the built-in targets are offered. `changed` runs after
 * each successful save, and `showConfig` is bound to the second action button.
 */
class RuleManagementView(context: Context, private val display: KernelConfigRenderer.Result?, private val changed: () -> Unit, showConfig: () -> Unit) :
    LinearLayout(context) {

    /**
     * Only `ruleLayout` is overridden, through `layout`. Every other setting stays as loaded when
     * the view was built.
     */
    private val snapshot = VeloSettings.load()
    /**
     * Replaced only after `VeloSettings.saveRuleLayout` succeeds, so it always matches what was
     * last stored.
     */
    private var layout = snapshot.ruleLayout
    /**
     * Rows currently shown. `refresh` rebuilds this list, and `onMove` changes it in place while a
     * drag is in progress.
     */
    private val rules = mutableListOf<ManagedRule>()
    private val ruleAdapter = RulesAdapter()
    /**
     * Set by each successful `onMove`, then cleared when the drag goes idle, where it triggers a
     * single save.
     */
    private var moved = false
    /**
     * Assigned inside `init`. The touch listener reads it to start drags.
     */
    val helper: ItemTouchHelper

    inner class RuleHolder(val row: LinearLayout, val title: TextView, val detail: TextView, val handle: TextView) :
        RecyclerView.ViewHolder(row)

    private inner class RulesAdapter : RecyclerView.Adapter<RuleHolder>() {
        override fun getItemCount() = rules.size
        /**
         * Builds the row in code: a two-line text column takes the free width, with a fixed 48dp
         * handle square at the end.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleHolder {
            val row = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(4), dp(8), dp(4))
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
                )
                minimumHeight = dp(60)
            }
            val text = LinearLayout(context).apply { orientation = VERTICAL }
            val title = TextView(context).apply {
                textSize = 15f
                setTextColor(0xFF182331.toInt())
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }
            val detail = TextView(context).apply {
                textSize = 12f
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }
            text.addView(title)
            text.addView(detail)
            row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val handle = TextView(context).apply {
                this.text = ""
                textSize = 20f
                gravity = Gravity.CENTER
                setTextColor(0xFF68788B.toInt())
            }
            row.addView(handle, LinearLayout.LayoutParams(dp(48), dp(48)))
            return RuleHolder(row, title, detail, handle)
        }

        override fun onBindViewHolder(h: RuleHolder, position: Int) {
            val rule = rules[position]
            // Uses the effective line when there is one. When `effective` is null, the stored line
            // is shown and the detail text gets a note that the policy is no longer valid.
            val parts = (rule.effective ?: rule.line).split(',')
            val option = parts.lastIndex - if (parts.last().trim().equals("no-resolve", true)) 1 else 0
            // Joining with commas restores commas that belong to the match, as in AND/OR
            // expressions. `coerceAtLeast(1)` keeps the sublist range valid when the line has a
            // single part.
            val match = parts.subList(1, option.coerceAtLeast(1)).joinToString(",").trim()
            val target = parts[option].trim().trim('"')
            h.title.text = when {
                rule.final -> ""
                parts.first() == "RULE-SET" && "://" in match -> match.substringAfterLast('/').substringBefore('?')
                    .removeSuffix(".list")

                else -> match
            }
            h.detail.text = parts.first() + "," + target + if (rule.effective == null) "（策略已失效）" else ""
            // A hidden handle also blocks dragging, because the touch listener only accepts a
            // handle that is visible.
            h.handle.visibility = if (rule.final) INVISIBLE else VISIBLE
            h.handle.contentDescription = "" + h.title.text
            // Gives screen-reader users the same delete confirmation that a swipe opens.
            ViewCompat.replaceAccessibilityAction(
                h.row,
                AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_DISMISS,
                "",
            ) { _, _ -> confirmDelete(rule, h.title.text); true }
            h.row.setOnClickListener { edit(rule) }
        }
    }

    init {
        // Stacks the action row, a header text and the rule list. The list gets weight 1, so it
        // takes the remaining height.
        orientation = VERTICAL
        LinearLayout(context).apply {
            setPadding(dp(10), dp(6), dp(10), 0)
            addAction(context, "添加规则") { edit(null) }
            addAction(context, "查看规则配置", showConfig)
            this@RuleManagementView.addView(this)
        }
        TextView(context).apply {
            text = ""
            textSize = 13f
            setPadding(dp(16), dp(10), dp(16), dp(10))
        }.also { addView(it) }
        RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = ruleAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }.also { list ->
            addView(list, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
            // Rows can be dragged up or down and swiped only to the left.
            helper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT,
            ) {
                private val swipeLabel = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textAlign = Paint.Align.RIGHT
                    // Uses `scaledDensity` so the label follows the user's font scale.
                    textSize = resources.displayMetrics.scaledDensity * 14f
                }

                // The final rule stays at the bottom and cannot be dragged.
                override fun getDragDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
                    if (rules.getOrNull(viewHolder.adapterPosition)?.final == false) {
                        super.getDragDirs(recyclerView, viewHolder)
                    } else {
                        0
                    }

                override fun isLongPressDragEnabled() = false
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean,
                ) {
                    // During a leftward swipe `dX` is negative, so the clip covers only the strip
                    // revealed between `right + dX` and the right edge.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
                        val item = viewHolder.itemView
                        c.save()
                        c.clipRect(item.right + dX, item.top.toFloat(), item.right.toFloat(), item.bottom.toFloat())
                        c.drawColor(0xFFBB3030.toInt())
                        // `ascent` is negative, so this baseline centres the label vertically
                        // within the row.
                        val baseline = (item.top + item.bottom - swipeLabel.ascent() - swipeLabel.descent()) / 2f
                        c.drawText("", item.right - dp(16).toFloat(), baseline, swipeLabel)
                        c.restore()
                    }
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder,
                ): Boolean {
                    val from = viewHolder.adapterPosition
                    val to = target.adapterPosition
                    // Rejects stale positions (such as NO_POSITION) and any move onto the final
                    // rule, which keeps that rule last.
                    if (from !in rules.indices || to !in rules.indices || rules[to].final) return false
                    // Removing and then inserting shifts the rows in between by one, which matches
                    // what `notifyItemMoved` animates.
                    rules.add(to, rules.removeAt(from))
                    ruleAdapter.notifyItemMoved(from, to)
                    moved = true
                    return true
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                    val position = viewHolder.adapterPosition
                    val rule = rules.getOrNull(position) ?: return
                    val title = (viewHolder as RuleHolder).title.text
                    // Snaps the swiped row back into place. The rule is only removed if the dialog
                    // is confirmed and the save succeeds.
                    ruleAdapter.notifyItemChanged(position)
                    confirmDelete(rule, title)
                }

                // Saves the new order once a drag has ended.
                override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                    super.onSelectedChanged(viewHolder, actionState)
                    if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && moved) {
                        moved = false
                        // Stores the ids of the non-final rules in their on-screen order. The
                        // final rule is not part of the order.
                        persist(layout.reordered(rules.filterNot { it.final }.map { it.id }))
                    }
                }
            })
            // Starts a drag when the handle is pressed and moved vertically;
            // a rightward horizontal move is intercepted by the list.
            list.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                // Minimum travel before a move counts as a gesture.
                private val slop = ViewConfiguration.get(context).scaledTouchSlop
                private var startX = 0f
                private var startY = 0f
                // Row whose handle received the ACTION_DOWN, or null if the press started
                // elsewhere.
                private var handle: RuleHolder? = null

                override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                    when (e.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            startX = e.x
                            startY = e.y
                            // Converts `e.x` into row coordinates so it can be compared with the
                            // handle's left and right bounds.
                            handle = rv.findChildViewUnder(e.x, e.y)
                                ?.let { rv.getChildViewHolder(it) as? RuleHolder }
                                ?.takeIf { it.handle.visibility == VISIBLE && e.x - it.row.x in it.handle.left.toFloat()..it.handle.right.toFloat() }
                        }

                        MotionEvent.ACTION_MOVE -> {
                            val dx = abs(e.x - startX)
                            val dy = abs(e.y - startY)
                            // This listener is added before the helper attaches, so it is asked
                            // first. Returning true claims the rest of the gesture before the rows
                            // or the swipe handling can act on it.
                            if (e.x - startX > slop && dx > dy) {
                                handle = null
                                return true
                            }
                            // A vertical move past the slop that started on the handle begins the
                            // drag in code, since long-press drag is disabled.
                            if (dy > slop && dy > dx) handle?.let {
                                helper.startDrag(
                                    it
                                )
                            }
                            // Any move past the slop clears the handle, so one gesture starts at
                            // most one drag.
                            if (max(dx, dy) > slop) handle = null
                        }

                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handle = null
                    }
                    return false
                }
            })
            // Attaches the helper after the touch listener above has been added.
            helper.attachToRecyclerView(list)
        }
        // Fills the list once the views are in place.
        refresh()
    }

    private fun LinearLayout.addAction(context: Context, textValue: String, click: () -> Unit) {
        TextView(context).apply {
            text = textValue
            gravity = Gravity.CENTER
            setTextColor(0xFF126CF4.toInt())
            isFocusable = true
            setBackgroundResource(R.drawable.proxy_soft)
            setOnClickListener { click() }
        }.also {
            addView(it, LinearLayout.LayoutParams(0, dp(44), 1f).apply { setMargins(dp(4), 0, dp(4), 0) })
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 5dp at density 1.5 gives 7.5 + 0.5, which is 8.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun refresh() {
        rules.clear()
        // Passes the current `layout` rather than the snapshot's own one, so saved edits show up
        // without reloading the settings.
        rules += KernelConfigRenderer.managedRules(display, snapshot.copy(ruleLayout = layout))
        ruleAdapter.notifyDataSetChanged()
    }

    /**
     * On failure it shows a toast, leaves `layout` unchanged and posts a refresh that undoes any
     * optimistic change on screen, such as a drag reorder. Returning false tells callers to skip
     * their own refresh or dismiss.
     */
    private fun persist(next: RuleLayout): Boolean {
        if (!VeloSettings.saveRuleLayout(next)) {
            context.toast("保存失败")
            post { refresh() }
            return false
        }
        layout = next
        changed()
        return true
    }

    /**
     * The list is refreshed only after `layout.delete` has been saved. Cancelling leaves
     * everything unchanged.
     */
    private fun confirmDelete(rule: ManagedRule, title: CharSequence) {
        AlertDialog.Builder(context).setTitle(title)
            .setMessage(if (rule.final) "" else "删除这条规则？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                if (persist(layout.delete(rule))) refresh()
            }.show()
    }

    /**
     * A final rule can only stay FINAL, and an existing normal rule can pick any standard type. A
     * new rule is offered FINAL only when no final rule exists, which prevents a second one.
     */
    private fun edit(rule: ManagedRule?) {
        val types = when {
            rule?.final == true -> listOf("FINAL")
            rule != null -> VeloSettings.RULE_TYPES.toList()
            rules.none { it.final } -> VeloSettings.RULE_TYPES.toList() + "FINAL"
            else -> VeloSettings.RULE_TYPES.toList()
        }
        val form = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        // Parsed like the row binding but with trimmed parts. For "DOMAIN-SUFFIX,a.com,PROXY",
        // `oldTarget` is 2 and the match field is prefilled with "a.com".
        val old = rule?.line?.split(',')?.map { it.trim() }.orEmpty()
        val hasRouteOption =
            old.lastOrNull()?.equals("no-resolve", ignoreCase = true) == true
        val oldTarget = old.lastIndex - if (hasRouteOption) 1 else 0
        val type = editPicker(form, "", types, old.firstOrNull() ?: "DOMAIN-SUFFIX")
        val match = EditText(context).apply {
            setSingleLine()
            contentDescription = ""
            hint = "例如 example.com"
            // `oldTarget` greater than 1 means there is a match segment between the type and the
            // target.
            if (oldTarget > 1) setText(old.subList(1, oldTarget).joinToString(","))
        }
        form.addView(match)
        // Built-in targets first, then display groups and proxy names, with duplicates removed.
        val routeTargets = (listOf("PROXY", "DIRECT", "REJECT") +
                display?.displayGroups.orEmpty() +
                display?.proxies.orEmpty().map { it.name })
            .distinct()
        // The default group name maps back to PROXY, and a missing target also defaults to PROXY.
        val selectedTarget = old.getOrNull(oldTarget)?.trim('"')
            ?.takeUnless { it == (display?.defaultGroup ?: "") }
            ?: "PROXY"
        // A target that is no longer available is appended so the spinner can show it. Saving
        // still rejects it, because the check uses `routeTargets`.
        val effectiveTargets =
            if (selectedTarget in routeTargets) routeTargets else routeTargets + selectedTarget
        val targetLabels = effectiveTargets.map {
            when {
                it == "PROXY" -> "默认策略组"
                it == "DIRECT" -> "直连"
                it == "REJECT" -> "拒绝"
                it == selectedTarget && selectedTarget !in routeTargets -> it + ""
                else -> it
            }
        }
        val target = editPicker(
            form,
            "",
            targetLabels,
            targetLabels[effectiveTargets.indexOf(selectedTarget)]
        )
        val noResolve = CheckBox(context).apply {
            text = "跳过 DNS 解析（no-resolve）"
            isChecked = hasRouteOption
        }
        form.addView(noResolve)
        type.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long,
            ) {
                val selected = types[position]
                match.visibility = if (selected == "FINAL") View.GONE else View.VISIBLE
                // Also shown when the original rule had no-resolve and its type is unchanged, so
                // an existing option is not hidden.
                noResolve.visibility =
                    if (selected in listOf("IP-CIDR", "IP-CIDR6", "GEOIP", "RULE-SET") || hasRouteOption && selected == old.firstOrNull()) View.VISIBLE else View.GONE
                match.hint = when (selected) {
                    "AND", "OR", "NOT" -> "((DOMAIN,example.com),(DEST-PORT,443))"
                    "DEST-PORT", "DST-PORT" -> "443 或 8000-9000"
                    "GEOIP" -> "CN"
                    "IP-CIDR" -> "192.168.0.0/16"
                    "IP-CIDR6" -> "2001:db8::/32"
                    "RULE-SET" -> "https://example.com/rules.list"
                    "SUBNET" -> "SSID:Home"
                    "SRC-IP" -> "192.168.1.10/32"
                    else -> "例如 example.com"
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        })
        // The positive button's listener is replaced after `show()`, so a validation error keeps
        // the dialog open. `getButton` needs the dialog to be shown first.
        lateinit var dialog: AlertDialog
        dialog = AlertDialog.Builder(context).setTitle(if (rule == null) "添加规则" else "编辑规则")
            .setView(ScrollView(context).apply { addView(form) })
            .setNegativeButton("取消", null).setPositiveButton("保存", null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val selected = types[type.selectedItemPosition]
            val value = match.text.toString().trim()
            val targetValue = effectiveTargets[target.selectedItemPosition]
            val quotedTarget = VeloConfRenderer.quote(targetValue)
            // For DOMAIN-REGEX with a comma, existing surrounding quotes are removed before one
            // pair is added, so quotes are never doubled. no-resolve is appended only when the
            // checkbox is both visible and checked.
            val finalLine = if (selected == "FINAL") "FINAL,$quotedTarget" else {
                "$selected,${
                    if (selected == "DOMAIN-REGEX" && ',' in value) {
                        "\"" + value.removeSurrounding("\"") + "\""
                    } else value
                },$quotedTarget" + if (noResolve.visibility == View.VISIBLE && noResolve.isChecked) ",no-resolve" else ""
            }
            // Checked in order: target availability first, then FINAL skips the match checks, then
            // forbidden characters, commas (allowed only for AND/OR/NOT/DOMAIN-REGEX), the
            // per-type formats, and finally `checkRules` on the whole line. Any error is shown on
            // the match field.
            val error = when {
                targetValue !in routeTargets -> "请选择可用策略"
                selected == "FINAL" -> null
                value.isBlank() || value.any { it.isISOControl() || it == '#' || it == ';' } -> "请填写有效的匹配内容"
                ',' in value && selected !in setOf("AND", "OR", "NOT", "DOMAIN-REGEX") -> "匹配内容不能包含逗号"
                selected == "IP-CIDR" -> VeloSettings.checkCidr4(value)
                // "fd19::1/64" passes. "fd19::1" has no '/', so the prefix is read from an empty
                // string, parses to null and the rule is rejected.
                selected == "IP-CIDR6" && (value.substringAfter('/', "").toIntOrNull()?.takeIf { it in 0..128 } == null ||
                        ':' !in value.substringBefore('/') ||
                        !Utils.isIpAddress(value.substringBefore('/'))) -> "格式应为 IPv6 地址/前缀, 如 fd19::1/64"
                selected == "GEOIP" && !value.matches(Regex("[A-Za-z]{2}")) -> "请输入两位国家或地区代码"
                // Each item must be a port or a range from low to high. "8000-9000" passes,
                // "9000-8000" fails because the end is below the start, and "443" passes because
                // it is used as both start and end.
                selected in listOf("DST-PORT", "DEST-PORT") && value.split(*charArrayOf()).any {
                    val parts = it.split('-')
                    val start = parts.firstOrNull()?.toIntOrNull()
                    val end = parts.lastOrNull()?.toIntOrNull()
                    parts.size > 2 || start == null || end == null || start !in 1..65535 || end !in start..65535
                } -> "请输入 1 到 65535 的端口或端口范围"

                else -> VeloSettings.checkRules(finalLine)
            }
            if (error != null) {
                match.error = error
                return@setOnClickListener
            }
            // A new normal rule is put at the front of both `custom` and `order`, so it is listed
            // first. A new FINAL goes through `update` with a ManagedRule whose id is "final".
            val next = when {
                rule != null -> layout.update(rule, finalLine)
                selected == "FINAL" -> layout.update(ManagedRule("final", finalLine, finalLine), finalLine)
                else -> {
                    val saved = SavedRule(UUID.randomUUID().toString(), finalLine)
                    layout.copy(
                        custom = listOf(saved) + layout.custom,
                        order = listOf(saved.id) + layout.order,
                    )
                }
            }
            // The dialog closes only after the save succeeds. Otherwise `persist` has already
            // shown the failure toast.
            if (persist(next)) {
                refresh()
                dialog.dismiss()
            }
        }
    }

    /**
     * Adds a label and a full-width spinner to `layout`. A `selected` value not found in `values`
     * falls back to the first entry, and the spinner is returned.
     */
    private fun editPicker(layout: LinearLayout, label: String, values: List<String>, selected: String) =
        TextView(context).apply {
            text = label
            textSize = 13f
            layout.addView(this)
        }.run {
            Spinner(context).apply {
                contentDescription = label
                adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values)
                this.setSelection(values.indexOf(selected).coerceAtLeast(0))
                layout.addView(this, LinearLayout.LayoutParams(-1, dp(48)))
            }
        }
}
