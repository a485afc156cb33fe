package com.zalsaro.zalsaro.app.weight.recyclerview

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.network.naiyou.databinding.LayoutFotterLoadmoreBinding

/**
 * The footer under a list: a spinner while more items load, then "no more" or an error text.
 * A tap on it (while not loading and with more to load, or after an error) loads again.
 */
class DefineLoadMoreView(context: Context) : LinearLayout(context), View.OnClickListener {

    private val binding = LayoutFotterLoadmoreBinding.inflate(LayoutInflater.from(context), this)

    private var loadMoreListener: (() -> Unit)? = null

    var isLoading = false
        private set

    var hasMore = true
        private set

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val density = resources.displayMetrics.density
        minimumHeight = (48 * density).toInt()
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        visibility = GONE
        setOnClickListener(this)
    }

    fun setLoadMoreListener(listener: () -> Unit) {
        loadMoreListener = listener
    }

    /** Loads more if the list is waiting for it (called when the list reaches its end). */
    fun loadMoreIfWaiting() {
        if (!isLoading && hasMore) onClick(this)
    }

    fun onLoading() {
        isLoading = true
        visibility = VISIBLE
        binding.loadingView.visibility = VISIBLE
        binding.tvMessage.text = "正在努力加载，请稍后"
    }

    fun onLoadFinish(dataEmpty: Boolean, hasMore: Boolean) {
        isLoading = false
        this.hasMore = hasMore
        if (hasMore) {
            visibility = GONE
        } else {
            visibility = VISIBLE
            binding.loadingView.visibility = GONE
            binding.tvMessage.text = if (dataEmpty) "暂无数据" else "没有更多数据啦"
        }
    }

    fun onLoadError(message: String) {
        isLoading = false
        hasMore = true
        visibility = VISIBLE
        binding.loadingView.visibility = GONE
        binding.tvMessage.text = message.ifEmpty { "加载失败，点我重试" }
    }

    override fun onClick(v: View?) {
        val listener = loadMoreListener ?: return
        if (isLoading || !hasMore) return
        onLoading()
        listener()
    }
}
