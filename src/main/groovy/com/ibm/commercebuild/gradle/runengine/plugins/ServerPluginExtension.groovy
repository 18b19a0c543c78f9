/*
 * Describes a server, its own run-engine settings, and queued [from, to] copy pairs whose target
 * defaults to 'default'.
 */
package com.ibm.commercebuild.gradle.runengine.plugins

class ServerPluginExtension {
    String name
    String home
    def copyList = []
    RunEnginePluginExtension runEngine = new RunEnginePluginExtension()

    def copyConfiguration(String from, def to = 'default') {
        return copyList << [from, to]
    }
}
