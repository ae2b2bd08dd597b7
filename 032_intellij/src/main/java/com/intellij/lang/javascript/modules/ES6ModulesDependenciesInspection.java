/*
 * Flags JavaScript references that need a missing ES6 import. Its visitor builds an
 * ES6ModulesSuggester only for ES6 code that is not wrapped in an AMD definition.
 */
package com.intellij.lang.javascript.modules;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.inspections.JSInspection;
import com.intellij.psi.PsiElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6ModulesDependenciesInspection extends JSInspection {
  @Override
  @NotNull
  protected PsiElementVisitor createVisitor(ProblemsHolder holder, LocalInspectionToolSession session) {
    return new MyJSElementVisitor(session, holder, myOnTheFly);
  }

  private static class MyJSElementVisitor extends JSBaseModulesDependenciesElementVisitor {
    public MyJSElementVisitor(LocalInspectionToolSession session, ProblemsHolder holder, boolean onTheFly) {
      super(session, holder, onTheFly);
    }

    @Override
    protected String getInspectionText() {
      return "Missing import statement";
    }

    @Nullable
    @Override
    protected JsModulesSuggester createSuggester() {
      // Returns null for non-ES6 dialects and for AMD-wrapped code, so other suggesters handle
      // those cases.
      if (!DialectDetector.isES6Dialect(myNode)) return null;
      return !NodeModuleUtil.isWrappedInAmdDefinition(myNode) ? new ES6ModulesSuggester(mySession, myModuleReferenceInfo, myNode) : null;
    }
  }
}
