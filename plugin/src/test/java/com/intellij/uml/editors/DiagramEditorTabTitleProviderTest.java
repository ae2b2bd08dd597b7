/*
 * Checks the diagram editor-tab title provider, found through its extension point. A diagram file
 * is titled by its presentable name, and any other file, or no file at all, gets null.
 */
package com.intellij.uml.editors;

import com.intellij.openapi.fileEditor.impl.EditorTabTitleProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uml.UmlVirtualFileSystem;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DiagramEditorTabTitleProviderTest {
  @Test
  void diagramFileGetsItsPresentableNameOtherFilesNone() {
    EditorTabTitleProvider provider = EditorTabTitleProvider.EP_NAME.findExtensionOrFail(DiagramEditorTabTitleProvider.class);
    Project project = ProjectManager.getInstance().getDefaultProject();
    // The presentable name differs from the file name, so the expected title can only come from
    // getPresentableName and not from getName.
    VirtualFile diagram = new UmlVirtualFileSystem.UmlVirtualFile() {
      @Override public @NotNull String getPresentableName() { return "Classes of app"; }
      @Override public @NotNull String getName() { return "app.uml"; }
      @Override public @NotNull String getPath() { return "/app.uml"; }
    };
    // An ordinary file with no diagram type, which the provider must leave untitled.
    VirtualFile plain = new VirtualFile() {
      @Override public @NotNull String getName() { return "App.java"; }
      @Override public @NotNull String getPath() { return "/App.java"; }
    };
    assertEquals("Classes of app", provider.getEditorTabTitle(project, diagram));
    assertNull(provider.getEditorTabTitle(project, plain));
    // A null file gives null instead of an exception.
    assertNull(provider.getEditorTabTitle(project, null));
  }
}
