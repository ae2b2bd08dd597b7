// Stand-in for the host: the usual data keys.
package com.intellij.openapi.actionSystem;

import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

/**
 * Only eight keys, named as in the platform, whose class also has others such as CARET and
 * HOST_EDITOR.
 */
public class CommonDataKeys {
  public static final DataKey<PsiFile> PSI_FILE = DataKey.create("psi.File");
  public static final DataKey<PsiElement> PSI_ELEMENT = DataKey.create("psi.Element");
  public static final DataKey<Navigatable> NAVIGATABLE = DataKey.create("Navigatable");
  public static final DataKey<Navigatable[]> NAVIGATABLE_ARRAY = DataKey.create("NavigatableArray");

  public static final DataKey<com.intellij.openapi.project.Project> PROJECT = DataKey.create("project");

  public static final DataKey<com.intellij.openapi.vfs.VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");

  public static final DataKey<com.intellij.openapi.editor.Editor> EDITOR = DataKey.create("editor");

  public static final DataKey<com.intellij.openapi.vfs.VirtualFile[]> VIRTUAL_FILE_ARRAY = DataKey.create("virtualFileArray");
}
