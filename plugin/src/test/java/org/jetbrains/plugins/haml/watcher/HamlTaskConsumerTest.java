/*
 * Finds the registered HamlTaskConsumer among all background task consumers and checks its options
 * template field by field. It then checks that the template does not validate without a program,
 * and that additionalConfiguration fills the program from the haml executable on the PATH.
 */
package org.jetbrains.plugins.haml.watcher;

import com.intellij.openapi.project.ProjectManager;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.model.TaskOptions;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The "HAML to HTML" file watcher that the descriptor registers. */
class HamlTaskConsumerTest {
  @Test
  void registeredTemplateRunsHamlOnTheFileInItsDirectory() {
    // Picked by type from every registered consumer, so a missing registration fails at
    // orElseThrow.
    BackgroundTaskConsumer consumer = BackgroundTaskConsumer.EP_NAME.getExtensionList().stream()
      .filter(c -> c instanceof HamlTaskConsumer).findFirst().orElseThrow();

    TaskOptions options = consumer.getOptionsTemplate();
    assertEquals("HAML", options.getName());
    assertEquals("haml", options.getFileExtension());
    // haml is given the input file name and an output name made by replacing the extension with
    // .html, run in the file's directory.
    assertEquals("$FileName$ $FileNameWithoutExtension$.html", options.getArguments());
    assertEquals("$FileDir$", options.getWorkingDir());
    assertEquals("$FileNameWithoutExtension$.html", options.getOutput());
    assertEquals(TaskOptions.ExitCodeBehavior.ERROR, options.getExitCodeBehavior());

    // no program yet: the template does not validate until one is found or chosen
    assertNotNull(consumer.validate(options));
    // With the default project and no file, the program becomes the path of haml found on the PATH
    // with backslashes turned into slashes, or "" when none is found.
    consumer.additionalConfiguration(ProjectManager.getInstance().getDefaultProject(), null, options);
    assertEquals(BackgroundTaskConsumer.findExecutableInPath("haml") == null ? "" : BackgroundTaskConsumer.findExecutableInPath("haml").replace('\\', '/'),
                 options.getProgram());
  }
}
