package com.intellij.lang.javascript.psi.resolve;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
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
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {

  protected final JSEvaluateContext myContext;

  protected final JSTypeProcessor myTypeProcessor;

  /**
   * The result is bigint only when the operand's own type is bigint. An unknown (null) operand
   * type falls to number, so this never marks the expression unknown.
   */
  private void addNumericOperatorType(JSExpression expressionToGetType, JSExpression evaluatedExpression) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    final JSType expressionType = getExpressionTypeInContext(expressionToGetType);
    if (expressionType instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource,  JSTypeContext.INSTANCE), evaluatedExpression);
    }
    else {
      addType(new JSNumberType(true, typeSource,  JSTypeContext.INSTANCE), evaluatedExpression);
    }
  }

  /**
   * Rules are checked in order. A string on either side makes the result string, even if the other
   * side is null. If both sides are int or uint, the result is int. Any mix of number, int and
   * uint gives number. Bigint counts only when both sides are bigint. Any other mix, such as
   * bigint with number, or a null type without a string on the other side, marks the expression
   * unknown.
   */
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = null;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression, DialectDetector.isTypeScript(binaryExpression));
    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
      evaluatedType =  new JSStringType(true, typeSource,  JSTypeContext.INSTANCE);
    } else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
               (rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType =  new JSIntType(true, typeSource,  JSTypeContext.INSTANCE);
    } else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
               (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType =  new JSNumberType(true, typeSource,  JSTypeContext.INSTANCE);
    } else if (lProcType instanceof JSBigIntType && rProcType instanceof JSBigIntType) {
      evaluatedType = new JSBigIntType(true, typeSource,  JSTypeContext.INSTANCE);
    }
    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Both operand types are added, so the result can be either one. The expression is marked
   * unknown only when neither side has a type.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression expression,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    if (lProcType != null) addType(lProcType, expression);
    if (rProcType != null) addType(rProcType, expression);
    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(expression);
    }
  }

  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression indexedAccess) {
    return addComponentTypeFromArrayExpression(indexedAccess, indexedAccess.getQualifier());
  }

  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    for (PsiElement module : importCall.resolveReferencedElements()) {
      if (module instanceof JSFile) {
        addTypeFromModuleFile((JSFile)module, importCall, false);
      }
    }
  }

  /**
   * Functions with an explicit this parameter skip the class lookup and are typed from their
   * lexical scope.
   */
  private void processThisQualifierExpression(@NotNull JSThisExpression thisExpression) {
    final JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(thisExpression) ? null : JSResolveUtil.getClassOfContext(thisExpression, true);

    if (jsClass != null) {
      JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(thisExpression) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(thisExpression, jsClass, staticOrInstance);
    }
    else {
      PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(thisExpression);
      processThisQualifierInExecutionScope(thisExpression, thisScope);
    }
  }

  protected void processThisQualifierExpression(@NotNull JSThisExpression thisExpression, @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    final String name = jsClass.getQualifiedName();
    // Classes without a qualified name contribute no type.
    if (name != null) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(thisExpression, true);
      addType(createTypeForThisExpression(staticOrInstance, jsClass, typeSource), jsClass);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull JSClass jsClass, @NotNull JSTypeSource typeSource) {
    return JSNamedTypeFactory.copyWithJSContext(
      getNamespaceFromQualifiedNamedElement(jsClass, typeSource.isStrict()),
      staticOrInstance);
  }

  /**
   * Sources are tried in a fixed order: a documented context type, then the resolved call context,
   * then the "this" type of the expected function type. The last applies only when the scope is a
   * function expression passed directly as an argument. Each failed check leaves type null, so any
   * path that adds nothing ends in unknown.
   */
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    JSType type;
    if ((type = JSDocumentationUtils.findContextType(thisScope)) != null) {
      // The documented type is added without a source element.
      addType(type, null);
    } else if ((type = JSContextResolver.resolveContext(thisQualifier)) != null) {
      addType(type, thisQualifier);
    } else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList)  {
      JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType(((JSFunctionExpression)thisScope), getContextualExpectedTypeKind());
      funcType = JSTypeUtils.getValuableType(funcType);
      if (funcType instanceof JSFunctionTypeImpl) {
        type = ((JSFunctionTypeImpl)funcType).getThisType();
        if (type != null) {
          addType(type, thisQualifier);
        }
      }
    }
    if (type == null) {
      myTypeProcessor.setUnknownElement(thisQualifier);
    }
  }

  /**
   * If the right operand resolves to a variable declared with the named type "Class", the result
   * is any. Otherwise the type is parsed from the right operand's source text; a right operand
   * written as Foo yields the type named "Foo".
   */
  private void resolveAsBinaryOperationExpression(JSExpression expression, JSExpression rOperand) {
    boolean isClassCast = false;

    if (rOperand instanceof JSReferenceExpression) {
      final PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();

      if (resolve instanceof JSVariable) {
        final JSType type = ((JSVariable)resolve).getJSType();

        if (type instanceof JSNamedType && "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) isClassCast = true;
      }
    }

    if (isClassCast) {
      addType(JSAnyType.get(expression, false), expression);
    } else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);
      addType(JSTypeUtils.createType(rOperand.getText(), source), null);
    }
  }

  /**
   * Only the first superclass is used. Nothing is added for a null class, a class with no
   * superclasses, or an unnamed superclass.
   */
  protected void processSuperQualifierExpression(JSSuperExpression superExpression,  @Nullable JSClass jsClass) {
    if (jsClass != null) {
      final JSClass[] classes = jsClass.getSuperClasses();
      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        final String name = aClass.getQualifiedName();

        if (name != null) {
          addType(
            JSNamedTypeFactory
              .createType(name, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.UNKNOWN),
            aClass);
        }
      }
    }
  }

  /**
   * Returns null only when the part is absent; a part whose type cannot be found becomes any.
   */
  @Nullable
  private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = getExpressionTypeInContext(part);
      if (partType == null) {
        partType = JSAnyType.get(conditionalExpression, false);
      }
    }
    return partType;
  }

  @Nullable
  protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getElementJSType(toEvaluate, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  @Nullable
  protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
    // A null expression gives a null result without evaluation.
    return toEvaluate == null ? null : getExpressionType(toEvaluate);
  }

  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression arrayLiteral,
                                               @NotNull Stream<JSExpression> expressions) {
    DialectOptionHolder dialectOfElement = DialectDetector.dialectOfElement(arrayLiteral);
    // Providers are lazy, so element types are computed only as getCommonType asks for them. The
    // stream is consumed here and cannot be reused.
    List<JSTypeUtils.TypeProvider> providers =
      expressions.
        map(el -> () -> getExpressionTypeForArrayLiteral(arrayLiteral, el, dialectOfElement, null)).
        collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, arrayLiteral, true);

    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(arrayLiteral, true));
  }

  /**
   * Spread elements give their component type, other elements try a constant type first, and array
   * holes become null. The result is then widened.
   */
  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteral,
                                                    @Nullable JSExpression expression,
                                                    @Nullable DialectOptionHolder holder,
                                                    @Nullable AtomicInteger typesToEvaluateLimit) {
    JSType exprType = null;
    if (expression instanceof JSSpreadExpression) {
      exprType = getArrayElementTypeFromSpread((JSSpreadExpression)expression);
    } else if (expression != null) {
      exprType = getTypeFromConstant(expression);
    } else {
      // an array hole is typed as null
      exprType = createNullType(arrayLiteral);
    }

    // Full evaluation runs only when the cheaper paths gave nothing, and each attempt uses up one
    // unit of the optional budget. With a limit of 2, the first two elements that need it are
    // evaluated and later ones stay null. A spread whose component type is unknown falls through
    // to evaluating the spread expression itself.
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getExpressionTypeInContext(expression);
    }

    return widenExpressionTypeByContextualType(expression, holder != null && holder.isTypeScript, exprType);
  }

  @Nullable
  private JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    JSType type = getExpressionTypeInContext(expression.getExpression());
    return type == null ? null : JSTypeUtils.getIndexableComponentType(type);
  }

  @Nullable
  protected JSType widenExpressionTypeByContextualType(JSExpression expression, boolean isTypeScript, JSType exprType) {
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(exprType));
  }

  @NotNull
  protected JSType createNullType(@Nullable JSExpression expression) {
    return JSNamedTypeFactory.createType("null",
                                         JSTypeSourceFactory.createTypeSource(expression, true),
                                         JSContext.INSTANCE);
  }

  protected void addTypeFromLocalName(PsiNamedElement resolveResult) {
    final String name = resolveResult.getName();
    // Only JavaScript elements with a name add a static namespace.
    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      JSNamespace ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, null), JSContext.STATIC, resolveResult, false, true, true);
      addNamespace(ns, resolveResult);
    }
  }

  /**
   * The base version handles nothing and returns false; dialect subclasses override it.
   */
  protected boolean evaluateDialectSpecificTypes(JSExpression expression) {
    return false;
  }

  /**
   * Evaluating the constructor expression under an instance context element makes it yield the
   * instance type, not the constructor type.
   */
  protected void evaluateNewExpressionTypes(JSNewExpression newExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSExpression methodExpr = newExpression.getMethodExpression();
    myContext.processWithJSElementToApply(
      new JSApplyInstanceContextElement(newExpression),
      () -> evaluateTypes(methodExpr, place)
    );
  }

  /**
   * Without AST access, only the stub-safe method expression and cached types are used. A new
   * expression gets an instance context and other calls get a call context. None of the special
   * cases below are applied on this path.
   */
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (!isAstAccessAllowed(callExpression)) {
      final JSExpression methodExpression = callExpression.getStubSafeMethodExpression();
      if (methodExpression != null) {
        final JSApplyContextElement applyContextElement = callExpression instanceof JSNewExpression ?
                                                    new JSApplyInstanceContextElement(callExpression)
                                                    : JSApplyCallElement.fromMethodExpressionStubSafe(methodExpression);
        getEvaluationContext().processWithJSElementToApply(applyContextElement,
                                                                          () -> evaluateCachedTypes(methodExpression));
      }
      return;
    }

    var methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();
      var dialect = DialectDetector.dialectOfElement(callExpression);
      var isTypeScript = dialect != null && dialect.isTypeScript;
      // A create call is checked only in JavaScript, and it returns early only when handled. When
      // it is not handled, it goes on to the generic evaluation below.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        final boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      } else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else if (processRequireMethodCall(callExpression, invoked, isTypeScript)) return;
      else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
        addTypeFromGclRequireCall(callExpression);
        return;
      }
    }

    JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression);
    // Needs an effectively final copy for the lambda, because methodExpression may be reassigned
    // above.
    var finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(finalMethodExpression, place));
  }

  /**
   * In TypeScript, types found here are marked as guessed. The caller's previous flag is restored
   * at the end.
   */
  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    boolean typeGuessed = myContext.isTypeGuessed();
    if (!typeGuessed && DialectDetector.isTypeScript(callExpression)) {
      myContext.setTypeIsGuessed(true);
    }
    JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    boolean resolvedToModule = false;
    if (reference != null) {
      ResolveResult[] results = reference.multiResolve(false);
      for (ResolveResult result : results) {
        PsiElement element = result.getElement();
        // Only implicit elements with the user string "gcl" whose file is a JS file count as a
        // resolved module.
        if (element instanceof JSImplicitElement &&
            "gcl".equals(((JSImplicitElement)element).getUserString())) {
          PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            addTypeFromModuleFile((JSFile)file);
            final Collection<JSPsiElementBase> exportsList =
              JSClassResolver.getInstance().findElementsByQNameIncludingImplicit("exports", file);
            // The exports element is used only when exactly one is found, so zero or several
            // matches add nothing beyond the module file.
            if (exportsList.size() == 1) {
              processWithEvaluationGuard(exportsList.iterator().next(), JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT,
                                         this::addTypeFromResolveResult);
            }
          }
        }
      }
      // With a reference but no module file, a static namespace is built from the reference's
      // qualified name. With no reference at all, nothing is added.
      if (!resolvedToModule) {
        final JSQualifiedName qName = reference.getQualifiedName();
        final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }
    myContext.setTypeIsGuessed(typeGuessed);
  }
}
