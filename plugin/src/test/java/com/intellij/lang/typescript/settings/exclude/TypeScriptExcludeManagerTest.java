package com.intellij.lang.typescript.settings.exclude;

import com.intellij.openapi.project.ProjectManager;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The project's excluded generated files: stored as paths, dropped once they no longer exist, and the settings version. */
class TypeScriptExcludeManagerTest {
  @Test
  void excludedFilesAreStoredAsPathsAndMissingOnesDropped() {
    TypeScriptExcludeManager manager = TypeScriptExcludeManager.getInstance(ProjectManager.getInstance().getDefaultProject());
    assertNotNull(manager);
    manager.loadState(new TypeScriptExcludeManager.State());
    assertFalse(manager.isProjectProcessed());
    manager.updateVersion();
    assertTrue(manager.isProjectProcessed());

    manager.setFiles(List.of(new LightVirtualFile("out/a.js")));
    manager.addFiles(List.of(new LightVirtualFile("out/b.js")));
    assertEquals(List.of("/out/a.js", "/out/b.js"), manager.getExcludedPaths());

    // neither path names a file on disk: both are dropped from the stored list
    assertTrue(manager.getExcludedPlainFiles().isEmpty());
    assertTrue(manager.getExcludedPaths().isEmpty());
    manager.loadState(new TypeScriptExcludeManager.State());
  }
}
