// Stand-in for the host: a refactoring whose names are edited in place, in a template over the editor.
package com.intellij.refactoring.rename.inplace;

import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiNamedElement;

public abstract class InplaceRefactoring {
  protected static final Logger LOG = Logger.getInstance(InplaceRefactoring.class);

  protected final Editor myEditor;
  protected PsiNamedElement myElementToRename;
  protected Language myLanguage;

  protected InplaceRefactoring(Editor editor, PsiNamedElement elementToRename) {
    myEditor = editor;
    myElementToRename = elementToRename;
    myLanguage = elementToRename != null ? elementToRename.getLanguage() : null;
  }
}
