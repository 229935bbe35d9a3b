/*
 * Holds per-project release settings: repository, plugin and dump directories, a build date fixed
 * when the object is created, and a Properties bag that other build code can read or fill.
 */
package inc.chaos.build.gradle.plugs.release

/**
 * Per project extension that stores the current release level and info
 */
class ReleaseExt {
	/**
	 * The gradle home release repository directory
	 */
	File reposDir
	/**
	 * The plugin home directory
	 */
	File plugsDir
	/**
	 * The path to the rally dumps
	 */
	File rallyDir
	/**
	 * The build date
	 */
	Date date = new Date()
	/**
	 * Generated output properties that may be used elsewhere directly
	 */
	Properties props = new Properties()
	
	@Override
	public String toString() {
		return "ReleaseExt{" +
				"reposDir=" + reposDir +
				",\n\t plugsDir=" + plugsDir +
				",\n\t rallyDir=" + rallyDir +
				",\n\t date=" + date +
				",\n\t props=" + props +
				'}'
	}
}
