package com.network.naiyou.app.ext

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.kingja.loadsir.core.LoadService
import com.network.naiyou.R
import com.network.naiyou.app.network.stateCallback.ListDataUiState
import com.zalsaro.zalsaro.app.weight.recyclerview.DefineLoadMoreView

/**
 * Pages [fragments] (hosted by [fragment]) in this pager; [isUserInputEnabled] false leaves
 * switching to code (e.g. a bottom bar).
 */
fun ViewPager2.init(
    fragment: Fragment,
    fragments: ArrayList<Fragment>,
    isUserInputEnabled: Boolean = true
): ViewPager2 {
    this.isUserInputEnabled = isUserInputEnabled
    adapter = object : FragmentStateAdapter(fragment) {
        override fun createFragment(position: Int) = fragments[position]
        override fun getItemCount() = fragments.size
    }
    return this
}

/** Calls [navigationItemSelectedAction] with the id of each item the user selects. */
fun BottomNavigationView.init(navigationItemSelectedAction: (Int) -> Unit): BottomNavigationView {
    labelVisibilityMode = BottomNavigationView.LABEL_VISIBILITY_LABELED
    setOnItemSelectedListener {
        navigationItemSelectedAction(it.itemId)
        true
    }
    return this
}

/** Keeps a long press on the items [ids] from showing their tooltip. */
fun BottomNavigationView.interceptLongClick(vararg ids: Int) {
    ids.forEach { id -> findViewById<View>(id)?.setOnLongClickListener { true } }
}

/** Sets this list's layout manager and adapter. */
fun RecyclerView.init(
    layoutManager: RecyclerView.LayoutManager,
    bindAdapter: RecyclerView.Adapter<*>,
    isScroll: Boolean = true
): RecyclerView {
    this.layoutManager = layoutManager
    setHasFixedSize(true)
    adapter = bindAdapter
    isNestedScrollingEnabled = isScroll
    return this
}

/**
 * Adds the load-more footer under the list (its adapter must be a BaseQuickAdapter, set before);
 * [loadMoreListener] runs when the list is scrolled to its end or the footer is tapped while more
 * items can load.
 */
fun RecyclerView.initFooter(loadMoreListener: () -> Unit): DefineLoadMoreView {
    val footerView = DefineLoadMoreView(context)
    footerView.setLoadMoreListener(loadMoreListener)
    (adapter as? BaseQuickAdapter<*, *>)?.addFooterView(footerView)
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0 && !recyclerView.canScrollVertically(1)) footerView.loadMoreIfWaiting()
        }
    })
    return footerView
}

/**
 * Shows a whole list at once (no pull-to-refresh, no paging): on success the adapter gets
 * [data]'s list in place of the old one; an empty first load shows the empty state; a failure
 * shows the error state with its message. [recyclerView] is the list the footer sits under.
 */
fun <T> loadListDataNotRefreshing(
    data: ListDataUiState<T>,
    baseQuickAdapter: BaseQuickAdapter<T, *>,
    loadService: LoadService<*>,
    recyclerView: RecyclerView
) {
    val footer = baseQuickAdapter.footerLayout?.let { layout ->
        (0 until layout.childCount).map { layout.getChildAt(it) }.firstOrNull { it is DefineLoadMoreView }
    } as DefineLoadMoreView?
    if (data.isSuccess) {
        footer?.onLoadFinish(data.isEmpty, data.hasMore)
        baseQuickAdapter.setList(data.listData)
        if (data.isFirstEmpty) loadService.showEmpty() else loadService.showSuccess()
    } else {
        footer?.onLoadError(data.errMessage)
        loadService.showError(data.errMessage)
    }
}

/**
 * Shows the back arrow ([backImg]) on this toolbar and the title [titleStr]; [onBack] runs when
 * the arrow is tapped.
 */
fun Toolbar.initClose(
    titleStr: String = "",
    backImg: Int = R.drawable.c_chevron_left,
    onBack: (toolbar: Toolbar) -> Unit
): Toolbar {
    title = titleStr
    setNavigationIcon(backImg)
    setNavigationOnClickListener { onBack(this) }
    return this
}
