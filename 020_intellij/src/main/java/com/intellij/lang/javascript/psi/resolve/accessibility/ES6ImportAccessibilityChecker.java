/*
 * Flags a reference to a declaration in another file when that file's dialect supports export
 * declarations and the declaration is not exported. The type list limits it to variables,
 * functions, import specifiers and aliases, classes, modules, TypeScript import statements,
 * interfaces, enums and type aliases. It runs only when the handler accepts only exported symbols,
 * like the export-value checker, and returns either the key
 * "javascript.element.need.to.be.exported" or null.
 */
package com.intellij.lang.javascript.psi.resolve.accessibility;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.resolve.ES6ImportHandler;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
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

  private static final Collection<Class<? extends JSElement>> myClasses = ContainerUtil.newArrayList(
    JSVariable.class, JSFunction.class, ES6ImportSpecifier.class, ES6ImportSpecifierAlias.class,
    ES6Class.class, TypeScriptClass.class, TypeScriptModule.class,
    TypeScriptImportStatement.class, TypeScriptInterface.class, TypeScriptEnum.class, TypeScriptTypeAlias.class);

  @NotNull
  @Override
  protected Collection<Class<? extends JSElement>> getSuitableClasses() {
    return myClasses;
  }

  @Nullable
  @Override
  protected String checkImpl(@Nullable PsiElement place, @NotNull PsiElement element) {
    if (place != null) {
      final PsiFile elementFile = element.getContainingFile();
      // The dialect is read from the declaring file, not the referencing one. A null holder, or
      // one lacking EXPORT_DECLARATIONS, never produces the key.
      final DialectOptionHolder holder = DialectDetector.dialectOfFile(elementFile);
      if ((holder != null && holder.hasFeature(JSLanguageFeature.EXPORT_DECLARATIONS))) {
        // All three conditions must hold: the files differ, the element is a JSElement (which the
        // cast needs), and isExported returns false. For example, a non-exported function in a.ts
        // referenced from b.ts gives the key, while the same reference made inside a.ts gives
        // null.
        if (!elementFile.isEquivalentTo(place.getContainingFile()) && element instanceof JSElement && !ES6ImportHandler.isExported((JSElement)element)) {
          return "javascript.element.need.to.be.exported";
        }
      }
    }
    return null;
  }

  @Override
  public boolean isAvailable(AccessibilityProcessingHandler handler, SinkResolveProcessor resolveProcessor) {
    return handler.isAcceptOnlyExportedSymbols();
  }
}
