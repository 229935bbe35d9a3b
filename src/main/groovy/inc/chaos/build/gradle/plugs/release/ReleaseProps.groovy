/*
 * A Gradle WriteProperties task that collects release metadata into release.properties, by default
 * under the build directory's resources/main. When it runs, initProperties first resolves the
 * build number, release type and date from environment variables, project properties and project
 * extensions. writeProperties then adds the project name, group, version and optional CI values
 * before the parent class writes the file. The resolved date is also stored back on the project.
 */
package inc.chaos.build.gradle.plugs.release

import java.text.SimpleDateFormat

import org.gradle.api.Project
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.WriteProperties

/**
 * Write a release.properties file that contains common build variables from CI server or release automation
 */
class ReleaseProps extends WriteProperties {

	/**
	 * The timestamp used for this build or the last build
	 */
	private Date releaseDate = null
	/**
	 * The optional build number from CI server
	 */
	private String buildNumber = null
	/**
	 * The type of release, or {@code null} for snapshot
	 */
	private String releaseType = null

	ReleaseProps(){
		this.group = 'release'
		// The values are resolved only when the task runs, so Gradle can't compare them first
		outputs.upToDateWhen { false }
	}

	/**
	 * These inputs are optional, so a null date, number or type passes Gradle's input validation.
	 */
	@Input @Optional
	public Date getReleaseDate(){
		return releaseDate
	}

	public void setReleaseDate(Date releaseDate){
		this.releaseDate = releaseDate
	}

	@Input @Optional
	public String getBuildNumber(){
		return buildNumber
	}

	public void setBuildNumber(String buildNumber){
		this.buildNumber = buildNumber
	}

	@Input @Optional
	public String getReleaseType(){
		return releaseType
	}

	public void setReleaseType(String releaseType){
		this.releaseType = releaseType
	}

	@TaskAction
	public void writeProperties() throws IOException{
		// This must run first, because the checks below read the fields it fills.
		initProperties()
		property('release.build.name', project.name)
		property('release.build.group', project.group)
		property('release.build.version', project.version)
		if(buildNumber) {
			property('release.build.number', buildNumber)
		}
		// The value is interpolated as a GString, so a missing description is written as the text
		// null instead of being left out.
		property('release.build.description', "$project.description")
		if(releaseDate) {
			property('release.build.date', new SimpleDateFormat('yyyy-MM-dd HH:mm').format(releaseDate))
		}
		// By Groovy truth, a null or empty type falls back to snapshot.
		if (releaseType) {
			property('release.type', releaseType)
		} else {
			property('release.type', 'snapshot')
		}
		// Possible CI server values
		if(System.getenv('AGENT_NAME')) {
			property('release.build.agent', System.getenv('AGENT_NAME'))
		}
		if(System.getenv('CI_SERVER')) {
			property('release.build.ci.server', System.getenv('CI_SERVER'))
		}
		super.writeProperties()
	}

	/**
	 * Parse an input Date
	 */
	protected Date parseDate(def input){
		if(input instanceof Date){
			return input
		} else {
			// Any other value is parsed through its string form with the same minute-precision
			// pattern; an unparseable string throws, and initProperties catches that.
			return new SimpleDateFormat('yyyy-MM-dd HH:mm').parse("$input")
		}
	}
	/**
	 * Sets up the build number
	 */
	public void initProperties() throws IOException{
		// Possible CI server values
		if(System.getenv('BUILD_NUMBER')) {
			// The environment value overrides any number set on the task.
			buildNumber = System.getenv('BUILD_NUMBER')
		}
		// The type is looked up only when nothing was set on the task.
		if(releaseType == null){
			releaseType = findReleaseType(project)
		}
		try {
			if (System.getenv('RELEASE_DATE')) {
				releaseDate = parseDate(System.getenv('RELEASE_DATE'))
			} else if (!releaseDate && project.extensions.findByName('releaseDate')) {
				releaseDate = project.extensions.releaseDate
			}
		}catch (Exception e){
			// most likely a parsing error, so use current time
			releaseDate = new Date()
		}
		// This covers a missing lookup; storing the date on project.extensions lets the check
		// above find it.
		if(!releaseDate) {
			releaseDate = new Date()
			project.extensions.releaseDate = releaseDate
		}
	}

	/**
	 * Finds the release type: either CI or releaseType property
	 */
	public String findReleaseType(Project project){
		def relType = null
		// The first match wins: the releaseType property, then release.type, then RELEASE_TYPE; if
		// none is found the result is null, which writeProperties turns into snapshot.
		if(project.hasProperty('releaseType')){
			relType = project.findProperty('releaseType')
		} else if(project.hasProperty('release.type')){
			relType = project.findProperty('release.type')
		} else if(System.getenv('RELEASE_TYPE')){
			relType = System.getenv('RELEASE_TYPE')
		}
		return relType
	}

	private def outputDir = null

	@Override
	/**
	 * The actual output file of this task
	 *@return ${outputDir}/release.properties
	 */
	@OutputFile
	public File getOutputFile() {
		// The directory is defaulted lazily, so getOutputDir returns null until this method or
		// setOutputDir has run.
		if(!outputDir){outputDir = project.file("${project.buildDir}/resources/main")}
		return project.file("$outputDir/release.properties")
	}

	/**
	 * The current output files parent directory
	 * @return The output directory containing the properties file
	 */
	@OutputDirectory
	public def getOutputDir(){
		return outputDir
	}

	/**
	 * Sets up the output directory and file
	 * @param val The output directory containing the properties file
	 */
	public void setOutputDir(val){
		outputDir = val
		// This also sets the file on the parent task so its output setting matches.
		super.setOutputFile(project.file("$val/release.properties"))
	}
}
