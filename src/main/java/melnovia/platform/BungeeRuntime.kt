/*
 * Hands out the proxy that this code runs in, as BungeeCord registers it with ProxyServer.setInstance.
 */
package melnovia.platform

import net.md_5.bungee.api.ProxyServer

object BungeeRuntime {

    fun proxyServer(): ProxyServer = ProxyServer.getInstance()
}
