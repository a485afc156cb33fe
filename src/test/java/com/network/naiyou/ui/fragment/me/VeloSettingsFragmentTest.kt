package com.network.naiyou.ui.fragment.me

import com.network.naiyou.bg.kernel.velo.LocalProxyImport
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VeloSettingsFragmentTest {

    @Test
    fun subscriptionImportReportsMalformedLine() {
        val sub = "trojan://pw@beta.example.com:443#Beta\nnot a link\n"
        val result = LocalProxyImport.parse(Base64.getEncoder().encodeToString(sub.toByteArray()), emptyList())
        assertEquals(listOf("Beta"), result.added.map { it.name })
        assertEquals(1, result.skipped)
        // A name already saved is skipped as well.
        assertEquals(0, LocalProxyImport.parse(sub, result.added).added.size)
    }
}
