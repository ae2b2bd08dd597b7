package com.intellij.lang.javascript.linter.eslint.config;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Re-highlights the project's files when a file ESLint reads its settings from (.eslintrc,
 * package.json, .eslintignore) changes on disk, so shown ESLint problems follow the saved configs.
 * It listens only once on-the-fly ESLint highlighting has asked for it.
 */
public class EslintConfigFileChangeTracker {
  private final Project myProject;
  private final AtomicBoolean myStarted = new AtomicBoolean();

  public EslintConfigFileChangeTracker(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public static EslintConfigFileChangeTracker getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, EslintConfigFileChangeTracker.class);
  }

  /** Starts listening on the first call; later calls do nothing. */
  public void startIfNeeded() {
    if (!myStarted.compareAndSet(false, true)) {
      return;
    }
    VirtualFileManager.getInstance().addVirtualFileListener(new VirtualFileListener() {
      @Override
      public void contentsChanged(@NotNull VirtualFileEvent event) {
        handle(event.getFile());
      }

      @Override
      public void fileCreated(@NotNull VirtualFileEvent event) {
        handle(event.getFile());
      }

      @Override
      public void fileDeleted(@NotNull VirtualFileEvent event) {
        handle(event.getFile());
      }

      @Override
      public void fileMoved(@NotNull VirtualFileMoveEvent event) {
        handle(event.getFile());
      }

      @Override
      public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
        // A rename can make a file a config or stop it being one: both names count.
        if (VirtualFile.PROP_NAME.equals(event.getPropertyName()) &&
            (isEslintConfigName(String.valueOf(event.getOldValue())) || isEslintConfigName(String.valueOf(event.getNewValue())))) {
          restartHighlighting();
        }
      }
    }, myProject);
  }

  private void handle(@NotNull VirtualFile file) {
    if (isEslintConfigName(file.getName())) {
      restartHighlighting();
    }
  }

  private void restartHighlighting() {
    if (!myProject.isDisposed()) {
      DaemonCodeAnalyzer.getInstance(myProject).restart();
    }
  }

  /** .eslintrc in any of its forms (.eslintrc.json, .eslintrc.yml, ...), package.json and .eslintignore. */
  static boolean isEslintConfigName(@NotNull String name) {
    return name.equals(".eslintrc") || name.startsWith(".eslintrc.") || name.equals("package.json") || name.equals(".eslintignore");
  }
}
