package com.intellij.lang.javascript.structureView;

import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.util.treeView.smartTree.Filter;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Structure view model of JavaScript code rooted at an element (a file or a script inside another file); class nodes show
 * inherited members too, and members inherited from Object can be hidden.
 */
public class JSStructureViewModel extends StructureViewModelBase {
  public JSStructureViewModel(@NotNull PsiElement root, @Nullable Editor editor) {
    super(root.getContainingFile(), editor, new JSStructureViewElement(root, true));
  }

  @Override
  public Filter @NotNull [] getFilters() {
    return new Filter[]{new JSInheritedFromObjectFilter()};
  }
}
