package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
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
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
    /**
     * Upper bound on how many modules one require call may resolve to before it is treated as
     * unknown. It is read from the system property idea.javascript.max.modules.to.process and
     * defaults to 10.
     */
    private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);


    protected final JSEvaluateContext myContext;
    protected final JSTypeProcessor myTypeProcessor;

    /**
     * When the owning function declares an explicit this parameter, the enclosing class is ignored
     * and the type comes from the execution scope instead.
     */
    private void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier) {
        JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(rawqualifier) ? null : JSResolveUtil.getClassOfContext(rawqualifier, true);

        if (jsClass != null) {
          JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSContext.STATIC:JSContext.INSTANCE;
          processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
        }
        else {
          PsiElement thisScope = JSPsiImplUtils.getExecutionScope(rawqualifier);
          processThisQualifierInExecutionScope(rawqualifier, thisScope);
        }
    }

  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier, @NotNull JSClass jsClass, @NotNull JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();
    if(name != null) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, name, typeSource, DialectDetector.isTypeScript(rawqualifier)), jsClass);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull String name, @NotNull JSTypeSource typeSource,
                                               boolean isTypeScript) {
    JSType type = JSNamedTypeFactory.createType(name, typeSource, staticOrInstance);
    return type;
  }

  /**
   * Sources are tried in order: the documented context type of the scope, then the resolved
   * context, then the this type of the expected function type. The last is used only when the
   * function expression is passed as a call argument. If none gives a type, the this expression is
   * marked unknown.
   */
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    JSType type = JSDocumentationUtils.findContextType(thisScope);

    if (type != null) {
        addType(type, null);
    }
    else {
        JSType thisType = JSContextResolver.resolveContext(thisQualifier);
        if (thisType != null) {
            addType(thisType, thisQualifier);
        }
        else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
            JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression)thisScope, getContextualExpectedTypeKind());
            funcType = JSTypeUtils.getValuableType(funcType);

            if (funcType instanceof JSFunctionTypeImpl) {
                thisType = ((JSFunctionTypeImpl)funcType).getThisType();
                if (thisType != null) {
                    addType(thisType, thisQualifier);
                }
            }
        }

        // This is also reached when the scope is not a function argument, because thisType is
        // still null from the resolveContext attempt.
        if (thisType == null) {
            myTypeProcessor.setUnknownElement(thisQualifier);
        }
    }
  }

  /**
   * If the right operand resolves to a variable declared with the named type Class, the target
   * class cannot be known statically, so the result is any. Otherwise the operand's source text is
   * parsed as a type name.
   */
  private void resolveAsBinaryOperationExpression(JSExpression rawqualifier, final JSExpression rOperand) {
         boolean isClassCast = false;

        if (rOperand instanceof JSReferenceExpression) { 
            final PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();

            if (resolve instanceof JSVariable) {
                final JSType type = ((JSVariable)resolve).getType();
                if (type instanceof JSNamedType && "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) {
                    isClassCast = true;
                }
            }
        }

        if (isClassCast) {
            addType(JSAnyType.get(rawqualifier, false), rawqualifier);
        }
        else {
            final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);
            addType(JSTypeUtils.createType(rOperand.getText(), source), null);
        }
    }

    /**
     * Only the first super class is used. A null class, no super classes, or an unnamed super
     * class adds nothing.
     */
    protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, @Nullable final JSClass jsClass) {
        if (jsClass != null) {
            final JSClass[] classes = jsClass.getSuperClasses();
            if (classes.length > 0) {
                final JSClass aClass = classes[0];
                final String name = aClass.getQualifiedName();
                if (name != null) {
                    addType(JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.UNKNOWN), aClass);
                }
            }
        }
    }

    /**
     * Returns null only when the part itself is null. A part whose type cannot be evaluated yields
     * any, so one unknown branch still contributes a type.
     */
    @Nullable
    private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, final JSExpression part) {
        JSType partType = null;
        if (part != null) {
            partType = getExpressionTypeInContext(part);
            if(partType == null) partType = JSAnyType.get(conditionalExpression, false);
        }
        return partType;
    }

    @Nullable
    protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
        return JSResolveUtil.getElementJSType(toEvaluate, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    }

    @Nullable
    protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
        return toEvaluate == null? null : getExpressionType(toEvaluate);
    }

    @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    final List<JSTypeUtils.TypeProvider> providers = expressions.map(el -> () -> getExpressionTypeForArrayLiteral(rawQualifier, el, holder, null)).collect(Collectors.toList());

    JSType commonType = JSTypeUtils.getCommonType(
            providers,
            rawQualifier,
            true
    );
    final JSArrayTypeImpl impl = new JSArrayTypeImpl(commonType,
                                                     JSTypeSourceFactory.createTypeSource(rawQualifier, true));
    return impl;
  }

  /**
   * A null element yields the null type and a spread yields the element type of its operand. Any
   * other element is first tried as a constant. Full evaluation is the fallback.
   */
  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression rawqualifier,
                                                    @Nullable JSExpression expression,
                                                    @Nullable DialectOptionHolder holder,
                                                    @Nullable AtomicInteger typesToEvaluateLimit) {
    JSType exprType = expression instanceof JSSpreadExpression ? getArrayElementTypeFromSpread((JSSpreadExpression)expression) :
                        expression != null ? getTypeFromConstant(expression) : createNullType(rawqualifier);

    // limit the number of running getExpressionTypeInContext calls
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getExpressionTypeInContext(expression);
    }
    // Literal types are widened here, so an array of numeric literals gets a common number element
    // type rather than a union of literals.
    return widenExpressionTypeByContextualType(expression, holder != null && holder.isTypeScript, exprType);
  }

  @Nullable
  private JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    final JSType type = getExpressionTypeInContext(expression.getExpression());
    return type == null? null:JSTypeUtils.getIndexableComponentType(type);
  }

  @Nullable
  protected JSType widenExpressionTypeByContextualType(JSExpression expression, boolean isTypeScript, JSType exprType) {
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(exprType));
  }

  @NotNull
  protected JSType createNullType(@Nullable JSExpression rawqualifier) {
    JSType type = JSNamedTypeFactory.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    return type;
  }

  /**
   * The base evaluator handles no dialect-specific expressions and reports false.
   */
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
        return false;
    }

    /**
     * The callee is evaluated with an instance context element, so the result describes the
     * constructed instance, not the callee value.
     */
    protected void evaluateNewExpressionTypes(JSNewExpression newExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
        final JSExpression methodExpr = newExpression.getMethodExpression();
        
        myContext.processWithJSElementToApply(
            new JSApplyInstanceContextElement(newExpression),
            () -> evaluateTypes(methodExpr, place)
        );
    }

    protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
        // Without AST access, only the stub-safe method expression is available. The
        // create/apply/call/reduce/require special cases are skipped, and calls are applied with
        // no arguments.
        if (!getEvaluationContext().isAstAccessAllowed()) {
            final JSExpression methodExpression = callExpression.getStubSafeMethodExpression();
            
            if (methodExpression != null) {
                final JSApplyContextElement applyContextElement = callExpression instanceof JSNewExpression
                    ? new JSApplyInstanceContextElement((JSNewExpression)callExpression)
                    : new JSApplyCallElement(methodExpression, JSExpression.EMPTY_ARRAY);
                
                getEvaluationContext().processWithJSElementToApply(
                    applyContextElement,
                    () -> doEvaluateTypesStubSafely(methodExpression)
                );
            }
        }
        else {
            JSExpression methodExpression = callExpression.getMethodExpression();

            if (methodExpression instanceof JSReferenceExpression) {
                final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
                final String referencedName = invoked.getReferenceName();
                final DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
                final boolean isTypeScript = dialect != null && dialect.isTypeScript;

                JSExpression finalMethodExpression;
                // Object-style create handling is tried only in plain JavaScript. If it reports
                // not processed, evaluation falls through to the generic path with the original
                // method expression.
                if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
                    boolean processed = processCreateMethodCall(callExpression, invoked);
                    if (processed) return;
                } else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
                    methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
                } else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
                    methodExpression = processReduceMethodCall(methodExpression, invoked);
                } else if (processRequireMethodCall(callExpression, invoked, isTypeScript)) {
                     return;
                } else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
                     addTypeFromGclRequireCall(callExpression);
                     return;
                }

                // A copy is required because the lambda below needs an effectively final variable.
                finalMethodExpression = methodExpression;
                JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression);

                myContext.processWithJSElementToApply(
                    elementToApply,
                    () -> evaluateTypes(finalMethodExpression, place)
                );
            }
            else {
                JSExpression finalMethodExpression = methodExpression;
                myContext.processWithJSElementToApply(
                    JSApplyContextUtil.fromCallExpression(callExpression),
                    () -> evaluateTypes(finalMethodExpression, place)
                );
            }
        }
    }

    private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
        // Types from goog.require are marked as guessed in TypeScript. The caller's flag is
        // restored at the end.
        boolean typeGuessed = myContext.isTypeGuessed();
        if(!typeGuessed && DialectDetector.isTypeScript(callExpression)) myContext.setTypeIsGuessed(true);
        boolean resolvedToModule = false;
        final JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
        if (reference != null) {
            final ResolveResult[] results = reference.multiResolve(false);
            for (ResolveResult result : results) {
                final PsiElement element = result.getElement();
                // Only implicit elements tagged "gcl" in a JS file count as modules. Each matching
                // result adds the type of its whole file.
                if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
                    final PsiFile file = element.getContainingFile();
                    if (file instanceof JSFile) {
                        resolvedToModule = true;
                        addTypeFromModuleFile((JSFile)file);
                    }
                }
            }

            // When nothing resolves to a module file, the required name is exposed as a static
            // namespace instead.
            if (!resolvedToModule) {
                final JSQualifiedName qName = reference.getQualifiedName();
                final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
                addNamespace(namespace, reference.getElement());
            }
        }
        myContext.setTypeIsGuessed(typeGuessed);
    }

    protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @Nullable JSReferenceExpression invoked, boolean isTypeScript) {
        final Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
        // On overflow the call is marked unknown and false is returned. The caller then still runs
        // its remaining checks and generic evaluation.
        if (modules.size() > MAX_MODULES_TO_EVALUATE) {
          Logger.getInstance(JSTypeEvaluator.class).warn("Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());
          myTypeProcessor.setUnknownElement(callExpression);
          return false;
        }

        if (!modules.isEmpty()) {
          if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
            // Inside an AMD module the first argument is taken as the module name literal. The
            // result is true if any module contributed a type.
            JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];
            boolean result = false;
            for (PsiElement module : modules) {
              result |= addTypeFromAmdModule(amdModuleReference, module);
            }
            return result;
          }
          else {
            // The invoked reference is recorded as the processed expression while modules are
            // added. It is restored in finally even if adding fails.
            final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();
            try {
              final boolean oldIsTypeGuessed = myContext.isTypeGuessed();
              if (isTypeScript) {
                myContext.setTypeIsGuessed(true);
              }

              myContext.setProcessedExpression(invoked);

              for (PsiElement module : modules) {
                addModuleFromRequire(module, callExpression);
              }

              if (isTypeScript) {
                myContext.setTypeIsGuessed(oldIsTypeGuessed);
              }
            }
            finally {
              myContext.setProcessedExpression(previousProcessedExpression);
            }
            // True even if no module added a type, so the caller stops evaluating this call.
            return true;
          }
        }
        return false;
    }

  /**
   * For a reduce on an array literal, the first element stands in for the result; for example [1,
   * 2].reduce(f) is evaluated as 1. An empty literal or any other qualifier keeps the method
   * expression.
   */
  private static JSExpression processReduceMethodCall(final JSExpression methodExpression, final JSReferenceExpression invoked) {
      final JSExpression qualifier = invoked.getQualifier();
      if (qualifier instanceof JSArrayLiteralExpression) {
          final Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();
          if (first.isPresent()) {
              return first.get();
          }
      }
      return methodExpression;
  }

  // evaluates the qualifier instead when apply/call resolves into the ECMAScript library
  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression, @NotNull JSReferenceExpression invoked) {
      final JSExpression qualifier = invoked.getQualifier();
      if (qualifier != null) {
          // Ref lets the callback below report a match, since a lambda cannot assign a local.
          Ref<Boolean> referencesLib = Ref.create(false);
          // The callback ignores its argument and re-resolves the invoked reference each time it
          // runs. Any result in an ECMAScript library file makes the qualifier be evaluated
          // instead, so f.call(x) is typed as a call of f.
          processItem(qualifier, JSEvaluateContext.JSEvaluationPlace.CALL_FUNCTION, (ref) -> {
              final ResolveResult[] results = invoked.multiResolve(false);
              for (ResolveResult result : results) {
                  final PsiElement element = result.getElement();
                  if (element != null) {
                      final String fileName = element.getContainingFile().getName();
                      if ("ECMAScript.js2".equals(fileName) ||
                              JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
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
}
