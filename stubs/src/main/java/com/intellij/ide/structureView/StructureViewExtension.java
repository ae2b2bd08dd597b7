// Stand-in for the host: adds Structure view children under elements of one type in another language's view.
package com.intellij.ide.structureView;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;

public interface StructureViewExtension {
  Class<? extends PsiElement> getType();

  StructureViewTreeElement[] getChildren(PsiElement parent);

  Object getCurrentEditorElement(Editor editor, PsiElement parent);

  /** Lets the extension drop base children that its own children replace; by default all stay. */
  default void filterChildren(java.util.Collection<StructureViewTreeElement> baseChildren, java.util.List<? extends StructureViewTreeElement> extensionChildren) {
  }
}
