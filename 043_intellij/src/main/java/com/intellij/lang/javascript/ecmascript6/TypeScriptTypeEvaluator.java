/*
 * Extends the JavaScript type evaluator with TypeScript-specific sources of types: property and
 * call signatures, modules, import aliases, external-module `require` calls, type assertions, and
 * `new` expressions with generic arguments. Control arrives through the overridden hooks of
 * JSTypeEvaluator, and each hook adds its result through addType. The inherited stack
 * myCallExpressionsToApply holds pending call and new expressions. peekLast decides whether a
 * class-like name means an instance (pending `new`) or the static side. pollLast consumes a
 * pending call once its return type has been produced, so later steps do not apply it again.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.javascript.index.JSIndexEntry;
import com.intellij.lang.javascript.index.JSNamedElementIndexItem;
import com.intellij.lang.javascript.index.JSNamedElementProxy;
import com.intellij.lang.javascript.index.JSNamespace;
import com.intellij.lang.javascript.index.JavaScriptIndex;
import com.intellij.lang.javascript.index.JavaScriptSymbolProcessor;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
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
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluator;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGlobalTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;

public class TypeScriptTypeEvaluator extends JSTypeEvaluator {
  public TypeScriptTypeEvaluator(BaseJSSymbolProcessor.EvaluateContext context, BaseJSSymbolProcessor.TypeProcessor processor, boolean ecma) {
    super(context, processor, ecma);
  }

  @Override
  protected boolean addTypeFromDialectSpecificElements(JSReferenceExpression expression, PsiElement resolveResult, boolean wasPrototype) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      TypeScriptType propertyType = ((TypeScriptPropertySignature)resolveResult).getType();
      if (propertyType instanceof JSFunction) {
        processFunction(expression, wasPrototype, (JSFunction)propertyType);
      }
      else if (propertyType != null) {
        // TODO why not calling parent method?

        JSType jsType = TypeScriptTypeParser.buildTypeFromTypeScript(propertyType);

        // With a call pending, the property is treated as callable and its type is replaced by the
        // return type for that call. If no return type can be derived, the property's own type is
        // kept. The pending call is left on the stack.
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
    else if (resolveResult instanceof TypeScriptModule) {
      final String name = ((JSQualifiedNamedElement)resolveResult).getQualifiedName();
      // A module reference becomes a named type of the module's qualified name, with
      // static/instance unknown. The type source is anchored at the referencing expression.
      JSType jsType = JSNamedType.createType(name, JSTypeSourceFactory.createTypeSource(expression, true), JSNamedType.StaticOrInstance.UNKNOWN);
      addType(jsType, expression); // TODO resolveResult?
      return true;
    }
    else if (resolveResult instanceof TypeScriptImportStatement) {
      addTypeFromImportStatement(expression, (TypeScriptImportStatement)resolveResult);
      return true;
    }
    else if (resolveResult instanceof TypeScriptCallSignature) {
      // The call signature's return type is the result of the pending call, so that call is
      // consumed first.
      myCallExpressionsToApply.pollLast();
      addType(((TypeScriptCallSignature)resolveResult).getReturnType(), resolveResult);
      return true;
    }
    return false;
  }

  /**
   * Handles `import x = A.B` by naming the type after the referenced text, and `import x =
   * require("m")` by resolving the module the literal points to.
   */
  private void addTypeFromImportStatement(JSReferenceExpression expression, TypeScriptImportStatement resolveResult) {
    final JSExpression refExpr = resolveResult.findReferenceExpression();
    if (refExpr instanceof JSReferenceExpression) {
      // For example, with `import x = A.B`, `new x()` yields an instance of A.B, while a plain `x`
      // yields A.B's static side.
      final JSNamedType.StaticOrInstance staticOrInstance = myCallExpressionsToApply.peekLast() instanceof JSNewExpression
                                                            ? JSNamedType.StaticOrInstance.INSTANCE
                                                            : JSNamedType.StaticOrInstance.STATIC;
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true);
      JSType jsType = JSNamedType.createType(refExpr.getText(), typeSource, staticOrInstance);
      addType(jsType, expression);
    }
    else if (refExpr instanceof JSLiteralExpression) {
      // the last reference of the module path points to the module itself
      PsiReference[] references = refExpr.getReferences();
      if (references.length > 0) {
        PsiElement resolve = references[references.length - 1].resolve();
        addTypeFromExternalModuleReferenceResolveResult(resolve);
      }
    }
  }

  @Override
  protected JSExpression evaluateCallExpressionTypes(JSCallExpression callExpression) {
    final JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      final String referencedName = invoked.getReferencedName();
      final JSExpression qualifier = invoked.getQualifier();
      if ("require".equals(referencedName) && qualifier == null) {
        final JSExpression[] arguments = callExpression.getArguments();
        if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
          PsiReference[] references = arguments[0].getReferences();
          for (PsiReference reference : references) {
            if (reference instanceof JSTextReference.JSDeclarationModuleReference) {
              PsiElement resolve = reference.resolve();
              if (resolve != null) {
                addTypeFromExternalModuleReferenceResolveResult(resolve);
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
   * Resolution stops silently when there is no target, no containing file, or no index entry for
   * that file.
   */
  private void addTypeFromExternalModuleReferenceResolveResult(PsiElement resolve) {
    if (resolve == null) return;
    final PsiFile file = resolve.getContainingFile();
    if (file == null) {
      return;
    }
    JSIndexEntry indexEntry = JavaScriptIndex.getInstance(resolve.getProject()).getEntryForFile(file);
    if (indexEntry == null) return;
    if (resolve instanceof JSFile) {
      // Further symbol processing is limited to the resolved module file.
      myTypeProcessor.setLimitedTo((PsiFile)resolve, true);
      // A module whose top-level namespace has an exported alias (`export = X`) is typed as that
      // alias's qualified name. Otherwise it is typed as a global type for the file.
      JSNamespace innerNs = indexEntry.getExportedNamespaceInnerAlias(indexEntry.getTopLevelNs());
      final JSNamedType.StaticOrInstance staticOrInstance = myCallExpressionsToApply.peekLast() instanceof JSNewExpression
                                                            ? JSNamedType.StaticOrInstance.INSTANCE
                                                            : JSNamedType.StaticOrInstance.STATIC;
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolve, true);
      JSType type = innerNs != null ? JSNamedType.createType(innerNs.getQualifiedName(), typeSource, staticOrInstance)
                                    : new JSGlobalTypeImpl(typeSource);

      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else if (resolve instanceof JSNamedElementProxy) {
      JSNamedElementProxy elementProxy = (JSNamedElementProxy)resolve;
      // With a call pending, the call is consumed and the module's child namespace is scanned for
      // a function symbol. The first function found supplies the type, because returning false
      // stops the scan. If none is found, no type is added.
      if (!myCallExpressionsToApply.isEmpty()) {
        myCallExpressionsToApply.pollLast();

        JSNamedElementIndexItem indexItem = elementProxy.getIndexItem();
        JSNamespace moduleNamespace = indexItem.getNamespace().findChildNamespace(elementProxy.getName());
        final Ref<JSType> typeRef = Ref.create(null);
        indexEntry.processSymbolsInNs(new JavaScriptSymbolProcessor.DefaultSymbolProcessor() {
          @Override
          protected boolean process(PsiElement namedElement, JSNamespace namespace) {
            if (namedElement instanceof JSNamedElementProxy && BaseJSSymbolProcessor.isFunctionSymbol(((JSNamedElementProxy)namedElement).getType())) {
              typeRef.set(JSTypeUtils.createType(((JSNamedElementProxy)namedElement).getIndexItem().getTypeString(), JSTypeSourceFactory.createTypeSource(namedElement)));
              return false;
            }
            return true;
          }

          @Override
          public PsiFile getBaseFile() {
            return file;
          }

          @Override
          public String getRequiredName() {
            return null;
          }
        }, moduleNamespace);

        final JSType jsType = typeRef.get();
        if (jsType != null) addType(jsType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      else {
        JSNamespace moduleNs = elementProxy.getIndexItem().getNamespace().findChildNamespace(elementProxy.getName());
        JSNamespace innerNamespace = indexEntry.getExportedNamespaceInnerAlias(moduleNs);
        // Prefers the module's exported inner alias, then the module namespace itself. If neither
        // exists, no type is added.
        String ns = innerNamespace != null ? innerNamespace.getQualifiedName() : moduleNs != null ? moduleNs.getQualifiedName() : null;

        if (ns != null) {
          addType(JSNamedType.createType(ns, JSTypeSourceFactory.createTypeSource(resolve), JSNamedType.StaticOrInstance.UNKNOWN),
                  EXPLICIT_TYPE_MARKER_ELEMENT);
        }
      }
    }
  }


  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    // A type assertion `<T>expr` takes its type from T alone. When the assertion has no type,
    // false lets the default evaluation run.
    if (rawqualifier instanceof TypeScriptTypeAssertion) {
      final TypeScriptType typeScriptType = ((TypeScriptTypeAssertion)rawqualifier).getType();
      if (typeScriptType != null) {
        final JSType type = TypeScriptTypeParser.buildTypeFromTypeScript(typeScriptType);
        addType(type, rawqualifier);
        return true;
      }
    }
    return false;
  }

  @Override
  protected void evaluateNewExpressionTypes(JSNewExpression newExpression) {
    JSExpression methodExpr = newExpression.getMethodExpression();

    // The TypeScript `new` is pushed before the callee is evaluated. Class and import resolution
    // then see a pending `new` and produce an instance type.
    if (newExpression instanceof TypeScriptNewExpression) {
      myCallExpressionsToApply.add(newExpression);
      evaluateTypes(methodExpr);
    }
    else {
      super.evaluateNewExpressionTypes(newExpression);
    }
  }

  @Override
  protected void addTypeFromClass(JSReferenceExpression expression, PsiElement parent, PsiElement resolveResult) {
    if (resolveResult instanceof JSClass) {
      String qName = ((JSClass)resolveResult).getQualifiedName();
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, true);
      final JSNamedType.StaticOrInstance staticOrInstance = myCallExpressionsToApply.peekLast() instanceof JSNewExpression
                                                            ? JSNamedType.StaticOrInstance.INSTANCE
                                                            : JSNamedType.StaticOrInstance.STATIC;
      JSType type = JSNamedType.createType(qName, typeSource, staticOrInstance);

      // Explicit type arguments on a pending TypeScript `new` wrap the class type in a generic
      // type, with arguments added in source order. For example, `new Map<string, number>()`
      // yields Map with arguments string, number.
      if (!myCallExpressionsToApply.isEmpty()) {
        JSCallExpression callExpression = myCallExpressionsToApply.getLast();
        if (callExpression instanceof TypeScriptNewExpression) {
          final TypeScriptTypeArgumentList typeArgumentsList = ((TypeScriptNewExpression)callExpression).getTypeArguments();
          if (typeArgumentsList != null) {
            final TypeScriptType[] typeArguments = typeArgumentsList.getTypeArguments();
            final JSGenericTypeImpl genericType = new JSGenericTypeImpl(typeSource, type);
            for (TypeScriptType typeArgument : typeArguments) {
              genericType.addGenericArgument(TypeScriptTypeParser.buildTypeFromTypeScript(typeArgument));
            }
            type = genericType;
          }
        }
      }
      addType(type, resolveResult);
    }
    else if (resolveResult instanceof JSFunction) {
      final JSType returnType;
      // A function declared in an interface with a declared return type contributes that return
      // type. Any other function retries with its parent, so a function inside a class yields the
      // class type through the branch above.
      if (resolveResult.getParent() instanceof TypeScriptInterface &&
               (returnType = ((JSFunction)resolveResult).getReturnType()) != JSType.NO_TYPE) {
        addType(returnType, resolveResult);
      } else {
        addTypeFromClass(expression, parent, resolveResult.getParent());
      }
    }
  }
}
