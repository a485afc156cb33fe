/*
 * Screen that creates or edits a custom policy group and writes it to CustomPolicyStore. initView
 * reads the optional group name argument, fills the form, loads the selectable nodes and wires the
 * chips, search box, list and buttons. The fields type, choices and selected are the shared state
 * that renderType, renderList and renderCount redraw from. choices must be loaded before stored
 * members are filtered into selected, and save rebuilds the member list from choices, so both
 * steps depend on that load. Save and delete each pop back with navigateUp after updating the
 * store.
 */
package com.network.naiyou.ui.fragment.proxy

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.extension.toast
import com.network.naiyou.app.util.CustomPolicyStore
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.app.util.NodeMetaStore
import com.network.naiyou.app.util.PolicyManager
import com.network.naiyou.bg.kernel.config.KernelConfigRenderer
import com.network.naiyou.bg.kernel.velo.LocalProxyProfiles
import com.network.naiyou.databinding.FragmentCustomPolicyBinding
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.nav

/**
 * 自定义策略组的新建 / 编辑：名称、组类型、是否加入默认组、自动测速参数和成员节点。
 * 入参 `group_name` 有值且是已存的自定义组时为编辑，否则新建。
 *
 * 成员按节点 id 存（订阅节点取 [NodeMetaStore] 的 id，本地配置取其 `local:` id），
 * 因为 [com.network.naiyou.app.util.PolicyMerger] 把成员当作 `node_id` 交给策略解析。
 * 改动在下次生成内核配置时生效（策略组页在连接中会先要求停止连接）。
 */
class CustomPolicyFragment : BaseFragment<BaseViewModel, FragmentCustomPolicyBinding>() {

    /** 可选节点：id 存进成员，name / sub 用于展示与搜索。 */
    private data class NodeChoice(val id: String, val name: String, val sub: String)

    /** 编辑中的原组；新建时为 null。 */
    private var original: CustomPolicyStore.CustomGroup? = null
    /**
     * A default until initView replaces it with the edited group's type, or with the first of
     * TYPES when that type is unknown.
     */
    private var type = CustomPolicyStore.TYPES.first()
    /**
     * Empty until loadChoices runs in initView; renderCount uses its size as the total.
     */
    private var choices = listOf<NodeChoice>()
    /** 已选成员 id；搜索只改变显示，不影响已选。 */
    private val selected = LinkedHashSet<String>()

    /**
     * Rows read selected only at bind time, so after a change a row must be rebound
     * (notifyItemChanged or setList) for its check box to follow.
     */
    private val adapter = object : BaseQuickAdapter<NodeChoice, BaseViewHolder>(R.layout.item_node_check) {
        override fun convert(holder: BaseViewHolder, item: NodeChoice) {
            holder.setText(R.id.check_name, item.name)
            holder.setText(R.id.check_sub, item.sub)
            // Hides the subtitle line when it is empty, as for a subscription node whose proto and
            // group are both blank.
            holder.setGone(R.id.check_sub, item.sub.isEmpty())
            holder.getView<CheckBox>(R.id.check_box).isChecked = item.id in selected
        }
    }

    override fun layoutId(): Int = R.layout.fragment_custom_policy

    override fun initView(savedInstanceState: Bundle?) {
        // A name that find can't resolve leaves original null, and the screen then behaves as a
        // new group.
        original = arguments?.getString(ARG_GROUP)?.let { CustomPolicyStore.find(it) }
        val group = original
        mDatabind.title.text = if (group == null) "新建策略组" else "编辑策略组"
        mDatabind.btnDelete.visibility = if (group == null) View.GONE else View.VISIBLE
        mDatabind.editName.setText(group?.name.orEmpty())
        // A new group defaults to joining the default group; an edited one keeps its saved flag.
        mDatabind.checkJoinDefault.isChecked = group?.joinDefault ?: true
        // A null interval or tolerance shows as an empty field, which save reads back as null
        // through toIntOrNull.
        mDatabind.editInterval.setText(group?.interval?.toString().orEmpty())
        mDatabind.editTolerance.setText(group?.tolerance?.toString().orEmpty())
        // A stored type missing from TYPES is replaced by the first type, so one chip's tag
        // matches and renderType highlights it.
        type = group?.type?.takeIf { it in CustomPolicyStore.TYPES } ?: CustomPolicyStore.TYPES.first()

        choices = loadChoices()
        // Members that no longer match a node are dropped from the selection, so a save keeps
        // only nodes that still exist.
        val ids = choices.map { it.id }.toSet()
        // Stored order is kept here, but save later reorders members by their position in choices.
        group?.members?.filter { it in ids }?.let { selected.addAll(it) }

        CustomPolicyStore.TYPES.forEach { t ->
            val chip = TextView(requireContext()).apply {
                text = CustomPolicyStore.TYPE_LABELS[t] ?: t
                tag = t
                // 8dp vertical and 16dp horizontal padding converted to pixels; at density 2.0 pad
                // is 16, so the sides get 32 px.
                val pad = (8 * resources.displayMetrics.density).toInt()
                setPadding(pad * 2, pad, pad * 2, pad)
                setOnClickListener {
                    type = t
                    // Redraws every chip, not just this one, because the previously highlighted
                    // chip must be reset.
                    renderType()
                }
            }
            mDatabind.typeChips.addView(chip)
        }
        renderType()

        mDatabind.nodeRecycler.layoutManager = LinearLayoutManager(requireContext())
        mDatabind.nodeRecycler.adapter = adapter
        // position indexes adapter.data, the filtered list, not choices; a position outside it is
        // ignored.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.data.getOrNull(position) ?: return@setOnItemClickListener
            if (!selected.remove(item.id)) selected.add(item.id)
            adapter.notifyItemChanged(position)
            // Only the count needs updating, since a toggle doesn't change which rows match the
            // search.
            renderCount()
        }
        mDatabind.editSearch.doAfterTextChanged { renderList() }
        mDatabind.btnSelectAll.setOnClickListener {
            // Selects what the search currently shows; nodes hidden by the search keep their state.
            selected.addAll(adapter.data.map { it.id })
            renderList()
        }
        mDatabind.btnClear.setOnClickListener {
            selected.clear()
            // Unlike select all, this also drops selections hidden by the current search.
            renderList()
        }
        mDatabind.btnBack.setOnClickListener { nav().navigateUp() }
        mDatabind.btnSave.setOnClickListener { save() }
        mDatabind.btnDelete.setOnClickListener { confirmDelete() }
        // First fill of the list, which also sets the count text.
        renderList()
    }

    /**
     * 可选节点取内核配置里真正有的节点（展示用渲染，内核不支持的节点不在其中），名字与策略组页一致：
     * 订阅节点用 [NodeMetaStore] 的 id（策略解析按 id 找节点，没有 id 的选不了），本地配置用其 id。
     */
    private fun loadChoices(): List<NodeChoice> {
        // A null render gives no choices, so nothing can be selected and save stops at the
        // at-least-one-node message.
        val render = KernelConfigRenderer.render(requireContext(), true) ?: return emptyList()
        val meta = NodeMetaStore.all()
        val locals = LocalProxyProfiles.all().associateBy { it.id }
        // A guid that matches a local profile is kept under its own id with a type subtitle; any
        // other guid goes through its server config. distinctBy keeps the first entry per id, so
        // two guids sharing one meta id show once.
        return render.guidToName.mapNotNull { (guid, name) ->
            locals[guid]?.let { return@mapNotNull NodeChoice(guid, name, "本地 · ${it.type}") }
            // The server config's remarks key into the NodeMetaStore map; a missing config,
            // remarks or entry, or a blank id, drops the node.
            val nodeMeta = MmkvManager.decodeServerConfig(guid)?.remarks?.let { meta[it] }?.takeIf { it.id.isNotBlank() }
                ?: return@mapNotNull null
            // The subtitle joins only the non-blank parts: proto A with a blank group gives just
            // A, while both present gives "A · B".
            NodeChoice(nodeMeta.id, name, listOf(nodeMeta.proto, nodeMeta.group).filter { it.isNotBlank() }.joinToString(" · "))
        }.distinctBy { it.id }
    }

    /** 高亮当前类型；测速间隔与容差只对自动测速（url-test）组有意义。 */
    private fun renderType() {
        for (i in 0 until mDatabind.typeChips.childCount) {
            val chip = mDatabind.typeChips.getChildAt(i) as TextView
            // Each chip's tag holds its type string, so equality picks the chip for the current
            // type.
            val on = chip.tag == type
            chip.setBackgroundResource(if (on) R.drawable.ic_rounded_corner_theme else R.drawable.ic_rounded_corner_grey)
            chip.setTextColor(ContextCompat.getColor(requireContext(), if (on) R.color.white else R.color.colorBlack333))
        }
        mDatabind.speedOptions.visibility = if (type == "url-test") View.VISIBLE else View.GONE
    }

    /** 按搜索词（名称或副标题，不分大小写）过滤列表。 */
    private fun renderList() {
        val key = mDatabind.editSearch.text.toString().trim()
        adapter.setList(choices.filter {
            // An empty key after trimming shows every choice; the true argument makes contains
            // ignore case.
            key.isEmpty() || it.name.contains(key, true) || it.sub.contains(key, true)
        })
        renderCount()
    }

    private fun renderCount() {
        // The total counts all choices, not only the rows the search shows, and selected may
        // include hidden nodes.
        mDatabind.selectedCount.text = "已选 ${selected.size} / ${choices.size} 个节点"
    }

    private fun save() {
        val name = mDatabind.editName.text.toString().trim()
        val old = original
        when {
            // The checks stop at the first failure: empty name, then a name clash, then no
            // members. Editing without renaming passes the clash check because old?.name equals
            // name.
            name.isEmpty() -> { requireContext().toast("请输入策略组名称"); return }
            // Saving under another custom group's name would overwrite it.
            name != old?.name && CustomPolicyStore.find(name) != null -> {
                requireContext().toast("已有同名的自定义策略组"); return
            }
            selected.isEmpty() -> { requireContext().toast("请至少选择一个节点"); return }
        }
        // Interval and tolerance are kept only for url-test; other types save null even if the
        // fields hold text.
        val speed = type == "url-test"
        val group = CustomPolicyStore.CustomGroup(
            name = name,
            type = type,
            // List order, not tap order, so the group lists its nodes as the node list does.
            members = choices.map { it.id }.filter { it in selected },
            url = old?.url,
            interval = if (speed) mDatabind.editInterval.text.toString().trim().toIntOrNull() else null,
            tolerance = if (speed) mDatabind.editTolerance.text.toString().trim().toIntOrNull() else null,
            joinDefault = mDatabind.checkJoinDefault.isChecked,
            order = old?.order ?: 0,
        )
        // A rename drops the old record; a server group it replaced comes back as it was.
        if (old != null && old.name != name) CustomPolicyStore.delete(old.name, false)
        // Runs after the old name's record is removed on a rename, so only the new name is written
        // here.
        CustomPolicyStore.save(group)
        requireContext().toast("已保存")
        nav().navigateUp()
    }

    private fun confirmDelete() {
        // With no original group there is nothing to delete, and initView hides the button in that
        // case.
        val name = original?.name ?: return
        AlertDialog.Builder(requireContext())
            .setTitle("删除策略组")
            .setMessage("确定删除「$name」吗？")
            .setPositiveButton("删除") { _, _ ->
                // A group of the server's policy is kept out by a tombstone, a local one just goes.
                val fromServer = (PolicyManager.cached() ?: PolicyManager.builtin()).groups.orEmpty()
                    .any { it.name == name }
                // When nothing is cached, the builtin policy supplies the server group names, so
                // the check always has a list to search.
                CustomPolicyStore.delete(name, fromServer)
                requireContext().toast("已删除")
                nav().navigateUp()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    companion object {
        /** 编辑时传入的组名（ProxyGroupFragment 的编辑入口）。 */
        const val ARG_GROUP = "group_name"
    }
}
