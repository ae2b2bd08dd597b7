/*
 * Opens a project on a temporary directory, writes one Sass, one SCSS and one HAML file into it,
 * and for each file asks every registered BackgroundTaskConsumer extension whether it is available
 * for the file's PSI. Exactly one consumer must answer yes, and it must be the class paired with
 * that file name. When that consumer is a file-type consumer, the lookup by the file's type must
 * return the same instance. The file name is each assertion's message, so a failure names the
 * file.
 */
package com.intellij.plugins.watcher.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import org.jetbrains.plugins.haml.watcher.HamlTaskConsumer;
import org.jetbrains.plugins.scss.watcher.SassTaskConsumer;
import org.jetbrains.plugins.scss.watcher.ScssTaskConsumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The registered watcher consumers of the Sass, SCSS and HAML file types, found for files of a project on disk. */
class FileTypeConsumersOnDiskTest {
  @Test
  void eachStyleAndTemplateFileFindsItsConsumerAndTheConsumerIsAvailableForIt(@TempDir Path dir) throws IOException {
    Project project = ProjectManager.getInstance().openProject(dir);
    // Map.of gives no iteration order, so each file is checked on its own and no check depends on
    // another.
    Map<String, Class<?>> consumers = Map.of("theme.sass", SassTaskConsumer.class, "main.scss", ScssTaskConsumer.class,
                                             "page.haml", HamlTaskConsumer.class);
    for (Map.Entry<String, Class<?>> entry : consumers.entrySet()) {
      // The one short line of content only has to exist on disk, so that the local file system can
      // find the written file.
      VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(Files.writeString(dir.resolve(entry.getKey()), "a\n").toFile());
      PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
      List<BackgroundTaskConsumer> available =
        BackgroundTaskConsumer.EP_NAME.getExtensionList().stream().filter(c -> c.isAvailable(psiFile)).toList();
      assertEquals(1, available.size(), entry.getKey());
      assertInstanceOf(entry.getValue(), available.get(0), entry.getKey());
      if (available.get(0) instanceof FileTypeBackgroundTaskConsumer) {
        assertSame(available.get(0), BackgroundTaskConsumer.findConsumerByFileType(file.getFileType()), entry.getKey());
      }
    }
  }
}
