/*
 * Hot-reloads a BungeeCord plugin at runtime by supplying the platform hooks of
 * AbstractPluginReloader, driving the proxy's PluginManager and PluginClassloader largely through
 * reflection. The lookup hooks find the plugin, its source jar and the plugins that depend on it.
 * unloadPlugin tears the plugin down, drops it from the manager's `plugins` map and detaches its
 * class loader. loadPlugin reads the jar's descriptor, builds a class loader, instantiates and
 * registers the main class and calls onLoad, leaving onEnable to enablePlugin. Every hook resolves
 * the server through proxy(), so all of them act on the same ProxyServer.
 */
package melnovia.platform.dev

import java.io.Closeable
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.jar.JarFile

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.plugin.Plugin
import net.md_5.bungee.api.plugin.PluginDescription
import net.md_5.bungee.api.plugin.PluginManager

import org.yaml.snakeyaml.Yaml

import melnovia.common.dev.AbstractPluginReloader
import melnovia.common.dev.DevReloadOutcome
import melnovia.library.reflex.Reflex.Companion.getProperty
import melnovia.library.reflex.Reflex.Companion.getPropertyOrNull
import melnovia.library.reflex.Reflex.Companion.invokeMethod
import melnovia.library.reflex.Reflex.Companion.invokeMethodOrNull
import melnovia.platform.BungeeRuntime

/**
 * BungeeCord hot reloader.
 *
 * Drives BungeeCord's [PluginManager] reflectively; see
 * [unloadPlugin], [loadPlugin], and [enablePlugin].
 *
 * @param explicitProxy If non-null this reloader operates on this specific
 *   [ProxyServer] instead of the one provided by [BungeeRuntime].
 */
class BungeePluginHotReloader @JvmOverloads constructor(
    private val explicitProxy: ProxyServer? = null
) : AbstractPluginReloader<Plugin>() {

    /**
     * The explicit proxy wins; otherwise the BungeeRuntime proxy is fetched again on every call.
     */
    private fun proxy(): ProxyServer = explicitProxy ?: BungeeRuntime.proxyServer()

    override fun platformId(): String = "bungee"

    override fun listPluginNames(): List<String> = proxy().pluginManager.plugins.map { it.description.name }

    override fun findPlugin(name: String): Plugin? {
        val pm = proxy().pluginManager
        // An exact lookup comes first, then a case-insensitive scan, so "myplugin" still finds
        // "MyPlugin" when getPlugin misses.
        return pm.getPlugin(name)
            ?: pm.plugins.firstOrNull { it.description?.name?.equals(name, ignoreCase = true) == true }
    }

    override fun pluginNameOf(plugin: Plugin): String? = plugin.description?.name

    override fun pluginVersionOf(plugin: Plugin): String? = plugin.description?.version

    /**
     * Candidates are tried in order: plugin.file, then description.file, then the code-source
     * lookup; the first one that is an existing regular file wins, and null means none qualified.
     */
    override fun resolveSourceJar(plugin: Plugin): File? {
        plugin.file?.takeIf(File::isFile)?.let { return it }
        plugin.description?.file?.takeIf { it.isFile }?.let { return it }
        return resolveCodeSourceFile(plugin)
    }

    override fun findDependents(target: Plugin, resolvedName: String): Dependents {
        val hard = mutableListOf<String>()
        val soft = mutableListOf<String>()
        proxy().pluginManager.plugins.forEach { other ->
            if (other === target) return@forEach
            val desc = other.description ?: return@forEach
            // Matching ignores case, and a plugin naming the target in both lists counts only as
            // hard, because `when` stops at its first true branch.
            when {
                desc.depends?.any { it.equals(resolvedName, ignoreCase = true) } == true -> hard += desc.name
                desc.softDepends?.any { it.equals(resolvedName, ignoreCase = true) } == true -> soft += desc.name
            }
        }
        return Dependents(hard, soft)
    }

    override fun unloadPlugin(plugin: Plugin) {
        val proxy = proxy()
        val pm = proxy.pluginManager
        // Captured before teardown so that the loader detached at the end is the one that defined
        // the plugin's class.
        val pluginCl = plugin.javaClass.classLoader

        // Each teardown step is wrapped in runCatching, so a throwing onDisable or unregister call
        // is silently discarded and the remaining steps still run.
        runCatching { plugin.onDisable() }
        runCatching { pm.unregisterListeners(plugin) }
        runCatching { pm.unregisterCommands(plugin) }
        // Cancel the plugin's scheduled tasks.
        runCatching { proxy.scheduler.cancel(plugin) }
        // Plugin's worker ExecutorService, read from its "service" field.
        plugin.getPropertyOrNull<ExecutorService>("service", isolated = false)
            ?.let { runCatching { it.shutdownNow() } }
        // PluginManager.plugins is the name → Plugin map.
        pm.getProperty<MutableMap<String, Plugin>>("plugins", isolated = false)?.let { map ->
            map.entries.removeIf { it.value === plugin }
        }

        // Runs last, after the instance has been removed by identity from every name entry in the
        // plugins map.
        detachClassLoader(pluginCl)
    }

    override fun loadPlugin(jarFile: File): Plugin {
        val proxy = proxy()
        val pm = proxy.pluginManager

        // A descriptor that is missing or invalid throws here, before any class loader exists, so
        // nothing needs cleanup.
        val desc = readDescription(pm, jarFile)
        val cl = instantiatePluginClassLoader(proxy, pm, desc, jarFile)
        try {
            val mainClass = cl.loadClass(desc.main)
            val instance = mainClass.getDeclaredConstructor().newInstance() as Plugin
            // init is called only when the no-arg constructor left proxy or description unset.
            if (instance.proxy == null || instance.description == null) {
                instance.invokeMethod<Any>("init", proxy, desc, isolated = false)
            }
            val pluginsMap = pm.getProperty<MutableMap<String, Plugin>>("plugins", isolated = false)
                ?: error("Cannot access PluginManager.plugins map")
            // Registered under the descriptor name before onLoad runs; any existing entry with
            // that name is replaced.
            pluginsMap[desc.name] = instance
            instance.onLoad()
            return instance
        } catch (ex: Throwable) {
            // On any failure an instance of the new loader is dropped from the plugins map, the loader
            // is unregistered and closed, and the original exception is rethrown unchanged.
            pm.getPropertyOrNull<MutableMap<String, Plugin>>("plugins", isolated = false)
                ?.values?.removeIf { it.javaClass.classLoader === cl }
            detachClassLoader(cl)
            throw ex
        }
    }

    /**
     * Always reports true; an exception from onEnable propagates to the caller.
     */
    override fun enablePlugin(plugin: Plugin): Boolean {
        plugin.onEnable()
        return true
    }

    /**
     * A null loader is a no-op; otherwise the loader is removed from the `allLoaders` collection
     * read from the PluginClassloader class, then closed if it is Closeable.
     */
    private fun detachClassLoader(loader: ClassLoader?) {
        if (loader == null) return
        val pcCls = pluginClassLoaderClass()
        pcCls.getPropertyOrNull<MutableCollection<Any?>>("allLoaders", isStatic = true, isolated = false)
            ?.remove(loader)
        if (loader is Closeable) runCatching { loader.close() }
    }

    private fun readDescription(pm: PluginManager, jarFile: File): PluginDescription {
        // Reuses the manager's own Yaml instance when the field is readable, falling back to a
        // default one.
        val yaml = pm.getPropertyOrNull<Yaml>("yaml", isolated = false) ?: Yaml()
        // bungee.yml takes precedence over plugin.yml; a jar with neither fails with
        // IllegalArgumentException.
        return JarFile(jarFile).use { jar ->
            val entry = jar.getJarEntry("bungee.yml") ?: jar.getJarEntry("plugin.yml")
            ?: throw IllegalArgumentException("Plugin JAR '${jarFile.name}' must contain bungee.yml or plugin.yml")
            jar.getInputStream(entry).use { stream ->
                val desc = yaml.loadAs(stream, PluginDescription::class.java)
                    ?: throw IllegalArgumentException("Failed to parse plugin descriptor in ${jarFile.name}")
                if (desc.name.isNullOrBlank()) throw IllegalArgumentException("Plugin from ${jarFile.name} has no name")
                if (desc.main.isNullOrBlank()) throw IllegalArgumentException("Plugin from ${jarFile.name} has no main")
                // Records the jar on the description, which lets resolveSourceJar later find it
                // through description.file.
                desc.file = jarFile
                desc
            }
        }
    }

    /**
     * Tries each known PluginClassloader constructor signature in order:
     *  - `(ProxyServer, PluginDescription, File, ClassLoader, ClassLoader)`
     *  - `(ProxyServer, PluginDescription, File, ClassLoader)`
     *  - `(ProxyServer, PluginDescription, URL[])`
     *  - `(URL[])`
     * First match wins.
     */
    private fun instantiatePluginClassLoader(
        proxy: ProxyServer,
        pm: PluginManager,
        desc: PluginDescription,
        jarFile: File
    ): ClassLoader {
        val url = jarFile.toURI().toURL()
        val pcCls = pluginClassLoaderClass()
        val ctors = pcCls.declaredConstructors

        // Arguments are supplied lazily, so createLibraryLoader runs only when a signature that
        // uses it actually matches.
        val matchers: List<Pair<List<Class<*>>, () -> Array<Any?>>> = listOf(
            listOf(
                ProxyServer::class.java, PluginDescription::class.java, File::class.java,
                ClassLoader::class.java, ClassLoader::class.java
            ) to { arrayOf(proxy, desc, jarFile, Plugin::class.java.classLoader, createLibraryLoader(pm, desc)) },
            listOf(
                ProxyServer::class.java, PluginDescription::class.java, File::class.java,
                ClassLoader::class.java
            ) to { arrayOf(proxy, desc, jarFile, createLibraryLoader(pm, desc)) },
            listOf(ProxyServer::class.java, PluginDescription::class.java, Array<URL>::class.java)
                    to { arrayOf(proxy, desc, arrayOf(url)) },
            listOf(Array<URL>::class.java) to { arrayOf(arrayOf(url)) },
        )

        for ((sig, argsSupplier) in matchers) {
            // The ordered parameter types must equal the signature exactly; a constructor whose
            // parameters are only supertypes or subtypes is skipped.
            val ctor = ctors.firstOrNull { it.parameterTypes.toList() == sig } ?: continue
            ctor.isAccessible = true
            return ctor.newInstance(*argsSupplier()) as ClassLoader
        }
        // Reached only when no listed signature exists, and throws IllegalStateException.
        error(
            "Unsupported BungeeCord PluginClassloader constructors on ${pcCls.name}"
        )
    }

    /**
     * Construct the library loader for [desc] by calling `createLoader(PluginDescription)`
     * on the PluginManager's `libraryLoader`; null when that field is absent.
     */
    private fun createLibraryLoader(pm: PluginManager, desc: PluginDescription): ClassLoader? {
        // Returns null when the field is absent or when createLoader cannot be invoked; that null
        // is then passed straight to the class-loader constructor.
        val loader = pm.getPropertyOrNull<Any>("libraryLoader", isolated = false)
            ?: return null
        return loader.invokeMethodOrNull<ClassLoader>("createLoader", desc, isolated = false)
    }

    /**
     * Passing initialize = false resolves the class through Plugin's loader without running its
     * static initializers.
     */
    private fun pluginClassLoaderClass(): Class<*> = Class.forName(
        PLUGIN_CLASSLOADER_NAME,
        /* initialize = */ false,
        Plugin::class.java.classLoader
    )

    /**
     * Gives Java callers a static entry point that builds a new reloader bound to the given proxy
     * for each call.
     */
    companion object {

        private const val PLUGIN_CLASSLOADER_NAME = "net.md_5.bungee.api.plugin.PluginClassloader"

        /**
         * Reloads [pluginName] on the given [proxy].
         */
        @JvmStatic
        @JvmOverloads
        fun reload(proxy: ProxyServer, pluginName: String, force: Boolean = false): DevReloadOutcome =
            BungeePluginHotReloader(proxy).reload(pluginName, force)
    }
}
