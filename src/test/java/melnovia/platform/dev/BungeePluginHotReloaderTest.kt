/*
 * Drives the reloader on the stand-in proxy, whose real PluginManager loads plugin jars that the
 * tests compile into a temporary folder. Each plugin records the identity of the instance that
 * ran onEnable or onDisable in a system property named after it.
 */
package melnovia.platform.dev

import java.io.File
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider

import net.md_5.bungee.api.ProxyServer
import net.md_5.bungee.api.plugin.Plugin

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import melnovia.common.dev.DevReloadOutcome.Status
import melnovia.stubs.StandInProxy

class BungeePluginHotReloaderTest {

    @Test
    fun reloadReplacesThePluginWithItsJarsNewVersion() {
        val old = pm.getPlugin("Alpha")
        writePlugin("Alpha", "2")
        // The name is given as "alpha" while the plugin is called "Alpha", so this also expects
        // the lookup to ignore case.
        val outcome = BungeePluginHotReloader.reload(proxy, "alpha")
        assertEquals(Status.RELOADED, outcome.status, outcome.message)
        // The message carries "old -> new" versions: 1 from start-up and 2 from the rewritten jar.
        assertTrue("1 -> 2" in outcome.message, outcome.message)
        val fresh = pm.getPlugin("Alpha")
        assertNotSame(old, fresh)
        assertEquals("2", fresh.description.version)
        // The fresh instance ran onEnable, and the old one ran onDisable during the unload.
        assertEquals(id(fresh), System.getProperty("Alpha.enabled"))
        assertEquals(id(old), System.getProperty("Alpha.disabled"))
    }

    @Test
    fun hardDependentsBlockUnlessForcedAndSoftOnesDoNot() {
        val base = pm.getPlugin("Base")
        val blocked = BungeePluginHotReloader.reload(proxy, "Base")
        assertEquals(Status.BLOCKED_BY_DEPENDENTS, blocked.status)
        assertTrue("NeedsBase" in blocked.message, blocked.message)
        assertSame(base, pm.getPlugin("Base"))
        assertEquals(Status.RELOADED, BungeePluginHotReloader.reload(proxy, "Base", true).status)
        assertNotSame(base, pm.getPlugin("Base"))
        // WantsOptional only soft-depends on Optional, so no force is needed, and the message
        // lists it as a soft dependent.
        val soft = BungeePluginHotReloader.reload(proxy, "Optional")
        assertTrue(soft.status == Status.RELOADED && "soft WantsOptional" in soft.message, soft.message)
    }

    @Test
    fun unknownNameIsReportedWithTheLoadedNames() {
        val outcome = BungeePluginHotReloader().reload("Missing", false)
        assertEquals(Status.NOT_FOUND, outcome.status)
        // The NOT_FOUND message ends with every loaded name, so both Alpha and Gone must appear in
        // it.
        assertTrue("Alpha" in outcome.message && "Gone" in outcome.message, outcome.message)
    }

    @Test
    fun failedLoadsReportTheReasonAndLeaveNothingRegistered() {
        // An empty jar with no descriptor replaces Broken.jar, so loading fails after Broken has
        // already been unloaded.
        JarOutputStream(File(folder, "Broken.jar").outputStream()).close()
        val outcome = BungeePluginHotReloader.reload(proxy, "Broken")
        assertEquals(Status.FAILED, outcome.status)
        assertTrue("must contain bungee.yml or plugin.yml" in outcome.message, outcome.message)
        // Faulty's new version compiles and loads but throws in onLoad; the old instance was
        // already unloaded, so afterwards no Faulty is registered.
        writePlugin("Faulty", "2", onLoad = "throw new IllegalStateException(\"bad config\");")
        val thrown = BungeePluginHotReloader.reload(proxy, "Faulty")
        assertTrue(thrown.status == Status.FAILED && "bad config" in thrown.message, thrown.message)
        assertNull(pm.getPlugin("Faulty"))
    }

    @Test
    fun deletedJarIsReportedAndThePluginStays() {
        val gone = pm.getPlugin("Gone")
        // Without the file the source jar cannot be resolved, so reload stops before unloading
        // anything.
        File(folder, "Gone.jar").delete()
        assertEquals(Status.NO_SOURCE_JAR, BungeePluginHotReloader.reload(proxy, "Gone").status)
        assertSame(gone, pm.getPlugin("Gone"))
    }

    companion object {
        private val folder: File = Files.createTempDirectory("plugins").toFile()
        private val proxy = StandInProxy(folder)
        private val pm get() = proxy.pluginManager

        private fun id(plugin: Plugin) = System.identityHashCode(plugin).toString()

        private fun writePlugin(name: String, version: String, descriptor: String = "", onLoad: String = "") {
            val src = Files.createTempDirectory(name).toFile()
            val pkg = name.lowercase()
            File(src, "$pkg/Main.java").apply { parentFile.mkdirs() }.writeText(
                "package $pkg; public class Main extends net.md_5.bungee.api.plugin.Plugin {" +
                    " public void onLoad() { $onLoad }" +
                    " public void onEnable() { System.setProperty(\"$name.enabled\", \"\" + System.identityHashCode(this)); }" +
                    " public void onDisable() { System.setProperty(\"$name.disabled\", \"\" + System.identityHashCode(this)); } }"
            )
            // The compile class path is wherever the API's Plugin class was loaded from, so the
            // generated Main can extend it.
            val api = File(Plugin::class.java.protectionDomain.codeSource.location.toURI()).path
            ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api, "$src/$pkg/Main.java")
            JarOutputStream(File(folder, "$name.jar").outputStream()).use { jar ->
                jar.putNextEntry(JarEntry("bungee.yml"))
                // The descriptor adds extra YAML lines such as "depends: [Base]"; the version is
                // quoted so that "1" stays a string.
                jar.write("name: $name\nmain: $pkg.Main\nversion: '$version'\n$descriptor".toByteArray())
                jar.putNextEntry(JarEntry("$pkg/Main.class"))
                jar.write(File(src, "$pkg/Main.class").readBytes())
            }
        }

        @BeforeAll
        @JvmStatic
        fun startProxy() {
            writePlugin("Alpha", "1")
            writePlugin("Base", "1")
            writePlugin("NeedsBase", "1", "depends: [Base]")
            writePlugin("Optional", "1")
            writePlugin("WantsOptional", "1", "softDepends: [Optional]")
            writePlugin("Broken", "1")
            writePlugin("Gone", "1")
            writePlugin("Faulty", "1")
            ProxyServer.setInstance(proxy)
            pm.detectPlugins(folder)
            pm.loadPlugins()
            pm.enablePlugins()
        }
    }
}
