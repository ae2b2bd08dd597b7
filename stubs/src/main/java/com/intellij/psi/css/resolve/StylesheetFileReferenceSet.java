// Stand-in for the host: the CSS plug-in's file reference set, with the completion filters it offers.
package com.intellij.psi.css.resolve;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;

public class StylesheetFileReferenceSet {
  public static final Condition<PsiFileSystemItem> SVG_COMPLETION_FILTER = item -> false;
  public static final Condition<PsiFileSystemItem> FONT_COMPLETION_FILTER = item -> false;

  public static class StylesheetFileTypeCompletionFilter implements Condition<PsiFileSystemItem> {
    public StylesheetFileTypeCompletionFilter(PsiElement element, FileType[] fileTypes) {
    }

    @Override
    public boolean value(PsiFileSystemItem item) {
      return false;
    }
  }
}
