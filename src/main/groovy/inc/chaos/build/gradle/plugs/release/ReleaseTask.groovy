/*
 * Gradle task that, when run, finds or creates a ReleaseExt extension under releaseName and uses
 * its date to register a 'releaseProps' WriteProperties task. That task records the project name,
 * group, version, description, the formatted release date, an optional build number and, for Java
 * projects, the compatibility levels.
 */
package inc.chaos.build.gradle.plugs.release

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.WriteProperties

import java.text.SimpleDateFormat

/**
 * Common tasks related to project release.
 *
 */
class ReleaseTask extends DefaultTask {

  static final String TAG = '[ReleaseTask]'

  @Input
  @Optional
  String releaseName

  @Input
  @Optional
  String contextName

  ReleaseTask() {
    group = 'release'
  }

  @TaskAction
  void releaseAction() {
    // Reuses an extension already registered under releaseName, otherwise creates one, so rel.date
    // can be read below.
    ReleaseExt rel = project.extensions.findByName(releaseName)
    if (rel == null)
      rel = project.extensions.create(releaseName, ReleaseExt)
    assert rel != null

    def releaseDate = rel.date

    def releasePropsFile =
        project.plugins.hasPlugin('java') ?
            project.file("${project.sourceSets.main.output.resourcesDir}/release.properties") :
            project.file("${project.buildDir}/release.properties")

    // Registers the task only if no task named 'releaseProps' exists, so a repeat run does not
    // fail on a duplicate name.
    if (!project.tasks.findByName('releaseProps'))
      project.task('releaseProps', type: WriteProperties, group: group) {
        property 'release.build.name', project.name
        property 'release.build.group', project.group
        property 'release.build.version', project.version
        property 'release.build.description', project.description
        // Keeps the date to the minute; seconds are dropped.
        property 'release.build.date', new SimpleDateFormat('yyyy-MM-dd HH:mm').format(releaseDate)
        // Build number from the environment, if present
        if (System.getenv('build.number'))
          property 'release.build.number', System.getenv('build.number')

        // These properties come from the java plugin, so they are written only when it is applied.
        if (project.plugins.hasPlugin('java')) {
          property 'release.build.target.compatibility', "${project.targetCompatibility}"
          property 'release.build.source.compatibility', "${project.sourceCompatibility}"
        }
        outputFile releasePropsFile
      }
  }

}
