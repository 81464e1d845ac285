/*
 * Example host: starts the stand-in proxy on a plugins folder, loads and enables the plugins in it
 * as BungeeCord does at start-up, then reloads each plugin named on standard input, one
 * `<plugin name> [force]` a line, until the input ends.
 */
package melnovia.example

import java.io.File

import net.md_5.bungee.api.ProxyServer

import melnovia.platform.dev.BungeePluginHotReloader
import melnovia.stubs.StandInProxy

fun main(args: Array<String>) {
    val folder = File(args.firstOrNull() ?: "plugins")
    val proxy = StandInProxy(folder)
    ProxyServer.setInstance(proxy)
    proxy.pluginManager.detectPlugins(folder)
    proxy.pluginManager.loadPlugins()
    proxy.pluginManager.enablePlugins()
    println("Loaded plugins: ${BungeePluginHotReloader().listPluginNames().joinToString()}")
    println("Type <plugin name> [force] to reload a plugin.")
    generateSequence(::readLine).map { it.trim().split(Regex("\\s+")) }.filter { it[0].isNotEmpty() }.forEach {
        println(BungeePluginHotReloader.reload(proxy, it[0], it.getOrNull(1) == "force").message)
    }
}
