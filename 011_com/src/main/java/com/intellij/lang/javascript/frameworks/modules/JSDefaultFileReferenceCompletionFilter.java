package com.intellij.lang.javascript.frameworks.modules;

import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import org.jetbrains.annotations.Nullable;

/**
 * Which files and folders the completion of a module path offers: all of them, except type declaration files
 * (".d.ts") while shouldExcludeTypes holds.
 */
public class JSDefaultFileReferenceCompletionFilter implements Condition<PsiFileSystemItem> {
  public JSDefaultFileReferenceCompletionFilter(@Nullable PsiElement context) {
  }

  protected boolean shouldExcludeTypes() {
    return true;
  }

  @Override
  public boolean value(PsiFileSystemItem item) {
    return !(shouldExcludeTypes() && item instanceof PsiFile && TypeScriptUtil.isDefinitionFile(item.getName()));
  }
}
