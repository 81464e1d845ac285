/*
 * Platform-neutral plugin hot reload. reload finds the plugin, its jar and its dependents through
 * the platform hooks, refuses when hard dependents exist unless forced, then unloads the plugin,
 * loads its jar again and enables the new instance. Exceptions from those three steps become a
 * FAILED outcome that carries their message.
 */
package melnovia.common.dev

import java.io.File

import melnovia.common.dev.DevReloadOutcome.Status

abstract class AbstractPluginReloader<P : Any> {

    /** Names of the plugins that depend on a target: [hard] ones need it, [soft] ones can do without. */
    class Dependents(val hard: List<String>, val soft: List<String>)

    abstract fun platformId(): String

    abstract fun listPluginNames(): List<String>

    protected abstract fun findPlugin(name: String): P?

    protected abstract fun pluginNameOf(plugin: P): String?

    protected abstract fun pluginVersionOf(plugin: P): String?

    protected abstract fun resolveSourceJar(plugin: P): File?

    protected abstract fun findDependents(target: P, resolvedName: String): Dependents

    protected abstract fun unloadPlugin(plugin: P)

    protected abstract fun loadPlugin(jarFile: File): P

    protected abstract fun enablePlugin(plugin: P): Boolean

    /**
     * The file that the plugin's class was loaded from, when that is an existing file.
     */
    protected fun resolveCodeSourceFile(plugin: P): File? =
        runCatching { File(plugin.javaClass.protectionDomain.codeSource.location.toURI()) }
            .getOrNull()?.takeIf(File::isFile)

    fun reload(name: String, force: Boolean): DevReloadOutcome {
        val plugin = findPlugin(name) ?: return DevReloadOutcome(
            Status.NOT_FOUND,
            "No plugin '$name' on ${platformId()}; loaded: ${listPluginNames().joinToString()}"
        )
        val resolvedName = pluginNameOf(plugin) ?: name
        val jar = resolveSourceJar(plugin)
            ?: return DevReloadOutcome(Status.NO_SOURCE_JAR, "No source jar found for plugin '$resolvedName'")
        val dependents = findDependents(plugin, resolvedName)
        if (dependents.hard.isNotEmpty() && !force) {
            return DevReloadOutcome(
                Status.BLOCKED_BY_DEPENDENTS,
                "Plugin '$resolvedName' is required by ${dependents.hard.joinToString()}; reload with force to go on"
            )
        }
        val oldVersion = pluginVersionOf(plugin)
        val fresh = try {
            unloadPlugin(plugin)
            loadPlugin(jar).also { check(enablePlugin(it)) { "enabling the new instance failed" } }
        } catch (ex: Throwable) {
            return DevReloadOutcome(Status.FAILED, "Reload of '$resolvedName' failed: ${ex.message ?: ex.javaClass.name}")
        }
        val stale = listOfNotNull(
            dependents.hard.takeIf { it.isNotEmpty() }?.let { "hard (forced) ${it.joinToString()}" },
            dependents.soft.takeIf { it.isNotEmpty() }?.let { "soft ${it.joinToString()}" }
        )
        return DevReloadOutcome(
            Status.RELOADED,
            "Reloaded ${pluginNameOf(fresh) ?: resolvedName} on ${platformId()}: $oldVersion -> ${pluginVersionOf(fresh)}" +
                if (stale.isEmpty()) "" else "; dependents may still hold old classes: ${stale.joinToString("; ")}"
        )
    }
}
