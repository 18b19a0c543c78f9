/*
 * Stand-in for the Gradle launcher: builds the project in <dir> with ProjectBuilder, applies its
 * build.gradle and runs <task>'s actions, then each task it is finalized by, as Gradle does.
 */
import org.gradle.api.GradleException
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

class RunTask {
    static void main(String[] args) {
        int status = 1
        try {
            def dir = new File(args[0]).canonicalFile
            def project = ProjectBuilder.builder().withProjectDir(dir).build()
            project.apply(from: new File(dir, 'build.gradle'))
            run(project.tasks.getByName(args[1]))
            status = 0
        } catch (GradleException e) {
            System.err.println("FAILURE: ${e.message} ${e.cause?.message ?: ''}")
        } finally {
            System.exit(status)
        }
    }

    static void run(Task task) {
        println "> Task :${task.name}"
        task.actions.each { it.execute(task) }
        task.finalizedBy.getDependencies(task).each { run(it) }
    }
}
