/*
 * Drives the file watchers' task runner end to end. task builds watcher options whose arguments
 * and output name are macros over the changed file. onDisk makes a real file readable as a virtual
 * file, and run passes both to the registered runner and waits until it is idle. The tests check
 * the written output file, that a watcher whose program is missing is saved as disabled, and that
 * output filters turn matching tool lines into problems.
 */
package com.intellij.plugins.watcher;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.plugins.watcher.problems.TaskProblemDescription;
import com.intellij.plugins.watcher.problems.TaskProblemFinder;
import com.intellij.plugins.watcher.util.TaskUtils;
import com.intellij.tools.FilterInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The file watchers' runner runs a watcher's program for a changed file and writes what it prints to the output file. */
class ToolsFileWatcherRunTest {
  /** A file of the disk as the host's virtual file (the stand-in host has no file system of its own). */
  private static VirtualFile onDisk(File file) {
    // Name, path, parent, validity and directory state all come from the disk at call time, and
    // equality goes by path.
    return new VirtualFile() {
      @Override
      public String getName() {
        return file.getName();
      }

      @Override
      public String getPath() {
        return file.getAbsolutePath();
      }

      @Override
      public VirtualFile getParent() {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? null : onDisk(parent);
      }

      @Override
      public boolean isDirectory() {
        return file.isDirectory();
      }

      @Override
      public boolean isValid() {
        return file.exists();
      }

      @Override
      public FileType getFileType() {
        // Every file reports FAKE_ANY_FILE_TYPE, and task sets that type's default extension, so
        // every watcher built there matches every file given.
        return TaskUtils.FAKE_ANY_FILE_TYPE;
      }

      @Override
      public boolean equals(Object o) {
        return o instanceof VirtualFile && ((VirtualFile)o).getPath().equals(getPath());
      }

      @Override
      public int hashCode() {
        return getPath().hashCode();
      }
    };
  }

  private static TaskOptions task(String name, String program) {
    TaskOptions options = new TaskOptions();
    options.setName(name);
    options.setProgram(program);
    // $FilePath$ passes the changed file's path as the program's first argument.
    options.setArguments("$FilePath$");
    options.setFileExtension(TaskUtils.FAKE_ANY_FILE_TYPE.getDefaultExtension());
    options.setCheckSyntaxErrors(false);
    options.setOutputFromStdout(true);
    // With stdout used as the output and this macro, notes.txt gives notes.out in the same folder,
    // holding what the program printed.
    options.setOutput("$FileNameWithoutExtension$.out");
    return options;
  }

  private static void run(Project project, VirtualFile file, TaskOptions options) {
    // The runner reads the project and the file from this context, under the keys named by the
    // platform's data keys.
    DataContext context = SimpleDataContext.getSimpleContext(
      Map.of(CommonDataKeys.PROJECT.getName(), project, CommonDataKeys.VIRTUAL_FILE.getName(), file), null);
    // The runner the descriptor registers, as the change tracker gets it.
    TaskRunner.getInstance().runTasksForFile(context, List.of(options));
    // The runner may hand the work to its queue; it is over once the runner is no longer busy.
    long deadline = System.currentTimeMillis() + 20_000;
    // Spins for at most 20 seconds; the assertion after the loop turns a timeout into a failure
    // instead of a read of incomplete output.
    while (TaskRunner.getInstance().isBusy() && System.currentTimeMillis() < deadline) {
      Thread.onSpinWait();
    }
    assertFalse(TaskRunner.getInstance().isBusy(), "the runner is still busy");
  }

  @Test
  void watcherProgramRunsForTheFileAndItsStdoutBecomesTheOutputFile(@TempDir Path dir) throws IOException {
    // The test is skipped, not failed, on systems without /bin/sh.
    assumeTrue(new File("/bin/sh").canExecute(), "no /bin/sh");
    // The script upper-cases the file named by its first argument, so "hello watcher\n" becomes
    // "HELLO WATCHER\n".
    Path script = Files.writeString(dir.resolve("upper.sh"), "#!/bin/sh\ntr a-z A-Z < \"$1\"\n");
    // The runner could not launch the script without the execute bit.
    assertTrue(script.toFile().setExecutable(true));
    Path source = Files.writeString(dir.resolve("notes.txt"), "hello watcher\n");
    Project project = ProjectManager.getInstance().getDefaultProject();

    assertInstanceOf(TaskRunnerImpl.class, TaskRunner.getInstance());
    run(project, onDisk(source.toFile()), task("upper", script.toString()));

    Path output = dir.resolve("notes.out");
    assertTrue(Files.exists(output), "the output file was not written");
    assertEquals("HELLO WATCHER\n", Files.readString(output));
  }

  @Test
  void missingProgramDisablesTheWatcher(@TempDir Path dir) throws IOException {
    Path source = Files.writeString(dir.resolve("notes.txt"), "hello\n");
    Project project = ProjectManager.getInstance().getDefaultProject();
    TaskOptions options = task("no-such-tool", dir.resolve("no-such-tool").toString());
    // The task is saved as enabled first, so a disabled state found afterwards can only come from
    // the run.
    ProjectTasksOptions.getInstance(project).addTask(options, true);

    run(project, onDisk(source.toFile()), options);

    Pair<TaskOptions, Boolean> saved = ProjectTasksOptions.getInstance(project).findTaskByName("no-such-tool");
    assertNotNull(saved);
    // The pair's second member is the enabled flag: it is false after the run, and no output file
    // was written.
    assertFalse(saved.getSecond());
    assertFalse(Files.exists(dir.resolve("notes.out")));
  }

  @Test
  void outputFiltersFindTheProblemsOfTheToolOutput() {
    TaskOptions options = task("sass", "sass");
    // The pattern's macros mark where the path, line, column and message sit in a line of tool
    // output.
    options.setOutputFilters(new FilterInfo[]{new FilterInfo("$FILE_PATH$:$LINE$:$COLUMN$: $MESSAGE$", "sass", "")});

    List<TaskProblemDescription> problems = TaskProblemFinder.findProblems(
      List.of("Compiling...", "src/a.scss:3:7: Undefined variable: \"$main\".", "done"), options);

    // Only the middle line of the three fits the pattern; the other two are ignored.
    assertEquals(1, problems.size());
    TaskProblemDescription problem = problems.get(0);
    assertEquals("src/a.scss", problem.getPath());
    assertEquals(3, problem.getLine());
    assertEquals(7, problem.getColumn());
    assertEquals("Undefined variable: \"$main\".", problem.getMessage());
  }
}
