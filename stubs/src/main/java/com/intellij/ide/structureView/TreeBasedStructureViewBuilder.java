// Stand-in for the host: builds a tree-shaped Structure view from a model.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The created view is empty and never asks for the model.
 */
public abstract class TreeBasedStructureViewBuilder implements StructureViewBuilder {
  public abstract @NotNull StructureViewModel createStructureViewModel(@Nullable Editor editor);

  public @NotNull StructureView createStructureView(FileEditor fileEditor, @NotNull Project project) {
    return new StructureView() {};
  }
}
