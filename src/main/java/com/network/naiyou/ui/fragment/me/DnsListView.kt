/*
 * Shows either the DNS upstream groups or the DNS routing rules of a DnsRouting value as a list
 * under an add button, and edits them through dialogs. Every change builds a new DnsRouting copy
 * and passes it to the save callback; the in-memory dns is replaced only when save returns true.
 * Rule reordering uses an ItemTouchHelper: onMove reorders dns locally and snapshots the pre-drag
 * value in beforeDrag, then onSelectedChanged saves once when the gesture ends and restores the
 * snapshot if saving fails. Swiping a row left in either mode opens the delete confirmation.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Context
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.network.naiyou.R
import com.network.naiyou.app.extension.toast
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.velo.DnsGroup
import com.network.naiyou.bg.kernel.velo.DnsRouting
import com.network.naiyou.bg.kernel.velo.DnsRule
import com.network.naiyou.bg.kernel.velo.VeloConfRenderer
import com.network.naiyou.bg.kernel.velo.VeloSettings

/** DNS 上游组或分流规则列表：可新增、编辑、删除，规则可拖动排序。 */
class DnsListView(
    context: Context,
    private val showGroups: Boolean,          // true = 上游组，false = 分流规则
    display: KernelConfigRenderer.Result?,
    private val save: (DnsRouting) -> Boolean,
) : LinearLayout(context) {

    /**
     * Loaded once at construction and then only replaced as a whole, by a copy; the adapter, drag
     * callback and forms all read it, so it must stay in step with what the list shows.
     */
    private var dns = VeloSettings.loadDns()
    /**
     * Outbound names offered in the group form; empty when no render result is given.
     */
    private val policies = display?.displayGroups ?: emptyList()
    /**
     * RULE-SET candidates, in order: "LAN", the known rule-set keys, then names derived from
     * managed rules with a non-null effective value; distinct keeps the first occurrence of each
     * name.
     */
    private val ruleSets = (listOf("LAN") + VeloConfRenderer.dnsRuleSets.keys +
        KernelConfigRenderer.managedRules(display, VeloSettings.load()).mapNotNull { it.effective?.let(VeloConfRenderer::ruleSetName) }).distinct()
    private val adapter = Rows()
    /**
     * Assigned in init; the drag handles' touch listeners call startDrag on it.
     */
    private val drag: ItemTouchHelper
    private var beforeDrag: DnsRouting? = null  // 拖动开始前的数据快照；松手再落库

    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(6), dp(12), 0)

        addView(TextView(context).apply {
            text = if (showGroups) "＋ 添加 DNS 组" else "＋ 添加 DNS 规则"
            gravity = Gravity.CENTER
            setTextColor(0xFF126CF4.toInt())
            setBackgroundResource(R.drawable.proxy_soft)
            isFocusable = true
            setOnClickListener { edit(null) }
        }, LayoutParams(MATCH_PARENT, dp(44)))

        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            adapter = this@DnsListView.adapter
        }
        // Zero height with weight 1 makes the list fill the space left under the add button.
        addView(list, LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(10) })

        // The overridden getMovementFlags below decides the directions, so the flags passed to
        // SimpleCallback are not what governs dragging.
        drag = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // FINAL 规则不可拖动；组模式根本不能拖，只能左滑删除。
            override fun getMovementFlags(rv: RecyclerView, holder: RecyclerView.ViewHolder): Int {
                // getOrNull covers NO_POSITION (-1); in group mode the position is not a rule
                // index, but canDrag is false anyway.
                val rule = dns.rules.getOrNull(holder.adapterPosition)
                val canDrag = !showGroups && rule != null && rule.type != "FINAL"
                return makeMovementFlags(
                    if (canDrag) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0,
                    ItemTouchHelper.LEFT,
                )
            }

            // 只在拖动过程中交换数据并 notifyItemMoved——真实项位移由 RecyclerView 内建动画处理。
            override fun onMove(rv: RecyclerView, source: RecyclerView.ViewHolder, dest: RecyclerView.ViewHolder): Boolean {
                val from = source.adapterPosition
                val to = dest.adapterPosition
                // Dropping onto the FINAL row is refused, so FINAL is never displaced from its
                // place.
                if (showGroups || from < 0 || from >= dns.rules.size ||
                    to < 0 || to >= dns.rules.size || dns.rules[to].type == "FINAL") return false
                if (beforeDrag == null) beforeDrag = dns                // 首次移动前快照，松手用
                // Moves one item; e.g. from 0 to 2 in [A,B,C,FINAL] removes A giving [B,C,FINAL],
                // then inserts it at 2 giving [B,C,A,FINAL].
                dns = dns.copy(rules = dns.rules.toMutableList().apply { add(to, removeAt(from)) })
                adapter.notifyItemMoved(from, to)
                return true
            }

            // 手势结束在这里统一落库（一次提交），而不是每个 onMove；保存失败则恢复快照。
            override fun onSelectedChanged(holder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(holder, actionState)
                // Swipes also end here, but beforeDrag is null for them, so only a finished drag
                // saves.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) return
                val snapshot = beforeDrag ?: return
                beforeDrag = null
                // Calls save directly instead of commit because the adapter already shows the new
                // order.
                if (!save(dns)) {
                    dns = snapshot
                    post { adapter.notifyDataSetChanged() }   // 不在 RecyclerView 计算布局中途 notify
                }
            }

            // 不用系统 Dismiss 动画：先复位项，再走确认弹窗；取消时必须回到原位。
            override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return
                // Redraws the swiped row back in place, so a cancelled delete needs no further
                // work.
                adapter.notifyItemChanged(position)
                confirmDelete(position)
            }

            // Dragging starts only from the handle's touch listener in onBindViewHolder.
            override fun isLongPressDragEnabled() = false
        }).also { it.attachToRecyclerView(list) }
    }

    private class Holder(
        val row: LinearLayout, val title: TextView, val sub: TextView,
        val target: TextView, val handle: TextView,
    ) : RecyclerView.ViewHolder(row)

    private inner class Rows : RecyclerView.Adapter<Holder>() {
        /**
         * Must count the same list that onBindViewHolder indexes for the current mode.
         */
        override fun getItemCount() = if (showGroups) dns.groups.size else dns.rules.size

        override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
            val row = LinearLayout(this@DnsListView.context).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56)
                setPadding(dp(12), dp(5), dp(4), dp(5))
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                setBackgroundResource(R.drawable.proxy_field)
            }
            fun text(size: Float) = TextView(this@DnsListView.context).apply {
                textSize = size; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }
            val title = text(15f).apply { setTextColor(0xFF182331.toInt()) }
            val sub = text(12f)
            row.addView(LinearLayout(this@DnsListView.context).apply {
                orientation = VERTICAL; addView(title); addView(sub)
            }, LayoutParams(0, WRAP_CONTENT, 1f))
            // Caps the target label at a third of the screen width so long names are ellipsized
            // instead of squeezing the title.
            val target = text(14f).apply { maxWidth = resources.displayMetrics.widthPixels / 3; setTextColor(0xFF126CF4.toInt()) }
            row.addView(target)
            val handle = text(19f).apply {
                this.text = "☰"; gravity = Gravity.CENTER
            }
            row.addView(handle, LayoutParams(dp(44), dp(48)))
            return Holder(row, title, sub, target, handle)
        }

        override fun onBindViewHolder(h: Holder, p: Int) {
            if (showGroups) {
                val g = dns.groups[p]
                h.title.text = g.name
                h.sub.text = g.servers
                // null outbound is labelled as the default policy group, an empty string as
                // direct, anything else by its name.
                h.target.text = when (val o = g.outbound) { null -> "默认策略组"; "" -> "直连"; else -> o }
                h.handle.visibility = View.GONE
            } else {
                val r = dns.rules[p]
                // FINAL rows show their type as the title and hide the subtitle.
                h.title.text = if (r.type == "FINAL") "FINAL" else r.value
                h.sub.text = r.type
                h.sub.visibility = if (r.type == "FINAL") View.GONE else View.VISIBLE
                h.target.text = r.target
                // INVISIBLE rather than GONE keeps the handle's space, so FINAL's target lines up
                // with the other rows.
                h.handle.visibility = if (r.type == "FINAL") View.INVISIBLE else View.VISIBLE
                h.handle.contentDescription = "拖动排序 ${r.value}"
                // Set again on each bind because holders are reused; returning true consumes the
                // touch so it does not also trigger the row click.
                h.handle.setOnTouchListener { _, event ->
                    if (event.actionMasked == MotionEvent.ACTION_DOWN) drag.startDrag(h)
                    true
                }
            }
            // Skips clicks whose position is -1, e.g. while the list is being updated.
            h.row.setOnClickListener { h.adapterPosition.takeIf { it >= 0 }?.let(::edit) }
        }
    }

    // save 成功后才替换内存数据并刷新列表。
    private fun commit(next: DnsRouting): Boolean {
        // Saving first means a failed save leaves dns and the list untouched.
        if (!save(next)) return false
        dns = next
        adapter.notifyDataSetChanged()
        return true
    }

    // 删除上游组前必须确认无规则引用；取消时 adapter 已复位，不能改任何数据。
    private fun confirmDelete(index: Int, done: () -> Unit = {}) {
        // The name is used for the prompt and, in group mode, for the reference check below.
        val name = if (showGroups) dns.groups[index].name else dns.rules[index].line()
        // Blocks deleting a group any rule targets; it returns without calling done, so an open
        // edit dialog stays open.
        if (showGroups && dns.rules.any { it.target == name }) {
            toast(context, "请先更改使用「$name」的 DNS 规则")
            return
        }
        AlertDialog.Builder(context).setMessage("删除「$name」？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                val next = if (showGroups) dns.copy(groups = dns.groups.filterIndexed { i, _ -> i != index })
                else dns.copy(rules = dns.rules.filterIndexed { i, _ -> i != index })
                // done runs only after a successful commit, so the edit dialog closes only when
                // the deletion was saved.
                if (commit(next)) done()
            }.show()
    }

    // index == null 走新增、非 null 走编辑同一套界面；编辑态才多一个"删除"钮。
    // 校验失败就在字段上标错，不关弹窗。
    private fun edit(index: Int?) {
        val form = LinearLayout(context).apply {
            orientation = VERTICAL; setPadding(dp(20), dp(8), dp(20), dp(4))
        }
        val build: () -> DnsRouting?
        if (showGroups) {
            val group = index?.let(dns.groups::get) ?: DnsGroup("", "")
            val name = editField(form, "组名", group.name, "foreign")
            val servers = editField(form, "DNS 上游", group.servers, "https://dns.google/dns-query")
            // Choices are direct (""), default (null), the policies, then the group's current
            // outbound, so a value missing from policies stays selectable; e.g. policies [P1] and
            // outbound P2 give ["", null, P1, P2].
            val outbounds = (listOf("", null) + policies + listOf(group.outbound)).distinct()
            val proxy = editPicker(
                form, "出站",
                outbounds.map { it ?: "默认策略组" }.map { it.ifEmpty { "直连" } },
                outbounds.indexOf(group.outbound),
            )
            // Returns null after marking a field error, or the new routing; replaceGroup gets the
            // old name when editing and null when adding.
            build = {
                val value = name.text.toString().trim()
                val upstreams = servers.text.toString()
                val outbound = outbounds[proxy.selectedItemPosition]
                when {
                    !DnsRouting.validGroupName(value) -> { name.error = "请填写有效组名，default 为保留名称"; null }
                    // Keeping the group's own name while editing is not counted as a duplicate.
                    dns.groups.any { it.name == value && it.name != group.name } -> { name.error = "组名已存在"; null }
                    !DnsRouting.validUpstreams(upstreams) -> { servers.error = "请填写有效的上游地址，多项用逗号分隔"; null }
                    // Every choice other than direct, including the default null, requires
                    // upstreams that canProxy accepts.
                    outbound != "" && !DnsRouting.canProxy(upstreams) -> { servers.error = "经代理查询请选择 HTTPS 或 TCP 上游"; null }
                    else -> dns.replaceGroup(if (index != null) group.name else null, DnsGroup(value, DnsRouting.normalize(upstreams), outbound))
                }
            }
        } else {
            val rule = index?.let(dns.rules::get) ?: DnsRule("DOMAIN-SUFFIX", "", "default")
            // A type missing from DnsRouting.types gives -1, which editPicker clamps to the first
            // type.
            val type = editPicker(form, "类型", DnsRouting.types, DnsRouting.types.indexOf(rule.type))
            val value = editField(form, "匹配内容", rule.value, "example.com")
            // editField adds a label then the EditText, so the second-last child is the label; it
            // is hidden together with the input.
            val valueRow = form.getChildAt(form.childCount - 2)
            // RULE-SET 候选为已知规则集，另加当前规则已有的规则集名。
            val targets = (ruleSets + listOfNotNull(rule.value.takeIf { rule.type == "RULE-SET" })).distinct()
            val source = editPicker(form, "规则集", targets, targets.indexOf(rule.value))
            val sourceRow = form.getChildAt(form.childCount - 2)
            // "default" comes first, so a target not found in this list falls back to it.
            val targetNames = listOf("default") + dns.groups.map { it.name }
            val target = editPicker(form, "DNS 组", targetNames, targetNames.indexOf(rule.target))
            // The text field is shown for every type except FINAL and RULE-SET; the rule-set
            // picker only for RULE-SET.
            fun updateType() {
                val selected = DnsRouting.types[type.selectedItemPosition]
                value.visibility = if (selected == "FINAL" || selected == "RULE-SET") View.GONE else View.VISIBLE
                valueRow.visibility = value.visibility
                source.visibility = if (selected == "RULE-SET") View.VISIBLE else View.GONE
                sourceRow.visibility = source.visibility
            }
            updateType()
            type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) = updateType()
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
            build = {
                val chosen = DnsRouting.types[type.selectedItemPosition]
                val match = when (chosen) {
                    "FINAL" -> ""; "RULE-SET" -> targets[source.selectedItemPosition]; else -> value.text.toString().trim()
                }
                val rules = dns.rules.toMutableList()
                if (index != null) rules.removeAt(index)   // 编辑时先拿出来，重新插位，保持 FINAL 永远垫底
                when {
                    // The edited rule was already removed, so editing the existing FINAL rule does
                    // not trip this check.
                    chosen == "FINAL" && rules.any { it.type == "FINAL" } -> { toast(context, "已有 FINAL 规则"); null }
                    // Rejects empty input, whitespace, control characters and any of , ; # = ".
                    chosen != "FINAL" && (match.isEmpty() || match.any { it.isWhitespace() || it.isISOControl() || it in ",;#=\"" }) ->
                        { value.error = "请填写有效的匹配内容"; null }
                    else -> {
                        val item = DnsRule(chosen, match, targetNames[target.selectedItemPosition])
                        // Index of FINAL, or the list size when there is none; nothing may be
                        // inserted after it.
                        val final = rules.indexOfFirst { it.type == "FINAL" }.let { if (it < 0) rules.size else it }
                        // E.g. after removal [A,B,FINAL]: editing index 1 inserts at 1, giving
                        // [A,X,B,FINAL]; a new rule goes to 2, before FINAL; a new FINAL goes to
                        // size, which equals final because no FINAL remains.
                        val requested = if (chosen == "FINAL") rules.size else index ?: final
                        rules.add(requested.coerceAtMost(final), item)
                        dns.copy(rules = rules)
                    }
                }
            }
        }
        // Buttons get null listeners and are rewired after show(), since getButton only returns
        // them once the dialog is shown and the default handler would close it on any click.
        val dialog = AlertDialog.Builder(context)
            .setTitle((if (index == null) "添加 " else "编辑 ") + (if (showGroups) "DNS 组" else "DNS 规则"))
            .setView(ScrollView(context).apply { addView(form) })
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .apply { if (index != null) setNeutralButton("删除", null) }
            .show()
        // 校验失败不关闭：先跑 build，返回 null 就让弹窗保持打开，把错误标在字段上。
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val next = build() ?: return@setOnClickListener
            // A failed save keeps the dialog open with the user's input.
            if (commit(next)) dialog.dismiss()
        }
        // 删除须二次确认，confirmDelete 取消时必须回到弹窗而非直接关死。
        if (index != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // The delete confirmation dismisses this dialog only after the deletion is saved.
            confirmDelete(index) { dialog.dismiss() }
        }
    }

    // 输入项上方的标题文字；输入控件另设同名 contentDescription 供无障碍读出。
    private fun editLabel(form: LinearLayout, label: String) {
        form.addView(TextView(context).apply { text = label; setPadding(0, dp(6), 0, 0) })
    }

    /**
     * Adds a label and a single-line text field without suggestions to the form and returns the
     * field, prefilled with value.
     */
    private fun editField(form: LinearLayout, label: String, value: String, hint: String) =
        editLabel(form, label).let {
            EditText(context).apply {
                setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                contentDescription = label; this.hint = hint; setText(value)
                form.addView(this)
            }
        }

    private fun editPicker(
        form: LinearLayout, label: String, values: List<String>, selected: Int,
    ) = editLabel(form, label).let {
        Spinner(context).apply {
            contentDescription = label
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, values)
            // A selection of -1 (value not in the list) is clamped to the first entry.
            setSelection(selected.coerceAtLeast(0))
            form.addView(this, LayoutParams(MATCH_PARENT, dp(46)))
        }
    }

    /**
     * Rounds to the nearest pixel; e.g. 6 at density 2.625 gives 15.75 + 0.5 = 16.25, truncated to
     * 16.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
