/*
 * Supplies the ES6 variant of the module-dependency inspection visitor: the base visitor walks the
 * code and reports through the given ProblemsHolder, while this subclass only provides the
 * inspection text and decides whether an ES6 import suggester applies to a reference.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptBundle;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ES6ModulesVisitor extends JSBaseModulesDependenciesElementVisitor {
  ES6ModulesVisitor(@NotNull ProblemsHolder holder) {
    super(holder);
  }

  @Override
  protected String getInspectionText() {
    return JavaScriptBundle.message("js.inspection.es6.modules.dependencies.family.name");
  }

  @Nullable
  @Override
  protected JsModulesSuggester createSuggester(@NotNull PsiElement node,
                                               @NotNull ModuleReferenceInfo info,
                                               ResolveResult @NotNull [] resolveResults) {
    // No suggester is made for code outside the ES6 dialect or wrapped in an AMD definition, so
    // those references get no ES6 import suggestion.
    if (!DialectDetector.isES6(node)) return null;
    if (NodeModuleUtil.isWrappedInAmdDefinition(node)) return null;
    return new ES6ModulesSuggester(info, node);
  }
}
