/*
 * Adds a 'server' extension with nested 'configureServer' settings and three Liberty server tasks
 * chained by finalizedBy: createServer, then configureLibertyServer, then installLibertyFeatures.
 * createServer runs the Liberty server script to create the named server and copies the configured
 * files into place. configureLibertyServer builds a list of argument lists and runs the Java class
 * com.ibm.commerce.engine.cmd.Run once for each. Its commands come either from the command list or
 * from fromFile, and exactly one of the two must be set.
 */
package com.ibm.commercebuild.gradle.runengine.plugins

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.internal.os.OperatingSystem

class RunEnginePlugin implements Plugin<Project> {
	void apply(Project project) {
		project.extensions.create('server', ServerPluginExtension)
		// Nesting this extension makes its settings reachable as project.server.configureServer in
		// the tasks below; project.server.runEngine names the same object.
		project.server.runEngine = project.server.extensions.create('configureServer', RunEnginePluginExtension)
		
		project.task('createServer') {
			description = 'Creates a new Liberty server'
			group = 'Server management'
			finalizedBy('configureLibertyServer')
			
			doLast {
				if (project.server.home == null) {
					throw new GradleException('Unable to determine the Liberty server home.')
				}
				
				if (project.server.name == null) {
					throw new GradleException('Unable to determine the Liberty server name.')
				}
				
				String script = OperatingSystem.current().isWindows() ? 'server.bat' : 'server'
				
				project.exec  {
					commandLine "${project.server.home}/bin/${script}", 'create', project.server.name
				}
				
				// Each copyList entry is a pair of source and destination; a destination of
				// 'default' means the new server's directory, so ['files', 'default'] copies into
				// <home>/usr/servers/<name>.
				project.server.copyList.each {
					def cFrom = it[0]
					def cInto = "${project.server.home}/usr/servers/${project.server.name}"
                    if (it[1] != 'default') {
                        cInto = it[1]
                    }
					project.copy {
						from cFrom
						into cInto
					}
				}
			}
		}
		
		project.task('configureLibertyServer') {
			description = 'Configure Liberty server'
			group = 'Server management'
			finalizedBy('installLibertyFeatures')
			
			doLast {
				if (project.server.configureServer.libsDir.size() == 0) {
					throw new GradleException('Unable to determine the run engine libs.')
				}
				
				def config = project.server.configureServer.configProperties
				if (config == null) {
					// Relative to the project directory when no configProperties path is set.
					config = "${project.projectDir}/config/config.properties"
				}
				
				List runCommands = new ArrayList()
				
				boolean isRun = project.server.configureServer.command.size() != 0
				
				boolean isFromFile = project.server.configureServer.fromFile != null
				
				// The check fails when both sources are set or neither is; only exactly one
				// passes.
				if (!isRun.xor(isFromFile)) {
					if (isRun) {
						throw new GradleException('Unable to support fromFile and run() at the sametime.')
					} else {
						throw new GradleException('Unable to find either fromFile nor run().')
					}
				}
				
				// generate-config-properties always runs first, before any user command.
				runCommands << ['generate-config-properties', project.server.home, project.server.name]
				
				if (isRun) {
					project.server.configureServer.command.each {
						runCommands << it
					}
				}
				
				if (isFromFile) {
					File fFromFile = new File(project.server.configureServer.fromFile)
					if (!fFromFile.exists()) {
						throw new GradleException('Unable to determine the fromFile.')
					}
					
					fFromFile.eachLine{
						// Blank lines and lines starting with '#' are skipped.
						if (it.trim().size() == 0) {
							return
						}
						def cmd=it.trim()
						if (cmd.charAt(0) != '#') {
							// A line is taken only if it contains 'run' and is not a
							// generate-config-properties call, which is already queued.
							if (it.contains('run') && !it.contains('generate-config-properties')) {
								// strip the leading "run" and any trailing "&& \" line continuation
								cmd = it.replaceAll('((^\\s*run\\s*)|(\\s*&&\\s*\\\\))', '').split(' ')
								List cmdArgs = new ArrayList()
								cmd.each {
									if(it != '') {
										cmdArgs << "${it}"
									}
								}
								runCommands << cmdArgs
							}
						}
					}
				}
				
				runCommands.each { cmd ->
					println cmd
					// Each command gets its own JVM with the same classpath and system properties.
					project.javaexec {
						project.server.configureServer.libsDir.each {
							classpath it
						}
						main 'com.ibm.commerce.engine.cmd.Run'
						systemProperty 'config.propfile', config
						systemProperty 'config.template', project.server.configureServer.templates
						args cmd
					}
				}
			}
		}
		
		project.task('installLibertyFeatures') {
			description = 'Install Liberty server features'
			group = 'Server management'
			
			doLast {
				String script = OperatingSystem.current().isWindows() ? 'installUtility.bat' : 'installUtility'
				
				project.exec  {
					commandLine "${project.server.home}/bin/${script}", 'install', project.server.name, '--acceptLicense'
				}
			}
			
			// Logs the server name before the doLast action runs the installer.
			doFirst { 
				logger.lifecycle("Installing features for ${project.server.name}")
			}
		}
	}
}
