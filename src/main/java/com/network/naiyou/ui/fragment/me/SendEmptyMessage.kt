/*
 * Zero-argument callback that forwards a fixed message to the service through the held context.
 */
package com.network.naiyou.ui.fragment.me

import android.content.Context
import com.network.naiyou.app.util.MessageUtil

/** 向 service 发送消息码 5，内容为空字符串。 */
internal class SendEmptyMessage(private val app: Context) : () -> Unit {
    override fun invoke() {
        MessageUtil.sendMsg2Service(app, 5, "")
    }
}
