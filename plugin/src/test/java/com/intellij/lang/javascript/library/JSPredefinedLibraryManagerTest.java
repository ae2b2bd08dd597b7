/*
 * Checks that the default project's predefined library manager takes its files from registered
 * providers and keeps them until invalidatePredefinedLibrariesCache is called.
 */
package com.intellij.lang.javascript.library;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.webcore.libraries.ScriptingLibraryModel;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The project's predefined JavaScript libraries, gathered from the registered providers and kept until invalidated. */
class JSPredefinedLibraryManagerTest {
  @Test
  void librariesComeFromTheProvidersAndAreGatheredAgainAfterInvalidation() {
    VirtualFile dom = new LightVirtualFile("lib.dom.d.ts");
    VirtualFile node = new LightVirtualFile("node.d.ts");
    VirtualFile required = new LightVirtualFile("required.js");
    Set<VirtualFile> files = new HashSet<>(Set.of(dom));
    // Each call returns a new model over a copy of files, so additions to files reach the manager
    // only when it asks the provider again.
    PluginDescriptorRegistry.getInstance().registerExtensionInstance("JavaScript.predefinedLibraryProvider", new JSPredefinedLibraryProvider() {
      @Override
      public @NotNull ScriptingLibraryModel[] getPredefinedLibraries(@NotNull Project project) {
        return new ScriptingLibraryModel[]{new ScriptingLibraryModel("test-lib", new HashSet<>(files))};
      }

      @Override
      public @NotNull Set<VirtualFile> getRequiredLibraryFilesForResolve(@NotNull Project project) {
        return Set.of(required);
      }
    });
    Project project = ProjectManager.getInstance().getDefaultProject();
    JSPredefinedLibraryManager manager = JSPredefinedLibraryManager.getPredefinedLibraryManager(project);
    // Invalidated first so that state gathered before this provider was registered does not hide
    // it.
    manager.invalidatePredefinedLibrariesCache();

    assertTrue(manager.isPredefinedFile(dom));
    assertFalse(manager.isPredefinedFile(null));
    // A file that is only required for resolve does not count as predefined, although
    // getLibraryFilesForResolve below includes it.
    assertFalse(manager.isPredefinedFile(required));
    assertSame(dom, manager.findPredefinedFileByName("lib.dom.d.ts"));
    assertTrue(manager.getLibraryFilesForResolve().containsAll(Set.of(dom, required)));
    assertEquals(Set.of(required), manager.getRequiredLibraryFilesForResolve());

    files.add(node);
    // node.d.ts has been added to files, but the manager still answers from its cached libraries,
    // so the lookup stays null until invalidation.
    assertNull(manager.findPredefinedFileByName("node.d.ts"));
    manager.invalidatePredefinedLibrariesCache();
    assertSame(node, manager.findPredefinedFileByName("node.d.ts"));
  }
}
