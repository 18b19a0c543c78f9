/*
 * Holds run-engine settings: config paths, library files gathered from a directory or file
 * collection, and argument lists queued by run calls.
 */
package com.ibm.commercebuild.gradle.runengine.plugins

import org.gradle.api.GradleException
import org.gradle.api.file.FileCollection

class RunEnginePluginExtension {
    String configProperties
    String fromFile
    String templates
    def libsDir = []
    def command = []

    def libs(String path) {
        def file = new File(path)
        if(file.isDirectory()) {
            // Adds only the directory's direct entries, subdirectories included, without
            // recursing.
            return file.eachFile { libsDir << it }
        }
        throw new GradleException("Directory is not found on given libs(path): ${path}")

    }

    def libs(FileCollection fCollections) {
        return fCollections.getFiles().each {
            libsDir << it
        }
    }

    /**
     * The whole args array is appended as one element, so each call queues one command.
     */
    def run(String... args) {
        return command << args
    }
}
