/*
 * Looks up context extensions on a Gradle project.
 */
package inc.chaos.build.gradle.plugs.context

import org.gradle.api.Project

class ContextUtil {

	/**
	 * Finds the project's extension of the given name
	 * @return The extension when it is of the given type, else null
	 */
	static <T> T findContext(Project project, String name, Class<T> type) {
		def ext = project.extensions.findByName(name)
		return type.isInstance(ext) ? (T) ext : null
	}
}
