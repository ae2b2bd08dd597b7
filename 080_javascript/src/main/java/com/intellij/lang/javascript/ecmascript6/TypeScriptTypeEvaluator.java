/*
 * Adds TypeScript cases to the base JavaScript type evaluator: property and call signatures,
 * modules, import aliases, `require(...)` of declaration modules, type assertions, TypeScript
 * `new` expressions, classes and interfaces. The deque `myCallExpressionsToApply` holds pending
 * call and `new` expressions. `evaluateNewExpressionTypes` pushes the `new` expression before
 * evaluating its callee, so `addTypeFromClass` can see it and choose an instance type with generic
 * arguments. A call signature pops the pending call. Import statements and `require` calls both
 * end in `addTypeFromExternalModuleReferenceResolveResult`, which either limits the type processor
 * to the resolved file or follows its export assignment.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNewExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeArgumentList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeAssertion;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSTextReference;
import com.intellij.lang.javascript.psi.resolve.BaseJSSymbolProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.resolve.ResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGlobalTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptClassResolver;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeEvaluator extends JSTypeEvaluator {
  public TypeScriptTypeEvaluator(final BaseJSSymbolProcessor.EvaluateContext context,
                                 final BaseJSSymbolProcessor.TypeProcessor processor, final boolean ecma) {
    super(context, processor, ecma);
  }

  /**
   * Returns true when the resolve result is one of the four TypeScript kinds handled here, so the
   * base evaluator skips it. False hands every other element back to the base logic.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(final JSReferenceExpression expression,
                                                       final PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      TypeScriptType propertyType = ((TypeScriptPropertySignature)resolveResult).getType();
      // A property whose declared type is a function type is processed like a function
      // declaration. Any other non-null type is parsed into a `JSType`. A property with no type
      // still returns true but adds nothing.
      if (propertyType instanceof JSFunction) {
        processFunction(expression, (JSFunction)propertyType);
      } else if (propertyType != null) {
        JSType jsType = TypeScriptTypeParser.buildTypeFromTypeScript(propertyType);
        // With a call pending, e.g. `obj.f()` where `f` has a function type, the innermost call is
        // used to take the return type. If no return type can be derived, the property's own type
        // is kept.
        if (!myCallExpressionsToApply.isEmpty()) {
          JSCallExpression callExpression = myCallExpressionsToApply.getLast();
          JSType returnType = JSTypeUtils.tryGetReturnType(jsType, callExpression);
          if (returnType != null) {
            jsType = returnType;
          }
        }
        addType(jsType, resolveResult);
      }
      return true;
    }
    if (resolveResult instanceof TypeScriptModule) {
      // A scope processor receives the declarations of every same-named module part. Any other
      // processor gets a single named type built from the module's qualified name, with
      // static-or-instance left unknown.
      if (myTypeProcessor instanceof PsiScopeProcessor) {
        processAllIdenticallyNamedElements(expression, resolveResult);
      } else {
        String name = ((JSQualifiedNamedElement)resolveResult).getQualifiedName();
        JSType jsType = JSNamedType
          .createType(name, JSTypeSourceFactory.createTypeSource(expression, true), JSNamedType.StaticOrInstance.UNKNOWN);
        addType(jsType, expression);
      }
      return true;
    }
    if (resolveResult instanceof TypeScriptImportStatement) {
      addTypeFromImportStatement(expression, (TypeScriptImportStatement)resolveResult);
      return true;
    }
    if (resolveResult instanceof TypeScriptCallSignature) {
      // Removes the innermost pending call, because the signature's return type already stands for
      // that call's result.
      myCallExpressionsToApply.pollLast();
      addType(((TypeScriptCallSignature)resolveResult).getReturnType(), resolveResult);
      return true;
    }
    return false;
  }

  /**
   * An import alias such as `import x = A.B` is evaluated like the referenced expression. An
   * external import such as `import x = require("m")` resolves only the last reference of its
   * string literal and goes through the module-reference path.
   */
  private void addTypeFromImportStatement(final JSReferenceExpression expression, final TypeScriptImportStatement resolveResult) {
    JSExpression refExpr = resolveResult.findReferenceExpression();
    if (refExpr instanceof JSReferenceExpression) {
      evaluateTypes(refExpr);
    } else if (refExpr instanceof JSLiteralExpression) {
      PsiReference[] references = refExpr.getReferences();
      if (references.length > 0) {
        PsiElement resolve = references[references.length - 1].resolve();
        addTypeFromExternalModuleReferenceResolveResult(expression, resolve);
      }
    }
  }

  /**
   * Only an unqualified `require` whose first argument is a string literal is handled here. The
   * first declaration-module reference that resolves supplies the types. If none resolves, the
   * call falls through to the base evaluation.
   */
  @Override
  protected JSExpression evaluateCallExpressionTypes(final JSCallExpression callExpression) {
    final JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      final String referencedName = invoked.getReferencedName();
      if ("require".equals(referencedName) && invoked.getQualifier() == null) {
        final JSExpression[] arguments = callExpression.getArguments();
        if (arguments.length > 0 &&
            arguments[0] instanceof JSLiteralExpression
          ) {
          final PsiReference[] references = arguments[0].getReferences();
          for (PsiReference reference : references) {
            if (reference instanceof JSTextReference.JSDeclarationModuleReference) {
              final PsiElement resolve = reference.resolve();
              if (resolve != null) {
                addTypeFromExternalModuleReferenceResolveResult(invoked, resolve);
                return callExpression;
              }
            }
          }
        }
      }
    }
    return super.evaluateCallExpressionTypes(callExpression);
  }

  /**
   * An absent or non-TypeScript qualifier counts as explicitly declared. A TypeScript qualifier
   * counts only if its evaluated type exists, is not `any`, and its source is marked explicitly
   * declared.
   */
  @Override
  protected boolean qualifierTypeIsExplicitlyDeclared(@Nullable JSExpression qualifier) {
    if (qualifier == null || !DialectDetector.isTypeScript(qualifier)) return true;
    final JSType qualifierType = evalExprType(qualifier);
    return qualifierType != null &&
           !(qualifierType instanceof JSAnyType) &&
           qualifierType.getSource().isExplicitlyDeclared();
  }

  /**
   * Adds nothing unless the resolved element's file has an entry in the JavaScript index. A
   * resolved file limits the processor to that file. Without an export assignment, the file adds a
   * global type, and a resolved module is resolved as an ordinary declaration. With an export
   * assignment, only the exported elements are added.
   */
  private void addTypeFromExternalModuleReferenceResolveResult(final JSReferenceExpression expression, @Nullable PsiElement resolve) {
    if (resolve == null) return;
    PsiFile file = resolve.getContainingFile();
    if (file == null) return;
    JSIndexEntry indexEntry = JavaScriptIndex.getInstance(resolve.getProject()).getEntryForFile(file);
    if (indexEntry == null) {
      return;
    }
    TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(resolve);
    if (resolve instanceof JSFile) {
      myTypeProcessor.setLimitedTo((PsiFile)resolve, true);
       if (exportAssignment == null) {
         JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolve, true);
         addType(new JSGlobalTypeImpl(typeSource), EXPLICIT_TYPE_MARKER_ELEMENT);
       }
    } else if (resolve instanceof TypeScriptModule) {
      if (exportAssignment == null) {
        addTypeFromResolveResult(expression, expression.getParent(), resolve, true);
      }
    }
    if (exportAssignment != null) {
      // For example, `m()` sets this to true, so exported functions are taken. For `new m()`, or
      // when no call is pending, it is false, so exported classes and other non-function elements
      // are taken.
      boolean processFunctions = !myCallExpressionsToApply.isEmpty() && !(myCallExpressionsToApply.peekLast() instanceof JSNewExpression);
      Collection<JSElement> exported = exportAssignment.findReferencedElements();
      for(JSElement element:exported) {
        // functions are taken only for a pending call, other elements otherwise
        if (element instanceof JSFunction ^ !processFunctions) {
          addTypeFromResolveResult(expression, expression.getParent(), element, false);
        }
      }
    }
  }

  /**
   * A type assertion such as `<Foo>expr` evaluates to the asserted type, not to the type of the
   * inner expression. If the assertion has no type, false lets the base evaluator continue.
   */
  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    if (rawqualifier instanceof TypeScriptTypeAssertion) {
      TypeScriptType typeScriptType = ((TypeScriptTypeAssertion)rawqualifier).getType();
      if (typeScriptType != null) {
        JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(typeScriptType);
        addType(type, rawqualifier);
        return true;
      }
    }
    return false;
  }

  /**
   * TypeScript `new` expressions and `new` whose callee resolves to a TypeScript element are
   * evaluated by pushing the expression and then evaluating the callee. The push must come first,
   * because `addTypeFromClass` reads it to choose the instance kind and type arguments.
   */
  @Override
  protected void evaluateNewExpressionTypes(final JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    PsiElement resolve;
    if (newExpression instanceof TypeScriptNewExpression ||
        methodExpr instanceof JSReferenceExpression &&
        (resolve = ((JSReferenceExpression)methodExpr).resolve()) != null &&
        DialectDetector.isTypeScript(resolve)) {
      myCallExpressionsToApply.add(newExpression);
      evaluateTypes(methodExpr);
    } else {
      super.evaluateNewExpressionTypes(newExpression);
    }
  }

  /**
   * Interfaces feed all their same-named declarations to the processor, and classes become a named
   * type. A function inside an interface with a declared return type yields that return type. Any
   * other function falls back to its parent element, so a constructor inside a class yields the
   * class type.
   */
  @Override
  protected void addTypeFromClass(final JSReferenceExpression expression, final PsiElement parent,
                                  final PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptInterface) {
        processAllIdenticallyNamedElements(expression, resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      String qName = ((JSClass)resolveResult).getQualifiedName();
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, true);
      // `Foo` on its own is the class object, so it is STATIC. `new Foo()` or an access through
      // `Foo.prototype` gives an INSTANCE type.
      JSNamedType.StaticOrInstance staticOrInstance =
        !myPrototypeWasReferenced && !(myCallExpressionsToApply.peekLast() instanceof JSNewExpression)
        ? JSNamedType.StaticOrInstance.STATIC
        : JSNamedType.StaticOrInstance.INSTANCE;
      JSType type = JSNamedType.createType(qName, typeSource, staticOrInstance);
      if (!myCallExpressionsToApply.isEmpty()) {
        JSCallExpression callExpression = myCallExpressionsToApply.getLast();
        // For `new Foo<A, B>()`, the named type is wrapped in a generic type whose arguments are A
        // and B, in source order. Without type arguments the plain named type is kept.
        if (callExpression instanceof TypeScriptNewExpression) {
          TypeScriptTypeArgumentList typeArgumentsList = ((TypeScriptNewExpression)callExpression).getTypeArguments();
          if (typeArgumentsList != null) {
            TypeScriptType[] typeArguments = typeArgumentsList.getTypeArguments();
            JSGenericTypeImpl genericType = new JSGenericTypeImpl(typeSource, type);
            for (TypeScriptType typeArgument : typeArguments) {
              genericType.addGenericArgument(TypeScriptTypeParser.buildTypeFromTypeScript(typeArgument));
            }
            type = genericType;
          }
        }
      }
      addType(type, resolveResult);
    } else if (resolveResult instanceof JSFunction) {
      JSType returnType;
      if (resolveResult.getParent() instanceof TypeScriptInterface && (returnType = ((JSFunction)resolveResult).getReturnType()) != null) {
        addType(returnType, resolveResult);
      }
      else {
        addTypeFromClass(expression, parent, resolveResult.getParent());
      }
    }
  }

  /**
   * Marks the prefix as resolved for a `ResolveProcessor`, then feeds this element's declarations
   * to the scope processor. When processing was not stopped and the element lies in the target
   * file, other declarations with the same qualified name in its resolve scope are fed too. This
   * stops at the first one that returns false.
   */
  private void processAllIdenticallyNamedElements(JSReferenceExpression expression, PsiElement resolveResult) {
    if (myTypeProcessor instanceof ResolveProcessor) {
      ((ResolveProcessor)myTypeProcessor).prefixResolved();
    }

    if (!(myTypeProcessor instanceof PsiScopeProcessor)) return;

    //all namespaces
    boolean result = JSResolveUtil
      .processDeclarationsInScope((JSQualifiedNamedElement)resolveResult, (PsiScopeProcessor)myTypeProcessor, ResolveState.initial(),
                                  resolveResult, expression);
    if (result && resolveResult.getContainingFile() == myContext.targetFile) {
      List<JSQualifiedNamedElement> elements = TypeScriptClassResolver.getInstance()
        .findElementsByQName(((JSQualifiedNamedElement)resolveResult).getQualifiedName(), JSResolveUtil.getResolveScope(resolveResult));

      for (JSQualifiedNamedElement element : elements) {
        // The element itself was already processed by the call above.
        if (element.equals(resolveResult)) continue;
        result = element.processDeclarations((PsiScopeProcessor)myTypeProcessor, ResolveState.initial(), element, expression);
        if (!result) break;
      }
    }
  }

}
