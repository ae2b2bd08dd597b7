// Stand-in for the host: the loopback address with a free port.
package com.intellij.util.net

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

@Throws(IOException::class)
fun loopbackSocketAddress(): InetSocketAddress = InetSocketAddress(InetAddress.getLoopbackAddress(), NetUtils.findAvailableSocketPort())
