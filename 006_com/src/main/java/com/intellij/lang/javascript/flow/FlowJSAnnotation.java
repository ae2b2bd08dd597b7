package com.intellij.lang.javascript.flow;

import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The "@flow" marker comment that opts a JavaScript file into Flow type checking.
 */
public final class FlowJSAnnotation {
  private static final String FLOW_FLAG = "@flow";

  private FlowJSAnnotation() {
  }

  /** The comment carrying the marker among the comments that open the file, or null if none does. */
  @Nullable
  public static PsiComment findFlowFlagComment(@NotNull PsiFile file) {
    for (PsiElement child = file.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PsiComment) {
        if (child.getText().contains(FLOW_FLAG)) return (PsiComment)child;
      }
      else if (!(child instanceof PsiWhiteSpace)) {
        return null;
      }
    }
    return null;
  }

  /** Whether one of the comments that open the file's text carries the marker; an unreadable file has none. */
  public static boolean hasFlowPrefix(@NotNull VirtualFile file) {
    String text;
    try {
      text = VfsUtilCore.loadText(file);
    }
    catch (java.io.IOException e) {
      return false;
    }
    int i = 0;
    while (true) {
      while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
      String close;
      if (text.startsWith("//", i)) {
        close = "\n";
      }
      else if (text.startsWith("/*", i)) {
        close = "*/";
      }
      else {
        return false;
      }
      int end = text.indexOf(close, i + 2);
      end = end < 0 ? text.length() : end + close.length();
      if (text.substring(i, end).contains(FLOW_FLAG)) return true;
      i = end;
    }
  }
}
