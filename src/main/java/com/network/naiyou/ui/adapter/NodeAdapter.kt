/*
 * Binds each Node to an item_node row, showing its name, its stored delay test result, a rate and
 * protocol label, its labels and a favorite toggle. On every bind, per-node state is looked up by
 * node name through MmkvManager. The name is therefore the key for both the delay info and the
 * collection set.
 */
package com.network.naiyou.ui.adapter

import android.widget.ImageButton
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.network.naiyou.R
import com.network.naiyou.app.util.MmkvManager
import com.network.naiyou.data.model.bean.Node
import java.util.logging.Logger

class NodeAdapter(data: MutableList<Node>) :
    BaseQuickAdapter<Node, BaseViewHolder>(R.layout.item_node, data) {

    private val logger = Logger.getLogger(NodeAdapter::class.java.name)

    override fun convert(holder: BaseViewHolder, item: Node) {
        holder.setText(R.id.item_title, item.name)
        val status = MmkvManager.decodeServerAffiliationInfo(item.name)
        logger.warning("获取延迟------ ${item.name} ------- ${status?.testDelayString ?: -1} --------")
        // A missing status counts as 0, so an untested node gets the normal colour; only a
        // negative delay turns the text red.
        val delayMillis = status?.testDelayMillis ?: 0L
        if (delayMillis < 0) {
            holder.setTextColor(R.id.item_group_title, ContextCompat.getColor(context, R.color.colorPingRed))
        } else {
            holder.setTextColor(R.id.item_group_title, ContextCompat.getColor(context, R.color.colorPing))
        }
        holder.setText(R.id.item_group_title, status?.testDelayString ?: "")
        // When vless equals 1, a fixed vless/reality label replaces the type; any other value
        // shows item.type after the rate.
        if (item.vless==1) {
            holder.setText(R.id.trafficRate_type, item.traffic_rate.toString() + "倍速率 vless/reality")
        } else {
            holder.setText(R.id.trafficRate_type, item.traffic_rate.toString() + "倍速率 " + item.type)
        }
        holder.setText(R.id.leables, item.leables)
        var isCollected = MmkvManager.isCollected(item.name)
        val imageView = holder.getView<ImageButton>(R.id.favorite_button)
        imageView.setImageResource(if(isCollected) R.drawable.ic_favorite_border_select else R.drawable.ic_favorite_border)

        // The listener flips the isCollected value captured for this bind, so the icon and the
        // stored collection stay in step without rebinding the row.
        imageView.setOnClickListener {
            if(isCollected){
                MmkvManager.removeFromCollection(item.name)

            }else{
                MmkvManager.addToCollection(item.name)
            }
            isCollected=!isCollected
            imageView.setImageResource(if(isCollected) R.drawable.ic_favorite_border_select else R.drawable.ic_favorite_border)

        }
    }
}
