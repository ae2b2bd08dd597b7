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
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.util.SystemProperties;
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
   * Upper bound on how many modules one require call may resolve to before it is treated as
   * unknown. It defaults to 10 and can be overridden by the system property.
   */
  private static final int MAX_MODULES_TO_EVALUATE = SystemProperties.getIntProperty("idea.javascript.max.modules.to.process", 10);

  protected final JSEvaluateContext myContext;

  protected final @NotNull JSTypeProcessorWrapper myTypeProcessor;

  /**
   * Returns null only when the branch itself is absent; a present branch whose type cannot be
   * evaluated becomes the any type instead.
   */
  private @Nullable JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = getExpressionTypeInContext(part);
      if (partType == null) partType = JSAnyType.get(conditionalExpression, false);
    }
    return partType;
  }

  protected boolean isContextualOverloadEvaluation() {
    return myContext.isContextualOverloadEvaluation();
  }

  protected @Nullable JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getElementJSType(toEvaluate, isContextualOverloadEvaluation());
  }

  protected @Nullable JSType getLazyExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    if (toEvaluate == null) {
      return null;
    }
    return new JSPsiBasedTypeOfType(toEvaluate, isContextualOverloadEvaluation());
  }

  protected @Nullable JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable PsiElement toEvaluate) {
    return toEvaluate == null ? null : getElementType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Element types are supplied lazily through providers, so getCommonType decides how many of them
   * it actually evaluates.
   */
  protected @NotNull JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    List<JSTypeUtils.TypeProvider> providers = expressions.map(
      el -> () -> getTypeOrSpread(el, getExpressionTypeForArrayLiteral(rawQualifier, el, null))
    ).collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  /**
   * A spread element whose inner type is unknown still yields a spread type, wrapping any, so the
   * element count stays visible to the common type.
   */
  protected static @Nullable JSType getTypeOrSpread(@NotNull JSExpression el, @Nullable JSType type) {
    if (el instanceof JSSpreadExpression) {
      return new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(el, true), type == null ? JSAnyType.get(el, true) : type);
    }
    return type;
  }

  /**
   * Constants and spreads are typed eagerly. Any other element gets a lazy type only while the
   * optional limit allows it; a null limit means no limit.
   */
  protected @Nullable JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteralExpression,
                                                            @Nullable JSExpression expression,
                                                            @Nullable AtomicInteger typesToEvaluateLimit) {
    JSType exprType = expression instanceof JSSpreadExpression
                      ? getArrayElementTypeFromSpread((JSSpreadExpression)expression)
                      : expression != null ? getTypeFromConstant(expression) : createNullType(arrayLiteralExpression);
    // The counter is decremented only when a lazy type is needed. With a limit of 2, the first two
    // such elements get lazy types and every later one stays null.
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getLazyExpressionTypeInContext(expression);
    }
    return exprType;
  }

  private @Nullable JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    return getExpressionTypeInContext(expression.getExpression());
  }

  protected @NotNull JSType createNullType(@Nullable JSExpression rawqualifier) {
    JSType type = JSNamedTypeFactory.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    return type;
  }

  /**
   * Only named elements in the JavaScript dialect contribute a static namespace.
   */
  protected void addTypeFromLocalName(PsiNamedElement resolveResult) {
    String name = resolveResult.getName();
    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      JSNamespace ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, null), JSContext.STATIC, resolveResult, false, true, true);
      addNamespace(ns, resolveResult);
    }
  }

  /**
   * Hook for dialect subclasses; the base evaluator handles nothing here and returns false.
   */
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    return false;
  }

  protected void evaluateNewExpressionTypes(JSNewExpression newExpression) {
    JSExpression methodExpr = newExpression.getMethodExpression();
    myContext.processWithJSElementToApply(
      new JSApplyInstanceContextElement(newExpression),
      () -> this.evaluateTypes(methodExpr)
    );
  }

  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  @kotlin.Deprecated(message = "JSEvaluateContext.JSEvaluationPlace is deprecated",
                     replaceWith = @ReplaceWith(expression = "evaluateCallExpressionTypes(callExpression)", imports = {}))
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression,
                                             @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateCallExpressionTypes(callExpression);
  }

  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // Without AST access only stub-safe data may be read. The call is evaluated as a plain or
    // instance application, skipping all the name-based special cases below.
    if (!isAstAccessAllowed(callExpression)) {
      JSExpression methodExpression = callExpression.getStubSafeMethodExpression();
      if (methodExpression != null) {
        JSApplyContextElement applyContextElement =
          callExpression instanceof JSNewExpression
          ? new JSApplyInstanceContextElement(callExpression)
          : JSApplyCallElement.fromMethodExpressionStubSafe(methodExpression);
        getEvaluationContext().processWithJSElementToApply(applyContextElement,() -> this.evaluateTypes(methodExpression));
      }
      return;
    }
    JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();

      DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
      boolean isTypeScript = dialect != null && dialect.isTypeScript;

      // If the create call is not handled, control falls through to generic evaluation. Because of
      // the else-if chain, require and goog.require are never checked for a create call in
      // JavaScript.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // The method expression is replaced, so the generic evaluation at the end evaluates the
        // rewritten target instead.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else if (processRequireMethodCall(callExpression, invoked, isTypeScript)) {
        return;
      }
      else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
        addTypeFromGclRequireCall(callExpression);
        return;
      }
    }

    // A super call inside a constructor adds the enclosing class type, and the method expression
    // is still evaluated afterwards.
    if (methodExpression instanceof JSSuperExpression && !DialectDetector.isTypeScript(callExpression)) {
      JSFunction parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(methodExpression);
      if (parentFunction != null && parentFunction.isConstructor()) {
        JSClass jsClass = JSResolveUtil.getClassOfContext(parentFunction);
        if (jsClass != null) {
          addType(jsClass.getJSType(), callExpression, true);
        }
      }
    }

    JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression, methodExpression);
    JSExpression finalMethodExpression = methodExpression;

    myContext.processWithJSElementToApply(
      elementToApply,
      () -> this.evaluateTypes(finalMethodExpression)
    );
  }

  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    // Strictness is turned on only for TypeScript, and the previous value must be restored at the
    // end of this method.
    final boolean wasStrict = myContext.startEvaluationWithStrictness(DialectDetector.isTypeScript(callExpression));
    boolean resolvedToModule = false;
    final JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    if (reference != null) {
      ResolveResult[] results = reference.multiResolve(false);
      for (ResolveResult result : results) {
        final PsiElement element = result.getElement();
        // Only implicit elements tagged "gcl" count as module declarations.
        if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
          final PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            addTypeFromExternalModuleReferenceResolveResult(file);
            Collection<JSPsiElementBase> exportsList
              = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit("exports", file);
            // An exports symbol is used only when it is unambiguous, meaning exactly one match.
            if (exportsList.size() == 1) {
              final JSPsiElementBase exportElement = exportsList.iterator().next();
              processWithEvaluationGuard(exportElement, () -> {
                addTypeFromResolveResult(exportElement);
                return null;
              });
            }
          }
        }
      }
      // If no result led to a JavaScript file, the call is typed as the static namespace named by
      // the required qualified name.
      if (!resolvedToModule) {
        JSQualifiedName qName = reference.getQualifiedName();
        final JSNamespace namespace =
          JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }
    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression,
                                             @NotNull JSReferenceExpression invoked, boolean isTypeScript) {
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);

    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class).warn(
        "Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());

      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    }

    if (!modules.isEmpty()) {
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        // Inside an AMD module the first argument is taken to be the module-name literal.
        JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];
        boolean result = false;
        for (PsiElement module : modules) {
          // The non-short-circuit |= is used so that every module is processed even after one
          // succeeds.
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }
      else {
        myContext.processExpression(invoked, getComplexityTracker(),
                                    modules,
                                    !isTypeScript,
                                    this::addModuleFromRequire, () -> {}
        );
        return true;
      }
    }

    return false;
  }

  /**
   * For reduce called on an array literal, the first element is evaluated in place of the call. An
   * empty literal leaves the method expression unchanged.
   */
  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();
      if (first.isPresent()) {
        return first.get();
      }
    }
    return methodExpression;
  }

  /**
   * The qualifier is evaluated instead of the call only when apply or call resolves into an
   * ECMAScript library file. A user-defined apply or call keeps its own type.
   */
  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression, @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      final Ref<Boolean> referencesLib = Ref.create(false);
      processItem(qualifier, () -> {
        ResolveResult[] results = invoked.multiResolve(false);
        for (ResolveResult result : results) {
          PsiElement element = result.getElement();
          if (element != null) {
            String fileName = element.getContainingFile().getName();
            if ("ECMAScript.js2".equals(fileName) || JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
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

  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression,
                                                         @NotNull JSReferenceExpression invoked) {
    // A Ref is used because the lambda cannot assign a local variable.
    final Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, () -> {

      JSExpression[] arguments = callExpression.getArguments();
      JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;

      // Object.create takes its type from the prototype argument, which is evaluated non-strictly;
      // the previous strictness is restored right after.
      if (JSSymbolUtil.isAccurateReferenceExpressionName(invoked, "Object", "create")) {
        boolean wasStrict = myContext.startEvaluationWithStrictness(false);
        evaluateTypes(firstArgument);
        myContext.finishEvaluationWithStrictness(wasStrict);
        processed.set(true);
        return;
      }

      boolean hasExplicitReturnType = false;

      PsiElement resolve = invoked.resolve();
      if (resolve != null) {
        JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, invoked, true);
        if (functionItem != null) {
          JSType type = functionItem.getReturnType();
          // A strict declared return type will be found by normal evaluation, so the name-based
          // type below would add the same type twice.
          if (JSTypeUtils.isStrictType(type)) {
            // avoid double type determination
            hasExplicitReturnType = true;
          }
        }
      }

      // A quoted string or a reference names the created type. For example, create("a.B") adds
      // type a.B.
      if (!hasExplicitReturnType &&
          (((firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral()) ||
           (firstArgument instanceof JSReferenceExpression)))) {
        String typeString;
        if (firstArgument instanceof JSReferenceExpression) {
          JSQualifiedName reference = JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)firstArgument);
          typeString = JSQualifiedNameImpl.toString(reference);
        }
        else {
          typeString = ((JSLiteralExpression)firstArgument).getStringValue();
        }

        if (typeString != null) {
          JSType type = JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument, false), JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        // The call counts as processed even when no type name could be obtained.
        processed.set(true);
      }
    });
    // This treats a missing value as not processed.
    return Boolean.TRUE.equals(processed.get());
  }

  private void addModuleFromRequire(@NotNull PsiElement element) {
    processWithEvaluationGuard(element,() -> {
      addTypeFromExternalModuleReferenceResolveResult(element, true);
      return null;
    });
  }

  protected final void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement element) {
    if (element == null) {
      return;
    }
    addTypeFromExternalModuleReferenceResolveResult(element, false);
  }

  /**
   * Dispatches on the kind of resolved target: JavaScript modules, JSON files, stylesheets, or any
   * other element.
   */
  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement resolve, boolean fromRequire) {
    if (resolve instanceof JSFile) {
      addTypeFromModuleFile((JSFile) resolve, fromRequire);
    }
    else if (resolve instanceof JsonFile) {
      applyContextAndProcessResolvedElement(resolve);
    }
    else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
    else {
      addTypeFromResolveResult(resolve);
    }
  }

  protected void addTypeFromModuleFile(@NotNull JSFile jsFile, boolean contextAllowsProcessingDefaultExport) {
    // The default export is considered only for require resolution and only when the file is an
    // ES6 module.
    boolean processDefaultExportForLegacyCompatibility = contextAllowsProcessingDefaultExport;
    if (contextAllowsProcessingDefaultExport) {
      processDefaultExportForLegacyCompatibility = jsFile.getModuleStatus() == JSFile.ModuleStatus.ES6;
    }
    applyContextAndProcessResolvedElement(jsFile);

    Collection<PsiElement> exportedElements = Collections.unmodifiableCollection(JSResolveUtil.getExportedElements(jsFile));

    // The default export is used only when the file has no other exported elements.
    if (exportedElements.isEmpty() && processDefaultExportForLegacyCompatibility) {
      final JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        // also add LOCAL name of exported variables
        exportedElements = Collections.unmodifiableCollection(resolveExportAssignmentLocally((JSExportAssignment)defaultExport));
      } else if (defaultExport != null) {
        exportedElements = Collections.singleton(defaultExport);
      }
    }

    // Each export is resolved through the complexity tracker and under its own evaluation guard.
    getComplexityTracker()
      .runTasks(exportedElements, false, exportedElement -> {
        processWithEvaluationGuard(exportedElement,() -> {
          addTypeFromResolveResult(exportedElement);
          return null;
        });
      });
  }

  /**
   * A default export that names a local symbol resolves to every local declaration of that name.
   * Otherwise the stub element is used, or nothing if there is none.
   */
  private static @NotNull Collection<PsiElement> resolveExportAssignmentLocally(@NotNull JSExportAssignment defaultExport) {
    final String reference1 = defaultExport.getInitializerReference();
    if (reference1 != null) {
      return JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference1, defaultExport);
    }
    final JSElement element = defaultExport.getStubSafeElement();
    return element != null
      ? Collections.<PsiElement>singleton(element)
      : Collections.<PsiElement>emptyList();
  }

}
