/*
 * Tests the Sass/SCSS file watcher consumer: the options template it builds, which files it agrees
 * to compile, and a full run through the registered SCSS watcher. The template tests use a file
 * type of their own, with language "ScssWatcherTest", so the expected name shows where it came
 * from. The last test points the registered template at a shell script, feeds two changed files to
 * TaskRunner, waits until the runner is idle, and checks the file the script writes in its working
 * directory.
 */
package org.jetbrains.plugins.scss.watcher;

import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.plugins.watcher.TaskRunner;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The "Sass/SCSS to CSS" file watcher: its command line and which files it compiles. */
class SassScssTaskConsumerBaseTest {
  /**
   * Its name is "SCSS" and its extension "scss", but its language has a name of its own, so the
   * template tests can tell the two apart.
   */
  private static final LanguageFileType SCSS = new LanguageFileType(new Language("ScssWatcherTest") { }) {
    @Override
    public @NotNull String getName() {
      return "SCSS";
    }

    @Override
    public @NotNull String getDefaultExtension() {
      return "scss";
    }
  };

  /**
   * LightVirtualFile with its file type fixed, so availability depends only on the name and the
   * type passed in.
   */
  private static VirtualFile file(String name, FileType type) {
    return new LightVirtualFile(name) {
      @Override
      public FileType getFileType() {
        return type;
      }
    };
  }

  @Test
  void templateCompilesTheFileToCssAndAMap() {
    TaskOptions options = new SassScssTaskConsumerBase(SCSS, "scss", "Compiles .scss files into .css files").getOptionsTemplate();
    // named after the file type's language
    assertEquals("ScssWatcherTest", options.getName());
    assertEquals("scss", options.getFileExtension());
    // For "main.scss", $FileName$ is "main.scss" and $FileNameWithoutExtension$ is "main", so the
    // arguments become "--no-cache --update main.scss:main.css".
    assertEquals("--no-cache --update $FileName$:$FileNameWithoutExtension$.css", options.getArguments());
    // The output lists the CSS file and its source map.
    assertEquals("$FileNameWithoutExtension$.css:$FileNameWithoutExtension$.css.map", options.getOutput());
    assertEquals("$FileDir$", options.getWorkingDir());
  }

  @Test
  void partialsCompileOnlyWhenCompilePartialIsTrue() {
    SassScssTaskConsumerBase consumer = new SassScssTaskConsumerBase(SCSS, "scss", "");
    // With no variables set, a partial is not compiled; only the value "true" turns this on, and
    // "no" leaves it off.
    EnvironmentVariablesData none = EnvironmentVariablesData.DEFAULT;
    EnvironmentVariablesData partial = EnvironmentVariablesData.create(Map.of("COMPILE_PARTIAL", "true"), true);
    EnvironmentVariablesData noPartial = EnvironmentVariablesData.create(Map.of("COMPILE_PARTIAL", "no"), true);

    // A file whose name starts with an underscore is a partial, and "main.scss" is not one.
    assertTrue(consumer.isAvailable(file("main.scss", SCSS), none));
    assertFalse(consumer.isAvailable(file("_vars.scss", SCSS), none));
    assertFalse(consumer.isAvailable(file("_vars.scss", SCSS), noPartial));
    assertTrue(consumer.isAvailable(file("_vars.scss", SCSS), partial));
    // another file type is never compiled, partial or not
    assertFalse(consumer.isAvailable(file("_vars.css", null), partial));
  }

  @Test
  void theRegisteredScssWatcherRunsItsToolOnAChangedFileButNotAPartialAndSassIsOfferedBesideIt(@TempDir Path dir) throws Exception {
    // The script below needs /bin/sh, so the test is skipped without it.
    assumeTrue(new File("/bin/sh").canExecute(), "no /bin/sh");
    List<BackgroundTaskConsumer> consumers = BackgroundTaskConsumer.EP_NAME.getExtensionList();
    // Both consumers come from the extension point, so this checks the registered watchers rather
    // than new instances.
    TaskOptions sass = consumers.stream().filter(c -> c instanceof SassTaskConsumer).findFirst().orElseThrow().getOptionsTemplate();
    assertEquals("sass", sass.getFileExtension());
    TaskOptions scss = consumers.stream().filter(c -> c instanceof ScssTaskConsumer).findFirst().orElseThrow().getOptionsTemplate();
    assertEquals("SCSS", scss.getName());

    // a stand-in scss tool that writes down where and with what it was started
    Path tool = Files.writeString(dir.resolve("scss"), "#!/bin/sh\necho \"$(basename \"$PWD\") $*\" > started.txt\n");
    assertTrue(tool.toFile().setExecutable(true));
    // Only the program changes; the arguments and working directory stay as in the template.
    scss.setProgram(tool.toString());
    Path styles = Files.createDirectories(dir.resolve("styles"));
    Path partials = Files.createDirectories(dir.resolve("partials"));
    Project project = ProjectManager.getInstance().getDefaultProject();
    // One ordinary file and one partial in separate directories, so each can be told apart by
    // where started.txt appears.
    for (Path changed : List.of(styles.resolve("main.scss"), partials.resolve("_mixins.scss"))) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(Files.writeString(changed, "a { b: c }\n").toFile());
      // The data context carries the project and the changed file, which is all the runner is
      // given here.
      TaskRunner.getInstance().runTasksForFile(SimpleDataContext.getSimpleContext(
        Map.of(CommonDataKeys.PROJECT.getName(), project, CommonDataKeys.VIRTUAL_FILE.getName(), file), null), List.of(scss));
    }
    // Polls for up to 20 seconds, because the task runs in the background after runTasksForFile
    // returns.
    long deadline = System.currentTimeMillis() + 20_000;
    while (TaskRunner.getInstance().isBusy() && System.currentTimeMillis() < deadline) {
      Thread.onSpinWait();
    }
    // Fails here if the runner is still busy when time runs out, rather than failing on a missing
    // file.
    assertFalse(TaskRunner.getInstance().isBusy());
    // $FileDir$ makes "styles" the working directory, and the template expands to
    // "main.scss:main.css" for this file.
    assertEquals("styles --no-cache --update main.scss:main.css\n", Files.readString(styles.resolve("started.txt")));
    // a partial is not compiled on its own (COMPILE_PARTIAL is not set)
    assertFalse(Files.exists(partials.resolve("started.txt")));
  }
}
