package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonFile;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.util.SmartList;
import java.util.List;
import java.util.Objects;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  protected final JSEvaluateContext myContext;
  protected final JSTypeProcessor myTypeProcessor;

  /**
   * Adds the type named by the first argument of a factory-like call, unless the invoked function has an explicit return type.
   * @return true if the first argument was used as a type name
   */
  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, JSEvaluateContext.JSEvaluationPlace.REFERENCE_EXPRESSION, ref -> {
      boolean hasExplicitReturnType = false;
      PsiElement resolve = ref.resolve();
      if (resolve != null) {
        JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, ref, true);
        if (functionItem != null) {
          JSType type = functionItem.getReturnType();
          // A strict declared return type wins, and the first argument is then not read as a type
          // name.
          if (JSTypeUtils.isStrictType(type)) {
            hasExplicitReturnType = true;
          }
        }
      }
      JSExpression[] arguments = callExpression.getArguments();
      JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;
      if (!hasExplicitReturnType &&
          (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
           firstArgument instanceof JSReferenceExpression)) {
        // A reference argument contributes its qualified name, for example a.b.C gives "a.b.C"; a
        // quoted literal contributes its string value.
        String typeString = firstArgument instanceof JSReferenceExpression
                            ? JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)firstArgument))
                            : ((JSLiteralExpression)firstArgument).getStringValue();
        if (typeString != null) {
          JSType type = JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument, false),
                                                      JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        // Marked as processed even when the argument yields no type name, so the caller still
        // treats the call as handled.
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  protected void addModuleFromRequire(PsiElement element, JSCallExpression callExpression) {
    processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE,
                               module -> addTypeFromExternalModuleReferenceResolveResult(module));
  }

  /**
   * Add types of external module reference result.
   */
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable final PsiElement resolve) {
    if (resolve == null) return;
    if (resolve instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolve);
    }
    else if (resolve instanceof JsonFile) {
      // JSON files get context applied; stylesheets are passed to the processor directly, without
      // context.
      applyContextAndProcessResolvedElement(resolve);
    } else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
    else {
      addTypeFromResolveResult(resolve);
    }
  }

  /**
   * The default export is used for legacy compatibility when the file of the processed expression has no ES6 syntax.
   */
  private void addTypeFromModuleFile(@NotNull final JSFile jsFile) {
    JSReferenceExpression place = myContext.getProcessedExpression();
    PsiFile placeFile = place != null ? place.getContainingFile() : null;
    // True only when the processed expression's file is a JSFile without ES6 syntax; false when
    // there is no processed expression or its file is not a JSFile.
    boolean isEs6Module = placeFile instanceof JSFile ? !((JSFile)placeFile).hasES6Syntax() : false;
    addTypeFromModuleFile(jsFile, place, isEs6Module);
  }

  protected void addTypeFromModuleFile(@NotNull JSFile jsFile,
                                             @Nullable PsiElement source,
                                             boolean processDefaultExportForLegacyCompatibility) {
    // Context is applied to the file itself before its exported element and inner alias are
    // processed.
    applyContextAndProcessResolvedElement(jsFile);

    PsiElement exportedElement = JSResolveUtil.getExportedElement(jsFile);
    // The default export is a fallback, used only when nothing else is exported, the source is
    // JavaScript, the module uses ES6 syntax and the caller asked for it.
    if (exportedElement == null && source != null && DialectDetector.isJavaScript(source) && jsFile.hasES6Syntax() &&
        processDefaultExportForLegacyCompatibility) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);

      // A default export assignment is resolved within its own file; if that fails,
      // exportedElement stays null.
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally((JSExportAssignment)defaultExport);
        if (resolvedExportAssignment != null) {
          exportedElement = resolvedExportAssignment;
        }
      }
      else if (defaultExport != null) {
        exportedElement = defaultExport;
      }
    }

    if (exportedElement != null) {
      processWithEvaluationGuard(exportedElement, JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT, this::addTypeFromResolveResult);
    }

    final JSType innerAlias = jsFile.getExportsInnerAlias();
    if (innerAlias != null) {
      // May still be null here; the lambda captures this copy, because exportedElement is
      // reassigned above.
      final PsiElement finalExportedElement = exportedElement;
      JSApplyContextUtil.applyTypeToContext(innerAlias, myContext,
        (newType, newContext) -> JSTypeUtils.processExpandedType(
          (typeComponent) -> addExportedTypeComponent(finalExportedElement, (JSType)typeComponent), newType));
    }
  }

  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    String reference = defaultExport.getInitializerReference();
    // A named initializer is resolved by name inside the file; without one, the inline element is
    // used. Null is returned when neither yields an element.
    if (reference != null) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) {
        return localResolve;
      }
    } else {
      JSElement element = defaultExport.getStubSafeElement();
      if (element != null) {
        return element;
      }
    }

    return null;
  }

  private static void addDefaultExportNamespaces(@NotNull PsiElement source,
                                                 @NotNull JSEvaluateContext context,
                                                 @NotNull JSTypeProcessor processor) {
    final JSNamespace moduleExports = JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromComponents("module", "exports"),JSContext.STATIC,source,true,true,true);
    // Both module.exports and exports are added, in that order.
    applyContextAndProcessNamespace(moduleExports, context, source, processor);
    final JSNamespace exports = JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.create("exports", null),JSContext.STATIC,source,true,true,true);
    applyContextAndProcessNamespace(exports, context, source, processor);
  }

  @NotNull
  protected JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  /**
   * @return true, if function has type;
   *
   * Warning: if current type evaluation is not allowed to AST access, this method return quickly with uncompleted intermediate result
   */
  protected boolean processFunction(@NotNull JSFunction function) {
    boolean hasSomeType;

    // Without AST access only call and new contexts contribute, and true is returned even when no
    // type was added.
    if (!getEvaluationContext().isAstAccessAllowed()) {
      JSApplyContextElement peek = getEvaluationContext().peekJSElementToApply();
      if (peek instanceof JSApplyCallElement) {
        JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);
        if (type != null) {
          // Added with the top context element removed, because the return type already accounts
          // for the call.
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function));
        }
      } else if (peek instanceof JSApplyInstanceContextElement) {
        JSType type = getTypeFromConstructorName(function);
        if (type != null) {
          // Added with the top context element removed, because the constructor type already
          // stands for the instantiated value.
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function));
        }
      }

      return true;
    }

    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    final boolean inCall = elementToApply instanceof JSApplyCallElement || 
                           elementToApply instanceof JSApplyInstanceContextElement;

    // Getters contribute their return type and setters their parameter type, whether or not the
    // access is a call.
    if (function.isGetProperty()) {
      final JSType returnType =
        JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());
      if (returnType != null) addType(returnType, null);
      hasSomeType = returnType != null;
    } else if (function.isSetProperty()) {
      final JSType parameterType = JSResolveUtil.getTypeFromSetAccessor(function);
      if (parameterType != null) addType(parameterType, null);
      hasSomeType = parameterType != null;
    }
    else if (!inCall) {
      // create unspecified function
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
      }
      else {
        JSExpression returned;
        // A function in the current file with a single returned expression gets a function type
        // built from its parameter decorators and the type of that expression. Tree loading is
        // forced for the lookup.
        if (isFromCurrentFile(function) && (returned =
          JSStubBasedPsiTreeUtil.forceAllowTreeLoading(function.getContainingFile(), () -> JSPsiImplUtils.getReturnedExpressionIfSingle(function))) != null) {
          List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();
          for (JSParameterListElement parameter : function.getParameters()) {
            parameterTypes.add(parameter.getTypeDecorator());
          }
          final JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
          final JSFunctionTypeImpl type =
            new JSFunctionTypeImpl(explicitlyDeclaredSource, parameterTypes, getExpressionTypeInContext(returned));
          addType(type, function);
        }
        else {
          final JSType functionType;
          if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
            final String name = function.getQualifiedName();
            // A named JS function becomes a static named type; an anonymous one, or one from
            // another language, gets a generic function type.
            functionType = name != null ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC)
                                        : JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
          } else {
            functionType = JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
          }
          addType(functionType, function);
        }
      }
      // Outside a call every branch adds a type, so this branch always reports one.
      hasSomeType = true;
    }
    else {
      // In a call or new context the top element is popped and handed to processFunctionWithPop.
      hasSomeType = myContext.processWithoutTopJSElementToApply((element) -> processFunctionWithPop(function, element));
    }

    return hasSomeType;
  }

  @Nullable
  private static JSType getTypeFromConstructorName(@NotNull JSFunction function) {
    final JSClass parentClass;
    // A class constructor yields the instance type of its class's qualified name.
    if (function.isConstructor() && (parentClass = JSUtils.getMemberContainingClass(function)) != null) {
      final String qName = parentClass.getQualifiedName();
      if (qName != null) {
        return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(parentClass, false), JSContext.INSTANCE);
      }
    }
    else if (function instanceof JSFunctionExpression &&
             function.getName() == null &&
             function.getContext() instanceof ES6ExportDefaultAssignment) {
      // An anonymous function expression under export default is typed by the quoted name
      // "default".
      String name = "\"default\"";
      return JSNamedTypeFactory.createExplicitlyDeclaredType(name, function);
    }
    else {
      // Any other function with a qualified name becomes an instance-context namespace of that
      // name.
      final String name = getElementQName(function);
      if (name != null) {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
        return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(name), typeSource,JSTypeContext.INSTANCE,true, false);
      }
    }
    return null;
  }

  private void processRefExpr(@NotNull final JSReferenceExpression expr) {
    final String referenceName = expr.getReferenceName();
    // Outside TypeScript, Foo.prototype is evaluated as Foo in instance context.
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expr)) {
      final JSExpression exprQualifier = expr.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    }
    else if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expr)) {
      final JSExpression qualifier = expr.getQualifier();
      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
        return;
      }
    }

    // An explicit export reference is typed as the module.exports and exports namespaces instead
    // of being resolved.
    if (JSSymbolUtil.isExplicitExportReference(expr) && DialectDetector.isJavaScript(expr)) {
      addDefaultExportNamespaces(expr, myContext, myTypeProcessor);
      return;
    }

    boolean hasSomeType = myContext.processExpression(expr, () -> {
      boolean typeAdded = false;
      final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expr);
      if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
        // The guessed flag is sticky: once set it stays set, and a non-strict resolve sets it.
        myContext.setTypeIsGuessed(myContext.isTypeGuessed() || !JSResolveUtil.isResolveStrict(expr, resolveResults));
        for (ResolveResult r : resolveResults) {
          final PsiElement element = r.getElement();

          if (element != null) {
            addLocalNamespaceFromImport(referenceName, r);
            
            // |= keeps going so every resolve result contributes.
            typeAdded |= addTypeFromResolveResult(element);
          }
        }
      }
      return typeAdded;
    });

    // ActionScript gets no call-chain types.
    if(!DialectDetector.isActionScript(expr)) {
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expr);
      hasSomeType |= addAdditionalTypes(localQualifier, expr);
    }

    if (!hasSomeType) {
      // if expression wasn't resolved, create unresolved type if possible
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expr, JSTypeContext.STATIC);
      // An unresolved reference becomes a named type only in instance context, as in new Foo();
      // otherwise it is reported as unknown.
      if (typeFromReferenceExpression != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(typeFromReferenceExpression, expr);
      }
      else {
        myTypeProcessor.setUnknownElement(expr);
      }
    }
  }

  private void addLocalNamespaceFromImport(String referenceName, ResolveResult r) {
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
      // Only import specifiers whose declared local name equals the reference name add a
      // namespace.
      if (anImport instanceof ES6ImportExportSpecifier && Objects.equals(referenceName, anImport.getDeclaredName())) {
        final JSNamespace nsFromImport = JSNamedTypeFactory.createNamespace(
          JSQualifiedNameImpl.create(referenceName, null), JSContext.STATIC, anImport, true,true,true);
        addNamespace(nsFromImport, anImport);
      }
    }
  }

  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull final JSReferenceExpression qualifier) {
    final ResolveResult[] results = qualifier.multiResolve(false);
    return results;
  }

  private static boolean shouldSkipProcessing(@NotNull final ResolveResult[] resolveResults) {
    // Fewer than 20 results are always processed; 20 or more are skipped unless they form
    // TypeScript declaration merging.
    if (resolveResults.length < 20) {
      return false;
    }
    return !JSResolveUtil.isTypeScriptDeclarationMerging(resolveResults);
  }

  /** @return true if there were any type */
  protected final boolean addTypeFromResolveResult(@NotNull PsiElement resolveResult) {
    // The source is set before unwrapping, so it stays the proxy element, not its backing element.
    myContext.setSource(resolveResult);

    if (resolveResult instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      resolveResult = ((TypeScriptProxyImplicitElementWithBackingItem)resolveResult).getBackingElement();
    }

    for(FrameworkIndexingHandler handler : FrameworkIndexingHandler.EP_NAME.getExtensionList()) {
      // The non-short-circuit | makes both handler overloads run even when the first already
      // returns true.
      if (handler.addTypeFromResolveResult(this, myContext, resolveResult) |
          handler.addTypeFromResolveResult(this, resolveResult, false)) {
        return true;
      }
    }

    // Field variables always report a type without asking addTypeFromElementResolveResult.
    if (resolveResult instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)resolveResult);
      return true;
    } else {
      return addTypeFromElementResolveResult(resolveResult);
    }
  }

}
