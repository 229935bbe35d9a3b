/*
 * Tests the release plug-in, applied by id to a ProjectBuilder project: task wiring before and
 * after evaluation, the properties file written by releaseProps, and the extension named from a
 * chaos context. Each test reads results by executing a task and loading its output file through
 * writeReleaseProps, which always uses the current project field. Environment variables are
 * changed per test with withEnv and put back afterwards.
 */
package inc.chaos.build.gradle.plugs.release

import inc.chaos.build.gradle.plugs.context.ChaosContextExt
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Test

import java.text.SimpleDateFormat

import static org.junit.Assert.*

/**
 * Applies the plug-in by its id, as a build script does.
 */
class ReleasePluginTest {

	// Each test instance gets a fresh project; one test replaces it, and writeReleaseProps then
	// follows the replacement.
	Project project = ProjectBuilder.builder().withName('demo').build()

	/**
	 * Runs the body with the given environment variables set, or removed where the value is null
	 */
	private static void withEnv(Map<String, String> vars, Closure body) {
		// Reflection on field 'm' of the map that System.getenv() returns reaches the map behind
		// it, so entries can be added and removed.
		def field = System.getenv().getClass().getDeclaredField('m')
		field.accessible = true
		Map<String, String> env = field.get(System.getenv())
		// The copy is taken before any change; the finally block restores it even when an
		// assertion fails, so later tests see the original environment.
		def saved = new HashMap(env)
		vars.each { k, v -> v == null ? env.remove(k) : env.put(k, v) }
		try {
			body()
		} finally {
			env.clear()
			env.putAll(saved)
		}
	}

	private Properties writeReleaseProps(String name = 'releaseProps') {
		def task = project.tasks[name]
		task.execute()
		def props = new Properties()
		task.outputFile.withInputStream { props.load(it) }
		return props
	}

	@Test
	void addsTasksAndWiresThemToTheLifecycle() {
		project.apply plugin: 'java'
		project.apply plugin: 'maven'
		project.apply plugin: 'maven-publish'
		project.apply plugin: 'inc.chaos.release'
		def release = project.tasks.release
		assertTrue(project.tasks.processResources.dependsOn.contains(project.tasks.releaseProps))
		assertTrue(release.dependsOn.containsAll([project.tasks.releaseClean, project.tasks.releaseProps]))
		assertEquals('release', project.tasks.releaseClean.group)
		assertNull(project.extensions.findByType(ReleaseExt))

		// Build, install and publish join release only on evaluation; before it, release depends
		// on just releaseClean and releaseProps.
		project.evaluate()
		assertTrue(release.dependsOn.containsAll(['build', 'install', 'publish'].collect { project.tasks[it] }))
	}

	@Test
	void releasePropsWritesProjectValuesAndSnapshotType() {
		project.group = 'inc.chaos'
		project.version = '1.0'
		project.description = 'Demo'
		project.apply plugin: 'inc.chaos.release'
		// Null removes each variable, so no build number is written and the type falls back to
		// snapshot.
		withEnv(BUILD_NUMBER: null, RELEASE_TYPE: null, RELEASE_DATE: null) {
			def props = writeReleaseProps()
			assertEquals(new File(project.buildDir, 'resources/main/release.properties'), project.tasks.releaseProps.outputFile)
			assertEquals([name: 'demo', group: 'inc.chaos', version: '1.0', description: 'Demo'],
					['name', 'group', 'version', 'description'].collectEntries { [it, props["release.build.$it"]] })
			assertEquals('snapshot', props['release.type'])
			assertNull(props['release.build.number'])

			// a new version is written again, and a second task takes the date stored on the project
			project = ProjectBuilder.builder().withName('demo').withProjectDir(project.projectDir).build()
			project.version = '1.1'
			project.apply plugin: 'inc.chaos.release'
			assertEquals('1.1', writeReleaseProps()['release.build.version'])
			project.tasks.create('otherProps', ReleaseProps).outputDir = project.file('build/other')
			writeReleaseProps('otherProps')
			// Both tasks must hold the very same date object kept on the project, not merely equal
			// dates.
			assertSame(project.tasks.releaseProps.releaseDate, project.tasks.otherProps.releaseDate)
		}
	}

	@Test
	void environmentGivesNumberAndTypeAndUnparseableDateFallsBackToNow() {
		project.apply plugin: 'inc.chaos.release'
		// The threshold is one minute back because the written date keeps only minutes: a run at
		// 10:15:40 writes 10:15, still not before 10:14:40.
		def before = new Date(System.currentTimeMillis() - 60000)
		withEnv(BUILD_NUMBER: '7', RELEASE_TYPE: 'final', RELEASE_DATE: 'not a date') {
			def props = writeReleaseProps()
			assertEquals('7', props['release.build.number'])
			assertEquals('final', props['release.type'])
			assertFalse(new SimpleDateFormat('yyyy-MM-dd HH:mm').parse(props['release.build.date']).before(before))
		}
	}

	@Test
	void releaseTypePropertyWinsOverEnvironment() {
		// Set before the plug-in is applied; it must beat RELEASE_TYPE.
		project.ext.releaseType = 'rc'
		project.apply plugin: 'inc.chaos.release'
		withEnv(RELEASE_TYPE: 'final') {
			assertEquals('rc', writeReleaseProps()['release.type'])
		}
	}

	@Test
	void chaosContextAddsReleaseExtensionThatReleaseFinds() {
		project.extensions.create('chaos', ChaosContextExt).shortName = 'core'
		project.apply plugin: 'inc.chaos.release'
		project.evaluate()
		assertTrue(project.extensions.findByName('coreRelease') instanceof ReleaseExt)
		assertEquals('core', project.tasks.release.contextName)

		// the release action finds that extension and adds none
		project.tasks.release.execute()
		// After execution exactly one ReleaseExt exists, the coreRelease made from shortName
		// 'core'.
		assertEquals(['coreRelease'], project.extensions.asMap.findAll { it.value instanceof ReleaseExt }*.key)
	}
}
