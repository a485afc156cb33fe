/*
 * Builds and shows a dialog, made entirely in code, that creates or edits a LocalProfile as either
 * an ordered chain of hops or a single proxy server. show lays out one of the two forms and binds
 * a collect closure that turns the current widget state into a new LocalProfile. The positive
 * button checks that profile and then calls the caller's save callback, dismissing only when
 * neither returns an error. On the server form, showBuildFields rebuilds the protocol's parameter
 * rows over a per-protocol draft map, and every edit reruns updateVisibility. refreshRows redraws
 * the hop list after each change to the shared mutable hop list.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.R
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.network.naiyou.bg.kernel.velo.LocalProfile
import com.network.naiyou.bg.kernel.velo.LocalProxyOptions
import java.util.Collections

class LocalProxyEditor(base: Context) {
    /**
     * Every view and nested dialog is built from this wrapper rather than base, so AppCompat
     * widgets such as SwitchCompat and AlertDialog get an AppCompat alert theme whatever base
     * provides.
     */
    private val context = ContextThemeWrapper(
        base,
        R.style.Theme_AppCompat_Light_Dialog_Alert
    )

    /**
     * choices maps profile ids to display names. save returns an error message to show, or null on
     * success. For the server form, profile.type must be a key of LocalProxyOptions.protocols (or
     * "vless"), because getValue at the picker throws otherwise.
     */
    fun show(
        profile: LocalProfile, choices: Map<String, String>,
        editing: Boolean, save: (LocalProfile) -> String?
    ) {
        val chain = profile.type == "chain"
        // 16 dp in pixels, used as the base unit for padding and row heights; at density 2.0 it is
        // 32 px, so field rows are at least 96 px tall.
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        // Assigned exactly once in each branch below; the save button calls it to read the form at
        // click time.
        val collect: () -> LocalProfile
        if (chain) {
            val name = showField(root, pad, "链路名称", profile.name)
            // A private copy that the add button and row menus mutate; the passed profile is never
            // changed.
            val hops = profile.hops.toMutableList()
            val hopView = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            val hint = TextView(context).apply {
                text = "从本机开始依次添加前置和落地。每一跳均可选节点或本地代理。"
            }
            root.addView(hint)
            root.addView(hopView)
            refreshRows(hopView, hops, choices)
            val add = Button(context).apply {
                text = "添加一跳"
                setOnClickListener {
                    // Leaves out ids already in the chain and all group ids, so an id can be
                    // picked as a hop at most once and groups are never offered.
                    val options = choices.filterKeys {
                        it !in hops && !it.startsWith("group:")
                    }.entries.toList()
                    if (options.isEmpty()) {
                        Toast.makeText(
                            context,
                            "没有其它可用节点，请先添加本地代理或刷新节点",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else AlertDialog.Builder(context)
                        .setTitle("选择第 ${hops.size + 1} 跳")
                        .setItems(options.map { (id, name) ->
                            val kind = if (id.startsWith("local:")) {
                                "本地代理"
                            } else "节点"
                            "$kind · $name"
                        }.toTypedArray()) { _, index ->
                            hops += options[index].key
                            refreshRows(hopView, hops, choices)
                        }.show()
                }
            }
            root.addView(add)
            // toList snapshots the hops, so the returned profile does not share the list the
            // dialog keeps mutating.
            collect = { profile.copy(name = name.text.toString().trim(), hops = hops.toList()) }
        } else {
            // Copied so the label override below does not change the shared LocalProxyOptions map;
            // insertion order is what maps spinner positions back to keys in onItemSelected.
            val protocols = LinkedHashMap(LocalProxyOptions.protocols)
            // A saved vless profile without a network parameter gets its own label; if vless is
            // already a key, reassigning keeps its position, so spinner indices still line up.
            if (profile.type == "vless" &&
                !profile.editableParameters().containsKey("network")
            ) protocols["vless"] = "VLESS（已保存）"
            root.addView(TextView(context).apply { text = "协议" })
            val spinner = showPicker(root, protocols.values.toList(), protocols.getValue(profile.type))
            spinner.contentDescription = "协议"
            val name = showField(root, pad, "名称（可选，默认地址和端口）", profile.name)
            val host = showField(root, pad, "服务器地址", profile.host)
            // Parsed only at collect time; text that is not an integer becomes port 0.
            val port = showField(root, pad, "端口", profile.port.toString(), InputType.TYPE_CLASS_NUMBER)
            val baseFields = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            root.addView(baseFields)
            root.addView(TextView(context).apply {
                text = "连接"
                textSize = 16f
                setPadding(0, pad, 0, pad / 2)
            })
            root.addView(TextView(context).apply { text = "前置代理" })
            // The empty key stands for no front proxy at index 0; collect turns it back into null.
            val chainChoices = linkedMapOf<String, String>("" to "无")
            for ((id, choiceName) in choices) {
                // The profile being edited is skipped so it cannot be chosen as its own front.
                if (id == profile.id) continue
                chainChoices[id] = when {
                    id.startsWith("group:") -> "策略组 · $choiceName"
                    id.startsWith("local:") -> "本地代理 · $choiceName"
                    else -> "节点 · $choiceName"
                }
            }
            // A saved front id that no longer appears in choices is kept as an extra entry, so it
            // stays selected and is saved unchanged unless the user picks another.
            val detachedFront = profile.front?.takeIf { it !in chainChoices }
            if (detachedFront != null) {
                chainChoices[detachedFront] = "已失效，请重新选择"
            }
            // Shadows the chain flag inside this branch; collect reads this Spinner, while the
            // dialog title and save check after the branch still see the Boolean.
            val chain = showPicker(
                root, chainChoices.values.toList(),
                chainChoices[profile.front] ?: "无"
            ).apply { contentDescription = "前置代理" }
            root.addView(TextView(context).apply {
                text = "先经过所选节点或策略组，再连接本地代理服务器。出口为本地代理。"
                textSize = 12f
            })
            val advanced = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            root.addView(advanced)
            // Parameters are kept per protocol, so switching back restores earlier input
            val drafts = mutableMapOf(profile.type to profile.editableParameters().toMutableMap())
            // Key of the protocol currently shown; collect reads it, so it must stay in step with
            // the fields built for it.
            var type = profile.type
            showBuildFields(baseFields, advanced, drafts, pad, profile.type)
            spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    // Positions index the protocols keys in the same order as the values list
                    // given to the spinner.
                    val current = protocols.keys.elementAt(position)
                    // The spinner also reports its initial selection; this return keeps that first
                    // call from rebuilding fields already built above.
                    if (current == type) return
                    // Only when adding: switching from socks5 to vless while the port still reads
                    // 1080 changes it to 443; any other port text is left alone.
                    if (!editing && current == "vless" && type == "socks5" &&
                        port.text.toString() == "1080"
                    ) port.setText("443")
                    type = current
                    showBuildFields(baseFields, advanced, drafts, pad, current)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            })
            collect = fun(): LocalProfile {
                val server = host.text.toString().trim()
                val number = port.text.toString().toIntOrNull() ?: 0
                // getValue cannot fail here, because showBuildFields always puts a draft for the
                // type it shows.
                val values = drafts.getValue(type)
                val entered = name.text.toString().trim()
                return LocalProfile(
                    id = profile.id,
                    name = entered.ifEmpty { "$server:$number" },
                    type = type, host = server, port = number,
                    front = chainChoices.keys.elementAt(chain.selectedItemPosition).ifEmpty { null },
                    parameters = values.filterKeys { LocalProxyOptions.visible(type, it, values) }
                )
            }
        }
        val title = if (chain) "链式代理" else if (editing) "编辑代理" else "添加代理"
        // The positive button gets no listener here; the real one is set after the dialog is
        // shown, so a click does not dismiss it automatically.
        val dialog = AlertDialog.Builder(context).setTitle(title)
            .setView(ScrollView(context).apply { addView(root) })
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .create()
        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, hence this is done in
            // the show listener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val profile = collect()
                // Checks run in order: the profile's own error, then, for chains, hops missing
                // from choices; save runs only if both pass, and any message keeps the dialog
                // open.
                val error = profile.error() ?: if (
                    chain && profile.hops.any { it !in choices }
                ) "请替换已失效的节点" else save(profile)
                if (error == null) dialog.dismiss()
                else Toast.makeText(context, error, Toast.LENGTH_LONG).show()
            }
        }
        dialog.show()
    }

    /**
     * Adds one bordered row to root and returns its input. The label text before a full-width
     * opening parenthesis becomes the caption and the text inside becomes the hint, e.g. the name
     * label yields caption "名称" and hint "可选，默认地址和端口".
     */
    private fun showField(
        root: LinearLayout, pad: Int, label: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT
    ): EditText {
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = pad * 3
            setPadding(pad / 2, 0, pad / 2, 0)
            setBackgroundResource(com.network.naiyou.R.drawable.proxy_field)
        }
        row.addView(TextView(context).apply {
            text = label.substringBefore("（")
            textSize = 14f
        })
        val input = EditText(context).apply {
            // With no parenthesis, substringAfter returns the whole label, so a label such as "端口"
            // doubles as its own hint.
            hint = label.substringAfter("（", label).removeSuffix("）")
            contentDescription = label
            inputType = type
            setSingleLine()
            textSize = 14f
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            background = null
            setText(value)
        }
        // Zero width with weight 1 lets the input fill whatever width the caption leaves.
        row.addView(input, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ))
        root.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = 2 })
        return input
    }

    private fun showPicker(root: LinearLayout, choices: List<String>, initial: String): Spinner =
        Spinner(context).apply {
            adapter = ArrayAdapter(
                context,
                android.R.layout.simple_spinner_dropdown_item, choices
            )
            // An initial value not in the list gives indexOf -1, which is coerced to the first
            // entry.
            setSelection(choices.indexOf(initial).coerceAtLeast(0))
            root.addView(this)
        }

    /**
     * Rebuilds every row, because each click handler captures its index and becomes stale after
     * any move or removal.
     */
    private fun refreshRows(root: LinearLayout, hops: MutableList<String>, choices: Map<String, String>) {
        root.removeAllViews()
        hops.forEachIndexed { index, id ->
            val role = if (hops.size > 1 && index == hops.lastIndex) "落地" else "前置"
            // Ids missing from choices still get a row so they can be moved or removed; the save
            // check rejects them.
            val name = choices[id] ?: "节点已失效"
            val row = Button(context).apply {
                text = "${index + 1}. $role · $name"
                setOnClickListener {
                    AlertDialog.Builder(context).setItems(
                        arrayOf("上移", "下移", "移除")
                    ) { _, option ->
                        when (option) {
                            // Moving the first hop up or the last hop down does nothing, but the
                            // list is still redrawn.
                            0 -> if (index > 0) Collections.swap(hops, index, index - 1)
                            1 -> if (index < hops.lastIndex) Collections.swap(hops, index, index + 1)
                            2 -> hops.removeAt(index)
                        }
                        refreshRows(root, hops, choices)
                    }.show()
                }
            }
            root.addView(row)
        }
    }

    private fun showBuildFields(
        root: LinearLayout, advancedRoot: LinearLayout, drafts: MutableMap<String, MutableMap<String, String>>,
        pad: Int, type: String
    ) {
        // Both containers are cleared on each protocol switch; values survive in drafts, not in
        // the views.
        root.removeAllViews()
        advancedRoot.removeAllViews()
        // The first visit to a protocol creates its draft; vless starts on the xhttp network with
        // path "/" and auto mode, others start empty.
        val parameters = drafts.getOrPut(type) {
            if (type == "vless") mutableMapOf(
                "network" to "xhttp", "xhttp-path" to "/", "xhttp-mode" to "auto"
            ) else LinkedHashMap()
        }
        // ss always gets a cipher, since its cipher picker has no default entry below.
        if (type == "ss" && parameters["cipher"] == null) {
            parameters["cipher"] = "aes-128-gcm"
        }
        // Rebuilt on every call and captured by each listener, so updateVisibility always sees
        // this layout's rows and headings.
        val rows = mutableMapOf<String, View>()
        val groups = mutableMapOf<TextView, List<String>>()
        val closed = mutableSetOf<String>()
        // groupBy keeps groups in order of first field and fields in their original order. The
        // first matching branch wins, so sni under vless with a network goes to the uplink
        // security group, not TLS.
        for ((group, fields) in LocalProxyOptions.fields(type, parameters).groupBy {
            when {
                it.key.startsWith("download-") -> "独立下行"
                it.key.startsWith("xhttp-") && it.key !in
                    listOf("xhttp-path", "xhttp-host", "xhttp-mode") -> "XHTTP 高级参数"
                it.key in listOf(
                    "username", "password", "psk", "user", "userkey",
                    "uuid", "cipher", "auth-header"
                ) -> "认证"
                it.key in listOf(
                    "reality", "public-key", "short-id", "sni",
                    "fingerprint", "insecure", "alpn"
                ) && type == "vless" && parameters.containsKey("network") -> "上行安全设置"
                it.key in listOf(
                    "sni", "insecure", "fingerprint", "ech-config",
                    "tls", "alpn", "pin-sha256"
                ) -> "TLS"
                it.key in listOf("interface", "interface-fallback", "interface-dns", "ip-version") -> "网络接口"
                else -> "传输"
            }
        }) {
            val title = TextView(context).apply {
                text = group
                textSize = 15f
                setTextColor(0xFF126BDF.toInt())
                setPadding(0, pad, 0, pad / 2)
            }
            // Network interface fields go in the advanced container, which sits below the front
            // proxy picker.
            val sink = if (group == "网络接口") advancedRoot else root
            sink.addView(title)
            groups[title] = fields.map { it.key }
            // These groups start collapsed and toggle when the heading is tapped
            if (group == "独立下行" || group == "XHTTP 高级参数") {
                // The tag marks a heading as collapsible for updateVisibility; other headings keep
                // a null tag, which never matches closed.
                title.tag = group
                closed += group
                title.text = "$group  ▸"
                title.setOnClickListener {
                    // remove returns false when the group was not closed, so one tap closes an
                    // open group and the next reopens it.
                    if (!closed.remove(group)) closed += group
                    title.text = "$group  ${if (group in closed) "▸" else "▾"}"
                    updateVisibility(
                        rows, groups, type, parameters, closed
                    )
                }
            }
            for (field in fields) {
                val row = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                sink.addView(row)
                rows[field.key] = row
                // Boolean fields use a switch that carries its own label, so only other fields get
                // a separate caption.
                if (field.choices != listOf("true", "false")) row.addView(TextView(context).apply {
                    text = field.label
                    textSize = 13f
                })
                if (field.choices == listOf("true", "false")) row.addView(SwitchCompat(context).apply {
                    text = field.label
                    minHeight = pad * 3
                    // A missing key shows a per-key default without writing it; e.g. a new trojan
                    // form shows tls on while parameters has no tls entry until the switch is
                    // toggled.
                    isChecked = parameters[field.key]?.toBoolean() ?: when (field.key) {
                        "tls" -> type == "trojan"
                        "udp" -> type != "veil"
                        "interface-fallback", "fast-open", "interface-dns",
                        "reality", "download-tls" -> true
                        else -> false
                    }
                    setOnCheckedChangeListener { _, checked ->
                        parameters[field.key] = checked.toString()
                        updateVisibility(
                            rows, groups, type, parameters, closed
                        )
                    }
                }) else if (field.choices.isEmpty()) row.addView(EditText(context).apply {
                    setSingleLine()
                    if (field.secret) inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_VARIATION_PASSWORD
                    hint = field.key
                    contentDescription = field.label
                    setText(parameters[field.key].orEmpty())
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?, start: Int, count: Int, after: Int
                        ) = Unit

                        override fun onTextChanged(
                            s: CharSequence?, start: Int, before: Int, count: Int
                        ) = Unit

                        override fun afterTextChanged(s: Editable?) {
                            // Clearing a field removes its key, so an empty string is never
                            // stored.
                            if (s.toString().isEmpty()) parameters.remove(field.key) else
                                parameters[field.key] = s.toString()
                            updateVisibility(
                                rows, groups, type, parameters, closed
                            )
                        }
                    })
                }) else {
                    // Cipher, and network under vless, have no default entry; every other choice
                    // field gets one at position 0 that removes the key when chosen.
                    val defaultable = field.key != "cipher" &&
                        (type != "vless" || field.key != "network")
                    val option = if (defaultable) {
                        listOf("内核默认") + field.choices
                    } else field.choices
                    row.addView(Spinner(context).apply {
                        adapter = ArrayAdapter(
                            context,
                            android.R.layout.simple_spinner_dropdown_item, option
                        )
                        contentDescription = field.label
                        // A missing value gives indexOf -1 and shows position 0: the default
                        // entry, or the first real choice where there is none.
                        setSelection(option.indexOf(parameters[field.key]).coerceAtLeast(0))
                        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(
                                parent: AdapterView<*>?, item: View?,
                                position: Int, id: Long
                            ) {
                                // Also runs for the spinner's initial selection, so a field
                                // without a default entry writes its first choice into parameters
                                // even if untouched.
                                if (defaultable && position == 0) parameters.remove(field.key) else
                                    parameters[field.key] = option[position]
                                updateVisibility(
                                    rows, groups, type, parameters, closed
                                )
                            }

                            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                        }
                    })
                }
            }
        }
        // One pass after all rows exist sets their starting visibility, with collapsible groups
        // closed.
        updateVisibility(rows, groups, type, parameters, closed)
    }

    private fun updateVisibility(
        rows: Map<String, View>, groups: Map<TextView, List<String>>,
        type: String, parameters: Map<String, String>, closed: Set<String>
    ) {
        // Row visibility comes only from LocalProxyOptions.visible; collapsing is applied in the
        // next pass.
        rows.forEach { (key, row) ->
            row.visibility = if (
                LocalProxyOptions.visible(type, key, parameters)
            ) View.VISIBLE else View.GONE
        }
        groups.forEach { (title, keys) ->
            title.visibility = if (keys.any {
                // Read before collapsed rows are hidden below, so a closed heading stays visible
                // as long as any of its rows would show, and can be tapped open.
                rows[it]?.visibility == View.VISIBLE
            }) View.VISIBLE else View.GONE
            if (title.tag?.toString() in closed) keys.forEach {
                rows[it]?.visibility = View.GONE
            }
        }
    }
}
