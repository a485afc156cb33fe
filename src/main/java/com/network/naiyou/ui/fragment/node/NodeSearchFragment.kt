/*
 * Filters the node list held in a companion-object field by case-insensitive name match and shows
 * the matches in a recycler list. Picking a match publishes it to the shared event view model and
 * pops back to the main fragment. Each text change in the input runs search, which updates the
 * clear button, the adapter list and the tip label together. The list should be assigned to source
 * before this view is built, because search reads it on every keystroke and once at startup.
 */
package com.network.naiyou.ui.fragment.node

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ConvertUtils
import com.network.naiyou.R
import com.network.naiyou.app.base.BaseFragment
import com.network.naiyou.app.ext.hideSoftKeyboard
import com.network.naiyou.app.weight.recyclerview.SpaceItemDecoration
import com.network.naiyou.data.model.bean.Node
import com.network.naiyou.databinding.FragmentNodeSearchBinding
import com.network.naiyou.ui.adapter.NodeAdapter
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.ext.nav

/** Node search view that filters the node list held in [source]. */
class NodeSearchFragment : BaseFragment<BaseViewModel, FragmentNodeSearchBinding>() {

    companion object {
        /**
         * Shared by every instance and read on each search, so a later reassignment takes effect
         * on the next keystroke.
         */
        var source: List<Node> = emptyList()
    }

    /**
     * A single lazily created adapter serves the fragment, and search replaces its data wholesale.
     */
    private val adapter by lazy { NodeAdapter(mutableListOf()) }

    override fun layoutId(): Int = R.layout.fragment_node_search

    override fun initView(savedInstanceState: Bundle?) {
        // Top bar.
        mDatabind.searchBack.setOnClickListener {
            hideSoftKeyboard(activity)
            nav().navigateUp()
        }
        mDatabind.searchClear.setOnClickListener {
            mDatabind.searchInput.setText("")
        }

        // Result list: selecting a node selects it and pops back to the main fragment.
        adapter.setOnItemClickListener { _, _, position ->
            val node = adapter.data.getOrNull(position) ?: return@setOnItemClickListener
            hideSoftKeyboard(activity)
            eventViewModel.appnode.value = node
            // With false, mainFragement stays on the back stack and only the screens above it are
            // removed.
            nav().popBackStack(R.id.mainFragement, false)
        }
        mDatabind.searchRecycler.layoutManager = LinearLayoutManager(context)
        mDatabind.searchRecycler.addItemDecoration(
            SpaceItemDecoration(0, ConvertUtils.dp2px(8f))
        )
        mDatabind.searchRecycler.adapter = adapter

        // Filter as the user types.
        mDatabind.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Null text is searched as an empty string, which clears the results.
                search(s?.toString().orEmpty())
            }
        })
        // Any editor action just collapses the keyboard.
        mDatabind.searchInput.setOnEditorActionListener { _, _, _ ->
            hideSoftKeyboard(activity)
            // Returning true marks the action as consumed, so the editor's default action does not
            // run.
            true
        }

        // Starts with an empty query, so the list is empty and the prompt tip shows.
        search("")

        // Focus the input and raise the keyboard after a short delay.
        mDatabind.searchInput.requestFocus()
        mDatabind.searchInput.postDelayed({
            val imm = context?.let { ContextCompat.getSystemService(it, InputMethodManager::class.java) }
            // The checks skip the call if the view was destroyed during the 150 ms delay or no
            // input service is available.
            if (view != null && imm != null) {
                imm.showSoftInput(mDatabind.searchInput, InputMethodManager.SHOW_IMPLICIT)
            }
        }, 150)
    }

    private fun search(raw: String) {
        val query = raw.trim()
        // Uses the raw text rather than the trimmed text, so input of only spaces still shows the
        // clear button while the results stay empty.
        mDatabind.searchClear.visibility = if (raw.isEmpty()) View.GONE else View.VISIBLE
        // An empty trimmed query yields no results rather than the whole list.
        val results = if (query.isEmpty()) emptyList()
        else source.filter { it.name.contains(query, ignoreCase = true) }
        adapter.setList(results.toMutableList())
        // When nothing is listed, the tip shows the prompt for an empty query or a not-found
        // message quoting the trimmed query.
        mDatabind.searchTip.visibility = if (results.isEmpty()) View.VISIBLE else View.GONE
        mDatabind.searchTip.text =
            if (query.isEmpty()) "输入节点名称搜索，如 美国、52" else "没有找到“$query”"
    }

    override fun onDestroyView() {
        // Detaching the adapter lets the recycler release it, since the lazy adapter outlives the
        // view.
        mDatabind.searchRecycler.adapter = null
        super.onDestroyView()
    }

    override fun createObserver() {}

    override fun lazyLoadData() {}
}
