/*
 * The 'chaos' context extension of a project: names the context by a short name that other
 * plugins use as a prefix, such as the release extension '<shortName>Release'.
 */
package inc.chaos.build.gradle.plugs.context

/**
 * Per project extension that describes the chaos build context
 */
class ChaosContextExt {
	/**
	 * The short name of the context, e.g. 'core'
	 */
	String shortName
}
