package com.network.naiyou.bg

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.RandomAccessFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

/**
 * VpnService.Builder hands its addresses to a hidden InetAddress member that the JVM lacks, and
 * establish() asks the system's VPN service. Here the addresses are taken as given and the tunnel
 * is a descriptor on a plain file.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object {
        /** The routes given to the builders, as "address/prefix". */
        val routes = mutableListOf<String>()
    }
}

/**
 * detachFd hands the number to the caller, who closes it: this object then no longer closes it,
 * and its file stays referenced here so that no collector closes it either.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    fun detachFd(): Int {
        val fd = descriptor.fd
        detached += ReflectionHelpers.getField<RandomAccessFile>(this, "file")
        ReflectionHelpers.setField(this, "closed", true)
        return fd
    }

    private companion object {
        val detached = mutableListOf<RandomAccessFile>()
    }
}
