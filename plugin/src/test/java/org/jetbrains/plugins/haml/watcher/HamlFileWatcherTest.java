package org.jetbrains.plugins.haml.watcher;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.plugins.watcher.FwStartupActivity;
import com.intellij.plugins.watcher.TaskRunner;
import com.intellij.plugins.watcher.config.BackgroundTaskConsumer;
import com.intellij.plugins.watcher.config.FileWatchersState;
import com.intellij.plugins.watcher.model.ProjectTasksOptions;
import com.intellij.plugins.watcher.model.TaskOptions;
import com.intellij.psi.PsiManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The HAML watcher, switched on for a project, runs its program for a changed .haml file of the project. */
class HamlFileWatcherTest {
  /** Tells the project's listeners that the file changed on disk, as the host's file system does, and waits until the tasks ran. */
  private static void changed(VirtualFile file) throws InterruptedException {
    ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(List.of(new VFileContentChangeEvent() {
      @Override
      public VirtualFile getFile() {
        return file;
      }
    }));
    long deadline = System.currentTimeMillis() + 20_000;
    do Thread.sleep(200); while (TaskRunner.getInstance().isBusy() && System.currentTimeMillis() < deadline);
  }

  @Test
  void changedHamlFileOfTheProjectIsCompiledAndAFileOutsideItIsNot(@TempDir Path dir) throws Exception {
    Path site = Files.createDirectories(dir.resolve("site"));
    Path page = Files.writeString(site.resolve("page.haml"), "%h1 Hello\n");
    Path outside = Files.writeString(dir.resolve("other.haml"), "%p Away\n");
    // the haml tool: the input file's tags as HTML into the output file
    Path haml = Files.writeString(dir.resolve("haml"), "#!/bin/sh\nsed 's|^%\\([a-z0-9]*\\) \\(.*\\)|<\\1>\\2</\\1>|' \"$1\" > \"$2\"\n");
    assertTrue(haml.toFile().setExecutable(true));
    Project project = ProjectManager.getInstance().openProject(site);
    ExtensionPointName.<StartupActivity>create("com.intellij.postStartupActivity").findExtensionOrFail(FwStartupActivity.class).runActivity(project);

    // the user adds the watcher the HAML consumer offers on the watchers' settings page, with the haml program chosen
    HamlTaskConsumer consumer = ExtensionPointName.<BackgroundTaskConsumer>create("com.intellij.plugins.watcher.consumer")
      .findExtensionOrFail(HamlTaskConsumer.class);
    VirtualFile pageFile = LocalFileSystem.getInstance().findFileByIoFile(page.toFile());
    TaskOptions options = consumer.getOptionsTemplate();
    consumer.additionalConfiguration(project, PsiManager.getInstance(project).findFile(pageFile), options);
    options.setProgram(haml.toString());
    ProjectTasksOptions.getInstance(project).setWatchersState(new FileWatchersState(List.of(Pair.create(options, true)), List.of()));

    // changes are handled in order: the file outside the project first
    changed(LocalFileSystem.getInstance().findFileByIoFile(outside.toFile()));
    changed(pageFile);
    assertEquals("<h1>Hello</h1>\n", Files.readString(site.resolve("page.html")));
    assertFalse(Files.exists(dir.resolve("other.html")), "a file outside the project was compiled");
  }
}
