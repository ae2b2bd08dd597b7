/*
 * Reports an export specifier or its alias when it is reached from the same file that declares it,
 * returning the key "javascript.element.is.export.only" in that case and null otherwise. The
 * checker only takes part when the handler accepts only exported symbols, and a shared singleton
 * with a fixed type list drives it.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ExportValueAccessibilityChecker extends JSAccessibilityChecker {
  public static final ES6ExportValueAccessibilityChecker INSTANCE = new ES6ExportValueAccessibilityChecker();

  /**
   * Built once and returned on every call, so every use shares this list.
   */
  private static final Collection<Class<? extends JSElement>> myClasses = ContainerUtil.newArrayList(ES6ExportSpecifier.class, ES6ExportSpecifierAlias.class);
  @NotNull
  @Override
  protected Collection<Class<? extends JSElement>> getSuitableClasses() {
    return myClasses;
  }

  @Nullable
  @Override
  protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element) {
    if (place != null) {
      // The files are compared with isEquivalentTo rather than ==. A place inside the declaring
      // file yields the key, and a place in any other file falls through to null.
      if (element.getContainingFile().isEquivalentTo(place.getContainingFile())) {
        return "javascript.element.is.export.only";
      }
    }
    // A null place always ends here as well.
    return null;
  }

  @Override
  public boolean isAvailable(AccessibilityProcessingHandler handler, SinkResolveProcessor resolveProcessor) {
    return handler.isAcceptOnlyExportedSymbols();
  }
}
