/*
 * Sets up release tasks on a Gradle project. When a 'chaos' context extension is found, it adds a
 * release extension named after the context's short name. It then creates the releaseProps,
 * releaseClean and release tasks, skipping any name already taken. releaseProps runs before
 * processResources, and release depends on releaseClean and releaseProps. After evaluation,
 * release also depends on build, install and publish where they exist, and it receives the
 * context's short name.
 */
package inc.chaos.build.gradle.plugs.release

import inc.chaos.build.gradle.plugs.context.ChaosContextExt
import inc.chaos.build.gradle.plugs.context.ContextUtil
import java.text.SimpleDateFormat
import javax.inject.Inject
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.WriteProperties

class ReleasePlugin implements Plugin<Project> {

	/**
	 * Prefix for this plugin's lifecycle log lines.
	 */
	final String TAG = '[ReleasePlugin]'

	@Inject
	ReleasePlugin() {
	}

	@Override
	void apply(Project project) {
		// Without a 'chaos' context no release extension is added, but the tasks below are still
		// created.
		ChaosContextExt context = ContextUtil.findContext(project,'chaos',ChaosContextExt)
		if(context) {
			// For example, shortName 'core' gives the extension 'coreRelease'; if an extension of
			// that name already exists, it is kept.
			def relName = context.shortName + 'Release'
			ReleaseExt rel = project.extensions.findByName(relName)
			if(!rel) {
				project.extensions.create(relName, ReleaseExt)
			}
		}

		// Null when no processResources task exists yet; then releaseProps runs only through
		// release.
		def processResourcesTask = project.tasks.findByName('processResources')
		def releaseProps = project.tasks.findByName('releaseProps')
		// releaseProps is linked to processResources only when this plugin creates it; a
		// releaseProps task defined earlier is left unlinked.
		if(!releaseProps){
			releaseProps = project.tasks.create('releaseProps', ReleaseProps)
			if(processResourcesTask){
				processResourcesTask.dependsOn += [releaseProps]
			}
		}

		def releaseTask = project.tasks.findByName('release')
		if(!releaseTask){
			releaseTask = project.tasks.create('release', ReleaseTask) 
		}
		def releaseClean = project.tasks.findByName('releaseClean')
		if(!releaseClean){
			// Plain task with no type or actions; it takes release's group so both appear together
			// in task listings.
			releaseClean = project.tasks.create('releaseClean')
			releaseClean.group = releaseTask.group
		}
		// Runs every time, so release depends on these tasks even when they existed before this
		// plugin.
		releaseTask.dependsOn += [releaseClean, releaseProps]


		// Deferred so that build, install and publish tasks added later by other plugins are seen,
		// and the context is looked up again in case it was registered after apply.
		project.afterEvaluate {
			context = ContextUtil.findContext(project,'chaos',ChaosContextExt)
			if(project.tasks.findByName('build')){
				releaseTask.dependsOn += project.tasks.build
			}
			if(project.tasks.findByName('install')) {
				releaseTask.dependsOn += project.tasks.install
			}

			if(project.tasks.findByName('publish')) {
				releaseTask.dependsOn += project.tasks.publish
			}

			if(context){
				releaseTask.contextName = context.shortName
				releaseTask.releaseName = context.shortName + 'Release'
			}
		}
	}


	void apply_OLD(Project project) {
		ReleaseExt rel = project.extensions.findByType(ReleaseExt)
		if(rel == null) {
			project.extensions.create('chaosRelease',ReleaseExt)
		}

		def releaseTask = project.tasks.create('release', ReleaseTask)

        project.afterEvaluate {

			releaseTask.dependsOn += propTask
			releaseTask.outputs.files(releasePropsFile)
			propTask.doLast { project.logger.lifecycle("${TAG} ${releasePropsFile}")}

			releaseTask.dependsOn += project.tasks.build
			if(project.tasks.findByName('install')) {
				releaseTask.dependsOn += project.tasks.install
			}
			if(project.tasks.findByName('publish')) {
				releaseTask.dependsOn += project.tasks.publish
			}

			if(releaseTask) return

            rel = project.extensions.findByType(ReleaseExt)
			def releaseDate = rel.date
		    def releasePropsFile = project.plugins.hasPlugin('java') ? project.file("${project.sourceSets.main.output.resourcesDir}/release.properties" ) : project.file("${project.buildDir}/release.properties" )
			def propTask = project.task(type: WriteProperties, group: releaseTask.group, 'releaseProps') {
				property('release.build.name', project.name)
				property('release.build.group', project.group)
				property('release.build.version', project.version)
				property('release.build.description', project.description)
				property('release.build.date', new SimpleDateFormat('YYYY-MM-dd HH:mm').format(releaseDate))
				if(System.getenv('build.number')){
				property('release.build.number', System.getenv('build.number'))
				}
				if (project.plugins.hasPlugin('java')) {
					property('release.build.target.compatibility', "${project.targetCompatibility}")
					property('release.build.source.compatibility', "${project.sourceCompatibility}")
				}
				outputFile releasePropsFile
			}
			releaseTask.dependsOn += propTask
			releaseTask.outputs.files(releasePropsFile)
			propTask.doLast { project.logger.lifecycle("${TAG} ${releasePropsFile}")}

			releaseTask.dependsOn += project.tasks.build
			if(project.tasks.findByName('install')) {
				releaseTask.dependsOn += project.tasks.install
			}
			if(project.tasks.findByName('publish')) {
				releaseTask.dependsOn += project.tasks.publish
			}
		}

	}

}
