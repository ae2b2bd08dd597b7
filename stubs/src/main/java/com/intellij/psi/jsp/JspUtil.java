// Stand-in for the host: JSP helpers (no include graph here: only the file itself is visited).
package com.intellij.psi.jsp;

import com.intellij.util.Processor;

public class JspUtil {
  /** Visits the files the given one includes, recursively (none are known here). */
  public static <T extends BaseJspFile> void visitAllIncludedFilesRecursively(T file, Processor<T> processor, boolean includeDynamic) {
  }
}
