/*
 * Works out the possible types of a JavaScript, TypeScript or ActionScript expression, or of an
 * element a reference resolved to, and streams each one into a caller's JSTypeProcessor. Static
 * entry points pick a dialect-specific evaluator through JSDialectSpecificHandlersFactory and run
 * it under a shared recursion guard; getElementType also caches each element's result in its user
 * data. An evaluator branches on the kind of PSI node, resolves references, and feeds each
 * candidate element or type through addTypeFromResolveResult and addType. Every type then reaches
 * applyContextAndProcess, which applies the top of the context's stack of JSApplyContextElement
 * (call, new, property, promise) before the wrapped processor sees it. Pushes and pops on that
 * stack, and every startEvaluationWithStrictness/finishEvaluationWithStrictness pair, must stay
 * balanced around each step.
 */
package com.intellij.lang.javascript.psi.resolve;
import com.intellij.extapi.psi.StubBasedPsiElementBase;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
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
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSLocalTypeEvaluatorBase;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSEmptyExpression;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSForInStatement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSFunctionProperty;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpressionKind;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSOptionalOwner;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSParameterTypeDecorator;
import com.intellij.lang.javascript.psi.JSParenthesizedExpression;
import com.intellij.lang.javascript.psi.JSPostfixExpression;
import com.intellij.lang.javascript.psi.JSPrefixExpression;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSPsiNamedElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReferenceItem;
import com.intellij.lang.javascript.psi.JSResolvedTypeId;
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeOwner;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.JSStringTemplateExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.impl.JSLocalImplicitElementImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSLiteralExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSThisExpressionImpl;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.impl.JSVariableBaseImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyDestructuringPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyElvisContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToDestructuringElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSUnwrapPromiseTypeElement;
import com.intellij.lang.javascript.psi.resolve.context.JSWrapInPromiseTypeElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptMergedTypeImplicitElement;
import com.intellij.lang.javascript.psi.stubs.TypeScriptProxyImplicitElementWithBackingItem;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSForInStringType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralType;
import com.intellij.lang.javascript.psi.types.JSFreshObjectLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIterableComponentTypeImpl;
import com.intellij.lang.javascript.psi.types.JSModuleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSPsiBasedTypeOfType;
import com.intellij.lang.javascript.psi.types.JSRecordMemberSourceFactory;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRestTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpreadTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyCallType;
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyIndexedAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.types.primitives.JSVoidType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.psi.util.SoftlyCachedValue;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.css.StylesheetFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.AstLoadingFilter;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kotlin.ReplaceWith;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeEvaluator {
  /**
   * Source given to types that come from an explicit declaration rather than from a tree node.
   * processRefExpr also passes it to the guard helper when no type was found. As
   * PsiUtilCore.NULL_PSI_ELEMENT it is a shared marker, not a node of any file.
   */
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  /**
   * Complexity budget used outside unit test mode, one tracker per thread, created on first use by
   * getComplexityTracker.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker = ThreadLocal.withInitial(() -> new JSEvaluatorComplexityTracker());
  /**
   * Single guard shared by all evaluators and threads, keyed by JSEvaluationKey. getElementType
   * uses it to cache, while processItem and processWithEvaluationGuard use it to skip re-entering
   * a key that is already being evaluated.
   */
  private static final JSComplexityAwareRecursionGuard<JSEvaluationKey> ourRecursionGuard =
    new JSComplexityAwareRecursionGuard<>("js.type.evaluator");
  /**
   * Trackers used in unit test mode, keyed by thread so each test thread gets its own budget;
   * setMaxComplexity clears the map so new trackers pick up a changed limit.
   */
  private static final Map<Thread, JSEvaluatorComplexityTracker> ourTestComplexityTracker = new ConcurrentHashMap<>();
  /**
   * Test limit starts at what a fresh tracker has left. It is volatile because setMaxComplexity
   * and its disposer write it while other threads may create trackers from it.
   */
  private static volatile int ourTestMaxComplexity = new JSEvaluatorComplexityTracker().getComplexityLeft();

  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  /**
   * Upper bound on the number of modules a require-like call may resolve to.
   * processRequireMethodCall treats a larger set as unknown. Read from the system property,
   * default 10.
   */
  private static final int MAX_MODULES_TO_EVALUATE = SystemProperties.getIntProperty("idea.javascript.max.modules.to.process", 10);
  /**
   * Separate user-data keys keep plain and contextual results for the same element apart, so one
   * mode never returns the other's cached value.
   */
  private static final Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> CACHE_KEY_EXPRESSION_TYPE = Key.create("js.evaluator.expression.type");
  private static final Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE = Key.create("js.contextual.evaluator.expression.type");

  /**
   * Runs on a cache miss in plain mode: collects results into a fresh
   * JSTypeEvaluationResultProcessor, evaluating in the element's own file. It calls the instance
   * dispatch directly, so the top element is evaluated anew instead of being read back from the
   * cache being filled.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_EXPRESSION_TYPE = (element) -> {
    final JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    final PsiFile targetFile = element.getContainingFile();
    doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
    return typeProcessor.getResult();
  };

  /**
   * Contextual counterpart. The evaluator's context is created with contextual overload evaluation
   * switched on, which changes getContextualExpectedTypeKind and the cache mode of every nested
   * lookup.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE = (element) -> {
    final JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    final JSTypeEvaluator typeEvaluator = createEvaluator(element.getContainingFile(), typeProcessor, element, true);
    typeEvaluator.doEvaluateExpressionOrElementTypes(element);
    return typeProcessor.getResult();
  };

  private static final String JQUERY_NS = "jQuery";

  /**
   * Carries the target file, the stack of context elements to apply, the current strictness, the
   * processed reference and the current source. It is shared by every step of one evaluation.
   */
  protected final JSEvaluateContext myContext;
  /**
   * Wrapped so the evaluator can tell whether a type or element reached the caller's processor;
   * processRefExpr reads and resets the wrapper's flags.
   */
  @NotNull protected final JSTypeProcessorWrapper myTypeProcessor;
  /**
   * Supplies narrowing by type guards and the generic type evaluator; the default comes from the
   * deprecated constructor.
   */
  protected final JSTypeEvaluationHelper myHelper;

  /**
   * True only for an initializer owner that has an explicit type annotation element, e.g. `const
   * x: Foo = ...`; a null owner fails the instanceof test.
   */
  private static final Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    owner -> owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  @Deprecated
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    // Deprecated form that uses the default helper, so no dialect-specific guard or generic
    // handling is applied.
    this(context, processor, JSTypeEvaluationHelper.DEFAULT);
  }

  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    myContext = context;
    // The caller's processor is never called directly; every call goes through the wrapper so the
    // processed flags stay accurate.
    myTypeProcessor = new JSTypeProcessorWrapper(processor);
    myHelper = helper;
  }

  @Nullable
  public static JSType forceEvaluateType(@NotNull final PsiElement target, @NotNull final JSExpression expr, @NotNull final PsiFile targetFile) {
    final JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(target);

    // The guard is keyed by expr and this lambda's class, so a nested forceEvaluateType for the
    // same expression returns without evaluating.
    processWithEvaluationGuard(expr, () -> {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
      return null;
    });

    return typeProcessor.getType();
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull final JSTypeProcessor typeProcessor) {
    // Evaluates in the expression's own file; use the other overload when the result is wanted
    // from the view of a different file.
    evaluateExpressionOrElementTypes(expr.getContainingFile(), typeProcessor, expr);
  }

  public static void evaluateTypes(@NotNull final JSExpression expr, @NotNull final PsiFile targetFile, @NotNull final JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
  }

  /**
   * Main static entry. Expressions go through the instance evaluateTypes, which may answer from
   * the cache; other elements, such as variables or files, go straight to the element dispatch.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile,
                                                      @NotNull final JSTypeProcessor typeProcessor,
                                                      @NotNull final PsiElement element) {
    // Keyed by element and this lambda, so recursion back into the same element at this entry adds
    // nothing instead of looping.
    processWithEvaluationGuard(element, () -> {
      if (element instanceof JSExpression) {
        final JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
        typeEvaluator.evaluateTypes((JSExpression)element);
      } else {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
      }
      return null;
    });
  }

  private static void doEvaluateExpressionOrElementTypes(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element) {
    // Plain (non-contextual) evaluator; the static cache provider for plain mode goes through
    // here.
    JSTypeEvaluator evaluator = createEvaluator(targetFile, typeProcessor, element, false);
    evaluator.doEvaluateExpressionOrElementTypes(element);
  }

  private void doEvaluateExpressionOrElementTypes(@NotNull PsiElement element) {
    // Definition expressions such as the `a.b` in `a.b = 1` are handled as declarations, so their
    // declared or initializer type is used rather than the expression's value.
    if (element instanceof JSExpression && !(element instanceof JSDefinitionExpression)) {
      doEvaluateTypes((JSExpression)element);
    }
    else if (element instanceof JSDestructuringContainer) {
      // Destructuring patterns have no expression value of their own;
      // evaluateDestructuringContainer finds the owning declaration and pushes the needed property
      // or index elements.
      evaluateDestructuringContainer((JSDestructuringContainer)element);
    }
    else {
      // Everything else, such as variables, functions, classes and files, is treated as a resolved
      // element.
      doAddTypeFromResolveResult(element);
    }
  }

  /**
   * @param targetFile file where target expression is located
   */
  private static JSTypeEvaluator createEvaluator(@NotNull final PsiFile targetFile,
                                                 @NotNull final JSTypeProcessor typeProcessor,
                                                 @NotNull final PsiElement element,
                                                 final boolean contextualOverrideEvaluation) {
    // A fresh context per evaluation, so the context stack and strictness never leak between
    // top-level requests.
    final JSEvaluateContext context = new JSEvaluateContext(targetFile, contextualOverrideEvaluation);
    return createEvaluator(typeProcessor, element, context);
  }

  @NotNull
  public static JSTypeEvaluator createEvaluator(@NotNull final JSTypeProcessor typeProcessor,
                                                @NotNull final PsiElement element,
                                                @NotNull final JSEvaluateContext context) {
    // The dialect factory picks the subclass, so overridable hooks such as
    // evaluateDialectSpecificTypes or addTypeFromClassCandidate apply.
    JSTypeEvaluator evaluator = JSDialectSpecificHandlersFactory.forElement(element).newTypeEvaluator(context, typeProcessor);
    return evaluator;
  }

  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    // Plain, non-contextual, cached evaluation of an expression.
    return getElementType(expression, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element){
    return getElementType(element, false);
  }

  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, boolean isContextual){
    // The key and provider are chosen together; mixing them would store a contextual result under
    // the plain key.
    Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> key;
    Function<PsiElement, JSTypeEvaluationResult> provider;
    if (isContextual) {
      key = CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE;
    } else {
      key = CACHE_KEY_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_EXPRESSION_TYPE;
    }

    // The provider's class is part of the key, so plain and contextual evaluations of the same
    // element are different guard nodes even apart from the boolean.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextual, provider.getClass());

    // Returns a stored value only while it is still current; getUpToDateOrNull gives null once the
    // project's PSI modification tracker has moved on, and the guard then recomputes.
    Supplier<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> getCachedValue = () -> {
      SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> prevCachedValue = element.getUserData(key);
      if (prevCachedValue != null) {
        JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult> prevValue = prevCachedValue.getUpToDateOrNull();
        if (prevValue != null) {
          return prevValue;
        }
      }
      return null;
    };

    // Each new value is stored together with the project's PSI modification tracker, so any later
    // PSI change makes it stale for the reader above.
    Consumer<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> cacheNewValue =
      it -> element.putUserData(key, new SoftlyCachedValue<>(it, PsiModificationTracker.SERVICE.getInstance(element.getProject())));

    // The guard either returns a current cached value or runs the provider and stores the result
    // through cacheNewValue. The result may be null, as the return annotation allows.
    return ourRecursionGuard.getCachedValue(node, getComplexityTracker(), getCachedValue, cacheNewValue, (p) -> provider.apply(element));
  }

  /**
   * @param element JSExpression to be processed
   * @return evaluated type in contextual mode
   */
  @Nullable
  public static JSTypeEvaluationResult getContextualType(@NotNull JSExpression element){
    // Same cache mechanism as getElementType, under the contextual key and provider.
    return getElementType(element, true);
  }


  /**
   * Replays one element of a cached result into this evaluator as if it had just been found. The
   * outer processed expression and source are captured before the combined context is entered,
   * because the guard must narrow against the reference being evaluated, not against the cached
   * element's own context.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    JSReferenceExpression originalExpression = myContext.getProcessedExpression();
    PsiElement originalSource = myContext.getSource();

    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      PsiElement source = element.getSource();

      // Additional types, such as namespaces, are forwarded as additional only; they must not be
      // narrowed or counted as a found type.
      if (element.getAdditionalType() != null) {
        addAdditionalType(element.getAdditionalType(), source);
        return;
      }

      // A result with a type is narrowed again for the current reference, e.g. by a typeof check
      // around the use site. A null here means either a type-less result or a type the guard
      // removed.
      JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(element.getType(), myContext, originalSource, originalExpression);
      if (guardedType != null) {
        applyContextAndProcess(guardedType, source);
      } else {
        // A result element without a usable type is expected to carry the element it came from.
        assert source != null;
        if (element.isForUnknownElement()) {
          // Keeps "unknown" results unknown instead of turning their source into a resolved
          // element.
          myTypeProcessor.setUnknownElement(source);
        } else {
          applyContextAndProcessResolvedElement(source);
        }
      }
    });
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source) {
    // Type guards are applied; use the three-argument form with skipGuard true when the type was
    // already narrowed.
    addType(type, source, false);
  }

  public void addType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    doAddType(type, source, skipGuard);
  }

  @Deprecated
  protected void doAddType(@NotNull JSType type, @Nullable PsiElement source) {
    doAddType(type, source, false);
  }

  protected void doAddType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    // Extra types tied to reference types, the jQuery/$ rules, are added before the type itself,
    // whatever happens to it later.
    addAdditionalTypesForType(type);

    // The evaluable-only type calls back into this evaluator with the types it stands for, and
    // those then pass through this method again with their own checks.
    if (type instanceof JSEvaluableOnlyType) {
      // evaluable types should never be processed as is, they should never appear in transport
      // e.g. type alias types and qualified reference types should be mapped into referenced types
      ((JSEvaluableOnlyType)type).evaluate(this);
      return;
    }

    // The helper may narrow the type or drop it; a null means the guard ruled it out for this use
    // site and nothing is added.
    type = skipGuard ? type : myHelper.getGuardedTypeByEvaluateContext(type, myContext, source);
    if (type == null) return;

    // Each registered framework handler may replace the type, in registration order, each seeing
    // the previous handler's result.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      type = handler.adjustTypeBeforeAdd(type, myContext);
    }

    final JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);
    // A union holding an evaluable-only member is split so that member can evaluate itself. E.g.
    // `string | SomeAlias` adds string directly and lets SomeAlias expand. Each member is guarded
    // again unless skipGuard.
    if (type instanceof JSUnionOrIntersectionType &&
        ((JSUnionOrIntersectionType)type).getTypes().stream().map(JSTypeUtils::unwrapDecorations).anyMatch(JSEvaluableOnlyType.class::isInstance)) {

      for(JSType typeOption: ((JSUnionOrIntersectionType)type).getTypes()) {
        doAddType(typeOption, source, skipGuard);
      }
      return;
    }

    // Module files named inside the type's JSDoc text, as CommonJSUtil resolves them, contribute
    // their exports too. Each runs under its own guard so a module that refers back to itself does
    // not loop.
    final Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
    for (PsiElement module : referencedJSDocModules) {
      if (module instanceof JSFile) {
        processWithEvaluationGuard(module, () -> {
          addTypeFromExternalModuleReferenceResolveResult(module);
          return null;
        });
      }
    }
    applyContextAndProcess(type, source);
  }

  private void addAdditionalTypesForType(@Nullable JSType type) {
    // Only plain or qualified reference types, or the base of an apply-call type, can carry a name
    // such as `$` that addAdditionalTypes recognizes.
    JSType referenceType = (type instanceof JSReferenceType || type instanceof JSQualifiedReferenceType) ? type
                                                                                               : (type instanceof JSApplyCallType) ? (
                                                                                                 (JSApplyCallType)type).getBaseType() :
                                                                                               null;

    // The type itself must also be a JSReferenceItem, because the name rules read its reference
    // name.
    if (referenceType instanceof JSReferenceItem) {
      PsiElement element = referenceType.getSourceElement();

      if (element != null) {
        JSReferenceItem refType = (JSReferenceItem) referenceType;
        // The type serves as both the chain head and the qualifier, since there is no separate
        // head to look up.
        addAdditionalTypes(element, refType, refType);
      }
    }
  }

  private void applyContextAndProcess(@NotNull JSType type, @Nullable PsiElement source) {
    // Substitution happens before context elements are applied so they act on the resolved form,
    // not on a deferred one.
    if (type instanceof JSEvaluableType) {
      type = type.substitute();
    }

    // With elements pending, only the top one is applied here. The result goes back through
    // doAddType, where the next lower element is applied in turn.
    if (!myContext.isJSElementsToApplyEmpty()) {
      // Popping before the recursive call is what lets the recursion see the next element down.
      // The push below restores the stack so the caller's next candidate type sees the same stack.
      // E.g. with [instance, call] pending, the call is applied first, then instance.
      final JSApplyContextElement pop = myContext.popJSElementToApply();
      JSType resultType = JSApplyContextUtil.applyContextElementToType(type, pop);
      // A null result means the element could not apply, e.g. calling something with no signature;
      // the candidate is then dropped silently.
      if (resultType != null) {
        // The applied result is guarded once here, so doAddType is told to skip guarding it again.
        resultType = myHelper.getGuardedTypeByEvaluateContext(resultType, myContext, source);
        doAddType(resultType, source, true);
      }
      myContext.pushJSElementToApply(pop);
    } else {
      // Only fully applied types reach this branch; generics are resolved against the processed
      // reference, e.g. a call's type arguments.
      type = myHelper.getGenericTypeEvaluator().evaluateGenerics(type, myContext.getProcessedExpression(), null);
      // In a loose (non-strict) evaluation a strict-sourced type is copied as non-strict all the
      // way down, so it merges with other guesses as a guess.
      if (!myContext.isStrict() && type.isSourceStrict()) {
        type = JSTypeUtils.copyWithStrictRecursive(type, false);
      }

      type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, myContext.getProcessedExpression());

      // freshness is removed when the type's source is a variable
      if (type instanceof JSFreshObjectLiteralType && myContext.getSource() instanceof JSVariable) {
        type = ((JSFreshObjectLiteralType) type).removeFreshness();
      }
      myTypeProcessor.process(type, myContext, source);
    }
  }

  private void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    // Namespaces only add members and never count as the expression's own type, so they go through
    // the additional path.
    addAdditionalType(namespace, source);
  }

  public void addAdditionalType(@NotNull final JSType type, @Nullable final PsiElement source) {
    // In additional mode the wrapper turns process calls into processAdditionalType, so the
    // context applied here does not set the processed flags read by processRefExpr.
    myTypeProcessor.evaluateAdditionalType(() -> applyContextAndProcess(type, source));
  }

  private void doEvaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null) {
      // Optional chaining such as `a?.b` yields an elvis context element. It stays pushed for the
      // whole evaluation so every candidate type has it applied.
      JSApplyElvisContextElement elvisContext = JSApplyElvisContextElement.getElvisContext(rawqualifier);
      if (elvisContext != null) {
        myContext.processWithJSElementToApply(elvisContext, () -> doEvaluateTypesImpl(rawqualifier));
        return;
      }
    }

    doEvaluateTypesImpl(rawqualifier);
  }

  private void doEvaluateTypesImpl(final @Nullable JSExpression rawqualifier) {
    // An inline type comment is only read when the expression's AST may be loaded, i.e. it lies in
    // the target file and the context allows AST access.
    if (rawqualifier != null && isAstAccessAllowed(rawqualifier)) {
      final JSType typecast = evaluateTypeFromInlineComment(rawqualifier);
      // An inline cast wins outright: nothing else about the expression is evaluated, and the type
      // has no source element.
      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // For a definition expression only the written expression, e.g. `a.b` in `a.b = x`, is
    // evaluated here.
    final JSExpression qualifier = rawqualifier instanceof JSDefinitionExpression ? ((JSDefinitionExpression)rawqualifier).getExpression() : rawqualifier;

    if (qualifier instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)qualifier;
      // An unqualified reference whose node holds the undefined keyword gets a strict undefined
      // type without resolving.
      if (referenceExpression.getQualifier() == null && qualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(qualifier, true)), qualifier);
        return;
      }
      processRefExpr(referenceExpression);
    }
    else if (qualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)qualifier);
    }
    else if (qualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)qualifier);
    }
    else if (qualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)qualifier;
      final IElementType sign = prefixExpression.getOperationSign();

      String evaluatedType = null;
      JSType evaluatedJsType = null;
      // `!x` and `delete x` are boolean whatever their operand.
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (JSTokenTypes.PLUS == sign || JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.TILDE == sign || JSTokenTypes.MINUSMINUS == sign ||
               JSTokenTypes.MINUS == sign) {
        // A signed literal such as `-1` takes the constant path, which in TypeScript gives the
        // number literal type -1 instead of plain number.
        if (JSSymbolUtil.isLiteralOrLiteralWithSign(prefixExpression)) {
          addTypeFromLiteralExpression(prefixExpression);
          return;
        }

        // Outside ActionScript every other unary numeric operator gives number, or bigint when the
        // operand is a bigint.
        if (!DialectDetector.isActionScript(qualifier)) {
          addNumericOperatorType(prefixExpression.getExpression(), null, prefixExpression);
          return;
        }

        // ActionScript keeps the operand's own type name, e.g. `-i` with `i:int` stays int,
        // rebuilt below as a named type.
        final JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
        if (type != null) evaluatedType = type.getTypeText();
      }
      else if(JSTokenTypes.TYPEOF_KEYWORD == sign) {
        // Outside ActionScript typeof gives a union of string types, one per name in
        // JSCommonTypeNames.TYPEOF_VALUES; ActionScript gets plain string.
        if (!DialectDetector.isActionScript(qualifier)) {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(qualifier, true);
          evaluatedJsType = JSCompositeTypeFactory.createUnionType(
            typeSource,
            ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                              typeName -> typeSource.createSingleType(typeName))
          );
        } else {
          evaluatedType = "string";
        }
      }
      else if(JSTokenTypes.AWAIT_KEYWORD == sign) {
        // The unwrap element is pushed before the operand is evaluated, so the operand's type
        // reaches the processor with promises unwrapped, and popped afterwards. It returns without
        // adding a type of its own.
        myContext.pushJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE);
        if (prefixExpression.getExpression() != null) {
          evaluateTypes(prefixExpression.getExpression());
        }
        myContext.popJSElementToApply();
        return;
      }

      // A structured type is preferred; a name-only type is built as an instance type; with
      // neither, e.g. another prefix sign or an untyped ActionScript operand, the expression is
      // unknown.
      if (evaluatedJsType != null) {
        addType(evaluatedJsType, qualifier);
      }
      else if (evaluatedType != null) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(qualifier, true);
        final JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);

        addType(type, qualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(qualifier);
      }
    }
    else if (qualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression postfixExpression = (JSPostfixExpression)qualifier;
      final IElementType sign = postfixExpression.getOperationSign();

      // Only ++ and -- are handled; any other postfix sign adds neither a type nor an unknown
      // element.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(qualifier)) {
          // ActionScript keeps the operand's type; other dialects give number or bigint as for the
          // prefix forms.
          simpleEvalType(qualifier, postfixExpression.getExpression());
        }
        else {
          addNumericOperatorType(postfixExpression.getExpression(), null, qualifier);
        }
      }
    }
    else if (qualifier instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)qualifier;
      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      JSExpression lOperand = binaryExpression.getLOperand();

      // With an operand missing, as in code still being typed, nothing is added and the expression
      // is not marked unknown either.
      if (lOperand != null && rOperand != null) processBinaryOperation(binaryExpression, sign, lOperand, rOperand);
    }
    else if (qualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(qualifier);
    }
    else if (qualifier instanceof JSArrayLiteralExpression) {
      final JSArrayLiteralExpression literal = (JSArrayLiteralExpression)qualifier;
      JSType type;
      // A non-empty literal gets an array of its elements' common type; an empty one gets a strict
      // any[].
      if (!literal.isEmpty()) {
        type = getArrayTypeFromExpressions(literal, literal.getExpressionStream());
      } else {
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(qualifier, true);
        type = new JSArrayTypeImpl(JSAnyType.get(qualifier, true), typeSource);
      }
      addType(type, qualifier);
    }
    else if (qualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(
        getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)qualifier), qualifier);
    }
    else if (qualifier instanceof JSObjectLiteralExpression) {
      // Property values are only evaluated when the literal's AST may be loaded; otherwise
      // declared types are used as they are.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)qualifier, isAstAccessAllowed(qualifier));
    }
    else if (qualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression) qualifier).getInnerExpression());
    }
    else if (qualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)qualifier);
    }
    else if (qualifier instanceof JSSuperExpression) {
      // A null class, i.e. super outside a class, makes processSuperQualifierExpression add
      // nothing.
      final JSClass jsClass = JSResolveUtil.getClassOfContext(qualifier);
      processSuperQualifierExpression((JSSuperExpression)qualifier, jsClass);
    }
    else if (qualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)qualifier);
    }
    else if (qualifier instanceof JSConditionalExpression) {
      final JSConditionalExpression conditionalExpression = (JSConditionalExpression)qualifier;

      final JSExpression thenPart = conditionalExpression.getThen();
      final JSExpression elsePart = conditionalExpression.getElse();

      // A present branch with no known type counts as any, a missing branch as null. E.g. `c ? x :
      // ` gives only x's type. When both are null nothing is added.
      final JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      final JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);

      if ((thenType != null || elseType != null)) {
        // The two branch types are combined into one best choice rather than added separately.
        final JSType common = TypeScriptTypeRelations.getBestChoiceType(thenType, elseType, conditionalExpression);
        addType(common, conditionalExpression);
      }
    }
    else if (qualifier instanceof JSEmptyExpression) {
      // A non-strict undefined, e.g. for an empty slot.
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(qualifier, false)), qualifier);
    }
    else if (!evaluateDialectSpecificTypes(qualifier) && qualifier != null) {
      myTypeProcessor.setUnknownElement(qualifier);
    }
  }

  private void processBinaryOperation(@NotNull JSBinaryExpression binaryExpression, @Nullable IElementType sign, @Nullable JSExpression lOperand, @Nullable JSExpression rOperand) {
    // `x as T` is an ActionScript/TypeScript cast; the type comes from the right operand.
    if (sign == JSTokenTypes.AS_KEYWORD) {
      resolveAsBinaryOperationExpression(binaryExpression, rOperand);
    }
    else if (JSTokenTypes.BOOLEAN_RESULT_OPERATIONS.contains(sign)) {
      // Comparison and equality operators give a strict boolean with no source element.
      addType(new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(binaryExpression, true), JSTypeContext.INSTANCE), null);
    }
    else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) ||
             JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
             sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
             sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {

      // Operand types are evaluated for +, ||, && and ?? everywhere, and for all these operators
      // in ActionScript except division. Elsewhere -, *, /, %, ** and the bitwise OR, AND and XOR
      // tokens give number or bigint through addNumericOperatorType; division does so even in
      // ActionScript.
      if (sign != JSTokenTypes.DIV &&
          (sign != JSTokenTypes.OR && sign != JSTokenTypes.AND && sign != JSTokenTypes.XOR && sign != JSTokenTypes.MINUS &&
           sign != JSTokenTypes.MULTMULT && !JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
           DialectDetector.isActionScript(binaryExpression))) {
        // getValuableType is applied to both sides so wrappers around the real types do not leak
        // into the result.
        JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
        JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));

        if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
          // Logical operators add both sides' types; + goes through the shared plus rules, e.g.
          // string + number gives string.
          evaluateAndOrOrType(binaryExpression, sign, lProcType, rProcType);
        }
        else {
          evaluatePlusType(binaryExpression, lProcType, rProcType);
        }
      } else {
        // E.g. `a - b` gives number, or bigint when either operand is bigint.
        addNumericOperatorType(lOperand, rOperand, binaryExpression);
      }
    }
    else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
      // An assignment's value is its right side, so that side's evaluated results are used.
      JSTypeEvaluationResult typeEvaluationResult = null;

      if (lOperand instanceof JSDefinitionExpression) {
        lOperand = ((JSDefinitionExpression) lOperand).getExpression();
      }

      // ActionScript prefers the declared type of the left side, falling back to the right side
      // when that has no result.
      if (lOperand != null && DialectDetector.isActionScript(binaryExpression)) {
        typeEvaluationResult = getTypeEvaluationResultInContext(lOperand);
      }

      if (typeEvaluationResult == null) {
        typeEvaluationResult = getTypeEvaluationResultInContext(rOperand);
      }

      // Cached result elements are replayed one by one so each keeps its own source and context.
      if (typeEvaluationResult != null) {
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement o : typeEvaluationResult.getResults()) {
          addTypeEvaluationResultElement(o);
        }
      } else {
        myTypeProcessor.setUnknownElement(binaryExpression);
      }
    }
    else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
      // Shifts take the left operand's type, or mark the expression unknown.
      simpleEvalType(binaryExpression, lOperand);
    }
  }

  protected JSType evaluateTypeFromInlineComment(final @NotNull JSExpression rawqualifier) {
    // Dialect subclasses may read a different inline cast syntax.
    return JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
  }

  /**
   * Gives bigint when either operand is a bigint, otherwise number, with the whole expression as
   * the type's source. The left operand is checked first and the right one is only evaluated when
   * the left is not a bigint. E.g. `1n * x` stops after the left; `x * 1n` checks both.
   */
  private void addNumericOperatorType(@Nullable JSExpression firstOperand, @Nullable JSExpression secondOperand, @NotNull JSExpression evaluatedExpression) {
    JSType expressionType;
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    if ((expressionType = getExpressionTypeInContext(firstOperand)) instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
    }
    else if ((expressionType = getExpressionTypeInContext(secondOperand)) instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
    }
    else {
      addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), null);
    }
  }

  protected void evaluatePlusType(
    @NotNull JSBinaryExpression binaryExpression,
    @Nullable JSType lProcType,
    @Nullable JSType rProcType
  ) {
    // Combines the already expanded operand types, e.g. number + number gives number and string +
    // anything gives string. A null result marks the expression unknown.
    final JSType evaluatedType = JSLocalTypeEvaluatorBase.evaluatePlusForExpandedTypes(binaryExpression, lProcType, rProcType);

    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Both sides are added as separate candidates without narrowing, e.g. `a || b` with string and
   * number yields both. Unknown only when neither side has a type.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression qualifier, final @NotNull IElementType sign, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    if (lProcType != null) addType(lProcType, qualifier);
    if (rProcType != null) addType(rProcType, qualifier);
    if (lProcType == null && rProcType == null) myTypeProcessor.setUnknownElement(qualifier);
  }

  protected @Nullable JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression qualifier) {
    // The qualifier is the array or object being indexed; the index itself is read in
    // getComponentTypeFromArrayExpression.
    return addComponentTypeFromArrayExpression(qualifier, qualifier.getQualifier());
  }

  private void processThisQualifierExpression(@NotNull final JSThisExpression qualifier) {
    // A function with an explicit `this` parameter skips the class path, so its declared `this`
    // type, found in the execution scope, is used instead of the enclosing class.
    final JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(qualifier) ? null : ObjectUtils.tryCast(JSThisExpressionImpl.resolveThisContext(qualifier), JSClass.class);
    if (jsClass != null) {
      // Inside a static member `this` is the class itself, otherwise an instance.
      final JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(qualifier) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(qualifier, jsClass, staticOrInstance);
    } else {
      final PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(qualifier);
      processThisQualifierInExecutionScope(qualifier, thisScope);
    }
  }

  protected void processThisQualifierExpression(@NotNull final JSThisExpression qualifier, @NotNull final JSClass jsClass, @NotNull final JSContext staticOrInstance) {
    final String name = jsClass.getQualifiedName();

    // A class with no qualified name yields nothing for `this`.
    if (name != null) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(qualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, jsClass, typeSource), jsClass);
    }
  }

  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull JSClass jsClass, @NotNull JSTypeSource typeSource) {
    // The class's namespace is copied with the chosen static or instance context; strictness
    // follows the type source.
    return JSNamedTypeFactory.copyWithJSContext(getNamespaceFromQualifiedNamedElement(jsClass, typeSource.isStrict()), staticOrInstance);
  }

  protected void processThisQualifierInExecutionScope(@NotNull final JSThisExpression thisQualifier, PsiElement thisScope) {
    // Lookup order: a JSDoc context type on the scope, then the context resolver, then the `this`
    // type of the function type expected where the function is passed as an argument. Only when
    // all fail is `this` unknown.
    final JSType type = JSDocumentationUtils.findContextType(thisScope);
    if (type != null) {
      addType(type, null);
    } else {
      JSType thisType = JSContextResolver.resolveContext(thisQualifier, isAstAccessAllowed(thisQualifier));
      if (thisType != null) {
        addType(thisType, thisQualifier);
      } else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
        // a function passed as an argument takes its 'this' type from the expected function type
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

  private void resolveAsBinaryOperationExpression(final JSExpression qualifier, JSExpression rOperand) {
    // `x as C` where C resolves to a variable whose named type is `Class` is a runtime class
    // value, so the result is any rather than C.
    boolean isClassCast = false;

    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();

      if (resolve instanceof JSVariable) {
        JSType type = ((JSVariable)resolve).getJSType();
        if (type instanceof JSNamedType &&
            "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))
          ) {
          isClassCast = true;
        }
      }
    }

    if (isClassCast) {
      addType(JSAnyType.get(qualifier, false), qualifier);
    }
    else {
      // Otherwise the right side's text is parsed as a type, non-strict and with no source
      // element; processBinaryOperation only calls this with a non-null right operand.
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);
      addType(JSTypeUtils.createType(rOperand.getText(), source), null);
    }
  }

  protected void processSuperQualifierExpression(final JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    if (jsClass != null) {
      // Only the first super class is used; a class without one adds nothing for `super`.
      final JSClass[] classes = jsClass.getSuperClasses();
      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        final String name = aClass.getQualifiedName();
        if (name != null) {
          // The type's context is left unknown, so member lookup may treat it as static or
          // instance.
          addType(JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.UNKNOWN), aClass);
        }
      }
    }
  }

  private @Nullable JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    // Keeps "branch missing" (null) apart from "branch present but untyped" (any) for the
    // conditional's best-choice rule.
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
    // Nested lookups keep the current mode, so a contextual evaluation stays contextual all the
    // way down.
    return JSResolveUtil.getElementJSType(toEvaluate, isContextualOverloadEvaluation());
  }

  protected @Nullable JSType getLazyExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    if (toEvaluate == null) {
      return null;
    }
    // Wraps the expression without evaluating it now; evaluation happens when the type is used,
    // which keeps large array literals cheap.
    return new JSPsiBasedTypeOfType(toEvaluate, isContextualOverloadEvaluation());
  }

  protected @Nullable JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable PsiElement toEvaluate) {
    // Same mode rule as getExpressionTypeInContext, but returns the full cached result with
    // sources.
    return toEvaluate == null ? null : getElementType(toEvaluate, isContextualOverloadEvaluation());
  }

  protected @NotNull JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    // Providers are lazy, so getCommonType only evaluates elements it needs. Each element is typed
    // as a constant, a spread's element type, or a lazy typeof, then wrapped if it is a spread.
    List<JSTypeUtils.TypeProvider> providers = expressions.map(
      el -> () -> getTypeOrSpread(el, getExpressionTypeForArrayLiteral(rawQualifier, el, null))
    ).collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  protected static @Nullable JSType getTypeOrSpread(@NotNull JSExpression el, @Nullable JSType type) {
    if (el instanceof JSSpreadExpression) {
      // A spread of unknown type becomes a spread of any, so `[...x]` still has an element type.
      return new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(el, true), type == null ? JSAnyType.get(el, true) : type);
    }
    return type;
  }

  protected @Nullable JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteralExpression,
                                                            @Nullable JSExpression expression,
                                                            @Nullable AtomicInteger typesToEvaluateLimit) {
    // Constants are typed directly, spreads by their operand, and a null element, i.e. an array
    // hole, counts as null.
    JSType exprType = expression instanceof JSSpreadExpression
                      ? getArrayElementTypeFromSpread((JSSpreadExpression)expression)
                      : expression != null ? getTypeFromConstant(expression) : createNullType(arrayLiteralExpression);
    // The limit, when given, counts lazy fallbacks. E.g. with a limit of 2, the first two
    // non-constant elements get lazy types and later ones get null. A null limit means no cap.
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getLazyExpressionTypeInContext(expression);
    }
    return exprType;
  }

  private @Nullable JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    // The spread operand's type as a whole is returned; any unwrapping to element type happens in
    // the spread type.
    return getExpressionTypeInContext(expression.getExpression());
  }

  protected @NotNull JSType createNullType(@Nullable JSExpression rawqualifier) {
    // A strict instance named type "null" with the literal as source.
    JSType type = JSNamedTypeFactory.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    return type;
  }

  protected void addTypeFromLocalName(PsiNamedElement resolveResult) {
    String name = resolveResult.getName();
    // JavaScript only: a named function also adds a static namespace under its simple name, so
    // properties assigned to it later can be found.
    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      JSNamespace ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, null), JSContext.STATIC, resolveResult, false, true, true);
      addNamespace(ns, resolveResult);
    }
  }

  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    // Hook for dialect subclasses; returning true means the expression was handled and must not be
    // marked unknown.
    return false;
  }

  protected void evaluateNewExpressionTypes(JSNewExpression newExpression) {
    JSExpression methodExpr = newExpression.getMethodExpression();
    // With the instance element pushed, the callee's type is turned into an instance type, e.g.
    // `new Foo()` gives a Foo instance.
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
    // Deprecated form; the place argument is ignored.
    evaluateCallExpressionTypes(callExpression);
  }

  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    // Without AST access the method expression comes from the stub, and only the generic call or
    // new context is applied; none of the special cases below can be detected.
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

      // JavaScript `x.create(...)` is checked for Object.create or a create-style factory; when
      // not handled it falls through to the general call.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        // Outside TypeScript `fn.call(...)`/`fn.apply(...)` that resolve to the standard library
        // evaluate `fn` itself, so the call context applies to fn's return type.
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        // Outside TypeScript `[a, ...].reduce(...)` evaluates the array's first element in place
        // of the method expression.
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

    // Outside TypeScript, `super(...)` in a constructor yields the enclosing class type, strict
    // and unguarded. The general call below still runs for super too.
    if (methodExpression instanceof JSSuperExpression && !DialectDetector.isTypeScript(callExpression)) {
      JSFunction parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(methodExpression);
      if (parentFunction != null && parentFunction.isConstructor()) {
        JSClass jsClass = JSResolveUtil.getClassOfContext(parentFunction);
        if (jsClass != null) {
          addType(jsClass.getJSType(), callExpression, true);
        }
      }
    }

    // The context element is built from the possibly replaced method expression, so `fn.call(o)`
    // is treated as a call of fn.
    JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression, methodExpression);
    JSExpression finalMethodExpression = methodExpression;

    myContext.processWithJSElementToApply(
      elementToApply,
      () -> this.evaluateTypes(finalMethodExpression)
    );
  }

  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    // TypeScript files evaluate this strictly; the previous strictness is restored at the end on
    // every path.
    final boolean wasStrict = myContext.startEvaluationWithStrictness(DialectDetector.isTypeScript(callExpression));
    boolean resolvedToModule = false;
    final JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    if (reference != null) {
      ResolveResult[] results = reference.multiResolve(false);
      for (ResolveResult result : results) {
        final PsiElement element = result.getElement();
        // Only implicit elements marked with the user string "gcl" in a JavaScript file count as
        // module definitions.
        if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
          final PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            // The module file's own exports are added first; a single `exports` element in that
            // file is then added as well, under its own guard.
            addTypeFromExternalModuleReferenceResolveResult(file);
            Collection<JSPsiElementBase> exportsList
              = JSClassResolver.getInstance().findElementsByQNameIncludingImplicit("exports", file);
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
      // If no module file was found, the required name becomes a strict static namespace, e.g.
      // `a.b.c` for a required `a.b.c`.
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

    // More modules than the limit are logged and marked unknown, and false is returned so the
    // caller goes on with other checks.
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class).warn(
        "Too many resolved modules (" + modules.size() + ") for " + callExpression.getText());

      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    }

    if (!modules.isEmpty()) {
      // Inside an AMD module the first argument is cast to a literal. Each module adds its type,
      // and true is returned if any of them did.
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        JSLiteralExpression amdModuleReference = (JSLiteralExpression)callExpression.getArguments()[0];
        boolean result = false;
        for (PsiElement module : modules) {
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }
      else {
        // Otherwise each module is evaluated through the context's expression processing, strict
        // outside TypeScript, and the call is handled.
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

  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    // Only an array literal qualifier with at least one element is replaced; `[].reduce(...)` or
    // `arr.reduce(...)` keep the method expression.
    JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      Optional<JSExpression> first = ((JSArrayLiteralExpression)qualifier).getExpressionStream().findFirst();
      if (first.isPresent()) {
        return first.get();
      }
    }
    return methodExpression;
  }

  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression, @NotNull JSReferenceExpression invoked) {
    // The qualifier is the function being called or applied, e.g. `fn` in `fn.call(o)`.
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      final Ref<Boolean> referencesLib = Ref.create(false);
      // Resolving runs under the guard keyed by the qualifier and this lambda; a recursive visit
      // leaves the flag false.
      processItem(qualifier, () -> {
        ResolveResult[] results = invoked.multiResolve(false);
        for (ResolveResult result : results) {
          PsiElement element = result.getElement();
          if (element != null) {
            String fileName = element.getContainingFile().getName();
            // Only the standard library definitions of call/apply count; a user-defined `call`
            // method keeps the normal path.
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
    // Returns true only when the call was fully handled here; false lets
    // evaluateCallExpressionTypes go on with the general call path.
    final Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, () -> {

      JSExpression[] arguments = callExpression.getArguments();
      JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;

      // `Object.create(proto)` yields proto's type, evaluated loosely so it merges as a guess.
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
        // A callee with a strict declared return type is left to the general call path, which
        // gives that type, so it is not added twice.
        JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, invoked, true);
        if (functionItem != null) {
          JSType type = functionItem.getReturnType();
          if (JSTypeUtils.isStrictType(type)) {
            // avoid double type determination
            hasExplicitReturnType = true;
          }
        }
      }

      // Otherwise a string literal or reference first argument names the type. E.g.
      // `F.create("ns.Foo")` gives ns.Foo and `F.create(ns.Foo)` its qualified name, both
      // non-strict.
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
        // Counts as handled even when no name could be read, so the general call path is skipped
        // for such calls.
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  private void addModuleFromRequire(@NotNull PsiElement element) {
    // Keyed by the module, so a module that requires itself, directly or through others, does not
    // loop.
    processWithEvaluationGuard(element,() -> {
      addTypeFromExternalModuleReferenceResolveResult(element, true);
      return null;
    });
  }

  protected final void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement element) {
    // Null tolerated so callers can pass a lookup that may fail.
    if (element == null) {
      return;
    }
    addTypeFromExternalModuleReferenceResolveResult(element, false);
  }

  /**
   * Dispatches a module-like element by kind: JavaScript files by their exports, JSON files as
   * resolved elements, stylesheet files straight to the processor with no context applied,
   * anything else as a normal resolve result.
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
    // A default export is only a fallback for require-style access, and only for ES6 module files.
    boolean processDefaultExportForLegacyCompatibility = contextAllowsProcessingDefaultExport;
    if (contextAllowsProcessingDefaultExport) {
      processDefaultExportForLegacyCompatibility = jsFile.getModuleStatus() == JSFile.ModuleStatus.ES6;
    }
    // The file itself goes first as a resolved element, with context applied, e.g. a destructured
    // property lookup.
    applyContextAndProcessResolvedElement(jsFile);

    Collection<PsiElement> exportedElements = Collections.unmodifiableCollection(JSResolveUtil.getExportedElements(jsFile));

    // Used only when the file exports nothing else. E.g. `export default foo` resolves foo
    // locally, while `export default function() {}` uses the export element itself.
    if (exportedElements.isEmpty() && processDefaultExportForLegacyCompatibility) {
      final JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        // also add LOCAL name of exported variables
        exportedElements = Collections.unmodifiableCollection(resolveExportAssignmentLocally((JSExportAssignment)defaultExport));
      } else if (defaultExport != null) {
        exportedElements = Collections.singleton(defaultExport);
      }
    }

    // Exported elements are run through the thread's complexity tracker, each under its own guard,
    // so a cyclic export chain does not loop.
    getComplexityTracker()
      .runTasks(exportedElements, false, exportedElement -> {
        processWithEvaluationGuard(exportedElement,() -> {
          addTypeFromResolveResult(exportedElement);
          return null;
        });
      });
  }

  private static @NotNull Collection<PsiElement> resolveExportAssignmentLocally(@NotNull JSExportAssignment defaultExport) {
    // With a named initializer reference, e.g. `export default foo`, the local declarations of foo
    // are returned, merged; otherwise the element the export holds, or nothing.
    final String reference1 = defaultExport.getInitializerReference();
    if (reference1 != null) {
      return JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference1, defaultExport);
    }
    final JSElement element = defaultExport.getStubSafeElement();
    return element != null
      ? Collections.<PsiElement>singleton(element)
      : Collections.<PsiElement>emptyList();
  }

  private void addDefaultExportNamespaces(@NotNull PsiElement source) {
    PsiFile file = source.getContainingFile();
    // Both `module.exports` and `exports` of the file are added as additional namespaces, so
    // members assigned to either become visible.
    JSNamespace moduleExports = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents("module", "exports"), JSContext.STATIC, file, true, true, true);
    addNamespace(moduleExports, source);
    JSNamespace exports = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, file, true, true, true);
    addNamespace(exports, source);
  }

  @NotNull
  protected JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  protected boolean processFunction(@NotNull final JSFunction function) {
    // Without AST access, only stub-level information is used. The return type, found through the
    // hierarchy, is used for a call, the constructed instance for `new`, and the function type
    // plus its name's namespace otherwise.
    if (!isAstAccessAllowed(function, true)) {
      final JSApplyContextElement topJSElementToApply = getEvaluationContext().peekJSElementToApply();
      if (topJSElementToApply instanceof JSApplyCallElement) {
        final JSType returnType = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);
        if (returnType != null) {
          // The consumed call or new element is removed while adding, so it is not applied a
          // second time to the return type.
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(returnType, function, true));
        }
      }
      else if (topJSElementToApply instanceof JSApplyInstanceContextElement) {
        final JSType returnType = getTypeFromConstructorName(function, true, true);
        if (returnType != null) {
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(returnType, function, true));
        }
      }
      else {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
        addTypeFromLocalName(function);
      }
      // Always returns true in this class, stub path included.
      return true;
    }

    final JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // Both a call and a `new` pending on the stack mean the function's result is wanted, not the
    // function itself.
    final boolean inCall = elementToApply instanceof JSApplyCallElement || elementToApply instanceof JSApplyInstanceContextElement;
    if (function.isGetProperty()) {
      // Getters give their return type, in the contextual kind of this evaluation.
      final JSType returnType =
        JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

      if (returnType != null) addType(returnType, null);
    }
    else if (function.isSetProperty()) {
      // Setters give the type they accept.
      final JSType writeType = JSResolveUtil.getTypeFromSetAccessor(function);
      if (writeType != null) addType(writeType, null);
    }
    else if (!inCall) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
      if (source.isTypeScript()) {
        JSType type = TypeScriptTypeParser.buildFunctionType(function);
        // An optional method such as `m?(): T` also allows undefined.
        if (function instanceof JSOptionalOwner && ((JSOptionalOwner)function).isOptional()) {
          type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
        }
        addType(type, function);
      }
      else if (source.isJavaScript()) {
        // A JavaScript function without a non-void declared return is typed by the name it
        // provides, e.g. `function Foo(){}` as namespace Foo. Only then does it fall back to its
        // function type.
        JSType type = getTypeFromConstructorName(function, false, false);
        if (type == null) type = TypeScriptTypeParser.buildFunctionType(function);
        addType(type, function);
      }
      else {
        addType(JSNamedTypeFactory.createFunctionType(source), function);
      }
    }
    else {
      // The call or new element is removed while the return type is computed and added, since this
      // block does that element's work itself.
      myContext.processWithoutTopJSElementToApply(topJSElementToApply -> {
        JSExpression functionNameExpr = null;
        final boolean isNewOperator = topJSElementToApply instanceof JSApplyInstanceContextElement;
        if (topJSElementToApply instanceof JSApplyCallElement) {
          functionNameExpr = ((JSApplyCallElement)topJSElementToApply).getMethodExpression();
        }
        else if (topJSElementToApply instanceof JSApplyInstanceContextElement) {
          final JSNewExpression newExpression = ((JSApplyInstanceContextElement)topJSElementToApply).getNewExpression();
          functionNameExpr = newExpression != null ? newExpression.getMethodExpression() : null;
        }
        JSType returnType =
          JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

        // For `new`, non-strict return types are dropped and the constructed type goes in front.
        // E.g. inferred returns [strict Bar, inferred object] become [Foo instance, Bar]. No
        // return type at all gives only the constructed type, or any when that is also unknown.
        if (isNewOperator) {
          JSType constructedType = getTypeFromConstructorName(function, true, true);
          if (constructedType == null) {
            constructedType = JSAnyType.get(function, false);
          }
          List<JSType> returnTypes = returnType instanceof JSUnionType
                                           ? ((JSUnionType)returnType).getTypes()
                                           : Collections.singletonList(returnType != null ? returnType : constructedType);
          List<JSType> filteredTypes = ContainerUtil.filter(returnTypes, type -> !type.isSourceStrict());
          if (filteredTypes.size() < returnTypes.size()) {
            // some return types were filtered out, so the constructed type is added first
            filteredTypes.add(0, constructedType);
          }
          returnType = JSCompositeTypeImpl.getCommonType(filteredTypes, constructedType.getSource(), false);
        }

        // Calls of functions in the jQuery namespace also add the jQuery type.
        if (!isNewOperator) {
          final JSQualifiedName namespaceQName = function.getJSNamespace().getQualifiedName();
          if (namespaceQName instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespaceQName).matches("jQuery")) {
            addJQueryType(function);
          }
        }

        if (returnType != null) {
          // Generics are resolved against the call's method expression, and the result skips the
          // guard because it is the value of this call.
          returnType = myHelper.getGenericTypeEvaluator().evaluateGenerics(returnType, functionNameExpr, function);
          addType(returnType, null, true);
        }
      });
    }
    return true;
  }

  @Nullable
  private JSType getTypeFromConstructorName(@NotNull JSFunction function, boolean isConstructorByContext, boolean makeInstance) {
    // makeInstance chooses instance rather than static context for every type built below.
    JSContext jsContext = makeInstance ? JSContext.INSTANCE : JSContext.STATIC;
    if (!isConstructorByContext) {
      // Unless the function is already known to be a constructor, one that declares a non-void
      // return type is not treated as a constructor here.
      if (function.getReturnType() != null && !(function.getReturnType() instanceof JSVoidType)) {
        return null;
      }

      // searching for function names of JS function expressions
      if (function instanceof JSFunctionExpression && isAstAccessAllowed(function)) {
        PsiElement expressionNameIdentifier = ((JSFunctionExpression)function).getOwnNameIdentifier();
        if (expressionNameIdentifier != null) {
          JSQualifiedNamedElement element = JSPsiImplUtils.getInitializedElement((JSFunctionExpression)function);
          if (element == null) return null;
          JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace(element, false);
          if (namespace != null) {
            return JSNamedTypeFactory.copyWithJSContext(namespace, jsContext);
          }
        }
      }
    }

    JSClass jsClass;
    // A constructor inside a class gives the class's qualified name, strict when the constructor
    // role is known from context.
    if (function.isConstructor() &&
        (jsClass = JSUtils.getMemberContainingClass(function)) != null) {
      String qName = jsClass.getQualifiedName();
      if (qName != null) {
        return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(jsClass, isConstructorByContext), jsContext);
      }
    }
    else {
      // anonymous function in export default
      if (function instanceof JSFunctionExpression &&
          function.getName() == null &&
          function.getContext() instanceof ES6ExportDefaultAssignment) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, isConstructorByContext);
        return JSNamedTypeFactory.createType("\"default\"", typeSource, jsContext);
      }

      // Otherwise the namespace the function provides, e.g. through `ns.Foo = function(){}`; null
      // when it provides none.
      JSNamespace namespace = JSNamedTypeFactory.buildProvidedNamespace(function, isConstructorByContext);
      if (namespace != null) {
        return JSNamedTypeFactory.copyWithJSContext(namespace, jsContext);
      }
    }
    return null;
  }

  private void processRefExpr(@NotNull JSReferenceExpression expr) {

    final String referencedName = expr.getReferenceName();
    // `X.prototype` outside TypeScript evaluates X under an instance context, so prototype members
    // read as instance members.
    if ("prototype".equals(referencedName) && !DialectDetector.isTypeScript(expr)) {
      final JSExpression _qualifier = expr.getQualifier();

      if (_qualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)_qualifier));
        return;
      }
    }
    // JavaScript `x.constructor` evaluates x under a static context, giving x's class or
    // constructor rather than an instance.
    if ("constructor".equals(referencedName) && DialectDetector.isJavaScript(expr)) {
      final JSExpression qualifier = expr.getQualifier();
      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier));
        return;
      }
    }
    // Explicit export references in JavaScript give the module's `module.exports` and `exports`
    // namespaces instead of resolving.
    if (JSSymbolUtil.isExplicitExportReference(expr) && DialectDetector.isJavaScript(expr)) {
      addDefaultExportNamespaces(expr);
      return;
    }

    AtomicBoolean isTypeFromResolveAdded = new AtomicBoolean(false);
    // The flag is saved and cleared so the fallback below sees only types processed for this
    // reference; it is restored afterwards so outer references keep their own state.
    boolean savedProcessed = myTypeProcessor.myTypeProcessed;
    myTypeProcessor.myTypeProcessed = false;
    // More than 19 results are skipped unless they are merged TypeScript declarations; the final
    // fallback then still applies.
    ResolveResult[] results = getResolveResultsFromQualifier(expr);
    ResolveResult[] resultsToProcess =
      shouldSkipProcessing(results)
      ? ResolveResult.EMPTY_ARRAY
      : results;
    boolean isResolveStrict = JSResolveUtil.isResolveStrict(expr, results);
    // The per-result flag is reset before each result, so a result that yields nothing is reported
    // as unknown on its own, using its element or the reference.
    myContext.processExpression(expr, getComplexityTracker(), Arrays.asList(resultsToProcess), isResolveStrict, r -> {
      isTypeFromResolveAdded.set(true);
      boolean savedOrProcessed = myTypeProcessor.myTypeOrElementProcessed;
      myTypeProcessor.myTypeOrElementProcessed = false;
      addTypeFromResolveResult(referencedName, r);
      if (!myTypeProcessor.myTypeOrElementProcessed) {
        PsiElement element = r.getElement();
        myTypeProcessor.setUnknownElement(element != null ? element : expr);
      }
      myTypeProcessor.myTypeOrElementProcessed = savedOrProcessed;
    }, () -> {
        // When no result produced a primary type, the guard helper may still supply one from the
        // surrounding checks. It is added unguarded, with strictness set to the opposite of that
        // type's strictness.
        if (!myTypeProcessor.myTypeProcessed) {
          final JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);
          if (guardedType != null) {
            boolean savedStrictness = myContext.startEvaluationWithStrictness(!JSTypeUtils.isStrictType(guardedType));
            doAddType(guardedType, EXPLICIT_TYPE_MARKER_ELEMENT, true);
            myContext.finishEvaluationWithStrictness(savedStrictness);
          }
        }
    });
    myTypeProcessor.myTypeProcessed = savedProcessed;

    // Outside ActionScript, the head of a call chain such as `$(...).x()` may add jQuery or
    // HTMLElement types even when resolving found nothing.
    if (!DialectDetector.isActionScript(expr)) {
      JSReferenceExpression expression = JSUtils.findRefExprThatStartCallChaining(expr);
      final boolean typeAdded = addAdditionalTypes(expression, expr);
      if (typeAdded) {
        isTypeFromResolveAdded.set(true);
      }
    }

    // Nothing found: under `new`, a namespace built from the reference text stands in, e.g. an
    // unresolved `new a.B()` gives a.B; otherwise the reference is unknown.
    if (!isTypeFromResolveAdded.get()) {
      JSNamespace namespace = JSSymbolUtil.createNamespaceFromReferenceExpression(expr, JSContext.STATIC, true, false);
      if (namespace != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(namespace, expr);
      }
      else {
        myTypeProcessor.setUnknownElement(expr);
      }
    }
  }

  protected boolean addTypeFromResolveResult(final String referencedName, final ResolveResult r) {
    // Results without an element are skipped. The method returns true in every case.
    final PsiElement element = r.getElement();
    if (element == null) return true;
    addTypeFromResolveResult(element);
    addLocalNamespaceFromImport(referencedName, r);
    return true;
  }

  protected void addLocalNamespaceFromImport(String referencedName, ResolveResult r) {
    // When local references are used we should do special processing to save some namespace context
    // For example, 'import {A} from "folder"; A.B.C.D();' usually don't need type parsing
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
      // Supports only the case where the referenced name is the declared name of the import
      if (anImport instanceof ES6ImportExportSpecifier && Objects.equals(referencedName, anImport.getDeclaredName())) {
        JSNamespace nsFromImport = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(referencedName, null), JSContext.STATIC, anImport, true, true, true);
        addAdditionalType(nsFromImport, anImport);
      }
    }
  }

  /**
   * Subclasses may filter or extend what a reference resolves to before it is evaluated.
   */
  protected ResolveResult @NotNull [] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    ResolveResult[] resolveResults = qualifier.multiResolve(false);
    return resolveResults;
  }

  private static boolean shouldSkipProcessing(ResolveResult @NotNull [] multiResolve) {
    // Below 20 results nothing is skipped. From 20 on they are skipped unless they are merged
    // TypeScript declarations, e.g. interface plus namespace parts.
    if (multiResolve.length < 20) {
      return false;
    }

    if (!JSResolveUtil.isTypeScriptDeclarationMerging(multiResolve)) {
      return true;
    }

    return false;
  }

  public final void addTypeFromResolveResult(@NotNull final PsiElement element) {
    // Array literals as resolve results add nothing.
    if (element instanceof JSArrayLiteralExpression) {
      return;
    }

    // The cache can only be used for a plain lookup: with context elements pending, with no AST
    // access, or in ActionScript, the element is evaluated directly.
    if (!myContext.isJSElementsToApplyEmpty() || !isAstAccessAllowed(element) || DialectDetector.isActionScript(element)) {
      doAddTypeFromResolveResult(element);
    }
    else {
      // The source is set first so freshness removal and guards in the replay see the resolved
      // element.
      myContext.setSource(element);
      evaluateTypesFromCache(element);
    }
  }

  private void doAddTypeFromResolveResult(@NotNull PsiElement element) {
    myContext.setSource(element);
    // The source keeps the proxy while the backing element is what gets evaluated.
    if (element instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      element = ((TypeScriptProxyImplicitElementWithBackingItem)element).getBackingElement();
    }
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // The single `|` makes both handler forms run; the first handler that claims the element
      // ends all further processing.
      if (handler.addTypeFromResolveResult(this, myContext, element) |
          handler.addTypeFromResolveResult(this, element, false) ) {
        return;
      }
    }

    JSDocComment docComment = JSStubBasedPsiTreeUtil.findOwnDocComment(element);
    if (docComment != null) {
      // A JSDoc alias adds the aliased name as a namespace type in addition to what follows.
      final String alias = docComment.getAlias();
      if (alias != null) {
        addType(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(alias), JSContext.STATIC, docComment), docComment);
      }
    }

    if (element instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)element);
    }
    else {
      addTypeFromElementResolveResult(element);
    }
  }

  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    addTypeFromVariableResolveResult(jsVariable, jsVariable.getJSType());
  }

  public void addTypeFromVariableResolveResult(@NotNull final JSFieldVariable jsVariable, @Nullable JSType varType) {
    // Strictness and stack size are saved because the initializer path may push destructuring
    // elements or loosen strictness without undoing it; both are restored at the end.
    final boolean originalStrictness = myContext.isStrict();

    final int jsElementsToApplySize = getEvaluationContext().getJSElementsToApply().size();

    if (jsVariable instanceof JSParameter) {
      // An untyped parameter bound to an AMD dependency takes the module's type and stops here,
      // before any context change.
      if (varType == null &&
          isAstAccessAllowed(jsVariable) &&
          addTypeFromAmdModuleReference((JSParameter)jsVariable)) {
        return;
      }
      varType = processParameterType((JSParameter)jsVariable, varType);
    }
    boolean useVarType = useVariableType(varType);
    // A JavaScript declared type that is only inferred from code, and not one of the accepted
    // kinds, is replaced by evaluating the initializer when its AST may be loaded.
    if (useVarType && varType.isJavaScript() && !isAcceptableInitializerType(varType) && isAstAccessAllowed(jsVariable)) {
      useVarType = false;
    }
    if (useVarType) {
      addType(varType, EXPLICIT_TYPE_MARKER_ELEMENT);
    } else if (isAstAccessAllowed(jsVariable)) {
      varType = addTypeFromVariableInitializer(jsVariable, varType);
    } else {
      // Without AST access the stub's initializer is evaluated with AST access forbidden for the
      // nested work too.
      JSExpression initializer = jsVariable.getInitializerOrStub();
      if (initializer != null) {
        getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
      }
    }

    // the variable's namespace is added unless an explicit type is used that doesn't allow new properties or constructors
    if (!useVarType ||
        (varType instanceof JSCodeBasedType && varType.isJavaScript()) ||
        JSTypeUtils.isNewPropertiesDefinitionAllowed(varType, false) ||
        definesConstructor(jsVariable, varType)) {
      // Adds the variable's own namespace as an additional type, so properties assigned to it
      // elsewhere become members.
      JSNamespace ns = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(ns, jsVariable);
    }

    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.finishEvaluationWithStrictness(originalStrictness);
  }


  private boolean definesConstructor(@NotNull JSFieldVariable jsVariable, @Nullable JSType varType) {
    // a strict JavaScript variable type of function kind, e.g. 'let A = function() {};'
    if (varType != null && varType.isSourceStrict()) {
      // The rule also needs the reference being evaluated to be in JavaScript.
      JSReferenceExpression expr = myContext.getProcessedExpression();

      return expr != null &&
             DialectDetector.isJavaScript(expr) &&
             JSTypeUtils.hasFunctionType(varType, true, jsVariable);
    }
    return false;
  }

  @Nullable
  private JSType addTypeFromVariableInitializer(
    @NotNull final JSFieldVariable jsVariable,
    @Nullable JSType variableType
  ) {
    // The owner may be a destructuring parent, with property or index elements pushed; the caller
    // restores the stack.
    JSInitializerOwner owner = pushDestructuringContext(jsVariable);
    final JSExpression initializer =
      owner != null ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(owner.getContainingFile(), owner::getInitializer) : null;
    final JSReferenceExpression expression = myContext.getProcessedExpression();

    // In TypeScript a typed owner's declared type is used, and the initializer is not evaluated.
    if (DialectDetector.isTypeScript(jsVariable) && owner instanceof JSTypeDeclarationOwner &&
        ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
      addType(((JSTypeDeclarationOwner)owner).getJSType(), owner);
    }
    else if (initializer != null) {
      // A loose initializer lowers strictness with no matching finish; the caller restores
      // strictness afterwards.
      if (jsVariable instanceof JSVariable && !JSVariableBaseImpl.isStrictVariableInitializer((JSVariable)jsVariable)) {
        myContext.startEvaluationWithStrictness(false);
      }
      addTypeFromInitializer(initializer);
    }
    else if (variableType == null && jsVariable instanceof JSVariable && isForStatementDeclaration((JSVariable)jsVariable)) {

      final PsiElement forOf = JSResolveUtil.findParent(jsVariable);
      variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
    }
    return variableType;
  }

  @Nullable
  private JSType processParameterType(@NotNull JSParameter jsVariable, JSType variableType) {
    // An untyped parameter takes its type from context, e.g. the callback signature expected where
    // the function is passed.
    if (variableType == null && isAstAccessAllowed(jsVariable)) {
      variableType = JSContextTypeEvaluator.getParameterType(jsVariable, myContext, getContextualExpectedTypeKind());
    }

    // A rest parameter becomes an array of its element type, e.g. `...args` typed string gives
    // string[]. An existing rest type is unwrapped to its iterable type.
    if (jsVariable.isRest()) {
      if (!(variableType instanceof JSRestTypeImpl)) {
        // The array keeps the element type's source when it has an element, otherwise the
        // parameter's own, strict if declared explicitly.
        JSTypeSource source = variableType != null && variableType.getSourceElement() != null
                              ? variableType.getSource()
                              : JSTypeSourceFactory.createTypeSource(jsVariable, jsVariable.getTypeDecorator().isExplicitlyDeclared());
        variableType = new JSArrayTypeImpl(variableType, source);
      }
      else {
        variableType = ((JSRestTypeImpl)variableType).getIterableType();
      }
    }
    return substituteThisType(variableType, jsVariable);
  }

  private static boolean isAcceptableInitializerType(@Nullable final JSType variableType) {
    // Null is never acceptable. Any non-code-based type is, and so are the four listed code-based
    // kinds.
    return variableType != null &&
           (!(variableType instanceof JSCodeBasedType) || variableType instanceof JSRequireCallExpressionType ||
            variableType instanceof JSStubBasedExpressionType ||
            variableType instanceof JSApplyIndexedAccessType ||
            variableType instanceof JSReferenceType);
  }

  @Nullable
  protected JSInitializerOwner pushDestructuringContext(@NotNull JSFieldVariable jsVariable) {
    JSInitializerOwner result = null;
    // In TypeScript a typed destructuring parent is searched with a scratch context, so its path
    // elements can be compared with the real stack before being pushed.
    if (DialectDetector.isTypeScript(jsVariable)) {
      JSEvaluateContext context = new JSEvaluateContext(myContext.targetFile);
      JSInitializerOwner initiatorWithTypeDeclaration =
        JSDestructuringUtil.findDestructuringParent(jsVariable, context, WITH_TYPE_DECLARATION_PREDICATE);
      if (WITH_TYPE_DECLARATION_PREDICATE.test(initiatorWithTypeDeclaration)) {
        result = initiatorWithTypeDeclaration;
        // Candidates are pushed until one matches the current top by the same property or array
        // element, since the part from there on is already on the stack.
        Iterator<JSApplyContextElement> iterator = context.getJSElementsToApply().descendingIterator();
        while (iterator.hasNext()) {
          JSApplyContextElement candidate = iterator.next();
          JSApplyContextElement currentContextElement = myContext.peekJSElementToApply();
          if ((currentContextElement instanceof JSApplyDestructuringPropertyElement &&
              candidate instanceof JSApplyDestructuringPropertyElement &&
              ((JSApplyDestructuringPropertyElement)currentContextElement).getProperty() ==
              ((JSApplyDestructuringPropertyElement)candidate).getProperty()) ||
              currentContextElement instanceof JSApplyIndexedAccessToDestructuringElement &&
              candidate instanceof JSApplyIndexedAccessToDestructuringElement &&
              ((JSApplyIndexedAccessToDestructuringElement)currentContextElement).getArrayElement() ==
              ((JSApplyIndexedAccessToDestructuringElement)candidate).getArrayElement()) {
            break;
          }
          myContext.pushJSElementToApply(candidate);
        }
      }
    }
    // Without a typed TypeScript parent, the nearest parent with its own initializer is used,
    // pushing onto the real context.
    return result != null
           ? result
           : JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, JSInitializerOwner::hasOwnInitializer);
  }

  private static boolean isForStatementDeclaration(@NotNull final JSVariable jsVariable) {
    final PsiElement forOfCandidate = JSResolveUtil.findParent(jsVariable);
    // True only when the variable is inside the loop's declaration part, not its body.
    return forOfCandidate instanceof JSForInStatement &&
           PsiTreeUtil.isAncestor(((JSForInStatement)forOfCandidate).getVarDeclaration(), jsVariable, true);
  }

  protected void restoreEvaluationContextApplingElementsSize(final int elementsSize) {
    // Pops only; a stack already smaller than elementsSize is left as it is.
    while (myContext.getJSElementsToApply().size() > elementsSize) {
      myContext.popJSElementToApply();
    }
  }

  public static @Nullable JSType getTypeFromTypeGuard(
    @NotNull final PsiElement namedElement,
    @Nullable final JSReferenceExpression expression,
    @Nullable final JSType preprocessedType,
    @Nullable PsiElement resolvedElement
  ) {
    // The dialect's helper decides, so each language can apply its own guards.
    return JSDialectSpecificHandlersFactory.forElement(namedElement).getTypeEvaluationHelper().getTypeFromTypeGuard(namedElement, expression, preprocessedType, resolvedElement);
  }

  private void addTypeFromInitializer(@Nullable final JSExpression initializer) {
    if (initializer == null) return;
    if (DialectDetector.isTypeScript(initializer)) {
      // In TypeScript the initializer's computed type is treated as explicit.
      JSType expressionType = getExpressionTypeInContext(initializer);
      if (expressionType != null) addType(expressionType, EXPLICIT_TYPE_MARKER_ELEMENT);
    } else {
      // an empty object literal initializer is evaluated non-strictly
      boolean initializerExpressionType = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(initializer));
      // JavaScript initializers go through the element cache, with strictness restored right
      // after.
      evaluateTypesFromCache(initializer);
      myContext.finishEvaluationWithStrictness(initializerExpressionType);
    }
  }

  public static boolean isEmptyJSObjectLiteral(@NotNull final JSExpression initializer) {
    // Only a JavaScript `{}` with no properties counts.
    return DialectDetector.isJavaScript(initializer) &&
           initializer instanceof JSObjectLiteralExpression &&
           ((JSObjectLiteralExpression)initializer).isEmpty();
  }

  private void evaluateDestructuringContainer(@NotNull JSDestructuringContainer destructuringContainer) {
    // The owner search accepts an initializer, a usable type declaration, a loop variable or a
    // parameter; with none found nothing is added.
    JSInitializerOwner owner =
      JSDestructuringUtil.findDestructuringParent(destructuringContainer, myContext, e -> e.hasOwnInitializer() ||
                                                                                          isApplicableTypeDeclaration(e) ||
                                                                                          e instanceof JSParameterListElement);
    if (owner == null) {
      return;
    }
    // Loop destructuring is handled on its own and ends the work.
    if (evaluateDestructuringInLoop(owner)) return;
    if (WITH_TYPE_DECLARATION_PREDICATE.test(owner)) {
      addType(((JSTypeDeclarationOwner)owner).getJSType(), owner);
    }
    if (owner.hasOwnInitializer()) {
      // The initializer is evaluated strictly only when the declared type is itself a
      // destructuring type.
      final boolean wasStrict = myContext.startEvaluationWithStrictness(
        owner instanceof JSTypeDeclarationOwner &&
        ((JSTypeDeclarationOwner)owner).getJSType() instanceof JSDestructuringTypeImpl);
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(owner.getContainingFile(), owner::getInitializer));
      myContext.finishEvaluationWithStrictness(wasStrict);
    }
    // Parameters take a framework handler's type if one claims them, otherwise the expected
    // parameter type from context.
    if (owner instanceof JSParameterListElement) {
      for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
        if (handler.addTypeFromResolveResult(this, myContext, owner)) {
          return;
        }
      }
      addType(JSContextTypeEvaluator.getParameterType((JSParameterListElement)owner, myContext, JSExpectedTypeKind.EXPECTED), owner);
    }
  }

  private boolean evaluateDestructuringInLoop(JSInitializerOwner owner) {
    final PsiElement parent = owner.getParent();
    if (!(parent instanceof JSVarStatement)) return false;
    final PsiElement anchor = parent.getParent();
    // E.g. `for (const {a} of items)` gives the iterable component of items' lazy type; property a
    // is applied by the caller's stack.
    if (anchor instanceof JSForInStatement && ((JSForInStatement)anchor).isForEach()) {
      JSExpression expression = ((JSForInStatement)anchor).getCollectionExpression();
      if (expression == null) return false;
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(owner, true);
      addType(new JSIterableComponentTypeImpl(new JSPsiBasedTypeOfType(expression, false), typeSource), owner);
      return true;
    }
    return false;
  }

  private static boolean isApplicableTypeDeclaration(JSInitializerOwner e) {
    if (!(e instanceof JSTypeDeclarationOwner)) return false;
    // Also true for declarations of a for-each loop, whose type comes from the collection.
    if (((JSTypeDeclarationOwner)e).getTypeElement() != null) return true;
    final PsiElement anchor = e.getParent();
    if (!(anchor instanceof JSVarStatement)) return false;
    final PsiElement parent = anchor.getParent();
    return parent instanceof JSForInStatement && ((JSForInStatement)parent).isForEach();
  }

  protected JSType substituteThisType(@Nullable JSType type, @NotNull JSFieldVariable jsVariable) {
    // Returns the type unchanged here; subclasses may replace a `this` type.
    return type;
  }

  protected boolean addTypeFromAmdModuleReference(@NotNull final JSParameter parameter) {
    boolean result = false;
    // Reading the require arguments needs the AST; the guard is on the context's flag alone.
    if (!myContext.isAstAccessAllowed()) {
      return false;
    }
    final JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      // Of all files the literal refers to, only the highest-priority modules are used.
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);

      for (PsiElement resolve : modules) {
        result |= addTypeFromAmdModule(amdModuleReference, resolve);
      }
    }
    return result;
  }

  private boolean addTypeFromAmdModule(@NotNull JSLiteralExpression amdModuleReference, @NotNull PsiElement resolve) {
    boolean result = false;

    JSFunctionExpression moduleInitializer = null;
    // A file with a default AMD module uses its factory function; otherwise the file is handled as
    // a plain module. Either way it counts as found.
    if (resolve instanceof JSFile) {
      final JSFunctionExpression amdModule = JSAmdModulesIndex.findDefaultAmdModule((JSFile)resolve);
      if (amdModule != null) {
        moduleInitializer = amdModule;
      }
      else {
        addTypeFromExternalModuleReferenceResolveResult(resolve, true);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      // A resolved factory function also gives a static type named after the normalized module
      // name.
      moduleInitializer = (JSFunctionExpression)resolve;
      final JSType typeFromRequire =
        JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(amdModuleReference),
                                      JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);

      addType(typeFromRequire, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }

    if (moduleInitializer != null) {
      final JSFunctionExpression finalModuleInitializer = moduleInitializer;
      // The factory is evaluated as if called, giving its return value, and its `exports`
      // namespace is added too.
      myContext.processWithJSElementToApply(JSApplyCallElement.fromContextStubSafe(moduleInitializer), () -> {
        addTypeFromResolveResult(finalModuleInitializer);
      });

      final JSNamespace typeFromExports =
        JSNamedTypeFactory
          .createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, moduleInitializer,
                           true, false, true);
      addType(typeFromExports, moduleInitializer);
    }
    return result;
  }

  @Contract("null->false")
  protected boolean useVariableType(final JSType variableType) {
    // Subclasses may refuse a declared type so the initializer is used instead.
    return variableType != null;
  }

  public boolean isFromCurrentFile(@NotNull final PsiElement element) {
    // Without a processed reference the target file is compared, and original files are used so
    // copies of a file, such as completion copies, count as the same file.
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) {
      context = myContext.targetFile;
    }
    if (context == null) return false;
    final PsiFile contextOriginalFile = context.getContainingFile().getOriginalFile();
    final PsiFile elementFile = element.getContainingFile();
    if (elementFile == null) return false;
    return contextOriginalFile.isEquivalentTo(elementFile.getOriginalFile());
  }

  public void evaluateTypes(final @Nullable JSExpression expression) {
    if (expression == null) return;

    // Without AST access, stub-backed expressions take the stub-safe path; others continue below.
    if (!isAstAccessAllowed(expression)) {
      if (expression instanceof StubBasedPsiElementBase && ((StubBasedPsiElementBase)expression).getStub() != null) {
        doEvaluateTypesStubSafely(expression);
        return;
      }
    }

    // With no context elements pending, the cache is used, even for other files as long as the
    // context allows AST access.
    if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      evaluateTypesFromCache(expression);
      return;
    }

    // Otherwise the expression is evaluated directly, keyed so that re-entering it here is
    // skipped.
    processItem(expression, () -> doEvaluateTypes(expression));
  }

  private void evaluateTypesFromCache(final @NotNull PsiElement expression) {
    // Replays each cached result element; no result adds nothing.
    final JSTypeEvaluationResult fromCache = getTypeEvaluationResultInContext(expression);
    if (fromCache != null) {
      for (final JSTypeEvaluationResult.JSTypeEvaluationResultElement value : fromCache.getResults()) {
        addTypeEvaluationResultElement(value);
      }
    }
  }

  private void doEvaluateTypesStubSafely(final JSExpression expression) {
    // Only functions, calls, class expressions and object literals can be evaluated from stubs;
    // other expressions add nothing.
    if (expression instanceof JSFunction) {
      processFunction((JSFunction)expression);
    }
    else if (expression instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)expression);
    }
    else if (expression instanceof JSClassExpression) {
      addTypeFromClassExpression((JSClassExpression)expression);

    }
    else if (expression instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expression, false);
    }
  }

  /**
   * Adds nothing in this class; it is public and not final, so subclasses may override it.
   */
  public void addTypeFromClassExpression(final JSClassExpression classExpression) {
  }

  protected void processInstanceContextForClass(@NotNull final JSClass jsClass) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    // Callers must only use this with an instance context element on top.
    assert (peek instanceof JSApplyInstanceContextElement);

    addTypeFromClassCandidate(jsClass);
  }

  protected void addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    // Order matters: merged and implicit elements go before properties and classes because they
    // may also match later branches.
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement)resolveResult);
    } else if (resolveResult instanceof JSImplicitElement) {
      JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      addTypeFromImplicitElementResolveResult(implicitElement);
    } else if (resolveResult instanceof JSProperty) {
      addTypeFromProperty((JSProperty)resolveResult);
    } else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      processInstanceContextForClass((JSClass)resolveResult);
    } else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
    } else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
               resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
    } else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    } else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;

      PsiElement resolveResultParent;
      // A for-in or for-of variable that is a definition expression is typed from the loop;
      // otherwise its own type and initializer are used.
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        parameterType = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }

      if (parameterType == null) addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
    } else if (!addTypeFromDialectSpecificElements(resolveResult)) {
      if (resolveResult instanceof JSFunction) {
        processFunction((JSFunction)resolveResult);
      } else if (resolveResult instanceof JSNamedElement) {
        // Other named elements give a non-strict static type by qualified name, or by simple name
        // when none.
        String name = getElementQName((JSNamedElement)resolveResult);
        if (name != null) {
          JSType jsType = JSNamedTypeFactory.createType(
            name,
            JSTypeSourceFactory.createTypeSource(resolveResult, false),
            JSContext.STATIC
          );
          addType(jsType, resolveResult);
        }
      } else if (resolveResult instanceof JSLiteralExpression) {
        addTypeFromLiteralExpression((JSExpression)resolveResult);
      } else if (resolveResult instanceof JsonElement) {
        applyContextAndProcessResolvedElement(resolveResult);
      } else if (resolveResult instanceof JSFile) {
        addTypeFromExternalModuleReferenceResolveResult(resolveResult);
      }
    }
  }

  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
    // Local implicit elements carry their own type, with their parent as source, and add no
    // namespace.
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      PsiElement owner = resolveResult.getParent();
      JSType jsType = ((JSTypeOwner)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }

    // A type string is parsed as a strict type; the namespace is then only additional.
    String typeString = resolveResult.getTypeString();
    if (typeString != null) {
      JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }
    JSNamespace namespace = JSNamedTypeFactory.createNamespace(
      JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult),
      JSContext.STATIC,
      resolveResult,
      resolveResult.isNamespaceExplicitlyDeclared()
    );
    // Without a type string, a namespace-providing element kind uses the namespace as its type.
    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      addType(namespace, resolveResult);
    } else {
      addNamespace(namespace, resolveResult);
    }
  }

  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    PsiElement explicitElement = resolveResult.getExplicitElement();
    JSType jsType = resolveResult.getJSType();
    // Optional merged members also allow undefined.
    if (resolveResult.isOptional() && jsType != null) {
      jsType = TypeScriptTypeGuard.wrapWithUndefined(jsType, jsType.getSource());
    }
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // For a `new`, only a real new expression counts as a call.
    boolean inCall = (elementToApply instanceof JSApplyCallElement || elementToApply instanceof JSApplyInstanceContextElement &&
                                                                     ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null);
    if (inCall && explicitElement instanceof JSFunction) {
      JSExpression methodExpression =
        elementToApply instanceof JSApplyCallElement
        ? ((JSApplyCallElement)elementToApply).getMethodExpression()
        : ((JSApplyInstanceContextElement)elementToApply).getNewExpression();
      jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    // The source is the explicit element's parent, or null.
    PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  private void addTypeFromProperty(@NotNull JSProperty property) {
    boolean skipEvaluatingProps = false;
    boolean hasType = false;
    // A declared type is added first; one that forbids new properties stops all further work.
    JSType jsType = property.getJSType();
    if (jsType != null) {
      addType(jsType, property);
      hasType = true;

      skipEvaluatingProps = !JSTypeUtils.isNewPropertiesDefinitionAllowed(jsType, false);
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      boolean providesNamespace = (functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty()) ||
                                  objectLiteralExpression != null;
      final boolean isTypeScript = DialectDetector.isTypeScript(property);
      // Outside TypeScript, a property holding a plain function or an object literal provides a
      // namespace, strict when its doc comment marks a class.
      if (!isTypeScript && providesNamespace) {
        JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);
        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, docComment != null && docComment.isClassExplicitly());
        if (type != null) addNamespace(type, property);
      }
      if (!hasType) {
        if (functionInitializer == null && objectLiteralExpression == null) {
          JSExpression value;
          // With no type, a plain value is only evaluated in the current file, so other files'
          // property values are never parsed.
          if (isFromCurrentFile(property) && (value = property.getValue()) != null) evaluateTypes(value);
        } else if (functionInitializer != null) {
          processFunction(functionInitializer);
        } else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
        }
      }
    }
  }

  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element, boolean isStrict) {
    // Local when a lexical scope exists, e.g. a variable inside a function.
    boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(element);
    return JSNamedTypeFactory.createNamespace(qualifiedName, JSContext.STATIC, element, isStrict, true, isLocal);
  }

  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
  }

  @Nullable
  private JSType addLoopVariable(@Nullable JSReferenceExpression expression, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    if (forInStatement == null) return null;
    // For each loops add every component type of the collection and return the first; for-in loops
    // give a key string type.
    if (forInStatement.isForEach()) {
      List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());
      for (JSType type: types) {
        addType(type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    } else {
      JSType parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true), JSTypeContext.INSTANCE);
      addType(parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);
    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    // Every type is added, but only a single-type result is returned; none or several give null.
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier,
                                                             @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();

    // The collection's result is collapsed into one type for the fallbacks, while its separate
    // sources are walked below.
    JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();
    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    final JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
    result.applyToProcessor(processor);
    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(processor.getType());
    int index = -1;
    JSExpression indexExpression = null;
    // A numeric literal index in 0..Integer.MAX_VALUE selects one element. Anything else, such as
    // `a[-1]` or `a[i]`, leaves index at -1.
    if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
      if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
        Object value = ((JSLiteralExpression)indexExpression).getValue();
        assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();
        if (value instanceof Long && ((Long)value) >= 0 && ((Long)value) <= Integer.MAX_VALUE) {
          index = Math.toIntExact(((Long)value));
        } else if (value instanceof BigInteger && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0
                   && ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
          index = ((BigInteger)value).intValueExact();
        }
      }
    }
    boolean processed = false;
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      PsiElement source = element.getSource();
      if (source instanceof JsonFile) {
        JsonFile jsonFile = (JsonFile)source;
        // A JSON file stands for its top-level value.
        source = AstLoadingFilter.forceAllowTreeLoading(jsonFile, jsonFile::getTopLevelValue);
      }
      if (source instanceof JSArrayLiteralExpression) {
        JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
        // An in-range index picks that element, e.g. `[1, "a"][1]` gives "a". Otherwise all
        // object-literal elements are used.
        if (index >= 0 && index < expressions.length) {
          addTypeFromElementResolveResult(expressions[index]);
          processed = true;
        }
        else {
          for (JSExpression expr : expressions) {
            if (expr instanceof JSObjectLiteralExpression) {
              addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)expr, false);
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
      else if (source instanceof JsonObject && indexExpression instanceof JSLiteralExpression) {
        String propertyName = ((JSLiteralExpression)indexExpression).getValueAsPropertyName();
        if (propertyName != null) {
          JsonProperty property = ((JsonObject)source).findProperty(propertyName);
          if (property != null) {
            applyContextAndProcessResolvedElement(property);
            processed = true;
          }
        }
      }
    }
    // Only when no source matched is the tuple element at index used; otherwise the general
    // component type follows.
    if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
      return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
    }
    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);
    for (JSType jsType : types) {
      // Nothing is added when the input type is null, though any is still returned.
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    // An empty result becomes any, so indexing always yields some type.
    return result.isEmpty() ? new SmartList<>(JSAnyType.get(rawqualifier, false)) : result;
  }

  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) {
      return ContainerUtil.emptyList();
    }
    // Union members are split recursively, e.g. string[] | number[] gives string and number.
    if (type instanceof JSUnionType) {
      ArrayList<JSType> result = new ArrayList<>();
      for (JSType typeOption : ((JSUnionType)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    else {
      JSTypeSource prevSource = type.getSource();
      type = JSTypeUtils.getIndexableComponentType(type);
      if (type == null) {
        return ContainerUtil.emptyList();
      }
      // The component stays strict only if both it and its container are strict.
      type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
      return Collections.singletonList(type);
    }
  }


  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawQualifier) {
    JSType type = getTypeFromConstant(rawQualifier);
    if (type != null) {
      addType(type, rawQualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawQualifier);
    }
  }

  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSEmptyExpression) {
      // An empty expression gives undefined.
      return createConstantNamedType("undefined", rawqualifier);
    }

    String type = detectTypeByExpression(rawqualifier);

    // In ActionScript null is any, and integer-looking numbers are int, e.g. `5` is int while
    // `5.0` is Number.
    if (type == "null" && DialectDetector.isActionScript(rawqualifier)) {
      return JSAnyType.get(rawqualifier, false);
    }
    else if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      String text = getConstantLiteralText(rawqualifier);
      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      }
      else {
        return createConstantNamedType(type, rawqualifier);
      }
    }
    else if (type == "number" && isBigIntLiteral(rawqualifier)) {
      type = "bigint";
    }

    // XML literal types are dropped in TypeScript and JSX.
    if ((type == "XMLList" || type == "XML") &&
        (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier))) {
      type = null;
    }

    // Strings always, and numbers, booleans and bigints in TypeScript, get literal types.
    if (type == "string" ||
        DialectDetector.isTypeScript(rawqualifier) &&
        (type == "number" || type == "boolean" || type == "bigint")) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      // long plain-JS string literals get the general string type instead of a literal type
      if (type == "string" &&
          !DialectDetector.isTypeScript(rawqualifier) &&
          rawqualifier.getTextLength() > 4096
      ) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }
      // E.g. TypeScript `-1` gives text "-1" and the number literal -1; unparsable text falls
      // through to the named type.
      String literalText = getConstantLiteralText(rawqualifier);
      if (type == "string" && literalText != null) {
        return new JSStringLiteralTypeImpl(literalText, true, typeSource);
      }
      if (literalText == null) {
        literalText = "";
      }
      if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }
      if (type == "number" && literalText.length() > 0) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);
        if (literal != null) {
          return new JSBigIntLiteralTypeImpl(literal, true, typeSource, literalText);
        }
      }
    }

    return type != null ? createConstantNamedType(type, rawqualifier) : null;
  }

    private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
        if (rawqualifier == null) {
            $$$reportNull$$$0(118);
        }

        // A leading + or - is unwrapped, so `-10n` is a bigint literal when the dialect supports
        // bigint.
        if (rawqualifier instanceof JSPrefixExpression) {
            IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
            if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
                rawqualifier = ((JSPrefixExpression)rawqualifier).getExpression();
            }
        }

        return rawqualifier instanceof JSLiteralExpression && ((JSLiteralExpression)rawqualifier).isBigInteger() &&
               DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
    }

    @NotNull
    private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
        if (name == null) {
            $$$reportNull$$$0(119);
        }
        if (rawqualifier == null) {
            $$$reportNull$$$0(120);
        }

        // A strict instance type with the expression as source.
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
        if (type == null) {
            $$$reportNull$$$0(121);
        }
        return type;
    }

    @Nullable
    private static String detectTypeByExpression(@NotNull final JSExpression rawqualifier) {
        if (rawqualifier == null) {
            $$$reportNull$$$0(122);
        }

        // A signed literal is always number here; bigint is decided later.
        if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
            return "number";
        }
        else if (rawqualifier instanceof JSLiteralExpression) {
            final JSLiteralExpressionKind kind = ((JSLiteralExpression)rawqualifier).getExpressionKind(false);

            switch (kind) {
                case QUOTED:
                case TEMPLATE_NO_ARGS:
                case TEMPLATE_WITH_ARGS:
                    return "string";
                case REGEXP:
                    return "RegExp";
                case TRUE:
                case FALSE:
                    return "boolean";
                case NULL:
                    return "null";
                default:
                    if (kind.isNumeric()) {
                        return "number";
                    }
                    else if (kind != JSLiteralExpressionKind.XML) {
                        return null;
                    } // XML
            }
        }

        // Otherwise the first child token decides: XML tags, XML lists, or undefined outside
        // ActionScript.
        final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
        final IElementType constantType = childNode != null ? childNode.getElementType() : null;
        return constantType == JSTokenTypes.XML_START_TAG_START
               ? "XML"
               : constantType == JSTokenTypes.XML_START_TAG_LIST
                 ? "XMLList"
                 : constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)
                   ? "undefined" : null;
    }

    @Nullable
    private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
        if (jsExpression == null) {
            $$$reportNull$$$0(123);
        }

        String prefix = null;
        // A minus sign is kept as a prefix; a plus sign is dropped, e.g. `+5` gives "5".
        if (jsExpression instanceof JSPrefixExpression) {
            final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
            if (sign == JSTokenTypes.MINUS) {
                prefix = "-";
            }
            jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
        }

        if (jsExpression == null) return null;

        // A literal's string value, when it has one, is returned as it is, without the prefix.
        if (jsExpression instanceof JSLiteralExpression) {
            final String value = ((JSLiteralExpression)jsExpression).getStringValue();
            if (value != null) {
                return value;
            }
        }
        // Templates with arguments have no constant text.
        if (jsExpression instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)jsExpression).getArguments().length > 0) {
            return null;
        }

        // Otherwise the raw first token's text is used, prefixed, e.g. `-5` gives "-5".
        final ASTNode node = jsExpression.getNode();
        final ASTNode childNode = node.getFirstChildNode(); // raw
        final String text = childNode.getText();
        if (prefix != null && text.length() > 0) {
            return prefix + text;
        }
        return text;
    }

    private boolean addAdditionalTypes(@NotNull JSReferenceExpression localQualifier, @NotNull JSReferenceExpression qualifier) {
        if (localQualifier == null) {
            $$$reportNull$$$0(124);
        }
        if (qualifier == null) {
            $$$reportNull$$$0(125);
        }
        // TypeScript gets no name-based extras.
        if (DialectDetector.isTypeScript(localQualifier)) return false;

        boolean hasSomeType = false;
        // A pending call element is removed, so `$(...)` yields the jQuery type itself rather than
        // applying the call to it.
        if (myContext.peekJSElementToApply() instanceof JSApplyCallElement) {
            Ref<Boolean> result = Ref.create(false);
            myContext.processWithoutTopJSElementToApply(() -> {
                boolean value = addAdditionalTypes(qualifier, localQualifier, qualifier);
                result.set(value);
            });
            hasSomeType = result.get();
        }
        else {
            hasSomeType = addAdditionalTypes(qualifier, localQualifier, qualifier);
        }

        // `getComponentById("id")` may add a type from the enclosing XML markup.
        if ("getComponentById".equals(qualifier.getReferenceName())) {
            hasSomeType |= tryAddBindowsType(qualifier);
        }

        return hasSomeType;
    }

    private boolean addAdditionalTypes(@NotNull PsiElement context, @NotNull JSReferenceItem localQualifier,
                                       @NotNull JSReferenceItem qualifier) {
        if (context == null) {
            $$$reportNull$$$0(126);
        }
        if (localQualifier == null) {
            $$$reportNull$$$0(127);
        }
        if (qualifier == null) {
            $$$reportNull$$$0(128);
        }
        if (DialectDetector.isTypeScript(context)) return false;

        boolean hasSomeType = false;

        // A chain head named `$`, `jQuery` or `jQuery.$` adds the jQuery type.
        if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
            JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
            JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")) {
            addJQueryType(context);
            hasSomeType = true;
        }

        // A qualifier that is itself `$` or `jQuery` also adds HTMLElement.
        if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") ||
            JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {

            JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(context, false);
            addType(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN), context);
            hasSomeType = true;
        }

        return hasSomeType;
    }

    private void addJQueryType(@NotNull PsiElement source) {
        if (source == null) {
            $$$reportNull$$$0(129);
        }

        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
        // Added unguarded, non-strict.
        addType(JSNamedTypeFactory.createType("jQuery", typeSource, JSContext.UNKNOWN), source, true);
    }

    private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
        final PsiElement parent = qualifier.getParent();
        if (!(parent instanceof JSCallExpression)) {
            return false;
        }

        final JSArgumentList argumentList = ((JSCallExpression)parent).getArgumentList();
        if (argumentList == null) return false;

        final JSExpression[] expressions = argumentList.getArguments();
        // Needs a literal first argument, used unquoted as the id.
        if (expressions.length == 0 || (!(expressions[0] instanceof JSLiteralExpression))) return false;

        final String val = StringUtil.unquoteString(expressions[0].getText());
        // Only code injected into an XML file that JSTagContextBuilder.isBindowsXml accepts
        // qualifies.
        final PsiElement context = qualifier.getContainingFile().getContext();
        if (context == null) return false;

        final PsiFile file = context.getContainingFile();
        if (!JSTagContextBuilder.isBindowsXml(file)) return false;

        final JSIndexContent indexContent = JSIndexContent.get(file);
        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = indexContent.getImplicitElements().get(val);

        if (proxies == null) return false;

        // The first implicit element inside a tag wins. Its type, named by the tag, goes straight
        // to the processor with no context applied.
        for (final JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
            PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(file).getElementAtOffset();

            if (elementAtOffset != null) {
                XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
                if (tag != null) {
                    final JSType type =
                        JSNamedTypeFactory.createType(JSTagContextBuilder.getTypeName(tag),
                                                      JSTypeSourceFactory.createTypeSource(elementAtOffset, false), JSContext.UNKNOWN);
                    myTypeProcessor.process(type, myContext, elementAtOffset);
                    return true;
                }
            }
        }

        return false;
    }

    @Nullable
    private static String getElementQName(final JSNamedElement psiElement) {
        String name = null;
        // The qualified name is preferred, then the simple name.
        if (psiElement instanceof JSQualifiedNamedElement) {
            name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
        }
        if (name == null) {
            name = psiElement.getName();
        }
        return name;
    }

    protected void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
        final JSApplyContextElement peek = myContext.peekJSElementToApply();
        // A pending property element is consumed here. A rest element such as `{...r}` takes the
        // record with the rest applied; otherwise the named property alone is evaluated.
        if (peek instanceof JSApplyPropertyElement) {
            myContext.processWithoutTopJSElementToApply(() -> {
                if (peek instanceof JSApplyDestructuringPropertyElement &&
                    ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
                    final JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
                    JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> addType(newType,
                                                                                                                                 newElement));
                }
                else {
                    final JSProperty property = expression.findProperty(((JSApplyPropertyElement)peek).getName());
                    if (property != null) {
                        addTypeFromProperty(property);
                    }
                }
            });
        }
        else {
            // Without one, the whole literal's record type is added.
            final JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
            addType(recordType, expression);
        }
    }

    @NotNull
    protected JSType getObjectLiteralType(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
        // ActionScript literals are plain Object.
        if (DialectDetector.isActionScript(expression)) {
            return new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
        }

        if (DialectDetector.isTypeScript(expression)) {
            evaluatePropertyTypes = true;
        }

        JSElement[] properties = expression.getPropertiesIncludingSpreads();

        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, true);
        Map<String, JSRecordType.PropertySignature> propertyMembers = new HashMap<>();
        ArrayList<JSRecordType.TypeMember> nonPropertyMembers = new ArrayList<>();

        List<JSType> syntheticStringIndexerTypes = new SmartList<>();
        List<JSType> syntheticNumericIndexerTypes = new SmartList<>();

        List<JSType> unexpandedTypes = new ArrayList<>();

        boolean hasComputedProps = false;

        for (JSElement property : properties) {
            if (property instanceof JSProperty) {
                JSRecordType.PropertySignature member =
                    getTypeMemberFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
                if (member != null && member.hasValidName()) {
                    // A later property with the same name replaces an earlier one, e.g. `{a: 1, a:
                    // "x"}` keeps the second.
                    propertyMembers.put(member.getMemberName(), member);
                }

                boolean hasComputedName = false;
                if (property instanceof JSComputedPropertyNameOwner) {
                    // handle computed props
                    ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
                    if (computedPropertyName != null) {
                        hasComputedName = true;
                        hasComputedProps = true;
                        if (evaluatePropertyTypes) {
                            JSExpression jsExpression = computedPropertyName.getExpression();
                            JSType propNameType = getExpressionTypeInContext(jsExpression);
                            JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);

                            // A string computed key adds the value's widened type to the string
                            // indexer; a number key adds it to both indexers.
                            if (propNameValuableType instanceof JSStringType) {
                                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
                            }

                            if (propNameValuableType instanceof JSNumberType) {
                                JSType widenedPropertyType = getWidenedPropertyType((JSProperty)property);
                                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
                            }
                        }
                    }
                }

                // Plain properties also feed the string indexer, which is only built when some
                // computed property exists. E.g. `{a: 1, [k]: "s"}` with k a string gives an
                // indexer of number | string.
                if (!hasComputedName) {
                    ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
                }
            }
            else if (property instanceof JSSpreadExpression) {
                JSType spreadType = JSTypeUtils.getValuableType(((JSSpreadExpression)property).getInnerExpressionType());

                if (spreadType != null) {
                    if (spreadType instanceof JSAnyType) {
                        JSTypeSource source = spreadType.getSource();

                        // The existing comment covers TypeScript; a JavaScript any spread gives a
                        // record with a string index of any.
                        if (spreadType.isTypeScript()) {
                            // a TypeScript 'any' spread makes the whole literal 'any'
                            return spreadType;
                        }

                        PsiElement sourceElement = spreadType.getSourceElement();
                        if (sourceElement == null) {
                            sourceElement = property;
                        }

                        return new JSRecordTypeImpl(source, Collections.singletonList(new JSRecordTypeImpl.IndexSignatureImpl(
                            new JSStringType(true, source, JSTypeContext.INSTANCE),
                            spreadType, JSRecordMemberSourceFactory.createSource(sourceElement), false)));
                    }

                    // Expandable spreads are merged member by member: private `#x` members are
                    // skipped, and so are enum index signatures.
                    if (!JSTypeUtils.hasForeignGenericParameter(spreadType) &&
                        !(spreadType instanceof JSEvaluableOnlyType && spreadType.isJavaScript())) {
                        JSRecordType spreadRecord = spreadType.asRecordType();
                        for (JSRecordType.TypeMember member : spreadRecord.getTypeMembers()) {
                            if (member instanceof JSRecordType.PropertySignature) {
                                if (member instanceof PsiElement && JSUtils.isPrivateSharpItem((PsiElement)member)) {
                                    continue;
                                }
                                propertyMembers.put(((JSRecordType.PropertySignature)member).getMemberName(),
                                                    mergeIfOptional(typeSource, propertyMembers, (JSRecordType.PropertySignature)member));
                            }
                            else {
                                if (spreadType.getSourceElement() instanceof TypeScriptEnum && member instanceof JSRecordType.IndexSignature) {
                                    continue;
                                }
                                addMember(nonPropertyMembers, member);
                            }
                        }
                    }
                    else {
                        // Other spreads are kept whole and intersected below.
                        unexpandedTypes.add(spreadType);
                    }
                }
            }
        }

        if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
            addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(
                new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
                JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(typeSource, syntheticStringIndexerTypes)),
                (PsiElement)null, true));
        }

        if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
            addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(
                new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
                JSCompositeTypeImpl.optimizeTypeIfComposite(JSCompositeTypeFactory.createUnionType(typeSource, syntheticNumericIndexerTypes)),
                (PsiElement)null, true));
        }


        JSFreshObjectLiteralTypeImpl literalType = new JSFreshObjectLiteralTypeImpl(typeSource,
                                                                                     ContainerUtil.concat(nonPropertyMembers,
                                                                                                          new ArrayList(propertyMembers.values())));
        // Without kept spreads the fresh literal is returned; otherwise it joins the intersection
        // only if it has members.
        if (unexpandedTypes.size() == 0) {
            return literalType;
        }

        if (literalType.hasMembers()) {
            unexpandedTypes.add(literalType);
        }

        JSType type = JSCompositeTypeFactory.createIntersectionType(unexpandedTypes, typeSource, true);
        if (type == null) {
            $$$reportNull$$$0(132);
        }
        return type;
    }

    @NotNull
    private static JSRecordType.PropertySignature mergeIfOptional(@NotNull JSTypeSource typeSource,
                                                                  @NotNull Map<String, JSRecordType.PropertySignature> propertyMembers,
                                                                  @NotNull JSRecordType.PropertySignature member) {
        if (typeSource == null) $$$reportNull$$$0(133);
        if (propertyMembers == null) $$$reportNull$$$0(134);
        if (member == null) $$$reportNull$$$0(135);

        String memberName = member.getMemberName();
        // An optional spread member merges with an existing one, e.g. `{a: 1, ...{a?: string}}`
        // gives a: number | string. It stays optional only if both are, and is const if either is.
        if (propertyMembers.containsKey(memberName) && member.isOptional()) {
            JSRecordType.PropertySignature oldMember = propertyMembers.get(memberName);
            member = new JSRecordTypeImpl.PropertySignatureImpl(
                memberName,
                JSCompositeTypeImpl.getCommonType(ObjectUtils.coalesce(oldMember.getJSType(), JSAnyType
                                                      .get(typeSource)),
                                                  ObjectUtils.coalesce(member.getJSType(), JSAnyType.get(typeSource)),
                                                  typeSource, true),
                oldMember.isOptional() && member.isOptional(), oldMember.isConst() || member.isConst());
        }
        if (member == null) $$$reportNull$$$0(136);
        return member;
    }

    private static void addMember(ArrayList<JSRecordType.TypeMember> nonPropertyMembers, JSRecordType.TypeMember member) {
        // A new index signature replaces every one of the same kind; otherwise it is appended.
        boolean memberSet = false;
        if (member instanceof JSRecordType.IndexSignature) {
            for (int i = 0; i < nonPropertyMembers.size(); i++) {
                JSRecordType.TypeMember propertyMember = nonPropertyMembers.get(i);
                if (propertyMember instanceof JSRecordType.IndexSignature &&
                    ((JSRecordType.IndexSignature)propertyMember).getIndexSignatureKind() ==
                    ((JSRecordType.IndexSignature)member).getIndexSignatureKind()) {
                    nonPropertyMembers.set(i, member);
                    memberSet = true;
                }
            }
        }

        if (!memberSet) {
            nonPropertyMembers.add(member);
        }
    }

  @Nullable
  protected JSType getWidenedPropertyType(@NotNull JSProperty property) {
    // E.g. a "x" literal property widens to string.
    return JSTypeUtils.widenLiteralTypes(property.getJSType());
  }

  @Nullable
  private JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull JSProperty property,
                                                                              boolean evaluatePropertyTypes) {
    String name = property.getName();
    // An unnamed computed property uses its bracketless name text.
    if (name == null && property instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets(((JSComputedPropertyNameOwner)property));
    }
    if (name == null && !(property instanceof JSComputedPropertyNameOwner)) return null;

    JSType type;

    // Function properties use their function type; others use the widened declared type, and
    // JavaScript evaluates the value when that type is unacceptable and evaluation is requested.
    if (property instanceof JSFunctionProperty) {
      type = TypeScriptTypeParser.buildFunctionType((JSFunction)property);
    }
    else {
      type = getWidenedPropertyType(property);
      if (!DialectDetector.isTypeScript(property) &&
          (type == null || !isAcceptableInitializerType(type)) &&
          evaluatePropertyTypes) {
        type = getExpressionTypeInContext(property.getValue());
      }
    }
    type = modifyTypeIfAccessor(property, type);
    // Without a name, a computed reference name gives a computed signature; otherwise no member.
    if (name == null) {
      final ES6ComputedName propertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
      final String referenceName = propertyName == null ? null : propertyName.getExpressionAsReferenceName();
      if (referenceName != null) {
        return new JSRecordTypeImpl.ComputedPropertySignatureImpl(referenceName, type, false,
                                                                  property instanceof JSConstStatusOwner &&
                                                                  ((JSConstStatusOwner)property).isConst(),
                                                                  JSRecordMemberSourceFactory.createSource(property));
      }
      else {
        return null;
      }
    }
    return new JSRecordTypeImpl.PropertySignatureImpl(name, type, false,
                                                      property instanceof JSConstStatusOwner &&
                                                      ((JSConstStatusOwner)property).isConst(),
                                                      property
    );
  }

  @Nullable
  private static JSType modifyTypeIfAccessor(@NotNull final JSProperty property, @Nullable final JSType type) {
    final boolean isGetter = property.isGetProperty();
    final boolean isSetter = property.isSetProperty();

    if (!isGetter && !isSetter) {
      return type;
    }

    // Getters give their return type and setters their first parameter; otherwise non-strict any.
    if (type instanceof JSFunctionTypeImpl) {
      if (isGetter) {
        return ((JSFunctionTypeImpl)type).getReturnType();
      }
      final List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
      if (parameters.size() >= 1) {
        return parameters.get(0).getSimpleType();
      }
    }

    return JSAnyType.get(JSTypeSourceFactory.createTypeSource(property, false));
  }

  protected void addTypeFromDefExpr(@NotNull final JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getJSType();

    boolean hasType = false;
    // The existing comment gives the rule; this forces initializer evaluation below.
    if (jsType instanceof JSStubBasedExpressionType) {
      // stub-based expression types are treated as absent
      jsType = null;
    } else if (jsType != null) {
      addType(jsType, psiElement);
      hasType = true;

      // An export namespace aliasing a reference also gets framework alias types.
      if (jsType instanceof JSReferenceType &&
          CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
        final String referencedName = ((JSReferenceType)jsType).getReferenceName();
        final JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.create(referencedName, null);
        final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(psiElement, true);

        for(FrameworkIndexingHandler indexingHandler:FrameworkIndexingHandler.getExtensions(psiElement)) {
          final JSType type = indexingHandler.getExportsInnerAliasType(qualifiedName, typeSource);

          if (type != null) {
            addType(type, psiElement);
          }
        }
      }

      // A strict declared type ends the work.
      if (jsType.isSourceStrict()) return;
    }

    if (!hasType) {
      final JSExpression jsExpression = psiElement.getInitializerOrStub();
      final JSFunctionExpression expressionFun = jsExpression instanceof JSFunctionExpression ? (JSFunctionExpression)jsExpression : null;
      // A function initializer with context elements pending is evaluated as that call.
      if (expressionFun != null && !myContext.isJSElementsToApplyEmpty()) {
        processFunction(expressionFun);
        return;
      }

      // Initializers are only evaluated in strict mode or for export namespaces.
      boolean evaluateInitializer = myContext.isStrict() ||
                                 CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));
      if (evaluateInitializer) {
        if (isAstAccessAllowed(psiElement)) {
          final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
          if (expr != null) {
            evaluateTypes(expr);
          }
        } else if (jsExpression != null) {
          getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(jsExpression));
        }
      }
    }

    boolean explicitType = false;

    // An explicit namespace with a namespace doc tag is a primary type; otherwise it is
    // additional.
    if (psiElement.isNamespaceExplicitlyDeclared()) {
     final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
     explicitType = comment != null && comment.hasNamespaceTag();

      final JSNamespace providedNs = JSNamedTypeFactory.buildProvidedNamespace(psiElement, explicitType);
      if (providedNs != null) {
        if (explicitType) {
          addType(providedNs, EXPLICIT_TYPE_MARKER_ELEMENT);
        }
        else {
          addNamespace(providedNs, psiElement);
        }
      }
    }

    // Unknown only with no type, no explicit namespace, and no `module.exports` assignment target.
    if (jsType == null && !explicitType &&
        !CommonJSUtil.isModuleExportsAssigmentTarget(psiElement)
      ) {
      myTypeProcessor.setUnknownElement(psiElement);
    }
  }

  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    // Contextual mode uses the overload-aware kind.
    final JSExpectedTypeKind result = isContextualOverloadEvaluation() ? JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS : JSExpectedTypeKind.CONTEXTUAL;
    return result;
  }

  private void simpleEvalType(JSExpression rawqualifier, JSExpression lOperand) {
    final JSType evaluatedType = getExpressionTypeInContext(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  public void processItem(@NotNull PsiElement element, @NotNull Runnable runnable) {
    // The runnable's class is part of the key, so different call sites on one element are
    // independent; re-entering the same site is skipped.
    final JSEvaluationKey node = new JSEvaluationKey(element, isContextualOverloadEvaluation(), runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
        runnable.run();
        return null;
    });
  }

  public void processItem(@NotNull JSType type, @NotNull Runnable runnable) {
    // Keyed by resolved type id, so recursive types are visited once per site.
    final JSEvaluationKey node = new JSEvaluationKey(type.getResolvedTypeId(), isContextualOverloadEvaluation(),
                                                     runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
      runnable.run();
      return null;
    });
  }

  public static void processWithEvaluationGuard(@NotNull PsiElement element, @NotNull Computable<?> runnable) {
    // Always non-contextual.
    final JSEvaluationKey node = new JSEvaluationKey(element, false, runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, runnable);
  }

  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    // A pending property element resolves that member inside the element instead.
    if(myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply( peek ->
        applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek)
      );
    }
    else if (resolve instanceof JSFile && myContext.peekJSElementToApply() instanceof JSWrapInPromiseTypeElement) {
      addType(JSModuleTypeImpl.createTypeForFile((JSFile)resolve), resolve);
    }
    else {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  private void applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve, @NotNull JSApplyPropertyElement property) {
    final String name = property.getName();
    JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        // Unnamed elements and same-named ones pass; each runs under its own guard. It returns
        // true to keep collecting.
        if(!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
          processWithEvaluationGuard(element, () -> {
            addTypeFromResolveResult(element);
            return null;
          });
        }
        return true;
      }
    };
    // The processed reference is the resolve place, else the element itself.
    PsiElement place = myContext.getProcessedExpression();

    if (place == null) {
      place = resolve;
    }

    QualifiedItemProcessor.processResolvedElement(resolve, new JSEvaluateContext(myContext.targetFile), processor, place);
  }

  @NotNull
  public static JSEvaluatorComplexityTracker getComplexityTracker() {
    // Outside tests, the per-thread tracker.
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      final JSEvaluatorComplexityTracker result = ourComplexityTracker.get();
      return result;
    }
    final Thread currentThread = Thread.currentThread();
    JSEvaluatorComplexityTracker tracker = ourTestComplexityTracker.get(currentThread);
    if (tracker != null) {
      return tracker;
    }
    // In tests, created per thread with the current limit.
    tracker = new JSEvaluatorComplexityTracker(ourTestMaxComplexity);
    ourTestComplexityTracker.put(currentThread, tracker);
    return tracker;
  }

  public static void setMaxComplexity(final int maxComplexity, @NotNull Disposable testRootDisposable) {
    // The previous limit is restored, and trackers cleared, when the test's disposable is
    // disposed.
    final int defaultMaxComplexity = ourTestMaxComplexity;
    ourTestMaxComplexity = maxComplexity;
    ourTestComplexityTracker.clear();
    Disposer.register(testRootDisposable, new Disposable() {
      @Override
      public void dispose() {
        ourTestMaxComplexity = defaultMaxComplexity;
        ourTestComplexityTracker.clear();
      }
    });
  }

  public boolean isAstAccessAllowed(@NotNull PsiElement context) {
    return isAstAccessAllowed(context, false);
  }

  protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
    // Both the context flag and the same-file check must allow it, unless non-target files are
    // permitted.
    return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
  }

  public void setUnknownElement(@NotNull PsiElement unknownElement) {
    myTypeProcessor.setUnknownElement(unknownElement);
  }

  @NotNull
  public JSEvaluateContext getEvaluateContext() {
    return myContext;
  }

    /**
     * Forwards types and resolved elements to a delegate and remembers whether anything was processed.
     * While {@link #evaluateAdditionalType(Runnable)} runs, plain types are passed on as additional types.
     */
    public static class JSTypeProcessorWrapper
    implements JSTypeProcessor {
        @NotNull
        private final JSTypeProcessor myDelegate;
        /**
         * Set by any type, element or unknown reaching the delegate; processRefExpr resets it per
         * result.
         */
        private boolean myTypeOrElementProcessed;
        /**
         * Set only by primary types; additional types do not set it.
         */
        private boolean myTypeProcessed;
        /**
         * True while evaluateAdditionalType runs, turning process into processAdditionalType.
         */
        private boolean myEvaluatingAdditionalType;

        public JSTypeProcessorWrapper(@NotNull JSTypeProcessor delegate) {
            this.myDelegate = delegate;
        }

        @Override
        public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
            if (this.myEvaluatingAdditionalType) {
                this.myDelegate.processAdditionalType(type, evaluateContext, source);
            } else {
                this.myTypeOrElementProcessed = true;
                this.myTypeProcessed = true;
                this.myDelegate.process(type, evaluateContext, source);
            }
        }

        @Override
        public void processAdditionalType(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
            this.myDelegate.processAdditionalType(type, evaluateContext, source);
        }

        @Override
        public void processResolvedElement(@NotNull PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
            this.myTypeOrElementProcessed = true;
            this.myDelegate.processResolvedElement(element, evaluateContext);
        }

        @Override
        public void setUnknownElement(@NotNull PsiElement element) {
            this.myTypeOrElementProcessed = true;
            this.myDelegate.setUnknownElement(element);
        }

        public void evaluateAdditionalType(@NotNull Runnable runnable) {
            // The old value is saved and restored in finally, so nesting and exceptions are
            // handled.
            boolean wasEvaluatingAdditionalType = this.myEvaluatingAdditionalType;
            this.myEvaluatingAdditionalType = true;
            try {
                runnable.run();
            }
            finally {
                this.myEvaluatingAdditionalType = wasEvaluatingAdditionalType;
            }
        }
    }

    /**
     * Identifies one evaluation by its element or resolved type id, the overload mode and the provider class.
     */
    public static class JSEvaluationKey {
        @NotNull
        private final Object myElement;
        public final boolean myIsContextualOverloadEvaluation;
        public final Class myProviderClass;

        public JSEvaluationKey(@NotNull PsiElement element, boolean isContextualOverloadEvaluation, @NotNull Class providerClass) {
            this.myElement = element;
            this.myIsContextualOverloadEvaluation = isContextualOverloadEvaluation;
            this.myProviderClass = providerClass;
        }

        public JSEvaluationKey(@NotNull JSResolvedTypeId typeId, boolean isContextualOverloadEvaluation, @NotNull Class<?> providerClass) {
            this.myElement = typeId;
            this.myIsContextualOverloadEvaluation = isContextualOverloadEvaluation;
            this.myProviderClass = providerClass;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || this.getClass() != o.getClass()) {
                return false;
            }
            JSEvaluationKey key = (JSEvaluationKey)o;
            // Equal only with the same element or id, mode and provider class.
            return this.myElement.equals(key.myElement) && this.myIsContextualOverloadEvaluation == key.myIsContextualOverloadEvaluation && this.myProviderClass.equals(key.myProviderClass);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.myElement, this.myIsContextualOverloadEvaluation, this.myProviderClass);
        }
    }

  /** Thrown by the null checks of parameters declared not null; the index names the check. */
  private static void $$$reportNull$$$0(int index) {
    throw new IllegalArgumentException(String.format("Argument for @NotNull parameter of %s (check %d) must not be null",
                                                     "com/intellij/lang/javascript/psi/resolve/JSTypeEvaluator", index));
  }
}
