/*
 * Extends the general JavaScript type evaluator with ECMAScript 6 constructs: export and import
 * aliases, default import bindings, export assignments, class expressions, do-expressions, dynamic
 * import calls and tagged templates. Resolved elements come in through
 * addTypeFromDialectSpecificElements and expressions through evaluateDialectSpecificTypes; each
 * returns true when it fully handled the input and otherwise defers to the superclass. Anything
 * reached through an import is routed through addTypeFromResolvedImport, which dispatches on the
 * kind of the target. All methods share the inherited context and type processor, and the
 * context's stack of elements to apply decides whether a class yields an instance or a static type
 * and whether an import call's promise is unwrapped.
 */
package com.intellij.lang.ecmascript6.resolve;

import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifier;
import com.intellij.lang.ecmascript6.psi.ES6ExportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportDeclaration;
import com.intellij.lang.ecmascript6.psi.ES6ImportSpecifierAlias;
import com.intellij.lang.ecmascript6.psi.ES6ImportedExportedDefaultBinding;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.ES6TaggedTemplateExpression;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.types.ES6DoExpression;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.util.ArrayUtil;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class ES6TypeEvaluator extends JSTypeEvaluator {


  /**
   * Passes the context and processor unchanged to the superclass, which exposes them to the
   * methods below as myContext and myTypeProcessor.
   */
  public ES6TypeEvaluator(JSEvaluateContext context, JSTypeProcessor processor) {
    super(context, processor);
  }

  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    // An export alias is replaced by its parent specifier, and every valid target of the
    // specifier's references is typed as an imported element; true is returned even when the
    // parent is not a specifier, so the superclass never sees the alias.
    if (resolveResult instanceof ES6ExportSpecifierAlias) {
      resolveResult = resolveResult.getParent();
      if (resolveResult instanceof ES6ExportSpecifier) {
        processItem((ES6ExportSpecifier) resolveResult, JSEvaluateContext.JSEvaluationPlace.DEFAULT, reference -> {
          ResolveResult[] results = reference.multiResolve(false);
          for (ResolveResult result : results) {
            if (result.isValidResult()) {
              final PsiElement element = result.getElement();
              if (element != null) {
                addTypeFromResolvedImport(element);
              }
            }
          }
        });
      }
      return true;
    } else if (resolveResult instanceof ES6ImportedExportedDefaultBinding) {
      // Types of all elements the default binding refers to are added first, so the doc comment
      // and local-name types below come in addition to them.
      Collection<PsiElement> elements = ((ES6ImportedExportedDefaultBinding)resolveResult).findReferencedElements();
      for (PsiElement element : elements) {
        addTypeFromResolvedImport(element);
      }
      PsiElement parent = resolveResult.getParent();
      // Only a bare default import, one whose declaration lists no named specifiers, may take its
      // type from the declaration's doc comment.
      if (parent instanceof ES6ImportDeclaration && ((ES6ImportDeclaration) parent).getImportSpecifiers().length == 0) {
        // default import without specifiers: use the type from the doc comment of the import declaration
        // (in TypeScript only when nothing was resolved)
        if (!DialectDetector.isTypeScript(parent) || elements.size() == 0) {
          PsiComment comment = JSDocumentationUtils.findDocComment(parent);
          if (comment instanceof JSDocComment) {
            String typeContent = ((JSDocComment)comment).getType();
            if (typeContent != null) {
              // The type text of the doc comment is parsed into a type whose source is the comment
              // itself.
              addType(JSTypeUtils.createType(typeContent, JSTypeSourceFactory.createTypeSource(comment, true)), resolveResult);
            }
          }
        }
      }
      // When the binding refers to nothing, the binding itself goes to the processor so the result
      // does not stay empty.
      if (elements.isEmpty()) {
        myTypeProcessor.processResolvedElement(resolveResult, myContext);
      }
      addTypeFromLocalName((PsiNamedElement)resolveResult);
      return true;
    } else if (resolveResult instanceof ES6ImportSpecifierAlias) {
      addTypeFromES6ImportSpecifier((ES6ImportSpecifierAlias) resolveResult);
      return true;
    }
    else if (resolveResult instanceof JSExportAssignment) {
      // The export assignment is evaluated here, but since there is no early return the superclass
      // also receives it.
      evaluateExportAssignment((JSExportAssignment)resolveResult);
    }
    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  @Override
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    // A parameter that the utility recognises as the continuation parameter of an import call also
    // gets the imported module's types; its ordinary variable types are always added afterwards by
    // the superclass.
    if (jsVariable instanceof JSParameter) {
      ES6ImportCall possibleImportCall = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameter)jsVariable);
      if (possibleImportCall != null) {
        addTypeFromImportCall(possibleImportCall);
      }
    }
    super.addTypeFromVariableResolveResult(jsVariable);
  }

  /**
   * Follows the alias to its aliased element, adds the types of each item that processItem yields
   * for it, and then adds the namespace for the alias's local name; a missing aliased element
   * still gets the local-name namespace.
   */
  private void addTypeFromES6ImportSpecifier(ES6ImportSpecifierAlias resolveResult) {
    PsiElement element = resolveResult.findAliasedElement();
    if (element != null) {
      processItem(element, JSEvaluateContext.JSEvaluationPlace.DEFAULT, aliasedElement -> addTypeFromResolveResult(aliasedElement, false));
    }
    addTypeFromLocalName(resolveResult);
  }

  /**
   * For JavaScript-dialect elements with a non-null name, adds a static namespace whose qualified
   * name is just the local name, evaluated in the local scope of the containing file; for example
   * a binding named foo contributes the namespace foo.
   */
  private void addTypeFromLocalName(PsiNamedElement resolveResult) {
    String name = resolveResult.getName();
    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      PsiFile file = resolveResult.getContainingFile();
      myContext.withLocalScope(file, () -> addNamespace(new JSNamespaceImpl(JSQualifiedNameImpl.create(name, null), JSContext.STATIC, false, true), resolveResult));
    }
  }

  /**
   * Export assignments are evaluated, JavaScript files are typed as external modules, stylesheets
   * go straight to the processor, and any other non-null element is treated as an ordinary resolve
   * result; null adds nothing.
   */
  protected void addTypeFromResolvedImport(PsiElement referencedElement) {
    if(referencedElement instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)referencedElement);
    } else if(referencedElement instanceof JSFile) {
      addTypeFromExternalModuleReferenceResolveResult(referencedElement);
    } else if(referencedElement instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(referencedElement, myContext);
    } else  if (referencedElement != null) {
      addTypeFromResolveResult(referencedElement, false);
    }
  }

  /**
   * The stub-safe element is preferred: a class or any non-expression element is typed as a
   * resolve result, while an expression is evaluated; only when no stub-safe element exists does
   * it fall back to the assignment's expression, and if that is null too nothing is added.
   */
  protected void evaluateExportAssignment(JSExportAssignment exportAssignment) {
    JSElement exportDefaultAssignment = exportAssignment.getStubSafeElement();
    if (exportDefaultAssignment instanceof JSClass || (exportDefaultAssignment != null && !(exportDefaultAssignment instanceof JSExpression))) {
      addTypeFromResolveResult(exportDefaultAssignment, false);
    } else {
      JSExpression exportDefaultAssignmentExpression = exportDefaultAssignment == null ? exportAssignment.getExpression() :
                                                       (JSExpression)exportDefaultAssignment;
      if (exportDefaultAssignmentExpression != null) {
        evaluateTypes(exportDefaultAssignmentExpression);
      }
    }
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    // Class expressions are fully handled here, so true is returned.
    if (rawqualifier instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)rawqualifier);
      return true;
    } else if (rawqualifier instanceof ES6DoExpression) {
      ES6DoExpression doExpression = (ES6DoExpression)rawqualifier;
      // A do-expression's value is the expression of its last statement; an empty body or a last
      // statement that is not an expression statement adds nothing, and in every case the
      // superclass is consulted afterwards.
      JSStatement lastStatement = ArrayUtil.getLastElement(doExpression.getStatements());
      JSExpressionStatement expressionStatement = lastStatement instanceof JSExpressionStatement ?
                                                  (JSExpressionStatement)lastStatement :
                                                  null;
      if (expressionStatement != null) {
        final JSExpression expression = expressionStatement.getExpression();
        if (expression != null) {
          evaluateTypes(expression);
        }
      }
    }
    else if (rawqualifier instanceof ES6ImportCall) {
      ES6ImportCall importCall = (ES6ImportCall)rawqualifier;
      // When the caller asked for the promise's value, that request is popped while the imported
      // module is evaluated, so the module's own type is produced instead of a promise of it.
      if (myContext.peekJSElementToApply() instanceof JSUnwrapPromiseTypeElement) {
        myContext.processWithoutTopJSElementToApply(() -> addTypeFromImportCall(importCall));
      }
      else {
        // the imported module is not evaluated here: the result is a promise of any
        addType(JSTypeUtils.wrapInPromiseType(JSAnyType.get(importCall, true)), importCall);
      }
    }
    else if (rawqualifier instanceof ES6TaggedTemplateExpression) {
      ES6TaggedTemplateExpression taggedTemplate = (ES6TaggedTemplateExpression)rawqualifier;
      // A tagged template is evaluated as a call of its tag: the tag expression is evaluated with
      // a call element on the context stack, and true is returned.
      JSApplyCallElement elementToApply = JSApplyCallElement.fromTaggedTemplateExpression(taggedTemplate);
      myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(elementToApply.getMethodExpression()));
      return true;

    }
    return super.evaluateDialectSpecificTypes(rawqualifier);
  }

  /**
   * Classes with a qualified name that are exported as default or declare their namespace
   * explicitly get a named type; all others, including those without a name, are passed to the
   * processor as they are.
   */
  protected void addTypeFromClassExpression(@NotNull JSClassExpression classExpression) {
    final String qualifiedName = classExpression.getQualifiedName();
    if (qualifiedName != null && !isLocalClass(classExpression)) {
      addTypeFromClassWithQName(classExpression);
    } else {
      myTypeProcessor.processResolvedElement(classExpression, myContext);
    }
  }

  /**
   * A class expression counts as local unless it is the default export or has an explicitly
   * declared namespace.
   */
  private static boolean isLocalClass(@NotNull JSClassExpression classExpression) {
    return !classExpression.isExportedWithDefault() && !classExpression.isNamespaceExplicitlyDeclared();
  }

  /**
   * True when the innermost element to apply is an instance context, which makes class types below
   * instance types rather than static ones.
   */
  protected boolean isPrototypeOrNewExpression() {
    return myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement;
  }

  @Override
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
    if (resolveResult instanceof JSClassExpression) {
      // local class can have same qname (as top level global one) but it is still local
      addTypeFromClassExpression((JSClassExpression)resolveResult);
    } else {
      addTypeFromClassWithQName(resolveResult);
    }
  }

  /**
   * For example a class with qualified name Foo yields the instance type Foo under an instance
   * context and the static type Foo otherwise; a class without a qualified name adds nothing.
   */
  protected void addTypeFromClassWithQName(@NotNull JSClass resolveResult) {
    String qualifiedName = resolveResult.getQualifiedName();
    if (qualifiedName == null) return;

    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, true);
    boolean prototypeOrNewExpression = isPrototypeOrNewExpression();
    JSType jsType = JSNamedType.createType(qualifiedName, typeSource, prototypeOrNewExpression ? JSContext.INSTANCE : JSContext.STATIC);
    addType(jsType, resolveResult);
  }

  @Override
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, JSClass jsClass) {
    if (jsClass != null) {
      for (JSClass aClass : jsClass.getSuperClasses()) {
        addTypeFromClassCandidate(aClass);
      }
    }
  }

  @Override
  protected void addModuleFromRequire(PsiElement module, JSCallExpression callExpression) {
    if (module instanceof JSExportAssignment) {
      evaluateExportAssignment((JSExportAssignment)module);
    } else {
      super.addModuleFromRequire(module, callExpression);
    }
  }
}
