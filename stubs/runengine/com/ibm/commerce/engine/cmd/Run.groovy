/*
 * Stand-in for the run engine. 'generate-config-properties <home> <name>' writes the file named by
 * -Dconfig.propfile; any other command needs that file and is recorded in that server's directory.
 */
package com.ibm.commerce.engine.cmd

class Run {
    static void main(String[] args) {
        def propfile = new File(System.getProperty('config.propfile'))
        def props = new Properties()
        if (args[0] == 'generate-config-properties') {
            if (args.length != 3) {
                fail('usage: generate-config-properties <home> <name>')
            }
            props.putAll(['server.home': args[1], 'server.name': args[2],
                          'config.template': System.getProperty('config.template') ?: ''])
            propfile.parentFile.mkdirs()
            propfile.withWriter { props.store(it, 'generate-config-properties') }
            println "Wrote ${propfile}"
            return
        }
        if (!propfile.file) {
            fail("${propfile} is missing: run generate-config-properties first.")
        }
        propfile.withReader { props.load(it) }
        def dir = new File(props.'server.home', "usr/servers/${props.'server.name'}")
        if (!dir.directory) {
            fail("Server ${props.'server.name'} does not exist.")
        }
        new File(dir, 'runengine.log') << args.join(' ') + '\n'
        println "Applied '${args.join(' ')}' to server ${props.'server.name'}"
    }

    static void fail(String message) {
        System.err.println(message)
        System.exit(1)
    }
}
