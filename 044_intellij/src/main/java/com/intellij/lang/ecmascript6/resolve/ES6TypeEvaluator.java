/*
 * Extends the JS type evaluator so references resolving to ES6 module elements get types. An
 * export specifier alias is followed to its parent specifier, and each valid resolve result of
 * that specifier adds its type. An imported binding contributes either the evaluated type of the
 * default-export expression or, for a namespace import, a global type restricted to the imported
 * file. All other resolve results go to the superclass.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSGlobalTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

public class ES6TypeEvaluator extends JSTypeEvaluator {
  public ES6TypeEvaluator(final BaseJSSymbolProcessor.EvaluateContext _context, final BaseJSSymbolProcessor.TypeProcessor _typeProcessor,
                          final boolean checkOnlyPrimaryType) {
    super(_context, _typeProcessor, checkOnlyPrimaryType);
  }

  @Override
  protected boolean addTypeFromDialectSpecificElements(final JSReferenceExpression expr, PsiElement resolveResult) {
    if (resolveResult instanceof ES6ExportSpecifierAlias) {
      resolveResult = resolveResult.getParent();

      if (resolveResult instanceof ES6ExportSpecifier) {
        // The context tracks specifiers being processed, so a chain that reaches the same
        // specifier again stops instead of recursing.
        if (myContext.isAlreadyProcessingItem(resolveResult)) return true;
        myContext.addProcessingItem(resolveResult);

        final ResolveResult[] results = ((ES6ExportSpecifier)resolveResult).multiResolve(false);
        for (ResolveResult result : results) {
          // Invalid results are skipped, and each valid element's type is added with the
          // reference's parent as context.
          if (!result.isValidResult()) continue;
          final PsiElement element = result.getElement();
          if (element != null) {
            addTypeFromResolveResult(expr, expr.getParent(), element, false);
          }
        }
      }
      // Returns true even when the alias parent is not a specifier, so an alias is never passed to
      // the superclass.
      return true;
    }
    else if (resolveResult instanceof ES6ImportedBinding) {
      final JSElement elem = ((ES6ImportedBinding)resolveResult).findReferencedElement();

      if (elem instanceof ES6ExportDefaultAssignment) {
        JSExpression ex = ((ES6ExportDefaultAssignment)elem).getExpression();
        if (ex != null) {
          // The imported default value's type is the type of the exported expression, evaluated
          // into this same evaluator.
          evaluateTypes(ex);
        }
      }
      else if (elem instanceof JSFile) {
        // For a namespace import, type processing is limited to the imported file, and a global
        // type sourced from that file stands for the module object.
        myTypeProcessor.setLimitedTo((JSFile)elem, true);
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(elem, true);

        addType(new JSGlobalTypeImpl(typeSource), EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      return true;
    }
    // Elements that are neither an alias nor an imported binding fall back to the base evaluator.
    return super.addTypeFromDialectSpecificElements(expr, resolveResult);
  }
}
