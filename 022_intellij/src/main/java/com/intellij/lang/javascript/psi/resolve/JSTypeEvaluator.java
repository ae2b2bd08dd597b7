package com.intellij.lang.javascript.psi.resolve;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6ImportCall;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext.JSEvaluationPlace;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSReferenceType;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSThisType;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSPrimitiveType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.ParameterizedCachedValue;
import com.intellij.psi.util.ParameterizedCachedValueProvider;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * Sentinel source passed to addType for types that come from a declaration rather than from a
   * PSI element. getGuardedTypeByEvaluateContext never uses it as the resolved element, so
   * type-guard narrowing for such types depends only on the context's own source.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Holds one JSRecursionGuard per thread. It is set only while an outermost
   * processWithEvaluationGuard call is running on that thread, and it is null otherwise.
   */
  private static final ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();

  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  /**
   * Read from a system property with a default of 10. processRequireMethodCall gives up on a
   * require call that resolves to more modules than this: with the default, 11 modules logs a
   * warning and marks the call unknown.
   */
  private static final int MAX_MODULES_TO_EVALUATE =
    JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  /**
   * Key under which each element stores its parameterized cached JSTypeEvaluationResult, so
   * repeated getElementType calls on the same element reuse one computation.
   */
  private static final Key<ParameterizedCachedValue<JSTypeEvaluationResult, PsiElement>> CACHE_KEY_EXPRESSION_TYPE =
    Key.create("js.evaluator.expression.type");

  /**
   * Runs on a cache miss. createExpressionTypeResult evaluates the element with a fresh simple
   * processor and an empty context, so the cached value never depends on the caller's pending
   * apply elements.
   */
  private static final ParameterizedCachedValueProvider<JSTypeEvaluationResult, PsiElement> CACHE_PROVIDER_EXPRESSION_TYPE =
    psiElement -> createExpressionTypeResult(psiElement);

  private static final String JQUERY_NS = "jQuery";

  /**
   * Evaluation state shared by every method of one evaluator: the apply-element stack, processed
   * expression, source, guessed flag and AST-access permission. doEvaluateExpressionOrElementTypes
   * creates a new context for each evaluation.
   */
  protected final JSEvaluateContext myContext;
  /**
   * Receives every type, namespace, resolved element or unknown element. Whether it is a
   * ResolveProcessor decides between direct evaluation and the cached path in several methods.
   */
  protected final JSTypeProcessor myTypeProcessor;

  /**
   * Instances come from JSDialectSpecificHandlersFactory.newTypeEvaluator, which may return a
   * subclass that overrides the protected hooks below.
   */
  protected JSTypeEvaluator(final JSEvaluateContext context, JSTypeProcessor processor) {
    myContext = context;
    myTypeProcessor = processor;
  }

  /**
   * Evaluates expr at the FORCE_EVALUATE_TYPE place into a simple processor built around target,
   * then returns the combined type of the collected result. It returns null when nothing was
   * collected.
   */
  @Nullable
  public static JSType forceEvaluateType(@NotNull final PsiElement target, @NotNull JSExpression expr, @NotNull final PsiFile targetFile) {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor(target));

    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.FORCE_EVALUATE_TYPE);

    JSTypeEvaluationResult result = typeProcessor.getResult();
    return result != null ? result.getType() : null;
  }

  /**
   * Convenience overload that uses the expression's own file as the target and the DEFAULT place.
   */
  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, expr.getContainingFile(), typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull PsiFile targetFile, @NotNull final JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull PsiFile targetFile, @NotNull final JSTypeProcessor typeProcessor, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr, place);
  }

  /**
   * For a ResolveProcessor the whole evaluation is wrapped in the recursion guard here, so a
   * request for an element and place already in progress does nothing. Other processors skip this
   * wrapper; their expressions go through evaluateCachedTypes, and the getElementType call there
   * applies the guard itself.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                      @NotNull JSTypeProcessor typeProcessor,
                                                      @NotNull final PsiElement element,
                                                      @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    if (typeProcessor instanceof ResolveProcessor) {
      processWithEvaluationGuard(element, place, el -> doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, el, place));
    } else {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element, place);
    }
  }

  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile,
                                                         @NotNull JSTypeProcessor typeProcessor,
                                                         @NotNull PsiElement element, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    // A new evaluator with its own context is built on every call, so no stack or flag state leaks
    // between separate evaluations.
    final JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(targetFile)
      .newTypeEvaluator(new JSEvaluateContext(targetFile), typeProcessor);
    // Expressions under a ResolveProcessor bypass the cache and are evaluated directly, so
    // processor-specific calls such as execute on array literals reach it. Other expressions use
    // cached results. Destructuring containers are resolved through their owner, and any other
    // element is treated as a resolve result.
    if (element instanceof JSExpression) {
      if (typeEvaluator.myTypeProcessor instanceof ResolveProcessor) {
        typeEvaluator.doEvaluateTypes((JSExpression)element, place);
      } else {
        typeEvaluator.evaluateCachedTypes((JSExpression)element);
      }
    } else if (element instanceof JSDestructuringContainer) {
      typeEvaluator.evaluateDestructuringContainer(((JSDestructuringContainer)element));
    } else {
      typeEvaluator.addTypeFromResolveResult(element);
    }
  }


  /**
   * Same as getElementType at the DEFAULT place; kept for expression-typed callers.
   */
  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull final JSExpression expression) {
    return getElementType(expression);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull final PsiElement element) {
    return getElementType(element, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  /**
   * Returns null without computing anything when this element and place are already being
   * evaluated on the current thread, because reading the cache then would re-enter the same
   * computation. Otherwise the parameterized cached value is read under the guard. It is computed
   * by CACHE_PROVIDER_EXPRESSION_TYPE and dropped on any PSI modification, and the cached value
   * itself can also be null.
   */
  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull final PsiElement element, @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    if (!canProcessWithEvaluationGuard(element, place)) {
      return null;
    }
    Ref<JSTypeEvaluationResult> result = Ref.create();
    processWithEvaluationGuard(element, place, el -> {
      result.set(CachedValuesManager.getManager(element.getProject()).getParameterizedCachedValue(element, CACHE_KEY_EXPRESSION_TYPE, CACHE_PROVIDER_EXPRESSION_TYPE, false, element));
    });
    return result.get();
  }

  /**
   * Replays one element of a cached result into this evaluator. It runs inside the element's own
   * evaluation context combined with the current one, and re-applies guard narrowing for the
   * current processed expression. It then prefers the element's type, then its namespace, then its
   * source as a resolved element; an element with none of the three trips the assertion.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement resultElement) {
    JSType originalType = resultElement.getType();
    final JSNamespace namespace = resultElement.getNamespace();
    final PsiElement source = resultElement.getSource();

    myContext.withCombinedContext(resultElement.getEvaluationContext(), () -> {
      JSType type = getGuardedTypeByEvaluateContext(originalType, myContext, source);
      if (type != null) {
        applyContextAndProcess(type, myContext, source, myTypeProcessor);
      }
      else if (namespace != null) {
        applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
      }
      else {
        assert source != null;
        applyContextAndProcessResolvedElement(source);
      }
    });
  }

  /**
   * Guard narrowing runs first, and a null result adds nothing. A non-strict type marks the
   * context as guessed only while doAddType runs, then the previous flag is restored. For example,
   * with the flag false, a non-strict type is processed as guessed and the flag is false again for
   * the next type, so one guess never taints the types of its siblings.
   */
  public void addType(@Nullable JSType _type, @Nullable PsiElement source) {
    _type = getGuardedTypeByEvaluateContext(_type, myContext, source);
    if (_type == null) {
      return;
    }

    boolean wasGuessed = myContext.isTypeGuessed();

    if (!_type.isSourceStrict()) {
      myContext.setTypeIsGuessed(true);
    }
    doAddType(_type, source);

    myContext.setTypeIsGuessed(wasGuessed);
  }

  /**
   * Narrowing needs a resolved element (the context source, else a valid source other than the
   * marker), a processed reference expression, TypeScript or AST access allowed, and an empty
   * apply stack. The last condition limits narrowing to the value of the reference itself, not to
   * a pending call or property of it. In every other case the input type is returned unchanged,
   * null included.
   */
  @Nullable
  public static JSType getGuardedTypeByEvaluateContext(@Nullable JSType type, @NotNull JSEvaluateContext context, @Nullable PsiElement source) {

    PsiElement resolvedElement = context.getSource();
    if (resolvedElement == null && source != null && source != EXPLICIT_TYPE_MARKER_ELEMENT && source.isValid()) {
      resolvedElement = source;
    }

    if (resolvedElement != null) {
      JSReferenceExpression expression = context.getProcessedExpression();

      if (expression != null &&
          (DialectDetector.isTypeScript(expression) || context.isAstAccessAllowed()) &&
          context.isJSElementsToApplyEmpty()
         ) {

        PsiElement namedCandidate = resolvedElement;
        // For a merged element, the explicit declaration is what the guard checker inspects,
        // falling back to the merged element itself. The merged element is still passed on as the
        // resolved element.
        if (resolvedElement instanceof TypeScriptMergedTypeImplicitElement) {
          namedCandidate = ObjectUtils.coalesce(
            ((TypeScriptMergedTypeImplicitElement) resolvedElement).getExplicitElement(),
            resolvedElement
          );
        }
        JSType guardType = getTypeFromTypeGuard(
          namedCandidate,
          expression, type, resolvedElement
        );

        // A null from the guard keeps the input type, so narrowing can only replace a type, never
        // remove it.
        return guardType == null ? type : guardType;
      }
    }
    return type;
  }

  /**
   * Expands wrapper types before they reach the processor; each recognised wrapper returns early
   * after re-adding its base type. Any other type first contributes the modules named in its
   * documentation comment, then goes to applyContextAndProcess in its original, still decorated
   * form.
   */
  private void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    final JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);
    // A require-call type resolves its module name from the recorded scope file. Each module is
    // evaluated under the EXTERNAL_MODULE_FROM_TYPE guard. With no scope or no resolved module,
    // the require type itself falls through to normal processing.
    if (unwrappedType instanceof JSRequireCallExpressionType) {
      final String referencedModule = ((JSRequireCallExpressionType)unwrappedType).getReferencedModule();
      final PsiFile scope = ((JSRequireCallExpressionType)unwrappedType).getScope();
      if (scope != null) {
        final Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);
        if (!elements.isEmpty()) {
          for (PsiElement element : elements) {
            processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE, externalModule ->
              addTypeFromExternalModuleReferenceResolveResult(externalModule));
          }
          return;
        }
      }
    }
    else if (unwrappedType instanceof JSApplyCallType) {
      // The base type is re-added with an empty call element pushed, so applyContextAndProcess
      // turns the callee's type into its return type before the processor sees it.
      final JSType baseType = ((JSApplyCallType)unwrappedType).getBaseType();
      myContext.processWithJSElementToApply(JSApplyCallElement.EMPTY, () -> {
        addType(baseType, source);
      });
      return;
    }
    else if (unwrappedType instanceof JSApplyNewType) {
      // Same idea for construction: the instance element makes the base type's constructed
      // instance reach the processor.
      final JSType baseType = ((JSApplyNewType)unwrappedType).getBaseType();
      myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> {
        addType(baseType, source);
      });
      return;
    }
    else if (unwrappedType instanceof JSReferenceType) {
      // A reference type carrying a source element is resolved by name from that element's
      // location. A named local declaration supplies its own types; otherwise, or when the guard
      // stops that, the declaration's provided namespace is used, or a static namespace named
      // after the reference. Reference types without a source element fall through to normal
      // processing.
      final PsiElement sourceElement = unwrappedType.getSource().getSourceElement();

      // case for self namespace references
      if (sourceElement != null) {
        final String referencedName = ((JSReferenceType)unwrappedType).getReferencedName();
        final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(referencedName, sourceElement);

        final boolean addedFromResolveResult;
        if (localResolve instanceof JSNamedElement) {
          // processItem returns true once it has added the type from the local resolve, and false
          // when the recursion guard stopped it.
          addedFromResolveResult = processItem(sourceElement, JSEvaluateContext.JSEvaluationPlace.TYPEOF_TYPE, resolveResult ->
            addTypeFromResolveResult(localResolve));
        } else {
          addedFromResolveResult = false;
        }

        if (!addedFromResolveResult) {
          JSNamespace namespace = null;

          if (localResolve instanceof JSElementBase) {
            namespace = JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)localResolve, false);
          }

          // fallback if there is no exports from a file
          if (namespace == null) {
            namespace = JSNamedTypeFactory.createNamespace(
              JSQualifiedNameImpl.create(referencedName, null),
              JSContext.STATIC,
              sourceElement,
              false,
              true,
              false
            );
          }

          addNamespace(namespace, sourceElement);
        }

        return;
      }
    } else if (unwrappedType instanceof JSThisType) {
      // A this-type inside a reference expression becomes either a static namespace with no name
      // (unqualified reference) or the types of the reference's qualifier, which stands for this
      // at that point. Without a processed expression it falls through to normal processing.
      JSReferenceExpression _processedExpression = myContext.getProcessedExpression();

      if (_processedExpression != null) {
        JSExpression qualifier = _processedExpression.getQualifier();
        if (qualifier == null) {
          addType(JSNamedTypeFactory.createNamespace(null, unwrappedType.getSource(), JSTypeContext.STATIC, false, false), source);
        } else {
          evaluateCachedTypes(qualifier);
        }
        return;
      }
    }

    // Module references inside the type's documentation add each resolved JS file's exports, under
    // the EXTERNAL_MODULE_FROM_TYPE guard. The type itself is still processed afterwards.
    final Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
    for (PsiElement module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard(module, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE_FROM_TYPE, m ->
          addTypeFromExternalModuleReferenceResolveResult(m));
      }
    }
    applyContextAndProcess(type, myContext, source, myTypeProcessor);
  }

  /**
   * Evaluable types are substituted and generics evaluated against the processed expression first.
   * A non-empty apply stack makes this method pop the top element, transform the type, recurse
   * (which can pop further elements) and push the same element back, so the caller's stack is
   * unchanged. For f()(): the outer call pushes element A, the inner pushes B, f gives function
   * type T. B yields R1, A yields R2, and the empty stack lets the processor receive R2; then A
   * and B are pushed back.
   */
  public static void applyContextAndProcess(
    @NotNull JSType _type,
    @NotNull JSEvaluateContext context,
    @Nullable PsiElement source,
    @NotNull JSTypeProcessor processor
  ) {
    if (_type instanceof JSEvaluableType) {
      _type = _type.substitute();
    }

    _type = JSDialectSpecificHandlersFactory.forElement(context.getProcessedExpression())
      .getGenericTypeEvaluator().evaluateGenerics(_type, context.getProcessedExpression(), null);

    // first we need to process "awaiting" elements
    if (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement pop = context.popJSElementToApply();
      if (pop instanceof JSApplyCallElement) {
        // When no return type matches the call, a strict TypeScript type other than any that has a
        // method expression yields never, since calling it cannot be typed. Anything else yields a
        // non-strict any.
        JSType returnType = JSTypeUtils.tryGetReturnType(_type, (JSApplyCallElement) pop);
        if (returnType == null) {
          JSExpression expression = ((JSApplyCallElement)pop).getMethodExpression();
          returnType = ! (_type instanceof JSAnyType) && _type.isSourceStrict() && _type.isTypeScript() && expression != null ?
            new TypeScriptNeverJSTypeImpl(expression) :
            JSAnyType.get(expression, false);
        }

        applyContextAndProcess(returnType, context, null, processor);
      }
      else if (pop instanceof JSApplyPropertyElement) {
        // Destructuring a property out of the type can produce several results. Each is re-guarded
        // against the context and processed with the destructured element as its source.
        JSApplyContextUtil.processDestructuringProperty((JSApplyPropertyElement)pop, _type, (newType, element) -> {
          applyContextAndProcess(getGuardedTypeByEvaluateContext(newType, context, source), context, element, processor);
        });
      }
      else if (pop instanceof JSApplyIndexedAccessElement) {
        JSApplyContextUtil.processDestructuringArray((JSApplyIndexedAccessElement)pop, _type, (elementType) -> {
          applyContextAndProcess(elementType, context, null, processor);
        });
      }
      else if (pop instanceof JSApplyInstanceContextElement) {
        // With a new expression, a construct return type settles the result; a void return counts
        // as settled but adds nothing. Otherwise a named type not already in instance context is
        // copied to INSTANCE and processed. A named type already in instance context, or an
        // unnamed type, adds nothing here.
        final JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
        boolean processed = false;

        if (newExpression != null) {
          JSType returnType = JSTypeUtils.tryGetReturnType(_type, (JSApplyInstanceContextElement)pop);
          if (returnType != null) {
            processed = true;
            if (!(returnType instanceof JSVoidType)) {
              applyContextAndProcess(returnType, context, source, processor);
            }
          }
        }

        if (!processed && _type instanceof JSNamedType && ((JSNamedType) _type).isStaticOrInstance() != JSContext.INSTANCE) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.INSTANCE);

          applyContextAndProcess(_type, context, source, processor);
        }
      }
      else if (pop instanceof JSApplyStaticContextElement) {
        // Only a named type not already static is copied to STATIC and processed; every other type
        // yields nothing for a static element.
        if (_type instanceof JSNamedType && ((JSNamedType) _type).isStaticOrInstance() != JSContext.STATIC) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.STATIC);

          applyContextAndProcess(_type, context, source, processor);
        }
      }
      else if (pop instanceof JSUnwrapPromiseTypeElement) {
        // The await unwrap keeps only promise component types; a type that is not a promise adds
        // nothing.
        final JSType unwrapped = JSTypeUtils.getPromiseComponentTypeOrNull(_type);
        if (unwrapped != null) {
          applyContextAndProcess(unwrapped, context, source, processor);
        }
      }

      // Restores the popped element so that outer frames, which pushed it, can still pop it
      // themselves.
      context.pushJSElementToApply(pop);
      return;
    }

    JSType type;

    // In a guessed context, strict types are copied as non-strict all the way down, so processors
    // never treat a guess as declared.
    if (context.isTypeGuessed() && _type.getSource().isStrict()) {
      type = JSTypeUtils.copyWithStrictRecursive(_type, false);
    } else {
      type = _type;
    }

    type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, context.getProcessedExpression());

    // A fresh object literal type loses its freshness when the source is a variable, because the
    // value is then read through that variable.
    if (type instanceof JSFreshObjectLiteralType && context.getSource() instanceof JSVariable) {
      type = ((JSFreshObjectLiteralType)type).removeFreshness();
    }
    processor.process(
      type, context, source
    );
  }

  @Deprecated
  protected void addType(@NotNull String type, @Nullable PsiElement source) {
    if (type == null) {
      $$$reportNull$$$0(30);
    }
    // Builds a named type from the text with a non-strict source and UNKNOWN context, then adds it
    // like any other type.
    addType(JSNamedType.createType(type,
                                   JSTypeSourceFactory.createTypeSource(source, false),
                                   JSContext.UNKNOWN),
            source);
  }

  protected void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    if (namespace == null) {
      $$$reportNull$$$0(31);
    }
    // The null checks in these methods call $$$reportNull$$$0, which throws
    // IllegalArgumentException naming the failed check number.
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Consumes leading instance, static and property elements from the top of the stack and adjusts
   * the namespace for each one. A property appends its name: namespace ns with property elements a
   * then b becomes ns.a.b, static, with the source dropped. The first other element (call, indexed
   * access, unwrap) stops the loop, and the namespace is reported only when the whole stack was
   * consumed. The popped elements are pushed back in reverse order so the stack ends as it began.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    if (namespace == null) {
      $$$reportNull$$$0(32);
    }
    if (context == null) {
      $$$reportNull$$$0(33);
    }
    if (processor == null) {
      $$$reportNull$$$0(34);
    }
    final List<JSApplyContextElement> elementsToApply;
    // The immutable empty list is used only when the loop cannot run, so nothing is ever added to
    // it.
    if (context.isJSElementsToApplyEmpty()) {
      elementsToApply = ContainerUtil.emptyList();
    }
    else {
      elementsToApply = new SmartList<>();
    }
    while (!context.isJSElementsToApplyEmpty()) {
      final JSApplyContextElement peek = context.peekJSElementToApply();
      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamedTypeFactory.copyWithJSContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        final String name = ((JSApplyPropertyElement)peek).getName();
        source = null;
        namespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, namespace.getQualifiedName()), JSContext.STATIC, null,
                                                       namespace.isSourceStrict());
      }
      else {
        break;
      }
      elementsToApply.add(context.popJSElementToApply());
    }
    if (context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(namespace, context, source);
    }
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  /**
   * A null expression adds nothing. With a ResolveProcessor the evaluation runs under the guard
   * for this expression and place, and a refusal marks a QualifiedItemProcessor as undefined.
   * Other processors use the cached path.
   */
  protected void evaluateTypes(@Nullable final JSExpression expr, @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    if (place == null) {
      $$$reportNull$$$0(35);
    }
    if (expr == null) return;
    if (myTypeProcessor instanceof ResolveProcessor) {
      processItem(expr, place, (qualifier) -> {
        if (place == null) {
          $$$reportNull$$$0(150);
        }
        doEvaluateTypes(expr, place);
      });
    } else {
      evaluateCachedTypes(expr);
    }
  }

  /**
   * Dispatches on the kind of expression. An inline type-cast comment overrides everything else,
   * and a definition expression is unwrapped to its inner expression first.
   */
  private void doEvaluateTypes(JSExpression rawqualifier, @NotNull final JSEvaluateContext.JSEvaluationPlace place) {
    if (place == null) {
      $$$reportNull$$$0(36);
    }
    if (rawqualifier != null) {
      JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);

      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }

    if (rawqualifier instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;
      // An unqualified reference whose node holds the undefined keyword gets a strict undefined
      // type instead of being resolved.
      if (referenceExpression.getQualifier() == null &&
          rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      }
      processRefExpr(referenceExpression);
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier, place);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)rawqualifier, place);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      // Unary operators: ! and delete give boolean. +, ++, ~, -- and - give a literal type when
      // applied to a literal, as in -1, and otherwise the operand's type in ActionScript or number
      // elsewhere. typeof gives a union of string literal types from TYPEOF_VALUES outside
      // ActionScript and string inside it.
      JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;
      JSType evaluatedJsType = null;

      if (JSTokenTypes.EXCL == sign || // logical not
          JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign ||
               JSTokenTypes.PLUSPLUS == sign ||
               JSTokenTypes.TILDE == sign ||
               JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign) {

        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          addTypeFromLiteralExpression(prefixExpression);
          return;
        }

        if (DialectDetector.isActionScript(rawqualifier)) {
          final JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
          if (type != null) {
            evaluatedType = type.getTypeText();
          }
        }
        else {
          evaluatedType = "number";
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        if (!DialectDetector.isActionScript(rawqualifier)) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
          evaluatedJsType = new JSCompositeTypeImpl(typeSource, ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                                                                                  (value) -> new JSStringLiteralTypeImpl(value, true, typeSource)));
        }
        else {
          evaluatedType = "string";
        }

      }
      else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap element stays on the context while the operand is evaluated, so the operand's
        // evaluation applies it. The method returns without adding a type of its own.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);
        if (prefixExpression.getExpression() != null) evaluateCachedTypes(prefixExpression.getExpression());
        myContext.popJSElementToApply();
        return;
      }

      // A built type is added first. Otherwise a type name becomes a strict instance type. With
      // neither, for example another operator sign or an ActionScript operand without a type, the
      // expression is reported as unknown.
      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      }
      else if (evaluatedType != null) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
        JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      // ++ and -- after an operand give the operand's type in ActionScript and a non-strict number
      // elsewhere. Other postfix signs add nothing and report nothing.
      JSPostfixExpression postfixExpression = (JSPostfixExpression)rawqualifier;
      IElementType sign = postfixExpression.getOperationSign();
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, postfixExpression.getExpression());
        }
        else {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
      }
    }
    else if (rawqualifier instanceof JSBinaryExpression) {
      JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      JSExpression lOperand = binaryExpression.getLOperand();
      // A binary expression with a missing operand, such as one still being typed, adds nothing.
      if (lOperand == null || rOperand == null) return;

      if (sign == JSTokenTypes.AS_KEYWORD) {
        resolveAsBinaryOperationExpression(rawqualifier, rOperand);
      }
      else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) || JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) || sign == JSTokenTypes.IS_KEYWORD) {
        JSType type = new JSBooleanType(true,  JSTypeSourceFactory.createTypeSource(rawqualifier, false), JSTypeContext.INSTANCE);
        addType(type, null);
      }
      else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) || sign == JSTokenTypes.ANDAND ||
               sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR || sign == JSTokenTypes.OROR ||
               sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT
      ) {
        // / always gives number. Outside ActionScript, |, &, ^, -, ** and the multiplicative
        // operators also give number directly. Remaining operators (+, ||, &&, ??, and every
        // operator in ActionScript except /) use the operand types. For example JS a * b is number
        // at once, while ActionScript a * b goes through evaluatePlusType.
        if (sign != JSTokenTypes.DIV &&
            (!(sign == JSTokenTypes.OR ||
               sign == JSTokenTypes.AND ||
               sign == JSTokenTypes.XOR ||
               sign == JSTokenTypes.MINUS ||
               sign == JSTokenTypes.MULTMULT ||
               JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)) || DialectDetector.isActionScript(rawqualifier))) {
          JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
          JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));
          // ||, && and ?? can yield either operand, so both operand types are added.
          if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
            evaluateAndOrOrType(rawqualifier, sign, lProcType, rProcType);
          }
          else {
            evaluatePlusType(binaryExpression, lProcType, rProcType);
          }
        }
        else {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
      }
      else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
        // An assignment has the type of the assigned value: the right operand, except that
        // ActionScript first tries the left operand's declared side. Each cached result element is
        // replayed, and no result at all reports unknown.
        JSTypeEvaluationResult result = null;
        if (DialectDetector.isActionScript(rawqualifier)) {
          result = getTypeEvaluationResultInContext(lOperand);
        }
        if (result == null) result = getTypeEvaluationResultInContext(rOperand);

        if (result != null) {
          for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : result.getResults()) {
            addTypeEvaluationResultElement(element);
          }
        }
        else {
          myTypeProcessor.setUnknownElement(rawqualifier);
        }
      }
      else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
        // Shift expressions take the type of the left operand.
        simpleEvalType(rawqualifier, lOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      JSType type;
      JSArrayLiteralExpression literal = (JSArrayLiteralExpression)rawqualifier;
      // A non-empty literal gives an array of the elements' common type. An empty one gives any[]
      // in TypeScript and an Array instance type elsewhere.
      if (!literal.isEmpty()) {
        type = getArrayTypeFromExpressions(literal, literal.getExpressionStream());
      }
      else {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        if (DialectDetector.isTypeScript(rawqualifier)) {
          type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
        }
        else {
          type = JSNamedTypeFactory.createType("Array", typeSource, JSContext.INSTANCE);
        }
      }
      addType(type, rawqualifier);

      // A ResolveProcessor is also handed the literal itself, after its type.
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    }
    else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property value types are evaluated only when the literal is in the file being evaluated.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isFromCurrentFile(rawqualifier));
    }
    else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression(), place);
    }
    else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSSuperExpression) {
      final JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);
      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    }
    else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
      // A missing branch contributes null and a branch without a type contributes any. The best
      // common choice of the two is added, and nothing is added when both branches are missing.
      JSConditionalExpression conditionalExpression = (JSConditionalExpression)rawqualifier;

      JSExpression thenPart = conditionalExpression.getThen();
      JSExpression elsePart = conditionalExpression.getElse();

      JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);

      if (thenType != null || elseType != null) {
        JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    }
    else if (rawqualifier instanceof JSEmptyExpression) {
      // An empty expression evaluates to undefined with a non-strict source.
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, false)), rawqualifier);
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier) && rawqualifier != null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  @SuppressWarnings("deprecation")
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    if (binaryExpression == null) {
      $$$reportNull$$$0(37);
    }
    JSType evaluatedType = null;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression, DialectDetector.isTypeScript(binaryExpression));
    if (lProcType instanceof JSStringType || rProcType instanceof JSStringType) {
      evaluatedType = new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
    }
    else if ((lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
             (rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType = new JSIntType(true, typeSource, JSTypeContext.INSTANCE);
    }
    else if ((lProcType instanceof JSNumberType || lProcType instanceof JSIntType || lProcType instanceof JSUintType) &&
             (rProcType instanceof JSNumberType || rProcType instanceof JSIntType || rProcType instanceof JSUintType)) {
      evaluatedType = new JSNumberType(true, typeSource, JSTypeContext.INSTANCE);
    }

    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    }
    else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Adds whichever operand types exist; the expression is unknown only when neither side has a
   * type.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    if (rawqualifier == null) {
      $$$reportNull$$$0(38);
    }
    if (sign == null) {
      $$$reportNull$$$0(39);
    }
    if (lProcType != null) addType(lProcType, rawqualifier);
    if (rProcType != null) addType(rProcType, rawqualifier);

    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Component types of the qualifier are added inside addComponentTypeFromArrayExpression. The
   * return value is the single component type, or null when there were none or several.
   */
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    if (rawqualifier == null) {
      $$$reportNull$$$0(40);
    }
    return addComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
  }

  /**
   * Resolves the modules referenced by an import call and adds the types exported from them.
   * <ol>
   * <li>{@link com.intellij.lang.ecmascript6.psi.ES6ImportCall#resolveReferencedElements()} - to get module {@link com.intellij.psi.PsiElement} that import is referred to</li>
   * <li>{@link #addTypeFromModuleFile(com.intellij.lang.javascript.psi.JSFile, com.intellij.psi.PsiElement, boolean)} - to find exported entity inside module</li>
   * </ol>
   *
   * @param importCall an import call to resolve
   */
  protected void addTypeFromImportCall(@NotNull ES6ImportCall importCall) {
    if (importCall == null) {
      $$$reportNull$$$0(41);
    }
    // Only resolved JS files are used, and the legacy default-export lookup is turned off for
    // import calls.
    for (PsiElement module : importCall.resolveReferencedElements()) {
      if (module instanceof JSFile) {
        addTypeFromModuleFile((JSFile)module, importCall, false);
      }
    }
  }

    /**
     * Inside a class, this is the class in static or instance form depending on the context,
     * unless the owning function declares an explicit this parameter. Without a usable class, the
     * this type comes from the execution scope.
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

  /**
   * A class without a qualified name adds nothing, and the expression is not reported as unknown
   * either.
   */
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier, @NotNull JSClass jsClass, @NotNull JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();
    if(name != null) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, name, typeSource, DialectDetector.isTypeScript(rawqualifier)), jsClass);
    }
  }

  /**
   * Hook for dialects; the base version ignores isTypeScript and creates a named type in the given
   * static or instance context.
   */
  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull String name, @NotNull JSTypeSource typeSource,
                                               boolean isTypeScript) {
    JSType type = JSNamedTypeFactory.createType(name, typeSource, staticOrInstance);
    return type;
  }

  /**
   * Tries, in order: the context type given by the scope's documentation, JSContextResolver, and,
   * for a function expression passed as an argument, the this type of the expected function type.
   * Unknown is reported only when the last two give nothing.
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

        if (thisType == null) {
            myTypeProcessor.setUnknownElement(thisQualifier);
        }
    }
  }

  /**
   * For x as T: when T resolves to a variable whose declared named type is Class, the result is
   * any. Otherwise the type is parsed from T's source text with a non-strict source; for example o
   * as Foo adds type Foo.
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
     * Only the first superclass is used. With no class, no superclass or an unnamed superclass,
     * nothing is added.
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

  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
        return false;
    }

    protected void evaluateNewExpressionTypes(JSNewExpression newExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
        // The instance element stays pushed while the callee is evaluated, so a class or
        // constructor function result is turned into its instance type.
        final JSExpression methodExpr = newExpression.getMethodExpression();
        
        myContext.processWithJSElementToApply(
            new JSApplyInstanceContextElement(newExpression),
            () -> evaluateTypes(methodExpr, place)
        );
    }

    protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
        // Without AST access, only the stub method expression is used: a new call pushes an
        // instance element and any other call pushes a call element with no arguments, then the
        // stub-safe dispatcher runs.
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
            // With AST access, some method names are handled specially before the generic path.
            // The branches exclude each other, so an unhandled create call or an apply, call or
            // reduce rewrite never reaches the require or isGoogRequireCall checks.
            JSExpression methodExpression = callExpression.getMethodExpression();

            if (methodExpression instanceof JSReferenceExpression) {
                final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
                final String referencedName = invoked.getReferenceName();
                final DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
                final boolean isTypeScript = dialect != null && dialect.isTypeScript;

                JSExpression finalMethodExpression;
                // create only applies in JavaScript, and returns early only when the first
                // argument was used as a type name.
                if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
                    boolean processed = processCreateMethodCall(callExpression, invoked);
                    if (processed) return;
                } else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
                    // apply, call, reduce and reduceRight may replace the expression that is
                    // evaluated under the call element that follows.
                    methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
                } else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
                    methodExpression = processReduceMethodCall(methodExpression, invoked);
                } else if (processRequireMethodCall(callExpression, invoked, isTypeScript)) {
                     return;
                } else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
                     addTypeFromGclRequireCall(callExpression);
                     return;
                }

                finalMethodExpression = methodExpression;
                // The call element, built from the actual call, stays pushed while the chosen
                // expression is evaluated.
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
        // In TypeScript the results count as guessed; the flag is restored at the end. Resolve
        // results whose implicit element has user string gcl supply their JS file's module types.
        // When none do, a static namespace named by the reference's qualified name is added. A
        // call without a module reference adds nothing.
        boolean typeGuessed = myContext.isTypeGuessed();
        if(!typeGuessed && DialectDetector.isTypeScript(callExpression)) myContext.setTypeIsGuessed(true);
        boolean resolvedToModule = false;
        final JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
        if (reference != null) {
            final ResolveResult[] results = reference.multiResolve(false);
            for (ResolveResult result : results) {
                final PsiElement element = result.getElement();
                if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
                    final PsiFile file = element.getContainingFile();
                    if (file instanceof JSFile) {
                        resolvedToModule = true;
                        addTypeFromModuleFile((JSFile)file);
                    }
                }
            }

            if (!resolvedToModule) {
                final JSQualifiedName qName = reference.getQualifiedName();
                final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
                addNamespace(namespace, reference.getElement());
            }
        }
        myContext.setTypeIsGuessed(typeGuessed);
    }

    protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @Nullable JSReferenceExpression invoked, boolean isTypeScript) {
        // A false return lets the caller continue with ordinary call evaluation, which is what
        // happens for too many modules (warning and unknown) and for calls that are not requires.
        final Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
        if (modules.size() > MAX_MODULES_TO_EVALUATE) {
          Logger.getInstance(JSTypeEvaluator.class).warn("Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());
          myTypeProcessor.setUnknownElement(callExpression);
          return false;
        }

        if (!modules.isEmpty()) {
          // Inside an AMD module the first argument is taken as the module literal, and the result
          // is true if any module contributed a type.
          if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
            JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];
            boolean result = false;
            for (PsiElement module : modules) {
              result |= addTypeFromAmdModule(amdModuleReference, module);
            }
            return result;
          }
          else {
            // Elsewhere the invoked reference becomes the processed expression while the modules
            // are added, and the finally block restores the previous one. TypeScript results are
            // marked as guessed. This branch returns true even if no module added a type.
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
            return true;
          }
        }
        return false;
    }

  /**
   * For [a, b].reduce(...) the first element a replaces the method expression. Any other
   * qualifier, or an empty literal, keeps the method expression unchanged.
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
          Ref<Boolean> referencesLib = Ref.create(false);
          // The guard is keyed on the qualifier, but inside it the whole apply or call reference
          // is resolved. A result in a file named ECMAScript.js2, or in a predefined ECMAScript
          // library file, selects the qualifier. A refusal by the guard leaves the method
          // expression in place.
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

  /**
   * Adds the type named by the first argument of a factory-like call, unless the invoked function has an explicit return type.
   * @return true if the first argument was used as a type name
   */
  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);
    // A strict return type on the resolved function wins, and then nothing is added here.
    // Otherwise a quoted string or reference as first argument names the type: X.create("a.B")
    // adds type a.B, and X.create(Foo.Bar) adds Foo.Bar. The call counts as handled even when the
    // literal has no string value; a refusal by the guard returns false.
    processItem(invoked, JSEvaluateContext.JSEvaluationPlace.REFERENCE_EXPRESSION, ref -> {
      boolean hasExplicitReturnType = false;
      PsiElement resolve = ref.resolve();
      if (resolve != null) {
        JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, ref, true);
        if (functionItem != null) {
          JSType type = functionItem.getReturnType();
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
        String typeString = firstArgument instanceof JSReferenceExpression
                            ? JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)firstArgument))
                            : ((JSLiteralExpression)firstArgument).getStringValue();
        if (typeString != null) {
          JSType type = JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument, false),
                                                      JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  protected void addModuleFromRequire(PsiElement element, JSCallExpression callExpression) {
    // Hook for dialects; the base version evaluates each module under the EXTERNAL_MODULE guard.
    processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE,
                               module -> addTypeFromExternalModuleReferenceResolveResult(module));
  }

  /**
   * Add types of external module reference result.
   */
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable final PsiElement resolve) {
    if (resolve == null) return;
    // JS files contribute their module exports. JSON files go through property-aware
    // resolved-element handling, while stylesheets go straight to the processor without it. Any
    // other element is treated as an ordinary resolve result.
    if (resolve instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolve);
    }
    else if (resolve instanceof JsonFile) {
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
    // True exactly when the processed expression's file is a JS file without ES6 syntax; a missing
    // processed expression or a non-JS file gives false.
    boolean isEs6Module = placeFile instanceof JSFile ? !((JSFile)placeFile).hasES6Syntax() : false;
    addTypeFromModuleFile(jsFile, place, isEs6Module);
  }

  protected void addTypeFromModuleFile(@NotNull JSFile jsFile,
                                             @Nullable PsiElement source,
                                             boolean processDefaultExportForLegacyCompatibility) {
    // The file itself is reported first, then its exported element, then the components of its
    // inner exports alias.
    applyContextAndProcessResolvedElement(jsFile);

    PsiElement exportedElement = JSResolveUtil.getExportedElement(jsFile);
    // The default-export lookup only runs when it was requested, the file has no other exported
    // element, the source is JavaScript and the module file uses ES6 syntax. An export default
    // assignment is resolved to its local declaration when possible; other default exports are
    // used directly.
    if (exportedElement == null && source != null && DialectDetector.isJavaScript(source) && jsFile.hasES6Syntax() &&
        processDefaultExportForLegacyCompatibility) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);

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
      // The exported element is evaluated under the EXPORTED_ELEMENT guard, so a module that
      // exports itself cannot recurse forever.
      processWithEvaluationGuard(exportedElement, JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT, this::addTypeFromResolveResult);
    }

    final JSType innerAlias = jsFile.getExportsInnerAlias();
    // The alias type is applied to the context, expanded into components, and each component added
    // unless it names the exported element already added above.
    if (innerAlias != null) {
      final PsiElement finalExportedElement = exportedElement;
      JSApplyContextUtil.applyTypeToContext(innerAlias, myContext,
        (newType, newContext) -> JSTypeUtils.processExpandedType(
          (typeComponent) -> addExportedTypeComponent(finalExportedElement, (JSType)typeComponent), newType));
    }
  }

  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    String reference = defaultExport.getInitializerReference();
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
    // Reports static namespaces module.exports and exports for the source, each through the
    // current apply stack.
    final JSNamespace moduleExports = JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromComponents("module", "exports"),JSContext.STATIC,source,true,true,true);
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

    // Without AST access only a quick partial answer is given: a call on top yields the return
    // type from the function hierarchy, and new on top yields the constructor-name type. Each is
    // added with the top element hidden, because it is already the applied result. Any other top
    // element adds nothing, and true is returned anyway.
    if (!getEvaluationContext().isAstAccessAllowed()) {
      JSApplyContextElement peek = getEvaluationContext().peekJSElementToApply();
      if (peek instanceof JSApplyCallElement) {
        JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);
        if (type != null) {
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function));
        }
      } else if (peek instanceof JSApplyInstanceContextElement) {
        JSType type = getTypeFromConstructorName(function);
        if (type != null) {
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function));
        }
      }

      return true;
    }

    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    final boolean inCall = elementToApply instanceof JSApplyCallElement || 
                           elementToApply instanceof JSApplyInstanceContextElement;

    // Getters give their return type and setters their parameter type, whatever is on the stack.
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
      // Outside a call the function value itself is added. TypeScript builds the signature type. A
      // JS function in the current file with a single returned expression gets a function type
      // from its parameter decorators and that expression's evaluated type: function f(a) { return
      // 1; } gives a function of a returning the type of 1. Other functions get a static named
      // type by qualified name, or a generic function type.
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
      }
      else {
        JSExpression returned;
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
            functionType = name != null ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC)
                                        : JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
          } else {
            functionType = JSNamedTypeFactory.createFunctionType(source, JSTypeContext.INSTANCE, false);
          }
          addType(functionType, function);
        }
      }
      hasSomeType = true;
    }
    else {
      // In a call or new, the top element is popped for processFunctionWithPop, which computes the
      // applied result itself.
      hasSomeType = myContext.processWithoutTopJSElementToApply((element) -> processFunctionWithPop(function, element));
    }

    return hasSomeType;
  }

  @Nullable
  private static JSType getTypeFromConstructorName(@NotNull JSFunction function) {
    final JSClass parentClass;
    if (function.isConstructor() && (parentClass = JSUtils.getMemberContainingClass(function)) != null) {
      final String qName = parentClass.getQualifiedName();
      if (qName != null) {
        return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(parentClass, false), JSContext.INSTANCE);
      }
    }
    else if (function instanceof JSFunctionExpression &&
             function.getName() == null &&
             function.getContext() instanceof ES6ExportDefaultAssignment) {
      String name = "\"default\"";
      return JSNamedTypeFactory.createExplicitlyDeclaredType(name, function);
    }
    else {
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
    // Outside TypeScript, X.prototype evaluates X with an instance element pushed. In JavaScript,
    // x.constructor evaluates x with a static element pushed.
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

    // An explicit export reference in JavaScript yields the module.exports and exports namespaces
    // instead of being resolved.
    if (JSSymbolUtil.isExplicitExportReference(expr) && DialectDetector.isJavaScript(expr)) {
      addDefaultExportNamespaces(expr, myContext, myTypeProcessor);
      return;
    }

    boolean hasSomeType = myContext.processExpression(expr, () -> {
      boolean typeAdded = false;
      // Large resolve sets are skipped as a whole. A resolve that is not strict marks the rest of
      // the evaluation as guessed, and each element contributes an import namespace when it has
      // one, then its own types.
      final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expr);
      if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
        myContext.setTypeIsGuessed(myContext.isTypeGuessed() || !JSResolveUtil.isResolveStrict(expr, resolveResults));
        for (ResolveResult r : resolveResults) {
          final PsiElement element = r.getElement();

          if (element != null) {
            addLocalNamespaceFromImport(referenceName, r);
            
            typeAdded |= addTypeFromResolveResult(element);
          }
        }
      }
      return typeAdded;
    });

    // Outside ActionScript, library-specific types from the start of the call chain can supply a
    // type even when resolving failed.
    if(!DialectDetector.isActionScript(expr)) {
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expr);
      hasSomeType |= addAdditionalTypes(localQualifier, expr);
    }

    // An unresolved reference under new still gets a type built from its text, so new Unknown()
    // yields type Unknown; otherwise the reference is reported as unknown.
    if (!hasSomeType) {
      // if expression wasn't resolved, create unresolved type if possible
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expr, JSTypeContext.STATIC);
      if (typeFromReferenceExpression != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(typeFromReferenceExpression, expr);
      }
      else {
        myTypeProcessor.setUnknownElement(expr);
      }
    }
  }

  private void addLocalNamespaceFromImport(String referenceName, ResolveResult r) {
    // A result that came through an import specifier declaring the same name adds a local static
    // namespace for that name, before the imported element's own types.
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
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
    // Fewer than 20 results are never skipped. With 20 or more they are skipped unless they form
    // TypeScript declaration merging: 25 results from unrelated declarations are skipped entirely.
    if (resolveResults.length < 20) {
      return false;
    }
    return !JSResolveUtil.isTypeScriptDeclarationMerging(resolveResults);
  }

  /** @return true if there were any type */
  protected final boolean addTypeFromResolveResult(@NotNull PsiElement resolveResult) {
    // The source is set before the proxy is unwrapped, so guard narrowing and later processing see
    // the element as it was resolved.
    myContext.setSource(resolveResult);

    if (resolveResult instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      resolveResult = ((TypeScriptProxyImplicitElementWithBackingItem)resolveResult).getBackingElement();
    }

    // Both handler overloads run, through the non-short-circuit |, and the first handler that
    // claims the element ends processing.
    for(FrameworkIndexingHandler handler : FrameworkIndexingHandler.EP_NAME.getExtensionList()) {
      if (handler.addTypeFromResolveResult(this, myContext, resolveResult) |
          handler.addTypeFromResolveResult(this, resolveResult, false)) {
        return true;
      }
    }

    // Field variables always count as typed, even when their handler ends up reporting unknown.
    if (resolveResult instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)resolveResult);
      return true;
    } else {
      return addTypeFromElementResolveResult(resolveResult);
    }
  }

  protected void addTypeFromVariableResolveResult(final @NotNull JSFieldVariable jsVariable) {
    // The processed expression, guessed flag and apply-stack size are saved because branches below
    // push elements and change the flag; both are restored at the end.
    JSReferenceExpression expression = myContext.getProcessedExpression();
    final boolean wasGuessed = myContext.isTypeGuessed();
    final int jsElementsToApplySize = myContext.getJSElementsToApply().size();
    JSType variableType = jsVariable.getType();
    final boolean isDestructuringType = variableType instanceof JSDestructuringTypeImpl;
    // A destructuring type is ignored here; the type is found instead through the destructuring
    // parent below.
    if (isDestructuringType) {
      variableType = null;
    }

    // An untyped parameter in the current file may be an AMD module argument, which settles it at
    // once; otherwise its contextual parameter type is used.
    if (variableType == null && jsVariable instanceof JSParameter && isFromCurrentFile(jsVariable)) {
      if (addTypeFromAmdModuleReference((JSParameter)jsVariable)) return;

      variableType = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable, myContext, getContextualExpectedTypeKind());
    }

    // A rest parameter becomes an array of its type unless that type is already a rest type that
    // is not an array. A rest parameter without a type becomes an array with no element type,
    // whose source is explicit only if its decorator was declared.
    if (jsVariable instanceof JSParameter &&
        ((JSParameter)jsVariable).isRest() &&
        !JSTypeUtils.isNonArrayRestType(variableType)) {
      JSTypeSource typeSource = variableType != null
                                ? variableType.getSource()
                                : JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());

      variableType = new JSArrayTypeImpl(variableType, typeSource);
    }

    variableType = substituteThisType(variableType, jsVariable);

    if (variableType instanceof JSResolvableType) {
      final JSResolvedTypeInfo resolvedType = ((JSResolvableType)variableType).resolveType();
      if (resolvedType.isEnum()) {
        variableType = modifyTypeForEnumType((JSResolvableType)variableType, jsVariable);
      }
    }

    // An import type in static context that resolves to exactly one declaration is evaluated as
    // that external module, and the method returns.
    JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(variableType);

    if (expanded instanceof JSTypeImpl) {
      JSResolvedTypeInfo resolvedType = ((JSResolvableType)expanded).resolveType();

      if (TypeScriptUtil.isImportType(expanded) &&
          resolvedType.getDeclarations().size() == 1 &&
          ((JSTypeImpl)expanded).getTypeContext() == JSTypeContext.STATIC) {
        addTypeFromExternalModuleReferenceResolveResult(resolvedType.getDeclarations().iterator().next());
        return;
      }
    }

    boolean useVariableType = useVariableType(variableType);
    // A JavaScript code-based type from the current file, other than a require type, is not
    // trusted; the initializer is evaluated directly instead.
    if (useVariableType &&
        variableType.isJavaScript() && variableType instanceof JSCodeBasedType &&
        !(variableType instanceof JSRequireCallExpressionType) &&
        isFromCurrentFile(jsVariable)) {
      useVariableType = false;
    }

    if (useVariableType) {
      addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else {
      // A function-expression initializer, as in var f = function () {}, is typed as a function.
      JSFunctionExpression functionExpression = null;
      if (jsVariable instanceof JSVariable) {
        JSExpression inititalizer = JSPsiImplUtils.getRightmostInitializer(jsVariable);
        functionExpression = (inititalizer instanceof JSFunctionExpression) ? ((JSFunctionExpression)inititalizer) : null;
      }

      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (isFromCurrentFile(jsVariable)) {
        JSExpression initializer = null;
        JSInitializerOwner initializerOwner = null;

        // In TypeScript a separate context looks for a destructuring parent with a type
        // annotation. When one is found, the apply elements that search recorded are pushed onto
        // this context in descending order before the annotated type is added.
        if (DialectDetector.isTypeScript(jsVariable)) {
          Condition<JSInitializerOwner> searchTypeDeclaration = candidate -> _lambda$addTypeFromVariableResolveResult$31(candidate);

          JSEvaluateContext context = new JSEvaluateContext(myContext.targetFile);
          JSInitializerOwner parent = (JSInitializerOwner)JSDestructuringUtil.findDestructuringParent(jsVariable, context, searchTypeDeclaration);

          if (searchTypeDeclaration.value(parent)) {
            initializerOwner = parent;

            for (JSApplyContextElement contextElement : StreamEx.of(context.getJSElementsToApply().descendingIterator())) {
              myContext.pushJSElementToApply(contextElement);
            }

          }
        }

        // Otherwise the nearest destructuring parent with its own initializer is used, searching
        // with this context so its elements land on the stack.
        if (initializerOwner == null) {
          Condition<JSInitializerOwner> condition = candidate -> _lambda$addTypeFromVariableResolveResult$32(candidate);
          initializerOwner = (JSInitializerOwner)JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, condition);
        }

        if (initializerOwner != null) {
          final JSInitializerOwner finalInitializerOwner = initializerOwner;
          // The initializer needs the tree, so loading is forced for that file.
          initializer = JSStubBasedPsiTreeUtil
            .forceAllowTreeLoading(initializerOwner.getContainingFile(), () -> finalInitializerOwner.getInitializer());
        }

        // A TypeScript annotation on the owner gives the declared type; it counts as guessed
        // unless the variable itself was destructured.
        if (DialectDetector.isTypeScript(jsVariable) &&
            initializerOwner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {
          myContext.setTypeIsGuessed(!isDestructuringType);
          addType(((JSTypeDeclarationOwner)initializerOwner).getType(), initializerOwner);
        }
        else {
          if (initializer != null) {
            final boolean isConst = jsVariable.isConst();

            // A const initializer keeps the current guessed state. For a JavaScript var or let
            // declared outside a block or function, such as at file level, the initializer's type
            // is treated as a guess.
            if (isConst) {
              addTypeFromInitializer(initializer);
            }
            else {
              boolean isGuessed = wasGuessed;

              if (jsVariable instanceof JSVariable && !DialectDetector.isTypeScript(jsVariable)) {
                PsiElement scope = ((JSVariable)jsVariable).getDeclarationScope();
                if (!(scope instanceof JSBlockStatement) && !(scope instanceof JSFunction)) {
                  isGuessed = true;
                }
              }

              myContext.setTypeIsGuessed(isGuessed);
              addTypeFromInitializer(initializer);
            }
          }
          else if (variableType == null && jsVariable instanceof JSVariable && JSPsiImplUtils.isForStatementDeclaration((JSVariable)jsVariable)) {
            final PsiElement forOf = JSResolveUtil.findParent(jsVariable);
            variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
          }
          else if (expression != null && variableType == null) {
            // Only a type guard can give a type here. doAddType is called directly so that addType
            // does not run the guard a second time.
            variableType = getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);
            if (variableType != null) {
              myContext.setTypeIsGuessed(JSTypeUtils.isStrictType(variableType));
              doAddType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
            }
            else {
              myTypeProcessor.setUnknownElement(jsVariable);
            }
          }
        }
      }
      else {
        // A variable from another file is evaluated from its stub initializer without AST access.
        final JSExpression initializer = jsVariable.getInitializerOrStub();
        if (initializer != null) {
          getEvaluationContext().withAstAccessForbidden(() -> evaluateCachedTypes(initializer));
        }
      }
    }

    // The variable's namespace is added unless it was destructured or a strict declared type was
    // used.
    if (!isDestructuringType && (!useVariableType || !JSTypeUtils.isStrictType(variableType))) {
      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);

      addNamespace(namespace, jsVariable);
    }

    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.setTypeIsGuessed(wasGuessed);
  }

  private void restoreEvaluationContextApplingElementsSize(int sizeBefore) {
    while(myContext.getJSElementsToApply().size() > sizeBefore) myContext.popJSElementToApply();
  }

  protected JSType modifyTypeForEnumType(@NotNull final JSResolvableType type,
                                         @NotNull final JSFieldVariable jsVariable) { return type; }

  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement namedElement,
                                            @Nullable JSReferenceExpression expression,
                                            @Nullable JSType preprocessedType, @Nullable PsiElement resolvedElement) {
    // When no guard checker applies, the input type is returned; the narrowed type itself may be
    // null.
    if (expression != null && JSTypeGuardChecker.isAvailable(expression, preprocessedType, namedElement)) {
      final JSTypeGuardChecker instance = JSTypeGuardChecker.createGuard(expression, preprocessedType, resolvedElement);
      return instance.getNarrowedType();
    }

    return preprocessedType;
  }

  @Nullable
  private JSType getTypeFromTypeGuard(@NotNull PsiElement element, @Nullable JSReferenceExpression expression, @Nullable JSType preprocessedType) {
    return getTypeFromTypeGuard(element, expression, preprocessedType, myContext.getSource());
  }

  private void addTypeFromInitializer(final @Nullable JSExpression initializer) {
    if (initializer == null) return;

    final boolean inCall = !myContext.isJSElementsToApplyEmpty();

    // TypeScript takes the initializer's full contextual type, added with the marker source, and
    // nothing more.
    if (DialectDetector.isTypeScript(initializer)) {
      JSType contextType = getExpressionTypeInContext(initializer);
      if (contextType != null) {
        addType(contextType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
      return;
    }

    // Outside a call, a null initializer gives any, so var x = null; does not fix x to null. An
    // empty object literal in JavaScript is skipped, so var o = {}; contributes no record type.
    if (!inCall && JSSymbolUtil.isNullLiteral(initializer)) {
      addType(JSAnyType.get(initializer, false), initializer);
    }
    else if (!(DialectDetector.isJavaScript(initializer)) || !(initializer instanceof JSObjectLiteralExpression) || !((JSObjectLiteralExpression)initializer).isEmpty()) {
      evaluateCachedTypes(initializer);
    }
  }

  private void evaluateDestructuringContainer(final @NotNull JSDestructuringContainer destructuringContainer) {
    // The owner found is the nearest parent with an initializer, a type annotation, or a parameter
    // role. Several of the steps below can add types for the same owner.
    final JSInitializerOwner owner = (JSInitializerOwner)JSDestructuringUtil
      .findDestructuringParent(destructuringContainer, myContext,
                               candidate -> {
                                 return _lambda$evaluateDestructuringContainer$35(candidate);
                               });
    if (owner == null) return;

    if (owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)owner).getType(), owner);
    }
    if (owner.hasOwnInitializer()) {
      final boolean wasGuessed = myContext.isTypeGuessed();

      // The initializer's type counts as guessed unless the owner declares a destructuring type.
      if (!(owner instanceof JSTypeDeclarationOwner) || !(((JSTypeDeclarationOwner)owner).getType() instanceof JSDestructuringTypeImpl)) {
        myContext.setTypeIsGuessed(true);
      }

      addTypeFromInitializer(
        JSStubBasedPsiTreeUtil
          .forceAllowTreeLoading(owner.getContainingFile(), () -> owner.getInitializer()));

      myContext.setTypeIsGuessed(wasGuessed);
    }
    if (owner instanceof JSParameterListElement) {
      // A parameter of a dynamic-import continuation gets the imported module; any other parameter
      // gets its expected parameter type.
      final ES6ImportCall importCall = ES6PsiUtil.getImportCallIfContinuationParameter((JSParameterListElement)owner);

      if (importCall != null) {
        addTypeFromImportCall(importCall);
      }
      else {
        addType(JSContextTypeEvaluator.getParameterType((JSParameterListElement)owner, myContext, JSExpectedTypeKind.EXPECTED), owner);
      }
    }
  }

  protected JSType substituteThisType(final JSType type, final JSFieldVariable jsVariable) {
    // Hook for dialects; the base version returns the type unchanged.
    return type;
  }

  protected boolean addTypeFromAmdModuleReference(final @NotNull JSParameter parameter) {
    // Applies when the parameter is initialized from a require argument literal; its
    // highest-priority modules are added, and true is returned if any contributed.
    boolean result = false;

    JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);
      for (PsiElement resolve : modules) {
        result |= addTypeFromAmdModule(amdModuleReference, resolve);
      }
    }
    return result;
  }

  private boolean addTypeFromAmdModule(final @NotNull JSLiteralExpression amdModuleReference,
                                       final @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;

    // A JS file with a default AMD module uses that factory function, and any other JS file its
    // module exports. A function expression adds a static type named by the unified module name.
    // Any other element returns false.
    if (resolve instanceof JSFile) {
      final JSFunctionExpression amdModule = JSAmdModulesIndex.findDefaultAmdModule((JSFile)resolve);

      if (amdModule != null) {
        moduleInitializer = amdModule;
      }
      else {
        addTypeFromModuleFile((JSFile)resolve);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression)resolve;

      JSType type =
        JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(amdModuleReference), JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }
    if (moduleInitializer != null) {
      final JSFunctionExpression finalModuleInitializer = moduleInitializer;
      // The factory is evaluated as called with no arguments, so its return value gives the module
      // type. An exports namespace is added as well.
      myContext.processWithJSElementToApply(new JSApplyCallElement(null, JSExpression.EMPTY_ARRAY), () -> addTypeFromResolveResult(finalModuleInitializer));

      // some AMD files also provides exports object
      final JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, moduleInitializer, true, false, true);
      addType(exportsNamespace, moduleInitializer);
    }
    return result;
  }

  protected boolean useVariableType(final JSType variableType) {
    // Hook for dialects; the base version trusts any non-null type.
    return variableType != null;
  }

  public boolean isFromCurrentFile(final @NotNull PsiElement element) {
    // Compares original files, so a copy of the file being edited still counts as the current
    // file. The processed expression's file is used, or the target file when there is none.
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) context = myContext.targetFile;

    return context != null && context.getContainingFile().getOriginalFile().isEquivalentTo(element.getContainingFile().getOriginalFile());
  }

  private void evaluateCachedTypes(final @NotNull JSExpression expression) {
    // Without AST access, a stub-backed expression uses the stub-safe dispatcher. With an empty
    // stack the cached result is replayed, which is only valid then because cached values are
    // computed with nothing to apply. In every other case the expression is evaluated directly
    // under the DEFAULT guard.
    if (!myContext.isAstAccessAllowed() &&
        expression instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)expression).getStub() != null) {
      doEvaluateTypesStubSafely(expression);
    }
    else if (myContext.isJSElementsToApplyEmpty() && myContext.isAstAccessAllowed()) {
      JSTypeEvaluationResult result = getTypeEvaluationResultInContext(expression);
      if (result != null) {
        final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
          addTypeEvaluationResultElement(element);
        }
      }
    }
    else {
      processItem(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT, (el) -> doEvaluateTypes(el, JSEvaluateContext.JSEvaluationPlace.DEFAULT));
    }
  }

  private void doEvaluateTypesStubSafely(final JSExpression expression) {
    // Only functions, calls, class expressions and object literals are handled without AST access;
    // other expressions add nothing.
    if (expression instanceof JSFunction) {
      processFunction((JSFunction)expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)expression);
    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expression, false);
    }
  }

  /**
   * Hook for dialects; the base version adds nothing.
   */
  public void addTypeFromClassExpression(JSClassExpression<?> classExpression) {

  }

  protected boolean processInstanceContextForClass(final @NotNull JSClass jsClass) {
    // Callers must have an instance element on top of the stack; the class is then added through
    // the class hook.
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;

    addTypeFromClassCandidate(jsClass);
    return true;
  }

  
  protected boolean addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    // The order of checks matters: dialect elements are tried before plain functions and named
    // elements, so subclasses can claim them. Object literals and the named-element fallback add
    // types but still return false.
    boolean hasSomeType = false;
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSProperty) {
      hasSomeType = addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass &&
             myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult);
    }
    else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
             resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)((JSFunction)resolveResult).getContext());
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      PsiElement resolveResultParent;

      // A definition that is a for-in loop variable gets a loop type; otherwise, or when the loop
      // gives none, the definition's own handling runs.
      if ((resolveResultParent = resolveResult.getParent()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()
         ) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }

      if (parameterType == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }

      hasSomeType = true;
    }
    else if (addTypeFromDialectSpecificElements(resolveResult)) {
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFunction) {
      if (processFunction((JSFunction)resolveResult)) {
        hasSomeType = true;
      }
    }
    else if (resolveResult instanceof JSNamedElement) {
      String name = getElementQName((JSNamedElement)resolveResult);

      // Named elements become a static type by name, for example a class or namespace reference.
      if (name != null) {
        // typename property ( Class, Namespace )
        JSType jsType = JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
        addType(jsType, resolveResult);
      }
    }
    else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolveResult);
      hasSomeType = true;
    }
    return hasSomeType;
  }

  
  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    // Local implicit elements carry their type directly. Others with a type string use it, and
    // when none exists a namespace-providing element gets a static type by qualified name. In
    // every other case, including when a type string was used, the element's namespace is added
    // too.
    boolean typeAdded = false;
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      final PsiElement owner = resolveResult.getParent();
      final JSType jsType = ((JSLocalImplicitElementImpl)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }
    final String typeString = resolveResult.getTypeString();
    if (typeString != null) {
      final JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }

    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      JSType jsType = JSNamedTypeFactory.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      final JSNamespace namespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult),
        JSContext.STATIC,
        resolveResult,
        resolveResult.isNamespaceExplicitlyDeclared()
      );
      addNamespace(namespace, resolveResult);
    }
  }

  
  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    final PsiElement explicitElement = resolveResult.getExplicitElement();
    JSType jsType = resolveResult.getJSType();
    // need to process generics for functions
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // Generics are evaluated only in a call, or a new with an expression, when the explicit
    // element is a function. The explicit element's parent is used as the source.
    boolean inCall = elementToApply instanceof JSApplyCallElement ||
                             (elementToApply instanceof JSApplyInstanceContextElement &&
                              ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null);

    if (inCall && explicitElement instanceof JSFunction) {
      JSExpression methodExpression = elementToApply instanceof JSApplyCallElement
                                      ? ((JSApplyCallElement)elementToApply).getMethodExpression()
                                      : ((JSApplyInstanceContextElement)elementToApply).getNewExpression();

      jsType = JSDialectSpecificHandlersFactory.forElement(methodExpression).getGenericTypeEvaluator()
        .evaluateGenerics(jsType, methodExpression, explicitElement);
    }
    PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  private boolean addTypeFromProperty(@NotNull JSProperty property) {
    boolean typeAdded = false;
    boolean skipEvaluatingProps = false;
    // A declared type ends the work unless it is a record type, whose initializers can still add
    // detail. An initializer reference also ends it.
    final JSType jsType = property.getType();
    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
      skipEvaluatingProps = !(jsType instanceof JSRecordType);
    }
    else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
      skipEvaluatingProps = true;
    }

    if (!skipEvaluatingProps) {
      final JSFunction functionInitializer = property.tryGetFunctionInitializer();
      final JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      // In non-TypeScript code, a property with an object literal or a function initializer other
      // than an accessor provides a namespace, marked as a class when its doc comment says so.
      boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() ||
                                  objectLiteralExpression != null;
      boolean isTypeScript = DialectDetector.isTypeScript(property);
      if (!isTypeScript && providesNamespace) {
        final JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);
        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, docComment != null && docComment.isClassExplicitly());
        if (type != null) {
          addType(type, property);
          typeAdded = true;
        }
      }

      // A plain value is evaluated only in the current file. Function initializers are processed
      // as functions, and object literals as record types.
      if (functionInitializer == null && objectLiteralExpression == null) {
        JSExpression value;
        if (isFromCurrentFile(property) && (value = property.getValue()) != null) evaluateCachedTypes(value);
      }
      else if (functionInitializer != null) {
        typeAdded |= processFunction(functionInitializer);
      }
      else {
        addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
      }
    }

    return typeAdded;
  }

  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(
    @NotNull JSQualifiedNamedElement resolveResult,
    boolean isStrict){

    // The namespace is local when the element lies in a lexical scope.
    boolean isLocal = JSPsiImplUtils.getLexicalScope(resolveResult) != null;

    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult);
    JSNamespace namespace = JSNamedTypeFactory.createNamespace(
      qualifiedName,
      JSContext.STATIC,
      resolveResult,
      isStrict,
      true,
      isLocal
    );

    return namespace;
  }

  
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
    
  }

  @Nullable
  private JSType addLoopVariable(@Nullable JSReferenceExpression expression, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    // for-each adds each component type of the collection and returns the first. for-in adds and
    // returns a string key type. A null statement gives null.
    if (forInStatement == null) return null;
    if (forInStatement.isForEach()) {
      final List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      for (JSType type : types) {
        addType(type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    }
    else {
      final JSType parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true, false), JSTypeContext.INSTANCE);
      addType(parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    final List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);
    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();
    final JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();
    final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(result.getType());
    if (myTypeProcessor instanceof ResolveProcessor) {
      int index = -1;
      if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
        final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
        if (indexExpression instanceof JSLiteralExpression && 
            ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
          final Object value = ((JSLiteralExpression)indexExpression).getValue();
          assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();
          // Only integral indexes from 0 to Integer.MAX_VALUE are used; 1.5 or -1 leave the index
          // at -1.
          if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE){
            index = (int)Math.toIntExact((long)value);
          } else if (value instanceof BigInteger && 
                     ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0 &&
                     ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0)
          {
            index = ((BigInteger)value).intValueExact();
          }
        }
      }
      boolean processed = false;
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        PsiElement source = element.getSource();
        if (source instanceof JsonFile) {
          source = ((JsonFile)source).getTopLevelValue();
        }
        if (source instanceof JSArrayLiteralExpression) {
          JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
          if (index >= 0 && index < expressions.length) {
            addTypeFromElementResolveResult(expressions[index]);
            processed = true;
          }
          else {
            for (JSExpression expr : expressions) {
              if (expr instanceof JSObjectLiteralExpression) {
                addTypeFromObjectLiteralExpression(((JSObjectLiteralExpression)expr), false);
                processed = true;
              }
            }
          }
        }
        else if (source instanceof JsonArray) {
          List<JsonValue> values = ((JsonArray)source).getValueList();
          if (index >= 0 && index < values.size()) {
            applyContextAndProcessResolvedElement(values.get(index));
            processed = true;
          }
        }
      }
      // When no literal element was found, a tuple type supplies the type at that index.
      if (!processed) {
        if (type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
          return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
        }
      }
    }
    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    final List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);
    for (JSType jsType : types) {
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    return result.isEmpty() ? ContainerUtil.newArrayList((JSType)JSAnyType.get(rawqualifier, false)) : result;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) return ContainerUtil.emptyList();
    if (type instanceof JSCompositeTypeImpl) {
      ArrayList<JSType> result = ContainerUtil.newArrayList();
      for (JSType typeOption : ((JSCompositeTypeImpl)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    final JSTypeSource prevSource = type.getSource();
    type = JSTypeUtils.getIndexableComponentType(type);
    if (type == null) return ContainerUtil.emptyList();
    type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
    return Collections.singletonList(type);
  }

  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    // In a contextual position a string literal may be replaced by a tagged-literal or contextual
    // key type; the first replacement found wins. No constant type reports unknown.
    JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      if (type instanceof JSStringLiteralTypeImpl &&
          getContextualExpectedTypeKind() == JSExpectedTypeKind.CONTEXTUAL
        ) {
        PsiElement parent = rawqualifier.getParent();
        JSType keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeForTaggedLiteralType(rawqualifier, (JSStringLiteralTypeImpl)type, parent);
        if (keyType != null) {
          addType(keyType, rawqualifier);
          return;
        }
        keyType = TypeScriptLiteralKeyUtil.modifyStringLiteralTypeByContextualType(rawqualifier, (JSStringLiteralTypeImpl)type);
        if (keyType != null) {
          addType(keyType, rawqualifier);
          return;
        }
      }
      addType(type, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    if (rawqualifier == null) $$$reportNull$$$0(106);
    if (rawqualifier instanceof JSEmptyExpression) {
      return createConstantNamedType("undefined", rawqualifier);
    }

    String type = detectTypeByExpression(rawqualifier);

    // The == checks compare against the literals returned by detectTypeByExpression, and identical
    // string literals are the same instance in Java. In ActionScript, "42" gives int and "4.2"
    // gives number.
    if ("number" == type && DialectDetector.isActionScript(rawqualifier)) {
      final String text = getConstantLiteralText(rawqualifier);
      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      }
      return createConstantNamedType(type, rawqualifier);
    }
    if ("number" == type && isBigIntLiteral(rawqualifier)) {
      return createConstantNamedType("BigInt", rawqualifier);
    }

    // XML literal types are not produced in TypeScript or JSX.
    if ((("XMLList" == type || "XML" == type) && (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier)))) {
      return null;
    }

    // String literals always, and number or boolean literals in TypeScript, get literal types. A
    // JS string literal over 4096 characters gets plain string instead. The first and last
    // characters of the text are stripped, so 'abc' gives abc, and -1 gives a number literal with
    // text -1.
    if (type == "string" || (DialectDetector.isTypeScript(rawqualifier) && (type == "number" || type == "boolean"))) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
      if (type == "string" && !DialectDetector.isTypeScript(rawqualifier) && rawqualifier.getTextLength() > 4096) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }
      String literalText = getConstantLiteralText(rawqualifier);
      if (literalText == null) literalText = "";

      if (type == "string" && literalText.length() >= 2) {
        String literal = literalText.substring(1, literalText.length() - 1);
        return new JSStringLiteralTypeImpl(literal, true, typeSource);
      }
      else if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }
      else if (type == "number" && literalText.length() > 0) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
    }

    return type == null ? null : createConstantNamedType(type, rawqualifier);
  }

  private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
    if (rawqualifier == null) $$$reportNull$$$0(107);
    // True only for a bigint literal in a dialect that supports the BIG_INT feature.
    return rawqualifier instanceof JSLiteralExpression &&
           ((JSLiteralExpression)rawqualifier).isBigInteger() &&
           DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
  }

  @NotNull
  private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
    if (name == null) $$$reportNull$$$0(108);
    if (rawqualifier == null) $$$reportNull$$$0(109);
    // Constant types are strict, non-inferred instance types.
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true, false);
    final JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
    if (type == null) $$$reportNull$$$0(110);
    return type;
  }

  @Nullable
  private static String detectTypeByExpression(@NotNull JSExpression rawqualifier) {
    if (rawqualifier == null) $$$reportNull$$$0(111);
    // A literal with a sign is a number. Otherwise the first token decides, and null or undefined
    // are recognised only outside ActionScript.
    if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
      return "number";
    }
    final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    IElementType constantType = childNode != null ? childNode.getElementType() : null;

    String type = null;
    if (constantType == JSTokenTypes.STRING_LITERAL || constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL
        || constantType == JSTokenTypes.BACKQUOTE) {
      type = "string";
    }
    else if (constantType == JSTokenTypes.NUMERIC_LITERAL) {
      type = "number";
    }
    else if (constantType == JSTokenTypes.REGEXP_LITERAL) {
      type = "RegExp";
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_START) {
      type = "XML";
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_LIST) {
      type = "XMLList";
    }
    else if (constantType == JSTokenTypes.TRUE_KEYWORD || constantType == JSTokenTypes.FALSE_KEYWORD) {
      type = "boolean";
    }
    else if (constantType == JSTokenTypes.NULL_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) {
      type = "null";
    }
    else if (constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) {
      type = "undefined";
    }
    return type;
  }


  @Nullable
  private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
    if (jsExpression == null) $$$reportNull$$$0(112);
    // A minus sign is prepended and other prefix signs are dropped: -5 gives "-5", +5 and ~5 give
    // "5". Only the first child token's text is used.
    String prefix = null;
    if (jsExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
      if (sign == JSTokenTypes.MINUS) {
        prefix = "-";
      }
      jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
    }
    if (jsExpression == null) return null;
    final ASTNode childNode = jsExpression.getNode().getFirstChildNode();
    String text = childNode.getText();
    if (prefix != null && text.length() > 0) {
      return prefix + text;
    }
    return text;
  }

  private boolean addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull final JSReferenceExpression qualifier) {
    if (localQualifier == null) $$$reportNull$$$0(113);
    if (qualifier == null) $$$reportNull$$$0(114);
    // Does nothing for TypeScript.
    if (DialectDetector.isTypeScript(localQualifier)) return false;
    boolean hasSomeType = false;
    // A call chain that starts at $, jQuery or jQuery.$ adds the jQuery type. A call on top is
    // hidden, since the type already describes the call's result.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      final Runnable addTypeRunnable = () -> addJQueryType(localQualifier);

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      } else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    // The expression $ or jQuery itself adds HTMLElement for the chain start. getComponentById
    // falls back to the tag-based lookup.
    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") || JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      final Runnable addTypeRunnable = () -> {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      };

      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      } else {
        addTypeRunnable.run();
      }

      hasSomeType = true;
    } else if("getComponentById".equals(qualifier.getReferenceName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }
    return hasSomeType;
  }

  private void addJQueryType(@NotNull final PsiElement source) {
    if (source == null) $$$reportNull$$$0(115);
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source);
  }

  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    // Needs a call whose first argument is a literal; its unquoted value is looked up among the
    // implicit elements of the host file.
    PsiElement element = qualifier.getParent();

    if (!(element instanceof JSCallExpression)) {
      return false;
    }

    JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) {
      return false;
    }

    JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) {
      return false;
    }

    String val = StringUtil.unquoteString(expressions[0].getText());
    PsiElement contextElement = qualifier.getContainingFile().getContext();

    if (contextElement != null) {
      final PsiFile containingFile = contextElement.getContainingFile();
      // The first proxy with an enclosing XML tag yields a type named from that tag, sent straight
      // to the processor without guard narrowing or the guessed flag.
      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        JSIndexContent content = JSIndexContent.get(containingFile);
        Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);

        if (proxies != null) {
          for (JSImplicitElementsIndex.JSElementProxy proxy: proxies) {
            final PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset != null) {
              XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
              if (tag != null) {
                JSType type = JSNamedTypeFactory.createType(
                  JSTagContextBuilder.getTypeName(tag),
                  JSTypeSourceFactory.createTypeSource(elementAtOffset, false),
                  JSContext.UNKNOWN
                );

                myTypeProcessor.process(type, myContext, elementAtOffset);
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  @Nullable
  private static String getElementQName(JSNamedElement psiElement) {
     String name = null;

     if (psiElement instanceof JSQualifiedNamedElement) {
       name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
     }
     if (name == null) {
       name = psiElement.getName();
     }
     return name;
  }

  protected void addTypeFromObjectLiteralExpression(final JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    // With a destructuring property on top and AST access, that element is hidden. A rest property
    // gets the remaining record members, and a named property gets that property's own types; a
    // missing property adds nothing.
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    if (peek instanceof JSApplyPropertyElement && getEvaluationContext().isAstAccessAllowed()) {
      myContext.processWithoutTopJSElementToApply((Runnable) () -> {
        JSDestructuringProperty destructuringProperty = ((JSApplyPropertyElement)peek).getProperty();
        if (destructuringProperty.isRest()) {
          JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processDestructuringProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> addType(newType, newElement));
        }
        else {
          JSProperty property = expression.findProperty(destructuringProperty.getName());
          if (property != null) {
            addTypeFromProperty(property);
          }

        }
      });
    }
    else {
      JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
      addType(recordType, expression);
    }
  }

  @NotNull
  protected JSType getObjectLiteralType(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    if (DialectDetector.isActionScript(expression)) {
      final JSObjectType type = new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
      if (type == null) $$$reportNull$$$0(116);
      return type;
    }

    final JSElement[] properties = expression.getPropertiesIncludingSpreads();
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true, false);

    List<JSRecordType.TypeMember> typeMembers = new ArrayList<>();
    boolean hasComputedProps = false;
    List<JSType> syntheticStringIndexerTypes = ContainerUtil.newArrayList();
    List<JSType> syntheticNumericIndexerTypes = ContainerUtil.newArrayList();

    // Computed names add synthetic index signatures. A string-valued name feeds the string
    // indexer, a numeric one feeds both. Once any computed name exists, plain properties feed the
    // string indexer too. {a: 1, [k]: "x"} with string k adds members a and k plus a string index
    // of number | string.
    for (JSElement property : properties) {
      if (property instanceof JSProperty) {
        JSRecordType.TypeMember type = getTypeFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        if (type != null) {
          typeMembers.add(type);
        }

        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;
            JSExpression jsExpression = computedPropertyName.getExpression();
            JSType propNameType = getExpressionTypeInContext(jsExpression);
            final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);
            if (propNameValuableType instanceof JSStringType) {
              ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType(property));
            }
            if (propNameValuableType instanceof JSNumberType) {
              final JSType widenedPropertyType = getWidenedPropertyType(property);
              ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
              ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
            }
          }
        }
        if (!hasComputedName) {
          ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType(property));
        }
      }
      else if (property instanceof JSSpreadExpression && evaluatePropertyTypes) {
        final JSType spreadType = getObjectLiteralPropertyValueType(((JSSpreadExpression)property).getExpression());
        if (spreadType != null) {
          // A spread of any type returns at once and drops the members collected so far:
          // TypeScript keeps any, while other dialects use a record with a string index of that
          // any.
          if (spreadType instanceof JSAnyType) {
            JSTypeSource source = spreadType.getSource();
            final JSType type = spreadType.isTypeScript() ? spreadType : new JSRecordTypeImpl(source, Collections.singletonList(
              new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, source, JSTypeContext.INSTANCE), spreadType, JSRecordMemberSourceFactory.createSource(spreadType.getSourceElement())))
            );
            if (type == null) $$$reportNull$$$0(117);
            return type;
          }
          typeMembers.addAll(spreadType.asRecordType().getTypeMembers());
        }
      }
    }

    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      final JSStringType stringType = new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      final JSCompositeTypeImpl composite = new JSCompositeTypeImpl(typeSource, syntheticStringIndexerTypes);
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(stringType, JSCompositeTypeImpl.optimizeTypeIfComposite(composite), (PsiElement)null));
    }
    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      final JSNumberType numberType = new JSNumberType(true, typeSource, JSTypeContext.INSTANCE);
      final JSCompositeTypeImpl composite = new JSCompositeTypeImpl(typeSource, syntheticNumericIndexerTypes);
      typeMembers.add(new JSRecordTypeImpl.IndexSignatureImpl(numberType, JSCompositeTypeImpl.optimizeTypeIfComposite(composite), (PsiElement)null));
    }

    JSFreshObjectLiteralTypeImpl impl = new JSFreshObjectLiteralTypeImpl(typeSource, typeMembers);
    if (impl == null) $$$reportNull$$$0(118);
    return impl;
  }

  @Nullable
  private static JSType getWidenedPropertyType(JSElement property) {
    final JSType propType = ((JSProperty)property).getType();
    return JSTypeUtils.expandEnumLiteralIfNeeded(JSTypeUtils.widenLiteralTypes(propType));
  }

  @Nullable
  private JSRecordType.TypeMember getTypeFromSimplePropertyValue(@NotNull JSProperty property, boolean evaluatePropertyTypes) {
    if (property == null) $$$reportNull$$$0(119);
    String name = property.getName();

    if (name == null && property instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)property);
    }

    if (name == null) return null;
    JSType type = null;
    if (evaluatePropertyTypes) {
      if (property instanceof ES6FunctionProperty) {
        type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
      } else {
        type = getObjectLiteralPropertyValueType(property.getValue());
      }
    }
    type = modifyTypeIfAccessor(property, type);
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, property);
  }

  private static @Nullable JSType modifyTypeIfAccessor(@NotNull JSProperty property, @Nullable JSType type) {
    // Getters take the function's return type and setters its first parameter type. Any other
    // case, including no type at all, gives a non-strict any.
    boolean isGetter = property.isGetProperty();
    boolean isSetter = property.isSetProperty();
    if (!isGetter && !isSetter) return type;
    if (type instanceof JSFunctionTypeImpl) {
      if (isGetter) {
        return ((JSFunctionTypeImpl)type).getReturnType();
      }
      else {
        List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
        if (parameters.size() >= 1) {
          return parameters.get(0).getType();
        }
      }
    }
    return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));
  }

  private JSType getObjectLiteralPropertyValueType(@Nullable JSExpression expression) {
    // Evaluates the value through the current context, widening literal types.
    return getExpressionTypeWithGuard(expression, true);
  }

  protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
    // A strict declared type ends the work; a non-strict one is added and evaluation continues.
    final JSType jsType = psiElement.getType();
    if (jsType != null) {
      boolean isStrict = jsType.getSource().isStrict();
      if (isStrict) {
        addType(jsType, psiElement);
      }
      else {
        addType(jsType, psiElement);
      }
      if (isStrict) return;
    }
    final JSExpression initializer = psiElement.getInitializerOrStub();

    final JSFunctionExpression functionExpression = initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;
    // A function initializer is processed only with something pending on the stack, and success
    // ends the work.
    boolean canHaveType = functionExpression != null &&
                          !myContext.isJSElementsToApplyEmpty();

    if (canHaveType && processFunction(functionExpression)) return;

    // The initializer is evaluated unless the type is already a guess, except for export
    // namespaces. In the current file the rightmost operand of a chained assignment is used;
    // elsewhere the stub initializer is evaluated without AST access. When neither ran, the
    // initializer reference is tried.
    final boolean evaluateInitializer = !myContext.isTypeGuessed() ||
                                        CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));
    if (evaluateInitializer) {
      boolean initializerProcessed = false;

      if (isFromCurrentFile(psiElement)) {
        JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
        if (expr != null) {
          evaluateCachedTypes(expr);
          initializerProcessed = true;
        }
      }
      else if (initializer != null) {
        getEvaluationContext().withAstAccessForbidden(() -> evaluateCachedTypes(initializer));
      }
      if (!initializerProcessed) {
        tryAddTypeFromInitializerReference(psiElement);
      }
    }
    // Reported as unknown when there is no declared type and no function was eligible under a
    // call.
    if (!canHaveType && jsType == null) {
      myTypeProcessor.setUnknownElement(psiElement);
    }

    final String type = psiElement.getQualifiedName();

    // An explicitly declared namespace is added in instance context when an instance element is on
    // top, and static otherwise. A namespace tag in the doc comment makes it explicit and swaps
    // the source for the marker.
    if (psiElement.isNamespaceExplicitlyDeclared() &&
        type != null) {
      JSContext jsContext = myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement ? JSContext.INSTANCE : JSContext.STATIC;
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      boolean explicitType = comment != null && comment.hasNamespaceTag();

      final JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(type);
      final boolean isLocal = CommonJSUtil.isExportNamespace(name);
      final JSNamespace namespace = JSNamedTypeFactory.createNamespace(
        name,
        jsContext,
        comment != null ? comment : psiElement,
        explicitType,
        true,
        isLocal
      );
      addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT : psiElement);
    }
  }

  protected boolean tryAddTypeFromInitializerReference(@NotNull PsiElement resolveResult) {
    // Each element kind exposes its initializer text differently, and quoted strings are ignored.
    // var a = b; resolves b locally and adds its types under the DEFAULT guard. Finding the local
    // declaration returns true even if the guard then refuses.
    String initializerReference = resolveResult instanceof JSDefinitionExpression
                                  ? ((JSDefinitionExpression)resolveResult).getInitializerReference()
                                  : resolveResult instanceof JSProperty
                                    ? ((JSProperty)resolveResult).getInitializerReference()
                                    : resolveResult instanceof JSVariable
                                      ? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText()
                                      : resolveResult instanceof JSExportAssignment
                                        ? ((JSExportAssignment)resolveResult).getInitializerReference()
                                        : null;

    if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
      final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);
      if (localResolve instanceof JSNamedElement) {
        processItem(localResolve, JSEvaluateContext.JSEvaluationPlace.DEFAULT, (e) -> addTypeFromResolveResult(e));
        return true;
      }
    }
    return false;
  }

  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    return JSExpectedTypeKind.CONTEXTUAL;
  }

  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    // Adds the operand's type for the expression, or reports the expression as unknown.
    JSType evaluatedType = getExpressionTypeInContext(lOperand);
    if (evaluatedType != null) addType(evaluatedType, rawqualifier);
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  protected <T extends PsiElement> boolean processItem(@NotNull T element, @NotNull JSEvaluationPlace place, @NotNull Consumer<T> runnable) {
    // On refusal by the guard, a QualifiedItemProcessor is marked as undefined so callers do not
    // treat the missing type as settled.
    if(!JSTypeEvaluator.processWithEvaluationGuard(element, place,runnable)) {

      if (myTypeProcessor instanceof QualifiedItemProcessor) {
        ((QualifiedItemProcessor)myTypeProcessor).resolved = QualifiedItemProcessor.TypeResolveState.Undefined;
      }
      return false;
    }
    return true;
  }

  public static boolean canProcessWithEvaluationGuard(@NotNull PsiElement element, @NotNull JSEvaluationPlace place) {
    // True when no guard exists on this thread or the pair is not in progress.
    JSRecursionGuard context = recursionGuardHolder.get();
    return context == null || !context.isAlreadyProcessingItem(element, place);
  }

  /**
   * Returns false without running anything when this element is already being processed at this
   * place on the current thread. Evaluating a whose initializer refers back to a at the same place
   * stops at the inner call.
   */
  public static <T extends PsiElement> boolean processWithEvaluationGuard(@NotNull T element, @NotNull JSEvaluationPlace place, @NotNull Consumer<T> runnable) {
    // the outermost call on a thread creates the guard and clears it when done
    JSRecursionGuard context = recursionGuardHolder.get();
    boolean created = false;
    if (context == null) {
      context = new JSRecursionGuard();
      recursionGuardHolder.set(context);
      created = true;
    }
    // A freshly created guard is empty, so the check is skipped. Removal happens in finally, so an
    // exception leaves no stale entry, and the outermost caller clears the thread-local. True is
    // returned even when the consumer added nothing.
    if (!created && context.isAlreadyProcessingItem(element, place)) return false;
    context.addProcessingItem(element, place);
    try {
      runnable.accept(element);
      return true;
    }
    finally {
      context.removeProcessingItem(element, place);
      if (created) {
        recursionGuardHolder.set(null);
      }
    }
  }

  @Contract("null,_->null")
  public static JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, @NotNull JSEvaluationPlace place) {
    // Null gives null, as the contract states.
    if (expression == null) {
      return null;
    }
    return JSResolveUtil.getElementJSType(expression, place);
  }

  public @Nullable JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, boolean widenIfNeeded) {
    // Evaluates through this evaluator's context and widens literal types only on request.
    if (expression == null) return null;
    JSType expressionType = getExpressionTypeInContext(expression);
    return widenIfNeeded ? widenExpressionTypeByContextualType(expression, DialectDetector.isTypeScript(expression), expressionType) : expressionType;
  }

  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    // A destructuring property on top is popped and looked up inside the resolved element;
    // otherwise the element goes to the processor.
    if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(contextElement -> _lambda$applyContextAndProcessResolvedElement$45(resolve, (JSApplyContextElement) contextElement));
    } else {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve, @NotNull JSApplyPropertyElement property) {
    String name = property.getName();
    // Named elements whose name differs from the property are skipped, while unnamed ones are
    // accepted. Each is added under the EXPORTED_ELEMENT guard, and processing always continues.
    JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {

        if (!(element instanceof JSPsiNamedElementBase) ||
            name.equals(((JSPsiNamedElementBase)element).getName())) {
          processWithEvaluationGuard(element, JSEvaluationPlace.EXPORTED_ELEMENT, JSTypeEvaluator.this::addTypeFromResolveResult);
        }
        return true;
      }
    };

    // Lookup starts from the processed expression, or the element itself, in a fresh context.
    PsiElement place = myContext.getProcessedExpression();

    if (place == null) {
      place = resolve;
    }

    return QualifiedItemProcessor.processResolvedElement(resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
  }

  private boolean _lambda$applyContextAndProcessResolvedElement$45(@NotNull PsiElement resolve, JSApplyContextElement peek) {
    // Casts the context element to the destructuring property expected by the lookup.
    return applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement) peek);
  }

  private static boolean _lambda$evaluateDestructuringContainer$35(JSInitializerOwner e) {
    // Accepts owners with an initializer, a type annotation, or a parameter role.
    return e.hasOwnInitializer() ||
           e instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)e).getTypeElement() != null ||
           e instanceof JSParameterListElement;
  }

  private static boolean _lambda$addTypeFromVariableResolveResult$32(JSInitializerOwner owner) {
    // Accepts only owners with their own initializer.
    return owner.hasOwnInitializer();
  }

  private static boolean _lambda$addTypeFromVariableResolveResult$31(JSInitializerOwner owner) {
    // Accepts only owners with a type annotation.
    return owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;
  }

  private boolean processFunctionWithPop(@NotNull JSFunction function, JSApplyContextElement pop) {
    // The method expression comes from the call, or from the new expression's callee.
    JSExpression methodExpression = null;
    boolean isNewCall = pop instanceof JSApplyInstanceContextElement;

    if (pop instanceof JSApplyCallElement) {
      methodExpression = ((JSApplyCallElement)pop).getMethodExpression();
    } else if (pop instanceof JSApplyInstanceContextElement) {
      JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
      methodExpression = newExpression != null ? newExpression.getMethodExpression() : null;
    }
    JSType jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

    boolean hasSomeTypeInner = false;
    // In non-TypeScript code with a non-restrictive return type, returned object literals are
    // added as records, and their presence discards the return type.
    if (!JSTypeUtils.isRestrictiveType(jsType) &&
        !DialectDetector.isTypeScript(function)) {
      Collection<JSObjectLiteralExpression> objectLiterals = JSStubBasedPsiTreeUtil.findReturnedExpressions(function, JSObjectLiteralExpression.class);
      for (JSObjectLiteralExpression objectLiteral : objectLiterals) {
        addTypeFromObjectLiteralExpression(objectLiteral, false);
      }
      if (!objectLiterals.isEmpty()) {
        hasSomeTypeInner = true;
        jsType = null;
      }
    }
    // For new, void, undefined and primitive parts are filtered out and the constructor-name type
    // is prepended when any were removed. function Foo() { return 1; } called with new therefore
    // yields the Foo type, not number.
    if (isNewCall && (jsType != null || !hasSomeTypeInner)) {
      JSType typeFromConstructorName = getTypeFromConstructorName(function);
      if (typeFromConstructorName != null) {
        List<JSType> types = jsType instanceof JSCompositeTypeImpl ?
          ((JSCompositeTypeImpl)jsType).getTypes() :
          Collections.singletonList(jsType != null ? jsType : typeFromConstructorName);
        List<JSType> newTypes = ContainerUtil.filter(types, (type) -> _lambda$null$26(type));
        if (newTypes.size() < types.size()) {
          newTypes.add(0, typeFromConstructorName);
        }

        jsType = JSCompositeTypeImpl.getCommonType(newTypes, typeFromConstructorName.getSource(), false);
      }
    }

    // Plain calls of functions in the jQuery namespace also add the jQuery type.
    if (!isNewCall) {
      JSQualifiedName namespace = function.getJSNamespace().getQualifiedName();

      if (namespace instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespace).matches("jQuery")) {
        addJQueryType(function);
      }
    }

    // Generics are resolved against the call site before the type is added.
    if (jsType != null) {
      jsType = JSDialectSpecificHandlersFactory.forElement(methodExpression).getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, function);
      addType(jsType, null);
      hasSomeTypeInner = true;
    }
    return hasSomeTypeInner;
  }

  private static boolean _lambda$null$26(JSType type) {
    // Keeps types other than void, undefined and primitive types.
    return !(type instanceof JSVoidType) && !(type instanceof JSUndefinedType) && (!(type instanceof JSPrimitiveType) ||
                                                                                    !((JSPrimitiveType)type).isPrimitive());
  }

  private boolean addExportedTypeComponent(PsiElement finalExportedElement, JSType typeComponent) {
    // A named component equal to the exported element's qualified name is skipped, because that
    // element was already added; the method always returns true.
    if (typeComponent instanceof JSNamedType &&
        finalExportedElement instanceof JSElementBase &&
        typeComponent.getTypeText().equals(((JSElementBase)finalExportedElement).getQualifiedName())) {
      return true;
    }
    addType(typeComponent, null);
    return true;
  }

  private static JSStringLiteralTypeImpl _lambda$doEvaluateTypes$12(JSTypeSource typeSource, String v) {
    // Builds a non-strict string literal type for one value.
    return new JSStringLiteralTypeImpl(v, false, typeSource);
  }

  private static CachedValueProvider.Result createExpressionTypeResult(PsiElement param) {
    // Evaluates in a fresh context at the DEFAULT place. The result depends on the global
    // modification count, so any PSI change invalidates it.
    JSTypeEvaluationProcessor typeProcessor = new JSTypeFromResolveResultProcessor(new JSSimpleTypeProcessor());

    PsiFile targetFile = param.getContainingFile();
    doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, param, JSEvaluationPlace.DEFAULT);

    JSTypeEvaluationResult type = typeProcessor.getResult();
    return CachedValueProvider.Result.create(type, PsiModificationTracker.MODIFICATION_COUNT);
  }

  /** Thrown by the null checks of parameters declared not null; the index names the check. */
  private static void $$$reportNull$$$0(int index) {
    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter of %s (check %d) must not be null",
                                                     "com/intellij/lang/javascript/psi/resolve/JSTypeEvaluator", index));
  }
}
