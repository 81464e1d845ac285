/*
 * Stand-in for the BungeeCord proxy, which no registry serves: a plain ProxyServer that holds the
 * API's real PluginManager, a logger and a plugins folder. Every other member is unsupported and
 * throws. It is not part of the library; the example and the tests use it as the host.
 */
package melnovia.stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.util.UUID
import java.util.logging.Logger

import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.ProxyConfig
import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.ReconnectHandler
import net.md_5.bungee.api.Title
import net.md_5.bungee.api.chat.BaseComponent
import net.md_5.bungee.api.config.ConfigurationAdapter
import net.md_5.bungee.api.config.ServerInfo
import net.md_5.bungee.api.connection.ProxiedPlayer
import net.md_5.bungee.api.plugin.PluginManager
import net.md_5.bungee.api.scheduler.TaskScheduler

class StandInProxy(private val pluginsFolder: File) : ProxyServer() {

    private val logger = Logger.getLogger("StandInProxy")
    private val pluginManager = PluginManager(this)

    override fun getLogger(): Logger = logger
    override fun getPluginManager(): PluginManager = pluginManager
    override fun getPluginsFolder(): File = pluginsFolder

    /**
     * Each member that calls this throws UnsupportedOperationException, unlike the running
     * BungeeCord proxy, which answers with its name, players, servers, scheduler and console and
     * shuts down on stop. A plugin that reaches any of these while it loads, enables or reloads
     * therefore fails here, and only the logger, the plugin manager and the plugins folder work.
     */
    private fun no(): Nothing = throw UnsupportedOperationException("not part of the stand-in proxy")
    override fun getName(): String = no()
    override fun getVersion(): String = no()
    override fun getTranslation(name: String, vararg args: Any): String = no()
    override fun getPlayers(): Collection<ProxiedPlayer> = no()
    override fun getPlayer(name: String): ProxiedPlayer = no()
    override fun getPlayer(uuid: UUID): ProxiedPlayer = no()
    override fun getServers(): Map<String, ServerInfo> = no()
    override fun getServerInfo(name: String): ServerInfo = no()
    override fun getConfigurationAdapter(): ConfigurationAdapter = no()
    override fun setConfigurationAdapter(adapter: ConfigurationAdapter) = no()
    override fun getReconnectHandler(): ReconnectHandler = no()
    override fun setReconnectHandler(handler: ReconnectHandler) = no()
    override fun stop() = no()
    override fun stop(reason: String) = no()
    override fun registerChannel(channel: String) = no()
    override fun unregisterChannel(channel: String) = no()
    override fun getChannels(): Collection<String> = no()
    override fun getGameVersion(): String = no()
    override fun getProtocolVersion(): Int = no()
    override fun constructServerInfo(name: String, address: InetSocketAddress, motd: String, restricted: Boolean): ServerInfo = no()
    override fun constructServerInfo(name: String, address: SocketAddress, motd: String, restricted: Boolean): ServerInfo = no()
    override fun getConsole(): CommandSender = no()
    override fun getScheduler(): TaskScheduler = no()
    override fun getOnlineCount(): Int = no()
    override fun broadcast(message: String) = no()
    override fun broadcast(vararg message: BaseComponent) = no()
    override fun broadcast(message: BaseComponent) = no()
    override fun getDisabledCommands(): Collection<String> = no()
    override fun getConfig(): ProxyConfig = no()
    override fun matchPlayer(partialName: String): Collection<ProxiedPlayer> = no()
    override fun createTitle(): Title = no()
    override fun unsafe(): Unsafe = no()
}
