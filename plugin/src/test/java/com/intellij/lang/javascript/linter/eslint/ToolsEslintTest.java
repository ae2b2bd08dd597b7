package com.intellij.lang.javascript.linter.eslint;

import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** ESLint runs only once the config files it reads are saved. */
class ToolsEslintTest {
  /** A document manager that reports the given files as edited but not saved. */
  private static FileDocumentManager modified(Set<VirtualFile> files) {
    return new FileDocumentManager() {
      @Override
      public boolean isFileModified(VirtualFile file) {
        return files.contains(file);
      }
    };
  }

  @Test
  void unsavedConfigPostponesTheRun() {
    VirtualFile eslintrc = new LightVirtualFile(".eslintrc");
    VirtualFile packageJson = new LightVirtualFile("package.json");
    // The registered service: nothing is edited in the host here, so the run goes ahead.
    assertTrue(EslintUnsavedConfigManager.getInstance(ProjectManager.getInstance().getDefaultProject()).requestRun(List.of(eslintrc)));

    FileDocumentManager documents = modified(Set.of(eslintrc));
    EslintUnsavedConfigManager manager =
      new EslintUnsavedConfigManager(ProjectManager.getInstance().getDefaultProject(), documents);

    assertTrue(manager.requestRun(List.of(packageJson)));
    assertFalse(manager.requestRun(List.of(packageJson, eslintrc)));
  }

  @Test
  void modifiedDirectoryOrInvalidFileDoesNotPostpone() {
    VirtualFile dir = new LightVirtualFile("conf") {
      @Override
      public boolean isDirectory() {
        return true;
      }
    };
    VirtualFile deleted = new LightVirtualFile(".eslintrc.json") {
      @Override
      public boolean isValid() {
        return false;
      }
    };
    EslintUnsavedConfigManager manager =
      new EslintUnsavedConfigManager(ProjectManager.getInstance().getDefaultProject(), modified(Set.of(dir, deleted)));

    assertTrue(manager.requestRun(List.of(dir, deleted)));
  }
}
