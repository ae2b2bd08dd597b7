package com.intellij.lang.javascript.psi.resolve;
import com.intellij.json.psi.JsonFile;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kotlin.ReplaceWith;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {

  /**
   * Upper bound on modules one require call may resolve to before the call is treated as unknown.
   * It is read from the idea.javascript.max.modules.to.process system property and defaults to 10.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  protected final JSEvaluateContext myContext;
  @NotNull protected final JSTypeProcessorWrapper myTypeProcessor;

  protected boolean isContextualOverloadEvaluation() {
    return myContext.isContextualOverloadEvaluation();
  }
  
  @Nullable protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getElementJSType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Wraps the expression without evaluating it now, and returns null for a null expression.
   */
  @Nullable
  protected JSType getLazyExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    if (toEvaluate == null) return null;
    return new JSPsiBasedTypeOfType(toEvaluate, isContextualOverloadEvaluation());
  }
  
  @Nullable protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
    return toEvaluate == null ? null : getElementType(toEvaluate, isContextualOverloadEvaluation());
  }

  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    // Providers are lazy, so element types are computed only when the common type needs them.
    List<JSTypeUtils.TypeProvider> providers = expressions
      .map(el -> () -> getTypeOrSpread(el, getExpressionTypeForArrayLiteral(rawQualifier, el, null)))
      .collect(Collectors.toList());
    final JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  @Nullable
  protected static JSType getTypeOrSpread(@NotNull JSExpression el, @Nullable JSType type) {
    if (el instanceof JSSpreadExpression) {
      // A spread with no known element type is wrapped around the any type rather than returning
      // null.
      return new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(el, true), type == null ? JSAnyType.get(el, true) : type);
    }
    else {
      return type;
    }
  }

  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteralExpression,
                                                    @Nullable JSExpression expression,
                                                    @Nullable AtomicInteger typesToEvaluateLimit) {
    // A spread element takes the eager type of its operand, and a null element becomes the null
    // type.
    JSType exprType = expression instanceof JSSpreadExpression ? getArrayElementTypeFromSpread((JSSpreadExpression)expression)
                                                               : expression != null ? JSTypeEvaluator.getTypeFromConstant(expression) : createNullType(arrayLiteralExpression);
    // The limit is spent only when the cheap constant or spread lookup found nothing. A null limit
    // means no limit. With a limit of 2, the third such element gets a null type.
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getLazyExpressionTypeInContext(expression);
    }
    return exprType;
  }

  @Nullable private JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    return getExpressionTypeInContext(expression.getExpression());
  }

  @NotNull
  protected JSType createNullType(@Nullable JSExpression rawqualifier) {
    final JSType objectType = JSNamedTypeFactory.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    return objectType;
  }

  /**
   * Creates a static namespace from the element's own name, only for JavaScript elements with a
   * non-null name.
   */
  protected void addTypeFromLocalName(PsiNamedElement resolveResult) {
    String name = resolveResult.getName();

    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      final JSNamespace ns =
        JSNamedTypeFactory.createNamespace(
          JSQualifiedNameImpl.create(name, null), JSContext.STATIC, resolveResult, false, true, true
        );
      addNamespace(ns, resolveResult);
    }
  }

  /**
   * Hook for dialects. Returning false means no dialect-specific type was added.
   */
  protected boolean evaluateDialectSpecificTypes(final JSExpression rawqualifier) {
    return false;
  }

  protected void evaluateNewExpressionTypes(final JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    // The constructor expression is evaluated as an instance creation, not as a plain call.
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> JSTypeEvaluator.this.evaluateTypes(methodExpr));
  }

  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  @Deprecated
  @kotlin.Deprecated(
    message = "JSEvaluateContext.JSEvaluationPlace is deprecated",
    replaceWith = @ReplaceWith(expression = "evaluateCallExpressionTypes(callExpression)", imports = {})
  )
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    // The place argument is ignored.
    evaluateCallExpressionTypes(callExpression);
  }

  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // Without AST access only the stub-safe method expression is available. Every name-based
    // special case below is skipped.
    if (!isAstAccessAllowed(callExpression)) {
      final JSExpression methodExpression = callExpression.getStubSafeMethodExpression();
      if (methodExpression != null) {
        final JSApplyContextElement applyContextElement = callExpression instanceof JSNewExpression
          ? new JSApplyInstanceContextElement(callExpression)
          : JSApplyCallElement.fromMethodExpressionStubSafe(methodExpression);

        getEvaluationContext().processWithJSElementToApply(applyContextElement, () -> JSTypeEvaluator.this.evaluateTypes(methodExpression));
      }
      return;
    }
    JSExpression methodExpression = callExpression.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();

      final DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
      final boolean isTypeScript = dialect != null && dialect.isTypeScript;
      // create is handled only in JavaScript. When it is not processed, evaluation falls through
      // to the generic path at the end.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        final boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // The replaced expression is what the super check and the final apply context see.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName)) ) {
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else {
        // Any other name is first tried as require, then as goog.require. Either one ends
        // evaluation here when it succeeds.
        final boolean processed = processRequireMethodCall(callExpression, invoked, isTypeScript);
        if (processed) return;

        if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
          addTypeFromGclRequireCall(callExpression);
          return;
        }
      }
    }

    // super() inside a constructor, even through arrow functions, also contributes the enclosing
    // class type. The method expression is still evaluated afterwards.
    if (methodExpression instanceof JSSuperExpression && !DialectDetector.isTypeScript(callExpression)) {
      final JSFunction parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(methodExpression);
      if (parentFunction != null && parentFunction.isConstructor()) {
        final JSClass jsClass = JSResolveUtil.getClassOfContext(parentFunction);

        if (jsClass != null) {
          addType(jsClass.getJSType(), callExpression, true);
        }
      }
    }
    // Effectively final copy so the lambda can capture the possibly replaced expression.
    JSExpression finalMethodExpression = methodExpression;

    final JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression, methodExpression);
    myContext.processWithJSElementToApply(elementToApply, () -> JSTypeEvaluator.this.evaluateTypes(finalMethodExpression));
  }

  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    // Strictness must be restored with the returned previous value on every path out of this
    // method.
    boolean wasStrict = myContext.startEvaluationWithStrictness(DialectDetector.isTypeScript(callExpression));

    boolean resolvedToModule = false;
    JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    if (reference != null) {
      final ResolveResult[] results = reference.multiResolve(false);

      for (ResolveResult result : results) {
        PsiElement element = result.getElement();
        // Only implicit elements tagged "gcl" count as module declarations. Their file's exports
        // are added only when exactly one "exports" element exists.
        if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
          PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            addTypeFromExternalModuleReferenceResolveResult(file);
            Collection<JSPsiElementBase> exportsList = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit("exports", file);
            if (exportsList.size() == 1) {
              JSPsiElementBase exportElement = exportsList.iterator().next();
              processWithEvaluationGuard(exportElement, () -> {
                addTypeFromResolveResult(exportElement);
                return null;
              });
            }
          }
        }
      }

      // When nothing resolved to a module file, the required name is still exposed as a static
      // namespace.
      if (!resolvedToModule) {
        JSQualifiedName qName = reference.getQualifiedName();
        JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }

    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked, boolean isTypeScript) {
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);

    // Too many candidates marks the call unknown and returns false. Evaluation then continues past
    // the require handling.
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class).warn("Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());
      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    }

    if (!modules.isEmpty()) {
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        final JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];

        boolean result = false;
        for (PsiElement module : modules) {
          // The result is true if at least one module contributed a type.
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }

      // Module types are evaluated strictly for JavaScript and non-strictly for TypeScript.
      boolean wasStrict = myContext.startEvaluationWithStrictness(!isTypeScript);
      myContext.processExpression(invoked, getComplexityTracker(), modules, this::addModuleFromRequire);
      myContext.finishEvaluationWithStrictness(wasStrict);
      return true;
    }
    return false;
  }


  /**
   * For reduce or reduceRight on an array literal, the literal's first element is evaluated in
   * place of the call, so [a, b].reduce(f) takes the type of a. An empty literal or any other
   * qualifier keeps the original method expression.
   */
  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();
      if (first.isPresent()) return first.get();
    }

    return methodExpression;
  }

  /**
   * When the invoked apply or call resolves into an ECMAScript library file, the qualifier is
   * evaluated instead, so foo.call(x) takes its type from foo. The first library match ends the
   * search; otherwise the method expression is returned unchanged.
   */
  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression,
                                                    @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      // A Ref holds the flag because the lambda cannot assign a local variable.
      final Ref<Boolean> referencesLib = Ref.create(false);
      processItem(qualifier, () -> {
        final ResolveResult[] results = invoked.multiResolve(false);

        for (ResolveResult result : results) {
          final PsiElement element = result.getElement();
          if (element != null) {
            final String fileName = element.getContainingFile().getName();
            if ("ECMAScript.js2".equals(fileName) ||
                JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)
              ) {
              referencesLib.set(true);
              return;
            }
          }
        }
      });

      if (referencesLib.get()) {
        return qualifier;
      }
    }
    return methodExpression;
  }

  /**
   * Object.create(proto) takes the non-strict type of proto. For any other create, the first
   * argument names a type when the function has no strict return type and that argument is a
   * quoted string or a reference. For example, X.create("a.B") yields type a.B.
   */
  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked) {
    final Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, () -> {
      JSExpression[] arguments = callExpression.getArguments();
      final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;
      if (JSSymbolUtil.isAccurateReferenceExpressionName(invoked, "Object", "create")) {
        final boolean wasStrict = myContext.startEvaluationWithStrictness(false);
        evaluateTypes(firstArgument);
        myContext.finishEvaluationWithStrictness(wasStrict);
        processed.set(true);
        return;
      }

      boolean hasExplicitReturnType = false;
      final PsiElement resolve = invoked.resolve();
      if (resolve != null) {
        JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, invoked, true);
        if (functionItem != null) {
          final JSType type = functionItem.getReturnType();
          if (JSTypeUtils.isStrictType(type)) {
            hasExplicitReturnType = true;
          }
        }
      }
      if (!hasExplicitReturnType &&
          ((firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() || firstArgument instanceof JSReferenceExpression))) {
        final String typeString = firstArgument instanceof JSReferenceExpression
                                  ? JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName(((JSReferenceExpression)firstArgument)))
                                  : ((JSLiteralExpression)firstArgument).getStringValue();
        if (typeString != null) {
          final JSType type =
            JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument, false), JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        // The call counts as processed even when no type string could be read, so the caller stops
        // there.
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  private void addModuleFromRequire(@NotNull PsiElement element) {
    processWithEvaluationGuard(element , () -> {
      addTypeFromExternalModuleReferenceResolveResult(element, true);
      return null;
    });
  }

  protected final void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement element) {
    if (element == null) return;
    addTypeFromExternalModuleReferenceResolveResult(element, false);
  }

  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement resolve, boolean fromRequire) {
    // JS files go through module-file handling, and JSON files get the apply context. Stylesheets
    // are passed straight to the processor, and anything else is treated as a plain resolve
    // result.
    if (resolve instanceof JSFile) {
      final JSReferenceExpression place = myContext.getProcessedExpression();
      final PsiFile placeFile = place != null ? place.getContainingFile() : null;
      // True only when the requesting file is a JS file without ES6 syntax.
      final boolean isEs6Module = placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax();

      final JSFile jsFile = (JSFile)resolve;
      // The default export is used as a fallback only when an ES5-style file requires an ES6
      // target. The place must also be JavaScript or the request must come from require.
      addTypeFromModuleFile(jsFile, isEs6Module && (DialectDetector.isJavaScript(place) || fromRequire) && jsFile.hasES6Syntax());
    } else if (resolve instanceof JsonFile) {
      applyContextAndProcessResolvedElement(resolve);
    } else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    } else {
      addTypeFromResolveResult(resolve);
    }
  }

  protected void addTypeFromModuleFile(@NotNull JSFile jsFile, boolean processDefaultExportForLegacyCompatibility) {
    applyContextAndProcessResolvedElement(jsFile);

    Collection<PsiElement> exportedElements = Collections.unmodifiableCollection(JSResolveUtil.getExportedElements(jsFile));

    // The default export is consulted only when the module exports nothing else. If an export
    // default assignment cannot be resolved locally, the result stays empty.
    if (exportedElements.isEmpty() && processDefaultExportForLegacyCompatibility) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);

      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally (((JSExportAssignment)defaultExport));
        if (resolvedExportAssignment != null) exportedElements = Collections.singleton(resolvedExportAssignment);
      } else if (defaultExport != null) {
        exportedElements = Collections.singleton(defaultExport);
      }
    }
    // Each exported element is added under the complexity tracker and the evaluation guard.
    getComplexityTracker().runTasks(exportedElements, false, exportedElement -> processWithEvaluationGuard(exportedElement, () -> {
      addTypeFromResolveResult(exportedElement);
      return null;
    }));
  }

  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    // A named initializer is resolved within the file. Otherwise the stub element itself is used,
    // and null means neither is available.
    String reference = defaultExport.getInitializerReference();
    if (reference != null) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) return localResolve;
    } else {
      JSElement element = defaultExport.getStubSafeElement();
      if (element != null) return element;
    }
    return null;
  }

}
