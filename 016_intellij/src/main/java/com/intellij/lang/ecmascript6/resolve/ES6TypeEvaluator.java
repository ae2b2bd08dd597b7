/*
 * Extends the JS type evaluator with ES6 module and class cases. Export-specifier aliases,
 * imported bindings and import-specifier aliases are followed to what they refer to and typed from
 * there. Class expressions become named types, or structural types when they have no qualified
 * name. While an element is being followed it is registered as a processing item in the evaluate
 * context, and it is removed afterwards; an element already registered is skipped, which ends
 * cyclic re-export chains. Whether a named class type is static or instance depends on whether a
 * prototype was referenced or the element being applied is a new expression.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGlobalTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import org.jetbrains.annotations.NotNull;

public class ES6TypeEvaluator extends JSTypeEvaluator {
  public ES6TypeEvaluator(final JSEvaluateContext context, final JSTypeProcessor typeProcessor, final boolean forCompletion) {
    super(context, typeProcessor, forCompletion);
  }

  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    if (resolveResult instanceof ES6ExportSpecifierAlias) {
      // The alias's parent is examined as the export specifier that owns it.
      resolveResult = resolveResult.getParent();
      if (resolveResult instanceof ES6ExportSpecifier) {
        // Returning true while the specifier is already being processed adds no type and ends the
        // recursion.
        if (myContext.isAlreadyProcessingItem(resolveResult)) return true;
        myContext.addProcessingItem(resolveResult);

        ResolveResult[] exportSpecifierResults = ((ES6ExportSpecifier)resolveResult).multiResolve(false);
        for (ResolveResult r: exportSpecifierResults) {
          if (r.isValidResult()) {
            PsiElement element = r.getElement();

            if (element != null) {
              // Each valid target of the export specifier is typed as if it had been resolved
              // directly.
              addTypeFromResolveResult(element, false);
            }
          }
        }

        // The item is removed so that later, independent lookups can process the same specifier
        // again.
        myContext.removeProcessingItem(resolveResult);
      }
      // Reports the alias as handled even when its parent is not an export specifier, so the
      // superclass never sees it.
      return true;
    }
    if (resolveResult instanceof ES6ImportedBinding) {
      for (PsiElement referencedElement : ((ES6ImportedBinding)resolveResult).findReferencedElements()) {
        addTypeFromES6ImportBindingReference(referencedElement);
      }

      return true;
    }
    if (resolveResult instanceof ES6ImportSpecifierAlias) {
      addTypeFromES6ImportSpecifier((ES6ImportSpecifierAlias)resolveResult);
      return true;
    }
    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  private void addTypeFromES6ImportSpecifier(ES6ImportSpecifierAlias resolveResult) {
    PsiElement aliasedElement = resolveResult.findAliasedElement();
    // Nothing is added when the alias points nowhere or its target is already being followed.
    if (aliasedElement == null || myContext.isAlreadyProcessingItem(aliasedElement)) return;
    myContext.addProcessingItem(aliasedElement);
    //noinspection unchecked
    myTypeProcessor.processResolvedElement(aliasedElement.getContainingFile(), myContext);
    addTypeFromResolveResult(aliasedElement, false);
    myContext.removeProcessingItem(aliasedElement);
  }

  protected void addTypeFromES6ImportBindingReference(final PsiElement referencedElement) {
    // An export assignment is typed by its expression, and a whole file becomes a global type
    // sourced from that file and marked explicit; other referenced elements add nothing.
    if (referencedElement instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)referencedElement);
    } else if (referencedElement instanceof JSFile) {
      myTypeProcessor.processResolvedElement(referencedElement, myContext);
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(referencedElement, true);
      addType(new JSGlobalTypeImpl(typeSource), JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT);
    }
  }

  protected void evaluateExportAssignment(final JSExportAssignment referencedElement) {
    final JSExpression exportDefaultAssignmentExpression = referencedElement.getExpression();
    if (exportDefaultAssignmentExpression != null) {
      evaluateTypes(exportDefaultAssignmentExpression);
    }
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(final JSExpression rawqualifier) {
    if (rawqualifier instanceof JSClass) {
      addTypeFromClassExpression((JSClass) rawqualifier);
      return true;
    }
    return super.evaluateDialectSpecificTypes(rawqualifier);
  }

  protected void addTypeFromClassExpression(@NotNull final JSClass aClass) {
    final String qualifiedName = aClass.getQualifiedName();
    boolean prototypeOrNewExpression = isPrototypeOrNewExpression();

    if (qualifiedName == null) {
      // A class without a qualified name gets a structural type built from the class itself.
      addType(TypeScriptTypeParser.buildTypeFromClass(aClass, true), aClass);
    } else {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(aClass, false);
      // `new Foo()` or a prototype reference yields the instance type of Foo, and a bare `Foo`
      // yields its static side.
      final JSType jsType = JSNamedType.createType(qualifiedName, typeSource, prototypeOrNewExpression ? JSContext.INSTANCE : JSContext.STATIC);
      addType(jsType, aClass);
    }
  }

  protected boolean isPrototypeOrNewExpression() {
    return myContext.wasPrototypeReferenced() || myContext.peekJSElementToApply() instanceof JSNewExpression;
  }

  @Override
  protected void addTypeFromClass(final PsiElement resolveResult) {
    if (resolveResult instanceof ES6Class) {
      addTypeFromClassExpression((ES6Class)resolveResult);
    }
    else if (resolveResult instanceof JSFunction) {
      // For a function, such as a constructor, the evaluator climbs to its parent and retries, so
      // the enclosing ES6 class supplies the type. A parent that is neither a class nor a function
      // adds nothing.
      addTypeFromClass(resolveResult.getParent());
    }
  }
}
