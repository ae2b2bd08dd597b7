/*
 * Reports ES6 or TypeScript declarations that are used from another file without being exported.
 * The resolver consults the checker only when the accessibility handler accepts only exported
 * symbols, and only for the declaration kinds listed in the class set. The check itself compares
 * containing files and asks the ES6 import handler whether the element is exported.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAlias;
import com.intellij.lang.javascript.psi.resolve.AccessibilityProcessingHandler;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ImportAccessibilityChecker extends JSAccessibilityChecker {

  public static final ES6ImportAccessibilityChecker INSTANCE = new ES6ImportAccessibilityChecker();

  @NotNull
  @Override
  protected Collection<Class<? extends JSElement>> getSuitableClasses() {
    return myClasses;
  }

  /**
   * Returns a message key when the element lives in a file not equivalent to the place's file, is
   * a JSElement and is not exported; returns null otherwise. A null place also means no
   * restriction.
   */
  @Nullable
  @Override
  protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element) {
    if (place != null) {
      final PsiFile elementFile = element.getContainingFile();
      final PsiFile placeFile = place.getContainingFile();
      if (!elementFile.isEquivalentTo(placeFile) &&
          element instanceof JSElement &&
          !ES6ImportHandler.isExported(element)) {
        return "javascript.element.need.to.be.exported";
      }
    }
    return null;
  }

  /**
   * Turns the check on only for handlers that accept exported symbols alone, so ordinary
   * resolution skips it.
   */
  @Override
  public boolean isAvailable(AccessibilityProcessingHandler handler,
                             SinkResolveProcessor resolveProcessor) {
    return handler.isAcceptOnlyExportedSymbols();
  }

  /**
   * Declaration kinds the check applies to: variables, functions, import specifiers and aliases,
   * classes, modules, import statements, interfaces, enums and type aliases.
   */
  private static final Collection<Class<? extends JSElement>> myClasses = ContainerUtil.newArrayList(
    JSVariable.class,
    JSFunction.class,
    ES6ImportSpecifier.class,
    ES6ImportSpecifierAlias.class,
    ES6Class.class,
    TypeScriptClass.class,
    TypeScriptModule.class,
    TypeScriptImportStatement.class,
    TypeScriptInterface.class,
    TypeScriptEnum.class,
    TypeScriptTypeAlias.class
  );

}
