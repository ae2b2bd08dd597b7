/*
 * Extends the base JavaScript type evaluator to cover ES6 module constructs. When resolution lands
 * on an export specifier alias, an imported binding or an import specifier alias, the evaluator
 * follows it to the elements it stands for and adds their types. Class expressions and classes
 * become either a named type in instance or static context, or a structural type built from the
 * class. Recursive hops through export specifiers and import aliases are guarded by the evaluate
 * context's processing-item set, which stops endless loops on cyclic re-exports. A require() that
 * resolves to an export assignment is evaluated through the assigned expression.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6Class;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedBinding;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ES6TypeEvaluator extends JSTypeEvaluator {

  public ES6TypeEvaluator(final JSEvaluateContext context, final JSTypeProcessor processor, final boolean ecma) {
    super(context, processor, ecma);
  }

  /**
   * Returning true tells the base evaluator the element was handled here. Only elements matching
   * none of the three ES6 cases go to the superclass.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    if (resolveResult instanceof ES6ExportSpecifierAlias) {
      resolveResult = resolveResult.getParent();
      if (resolveResult instanceof ES6ExportSpecifier) {
        // The specifier is marked before resolving and unmarked afterwards. A cyclic re-export
        // chain that leads back to it therefore stops instead of recursing, and a later
        // independent visit can still process it.
        if (myContext.isAlreadyProcessingItem(resolveResult)) {
          return true;
        }
        myContext.addProcessingItem(resolveResult);
        final ES6ExportSpecifier exportSpecifier = (ES6ExportSpecifier)resolveResult;
        // Every valid target of the specifier contributes a type, so a name with several resolve
        // results yields a union of candidates.
        final ResolveResult[] exportSpecifierResults = exportSpecifier.multiResolve(false);
        for (ResolveResult result : exportSpecifierResults) {
          if (result.isValidResult()) {
            final PsiElement i = result.getElement();
            if (i != null) {
              addTypeFromResolveResult(i, false);
            }
          }
        }
        myContext.removeProcessingItem(resolveResult);
      }
      // True is returned even when the alias's parent is not an export specifier, so no type is
      // added and the superclass is skipped.
      return true;
    }
    else if (resolveResult instanceof ES6ImportedBinding) {
      // Each referenced element is handled by addTypeFromES6ImportBindingReference, which only
      // acts on export assignments and files.
      final Collection<PsiElement> elements = ((ES6ImportedBinding)resolveResult).findReferencedElements();
      for (PsiElement e : elements) {
        addTypeFromES6ImportBindingReference(e);
      }
      final PsiElement parent = resolveResult.getParent();
      if (parent instanceof ES6ImportDeclaration) {
        final ES6ImportDeclaration importDeclaration = (ES6ImportDeclaration)parent;
        // With no import specifiers, the doc-comment fallback always applies in plain JavaScript.
        // In TypeScript it applies only when the binding referenced nothing.
        if (importDeclaration.getImportSpecifiers().length == 0 && (!DialectDetector.isTypeScript(parent) || elements.size() == 0)) {
          // side-effect import: take the type from its doc comment
          PsiComment docComment = JSDocumentationUtils.findDocComment(parent);
          if (docComment instanceof JSDocComment) {
            // The type text from the doc tag is parsed into a type whose source is the doc comment
            // itself. A comment without such a tag adds nothing.
            String typeFromTag = ((JSDocComment)docComment).getType_2();
            if (typeFromTag != null) {
              addType(JSTypeUtils.createType(typeFromTag, JSTypeSourceFactory.createTypeSource(docComment, true)), resolveResult);
            }
          }
        }
      }
      return true;
    }
    else if (resolveResult instanceof ES6ImportSpecifierAlias) {
      addTypeFromES6ImportSpecifier((ES6ImportSpecifierAlias)resolveResult);
      return true;
    }

    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * Nothing is added when the alias has no target or its target is already being processed. The
   * target is marked for the duration of the nested resolve to break alias cycles.
   */
  private void addTypeFromES6ImportSpecifier(ES6ImportSpecifierAlias resolveResult) {
    final PsiElement i = resolveResult.findAliasedElement();
    if (i != null && !myContext.isAlreadyProcessingItem(i)) {
      myContext.addProcessingItem(i);
      addTypeFromResolveResult(i, false);
      myContext.removeProcessingItem(i);
    }
  }

  /**
   * Any reference that is neither an export assignment nor a file is ignored.
   */
  protected void addTypeFromES6ImportBindingReference(PsiElement reference) {
    if (reference instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)reference);
    }
    else if (reference instanceof JSFile) {
      addTypeFromExternalModuleReferenceResolveResult(reference);
    }
  }

  /**
   * An export assignment without an expression contributes no type.
   */
  protected void evaluateExportAssignment(JSExportAssignment exportDefaultAssignment) {
    final JSExpression exportDefaultAssignmentExpression = exportDefaultAssignment.getExpression();
    if (exportDefaultAssignmentExpression != null) {
      evaluateTypes(exportDefaultAssignmentExpression);
    }
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    if (rawqualifier instanceof JSClass) {
      addTypeFromClassExpression((JSClass)rawqualifier);
      return true;
    }
    return super.evaluateDialectSpecificTypes(rawqualifier);
  }

  /**
   * For example, with a named class Foo, `new Foo()` yields Foo in instance context, while a bare
   * `Foo` reference yields Foo in static context.
   */
  protected void addTypeFromClassExpression(@NotNull JSClass aClass) {
    JSClass jsclass = aClass;
    String qname = jsclass.getQualifiedName();
    boolean isPrototypeOrNewExpression = isPrototypeOrNewExpression();
    // class expressions may not have class name
    if (qname == null) {
      // The second argument is the negation of the instance flag, so an anonymous class is built
      // as its static side unless it is being constructed or its prototype was referenced.
      addType(TypeScriptTypeParser.buildTypeFromClass(jsclass, !isPrototypeOrNewExpression), jsclass);
    }
    else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(jsclass, false);
      JSType jsType = JSNamedType.createType(qname, source, isPrototypeOrNewExpression ? JSContext.INSTANCE : JSContext.STATIC);
      addType(jsType, jsclass);
    }
  }

  protected boolean isPrototypeOrNewExpression() {
    // Instance context is chosen when the prototype was referenced or when the innermost element
    // to apply is a new expression.
    return myContext.wasPrototypeReferenced() || myContext.peekJSElementToApply() instanceof JSNewExpression;
  }

  @Override
  protected void addTypeFromClass(@NotNull PsiElement resolveResult, @Nullable PsiElement member) {
    if (resolveResult instanceof ES6Class) {
      addTypeFromClassExpression((ES6Class)resolveResult);
    }
    else if (resolveResult instanceof JSFunction) {
      // A resolved function is replaced by its parent, so a constructor resolves to its enclosing
      // class. Parents that are neither ES6Class nor JSFunction end the walk with no type added.
      addTypeFromClass(resolveResult.getParent(), member);
    }
  }

  @Override
  protected void addModuleFromRequire(PsiElement module, JSCallExpression callExpression) {
    // A required module that is an export assignment is typed by its assigned expression rather
    // than by the module-level handling in the superclass.
    if (module instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)module);
    }
    else {
      super.addModuleFromRequire(module, callExpression);
    }
  }
}
