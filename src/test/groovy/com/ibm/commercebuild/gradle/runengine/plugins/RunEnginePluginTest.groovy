/*
 * Tests RunEnginePlugin by applying it to a ProjectBuilder project in a temporary folder, copying
 * a stub Liberty install into it and naming the server 'demo'. Each test adjusts the `server`
 * extension, runs task actions directly through `execute`, and checks the files the tasks leave
 * behind. The last test rebuilds the project for each failing setup and checks the GradleException
 * messages.
 */
package com.ibm.commercebuild.gradle.runengine.plugins

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static groovy.test.GroovyAssert.shouldFail

class RunEnginePluginTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder()
    Project project
    /**
     * Only `libs` is initialized here, resolved against the working directory; `dir` and `home`
     * stay null until setUp runs.
     */
    File dir, home, libs = new File('target/runengine').absoluteFile

    @Before
    void setUp() {
        dir = tmp.root
        project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.apply plugin: RunEnginePlugin
        home = new File(dir, 'liberty')
        // The source path is relative to the working directory, so these tests must run from the
        // project root.
        project.copy { from new File('stubs/liberty').absolutePath; into home }
        // Inside this closure a bare `home` resolves to the extension's property, so `this.home`
        // is needed to reach the test's field.
        project.server { name = 'demo'; home = this.home.path }
    }

    void execute(String... names) {
        // Only each task's own actions run, with no dependencies or finalizers, so callers list
        // prerequisite tasks themselves, such as 'createServer' before 'configureLibertyServer'.
        names.each { name -> project.tasks.getByName(name).with { task -> actions.each { it.execute(task) } } }
    }

    File server(String file) { new File(home, "usr/servers/demo/${file}") }

    @Test
    void createServerCreatesItAndCopiesEachPair() {
        new File(dir, 'server.xml').text = '<server/>'
        new File(dir, 'extra.txt').text = 'extra'
        // With one argument the file lands in the server directory; the second argument gives
        // another target directory.
        project.server { copyConfiguration 'server.xml'; copyConfiguration 'extra.txt', "${dir}/other" }
        execute 'createServer'
        assert server('server.xml').text == '<server/>'
        assert new File(dir, 'other/extra.txt').text == 'extra'
    }

    @Test
    void configureRunsGenerateFirstThenEachRunCommand() {
        project.server.configureServer { libs libs.path; run 'set-port', '9080'; run 'add-user', 'admin' }
        execute 'createServer', 'configureLibertyServer'
        assert new File(dir, 'config/config.properties').text.contains('server.name=demo')
        // The stub engine returns before logging for generate-config-properties, so only the two
        // run commands appear.
        assert server('runengine.log').readLines() == ['set-port 9080', 'add-user admin']
    }

    @Test
    void configureTakesRunLinesFromFileThroughRunEngineName() {
        def file = new File(dir, 'commands.txt')
        // The text mixes a comment line, a blank line, backslash continuations and extra spaces;
        // the assertion below fixes which commands reach the engine.
        file.text = '# run skipped\n\nrun generate-config-properties x && \\\n  run  set-port 9080  && \\\nadd-user admin\nrun add-user admin\n'
        project.server.runEngine.libs(project.files(libs.listFiles()))
        project.server.runEngine.fromFile = file.path
        execute 'createServer', 'configureLibertyServer'
        assert server('runengine.log').readLines() == ['set-port 9080', 'add-user admin']
    }

    @Test
    void installLibertyFeaturesInstallsTheServersFeatures() {
        new File(dir, 'server.xml').text = '<server><featureManager><feature>jdbc-4.2</feature></featureManager></server>'
        project.server { copyConfiguration 'server.xml' }
        execute 'createServer', 'installLibertyFeatures'
        assert new File(home, 'lib/features').list() == ['jdbc-4.2']
    }

    @Test
    void errorPathsReportTheirMessages() {
        // Each case calls setUp again, so one case's changes to the extension don't carry into the
        // next; the temporary folder is the same for all cases.
        def fails = { String message, Closure setup, String task = 'configureLibertyServer' ->
            setUp()
            setup()
            assert shouldFail(GradleException) { execute task }.message.contains(message)
        }
        fails('server home', { project.server.home = null }, 'createServer')
        fails('server name', { project.server.name = null }, 'createServer')
        fails('run engine libs', { project.server.configureServer.run 'x' })
        fails('fromFile and run()', { project.server.configureServer { libs libs.path; run 'x'; fromFile = 'f' } })
        fails('either fromFile nor run()', { project.server.configureServer { libs libs.path } })
        fails('the fromFile', { project.server.configureServer { libs libs.path; fromFile = "${dir}/none" } })
        // An invalid libs path fails when libs is called, not when a task runs, so no task is
        // executed here.
        assert shouldFail(GradleException) { project.server.configureServer.libs "${dir}/none" }.message.contains('libs(path)')
    }
}
