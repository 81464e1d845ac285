/*
 * What AbstractPluginReloader.reload returns: whether the plugin was reloaded, which case stopped
 * it if not, and a message for the person who asked.
 */
package melnovia.common.dev

data class DevReloadOutcome(val status: Status, val message: String) {

    enum class Status { RELOADED, NOT_FOUND, NO_SOURCE_JAR, BLOCKED_BY_DEPENDENTS, FAILED }
}
