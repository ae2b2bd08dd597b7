/*
 * Works out the type of a JavaScript, TypeScript or ActionScript expression, or of an element a
 * reference resolved to, and reports each type, namespace, resolved element or unknown element it
 * finds to a JSTypeProcessor. The static entry points get an evaluator for the target file's
 * dialect through createEvaluator. doEvaluateTypesImpl then branches on the kind of expression,
 * and resolved declarations are turned into types through addTypeFromResolveResult. All steps
 * share one JSEvaluateContext, which holds a stack of pending apply elements (call, new, property
 * access, await, destructuring) plus a strictness flag. Callers push onto that stack before
 * evaluating a sub-expression, applyContextAndProcess applies it to each type found, and the
 * caller must restore it afterwards. Results per element are cached in PSI user data, and a
 * thread-local complexity tracker and one static recursion guard keyed by JSEvaluationKey limit
 * the work and break cycles.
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
import com.intellij.lang.Language;
import com.intellij.lang.ecmascript6.psi.ES6ComputedName;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportDeclarationPart;
import com.intellij.lang.ecmascript6.psi.ES6ImportExportSpecifier;
import com.intellij.lang.ecmascript6.psi.JSClassExpression;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferenceCache;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSLanguageDialect;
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
import com.intellij.lang.javascript.psi.JSCallItem;
import com.intellij.lang.javascript.psi.JSCommonTypeNames;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSConstStatusOwner;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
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
import com.intellij.lang.javascript.psi.JSSpreadExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeInfoOwner;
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
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessToTypeElement;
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
import com.intellij.lang.javascript.psi.types.JSFunctionReturnWrapperType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIterableComponentTypeImpl;
import com.intellij.lang.javascript.psi.types.JSLiteralTypeImpl;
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
import com.intellij.lang.javascript.psi.types.evaluable.JSApplyNewType;
import com.intellij.lang.javascript.psi.types.evaluable.JSBestChoiceTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.evaluable.JSEvaluableOnlyType;
import com.intellij.lang.javascript.psi.types.evaluable.JSNumericIndexerAccessType;
import com.intellij.lang.javascript.psi.types.evaluable.JSQualifiedReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReferenceType;
import com.intellij.lang.javascript.psi.types.evaluable.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSReturnedExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSStubBasedExpressionType;
import com.intellij.lang.javascript.psi.types.evaluable.JSThisType;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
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

/**
 * Each instance serves one evaluation: it holds one context, one wrapped processor and one helper.
 * The dialect handlers factory creates it, and subclasses change behaviour through the protected
 * hooks such as evaluateDialectSpecificTypes, addTypeFromDialectSpecificElements,
 * addTypeFromClassCandidate and substituteThisType.
 */
public class JSTypeEvaluator {
  // Marks a type as declared explicitly in its element
  protected static final PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;

  /**
   * Used outside unit test mode: each thread gets its own tracker, and with it its own budget of
   * remaining complexity that runTask and runTasks draw on.
   */
  private static final ThreadLocal<JSEvaluatorComplexityTracker> ourComplexityTracker = ThreadLocal.withInitial(JSEvaluatorComplexityTracker::new);
  /**
   * A single guard shared by every evaluator and thread. Its keys combine element, contextual flag
   * and provider class, so the same element evaluated by a different lambda or provider is not
   * treated as recursion.
   */
  private static final JSComplexityAwareRecursionGuard<JSEvaluationKey> ourRecursionGuard = new JSComplexityAwareRecursionGuard<>("js.type.evaluator");
  /**
   * Trackers per thread in unit test mode. setMaxComplexity and its disposer clear this map, so
   * the next tracker a thread asks for picks up the current limit.
   */
  private static final Map<Thread, JSEvaluatorComplexityTracker> ourTestComplexityTracker = new ConcurrentHashMap<>();
  /**
   * Starts at the default budget of a fresh tracker. It is volatile because test setup writes it
   * while other threads may create trackers from it.
   */
  private static volatile int ourTestMaxComplexity = new JSEvaluatorComplexityTracker().getComplexityLeft();

  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  /**
   * Read from the system property idea.javascript.max.modules.to.process, with 10 as the default.
   * processRequireMethodCall gives up on a require call that resolves to more modules than this.
   */
  private static final int MAX_MODULES_TO_EVALUATE = JSUtils.getSystemPropertySafely("idea.javascript.max.modules.to.process", 10);

  /**
   * Contextual and non-contextual results get separate keys, so both results for the same element
   * can sit side by side in its user data without overwriting each other.
   */
  private static final Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> CACHE_KEY_EXPRESSION_TYPE = Key.create("js.evaluator.expression.type");
  private static final Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE = Key.create("js.contextual.evaluator.expression.type");
  /**
   * Provider for the non-contextual cache. It runs a fresh evaluator against the element's own
   * file and collects every result element. getElementType calls it only inside the recursion
   * guard.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_EXPRESSION_TYPE = param -> {
    // JSTypeEvaluationResultProcessor keeps each result element with its evaluation context, so
    // addTypeEvaluationResultElement can later replay the elements into another evaluator.
    JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    PsiFile targetFile = param.getContainingFile();
    doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, param);
    return typeProcessor.getResult();
  };
  /**
   * Provider for the contextual cache. The evaluator is built with contextual overload evaluation
   * on. A non-expression element is never evaluated here and yields whatever an untouched
   * processor returns.
   */
  private static final Function<PsiElement, JSTypeEvaluationResult> CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE = param -> {
    JSTypeEvaluationProcessor typeProcessor = new JSTypeEvaluationResultProcessor();
    JSTypeEvaluator typeEvaluator = createEvaluator(param.getContainingFile(), typeProcessor, param, true);
    if (param instanceof JSExpression) {
      // Calls doEvaluateTypes rather than the public evaluateTypes, so computing the cache entry
      // for this element does not consult the same cache again.
      typeEvaluator.doEvaluateTypes((JSExpression)param);
    }

    return typeProcessor.getResult();
  };

  private static final String JQUERY_NS = "jQuery";

  /**
   * Mutable state shared by all steps of one evaluation: target file, pending apply stack,
   * strictness, processed expression and current source. Methods that change it restore it before
   * returning.
   */
  protected final JSEvaluateContext myContext;

  @NotNull
  protected final JSTypeProcessorWrapper myTypeProcessor;

  /**
   * Provides guarded types (see getGuardedTypeByEvaluateContext) and generic substitution through
   * getGenericTypeEvaluator.
   */
  protected final JSTypeEvaluationHelper myHelper;

  /**
   * True only for owners that carry an explicit type annotation element. It picks TypeScript
   * destructuring parents whose declared type should be used instead of their initializer.
   */
  private static final Predicate<JSInitializerOwner> WITH_TYPE_DECLARATION_PREDICATE =
    (Predicate<JSInitializerOwner>)owner -> owner instanceof JSTypeDeclarationOwner &&
                                            ((JSTypeDeclarationOwner)owner).getTypeElement() != null;

  /**
   * @deprecated Use {@link #JSTypeEvaluator(JSEvaluateContext, JSTypeProcessor, JSTypeEvaluationHelper)}
   */
  @Deprecated
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    this(context, processor, JSTypeEvaluationHelper.DEFAULT);
  }

  /**
   * The processor is wrapped here once, so every report goes through JSTypeProcessorWrapper and
   * sets its per-result flag.
   */
  protected JSTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    myContext = context;
    myTypeProcessor = new JSTypeProcessorWrapper(processor);
    myHelper = helper;
  }


  /**
   * Evaluates under the guard keyed by expr and this lambda's class. If an evaluation of the same
   * expression is already under way, the lambda is skipped and the processor receives nothing. The
   * cache is bypassed, so the result is recomputed for targetFile.
   */
  @Nullable
  public static JSType forceEvaluateType(@NotNull PsiElement target, @NotNull final JSExpression expr, @NotNull final PsiFile targetFile) {
    final JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(target);
    processWithEvaluationGuard(expr, () -> {
      doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
      return null;
    });

    return typeProcessor.getType();
  }

  /**
   * Evaluates in the expression's own file; see evaluateExpressionOrElementTypes.
   */
  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(expr.getContainingFile(), typeProcessor, expr);
  }

  public static void evaluateTypes(@NotNull JSExpression expr, @NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr);
  }

  /** The type of the expression as evaluated for the target file, its options folded into one; null when none is known. */
  @Nullable
  public static JSType evaluateType(@NotNull JSExpression expr, @NotNull PsiFile targetFile) {
    final JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor();
    // JSSimpleTypeProcessor folds every reported option into the single type that getType returns.
    evaluateTypes(expr, targetFile, typeProcessor);
    return typeProcessor.getType();
  }

  /**
   * An expression goes through the instance evaluateTypes, which may reuse the element cache.
   * Other elements go through doEvaluateExpressionOrElementTypes, which never does. Both paths run
   * under the guard keyed by element and lambda class.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element) {
    processWithEvaluationGuard(element, () -> {
      if (element instanceof JSExpression) {
        JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
        typeEvaluator.evaluateTypes((JSExpression)element);
      }
      else {
        doEvaluateExpressionOrElementTypes(targetFile, typeProcessor, element);
      }
      return null;
    });
  }

  /**
   * Used by the cache provider and by forceEvaluateType, so no cache lookup happens here.
   * Expressions go to doEvaluateTypes, destructuring containers to evaluateDestructuringContainer,
   * and every other element is handled as if a reference had resolved to it.
   */
  private static void doEvaluateExpressionOrElementTypes(@NotNull final PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull final PsiElement element) {
    final JSTypeEvaluator typeEvaluator = createEvaluator(targetFile, typeProcessor, element, false);
    if (element instanceof JSExpression) {
      typeEvaluator.doEvaluateTypes((JSExpression)element);
    }
    else if (element instanceof JSDestructuringContainer) {
      typeEvaluator.evaluateDestructuringContainer((JSDestructuringContainer)element);
    }
    else {
      typeEvaluator.addTypeFromResolveResult(element);
    }
  }

  /**
   * Each call builds a new JSEvaluateContext, so no pending apply elements or strictness changes
   * carry over from another evaluation.
   */
  private static JSTypeEvaluator createEvaluator(@NotNull final PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element,
                                                 boolean contextualOverrideEvaluation) {
    final JSEvaluateContext context = new JSEvaluateContext(targetFile, contextualOverrideEvaluation);
    return createEvaluator(targetFile, typeProcessor, element, context);
  }

  /**
   * The target file's language decides the dialect handlers. Only when that language is not a JS
   * dialect, for example an HTML file, does the element's own dialect decide. The factory supplies
   * the concrete evaluator subclass.
   */
  @NotNull
  public static JSTypeEvaluator createEvaluator(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor, @NotNull PsiElement element,
                                                @NotNull JSEvaluateContext context) {
    final Language fileLanguage = DialectDetector.languageOfElement(targetFile);
    // falls back to the element's dialect when the file language is not a JS dialect
    final JSTypeEvaluator evaluator = (fileLanguage instanceof JSLanguageDialect ?
                                       JSDialectSpecificHandlersFactory.forLanguage(fileLanguage) :
                                       JSDialectSpecificHandlersFactory.forElement(element)).newTypeEvaluator(context, typeProcessor);
    return evaluator;
  }

  /**
   * Non-contextual cached type of the expression; see getElementType.
   */
  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    return getElementType(expression, false);
  }

  /** The evaluated type of the expression for the given place of evaluation; a null expression gives null. */
  @Contract("null,_->null")
  public static JSType getExpressionTypeWithGuard(@Nullable JSExpression expression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (expression == null) return null;
    return JSResolveUtil.getElementJSType(expression, place);
  }

  /**
   * Non-contextual cached type of any element.
   */
  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    return getElementType(element, false);
  }

  /**
   * The recursion guard first asks getCachedValue. On a miss it runs the provider with recursion
   * protection and passes the value to cacheNewValue. The guard may return null, for example when
   * the same key is already being evaluated higher up the stack. Callers must treat null as
   * unknown.
   */
  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element, boolean isContextual) {
    Key<SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>>> key;
    Function<PsiElement, JSTypeEvaluationResult> provider;
    if (isContextual) {
      key = CACHE_KEY_CONTEXTUAL_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_CONTEXTUAL_EXPRESSION_TYPE;
    }
    else {
      key = CACHE_KEY_EXPRESSION_TYPE;
      provider = CACHE_PROVIDER_EXPRESSION_TYPE;
    }
    // The key includes the provider's class, so contextual and non-contextual evaluations of one
    // element never block each other.
    JSEvaluationKey node = new JSEvaluationKey(element, isContextual, provider.getClass());
    // Entries are soft and tied to the modification count. An entry that was collected or whose
    // PSI has changed since it was stored reads as null, which forces a recomputation.
    final Supplier<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> getCachedValue = () -> {
      SoftlyCachedValue<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> prevCachedValue = element.getUserData(key);
      if (prevCachedValue != null) {
        JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult> prevValue = prevCachedValue.getUpToDateOrNull();
        if (prevValue != null) {
          return prevValue;
        }
      }
      return null;
    };
    // Stores a SoftlyCachedValue tied to the project's PSI modification tracker, so any PSI change
    // makes the entry stale.
    final Consumer<JSComplexityAwareRecursionGuard.JSComplexityAwareCachedValue<JSTypeEvaluationResult>> cacheNewValue =
      it -> element.putUserData(key, new SoftlyCachedValue<>(it, PsiModificationTracker.SERVICE.getInstance(element.getProject())));
    return ourRecursionGuard.getCachedValue(node, getComplexityTracker(), getCachedValue, cacheNewValue,
                                            p -> provider.apply(p.myElement));
  }

  /**
   * Contextual cached type, computed with contextual overload evaluation on.
   */
  @Nullable
  public static JSTypeEvaluationResult getContextualType (@NotNull JSExpression element) {
    return getElementType(element, true);
  }

  /**
   * Replays one cached result element into this evaluator. The element's stored evaluation context
   * is combined with the current one while it is processed, so the pending apply stack still acts
   * on the type.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    // The processed expression and source are read before withCombinedContext, because the
    // combined context may replace them and the guard has to run against the current evaluation's
    // own values.
    final JSReferenceExpression originalExpression = myContext.getProcessedExpression();
    final PsiElement originalSource = myContext.getSource();

    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
      final PsiElement source = element.getSource();
      // Namespace results skip the type guard and are applied to the pending stack directly.
      if (element.getNamespace() != null) {
        applyContextAndProcessNamespace(element.getNamespace(), myContext, source, myTypeProcessor);
      }
      else {
        // A null guarded type means the element carries no type: it stands for an element that was
        // resolved or for an unknown element, and one of the branches below handles it.
        final JSType guardedType = myHelper.getGuardedTypeByEvaluateContext(element.getType(), myContext, originalSource, originalExpression);
        if (guardedType != null) {
          applyContextAndProcess(guardedType, source);
        }
        else {
          assert source != null: "result with namespace has not been handled ";
          if (element.isForUnknownElement()) {
            myTypeProcessor.setUnknownElement(source);
          }
          else {
            applyContextAndProcessResolvedElement(source);
          }
        }
      }
    });
  }

  /**
   * Shorthand that applies the guard; see the three-argument overload.
   */
  public void addType(@Nullable JSType type, @Nullable PsiElement source) {
    addType(type, source, false);
  }

  /**
   * Unless skipGuard is set, the helper may narrow or replace the type for the current context and
   * source. A null type, or a null result from the guard, is dropped without reporting anything.
   */
  public void addType(@Nullable JSType type, @Nullable PsiElement source, boolean skipGuard) {
    type = skipGuard ? type :  myHelper.getGuardedTypeByEvaluateContext(type, myContext, source);
    if (type == null) {
      return;
    }

    doAddType(type, source);
  }

  /**
   * Steps in order: framework-specific extra types, a veto by any indexing handler, expansion of
   * evaluable-only types (which ends here), modules named in JSDoc, and finally processing with
   * the pending context. Evaluable-only types re-enter through doAddType or addType once they are
   * expanded.
   */
  protected void doAddType(@NotNull final JSType type, @Nullable PsiElement source) {
    addAdditionalTypesForType(type);

    for (FrameworkIndexingHandler handler: FrameworkIndexingHandler.getIndexingHandlers()) {
      // A handler that returns false takes the type over, and nothing else is reported for it.
      if (!handler.processTypeBeforeAdd(type, myContext, myTypeProcessor)) {
        return;
      }
    }

    // Decorations are removed only for the checks below. The decorated type is the one that
    // reaches applyContextAndProcess at the end.
    final JSType unwrappedType = JSTypeUtils.unwrapDecorations(type);

    if (addEvaluableOnlyType(unwrappedType, source)) {
      return;
    }

    // Modules named inside JSDoc references of the type, for example an import type. Each JSFile
    // contributes its exports under its own guard.
    Collection<PsiElement> referencedJSDocModules = CommonJSUtil.resolveJSDocCommentModules(unwrappedType, null);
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

  /**
   * Applies only the top pending element, then calls doAddType with the result, so the rest of the
   * stack is handled by the nested call. Example: top "property x" above a call element. The
   * object type becomes the type of x, and x's type is then called in the nested call. The popped
   * element is pushed back so the caller sees its stack unchanged.
   */
  private void applyContextAndProcess(@NotNull JSType type, @Nullable PsiElement source) {
    if (type instanceof JSEvaluableType) {
      // Evaluable types are substituted first, so context elements act on the concrete type rather
      // than the wrapper.
      type = ((JSEvaluableType)type).substitute();
    }

    if (!myContext.isJSElementsToApplyEmpty()) {
      JSApplyContextElement pop = myContext.popJSElementToApply();
      JSType resultType = JSApplyContextUtil.applyContextElementToType(type, pop);

      // The result is guarded again because applying a property or call may give a type the guard
      // narrows differently. A null at either step drops this option.
      if (resultType != null) {
        resultType = myHelper.getGuardedTypeByEvaluateContext(resultType, myContext, source);
        if (resultType != null) {
          doAddType(resultType, source);
        }
      }
      myContext.pushJSElementToApply(pop);
      return;
    }

    // Generic substitution happens only once the stack is empty, that is, on the final type.
    type = myHelper.getGenericTypeEvaluator().evaluateGenerics(type, myContext.getProcessedExpression(), null);

    // A non-strict evaluation makes strict types non-strict all the way down, so a strict piece
    // does not mark the result as strict.
    if (!myContext.isStrict() && type.getSource().isStrict()) {
      type = JSTypeUtils.copyWithStrictRecursive(type, false);
    }

    type = JSCompositeTypeImpl.optimizeTypeForSubstitute(type, myContext.getProcessedExpression());

    // A fresh literal type that reaches the processor through a variable loses its freshness.
    if (type instanceof JSFreshObjectLiteralType && myContext.getSource() instanceof JSVariable) {
      type = ((JSFreshObjectLiteralType)type).removeFreshness();
    }

    myTypeProcessor.process(type, myContext, source);
  }

  /**
   * Returns true when the type was fully handled here. The closing return also gives true for
   * every JSEvaluableOnlyType, including those whose branch only evaluated an expression, so
   * doAddType never processes such a type itself.
   */
  private boolean addEvaluableOnlyType(@NotNull JSType type, @Nullable PsiElement source) {
    // A require type resolves its module name from the scope file. Each element found is evaluated
    // under processItem and the complexity tracker. If nothing resolves, control falls through to
    // the final check.
    if (type instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)type).resolveReferencedModule();
      PsiFile scope = ((JSRequireCallExpressionType)type).getScope();
      if (scope != null) {
        final Collection<PsiElement> elements =
          JSFileReferenceCache.getInstance(scope.getProject()).resolveModuleReference(scope, referencedModule, false);

        if (!elements.isEmpty()) {
          getComplexityTracker().runTasks(
            elements,
            false,
            element -> processItem(element, () -> addTypeFromExternalModuleReferenceResolveResult(element))
          );

          return true;
        }
      }
    }
    else if (type instanceof JSApplyNewType) {
      final JSType baseType = ((JSApplyNewType)type).getBaseType();
      myContext.processWithJSElementToApply(
        new JSApplyInstanceContextElement((JSCallItem)type),
        () -> addType(baseType, source)
      );
      return true;
    }
    else if (type instanceof JSApplyCallType) {
      getComplexityTracker().runTask(
        () -> {
          final JSType callBaseType = ((JSApplyCallType)type).getBaseType();
          final JSType substitute = callBaseType instanceof JSEvaluableOnlyType ? callBaseType.substitute() : callBaseType;
          addReturnType(substitute, (JSApplyCallType)type, source);
          return true;
        }
      );
      return true;
    }
    else if (type instanceof JSReferenceType) {
      final PsiElement sourceElement = type.getSourceElement();
      if (sourceElement != null) {
        final JSReferenceType referenceType = (JSReferenceType)type;

        final Collection<PsiElement> declarations = referenceType.getDeclarations();
        if (declarations.size() > 1) {
          myTypeProcessor.setUnknownElement(sourceElement);
          if (declarations.size() > JSReferenceExpressionResolver.MAX_RESULTS_COUNT_TO_KEEP) {
            return true;
          }
        }

        AtomicBoolean addedFromResolveResult = new AtomicBoolean(false);
        getComplexityTracker().runTasks(
          declarations,
          false,
          resolvedElement -> {
            boolean addedFromCurrentElement = false;
            // Named elements are evaluated directly. Import/export specifiers are resolved to
            // their targets, and each target is evaluated.
            if (resolvedElement instanceof JSNamedElement ||
                resolvedElement instanceof ES6ImportExportSpecifier) {
              if (resolvedElement instanceof JSNamedElement) addTypeFromResolveResult(resolvedElement);
              else {
                ResolveResult[] specifierResults =
                  ObjectUtils.notNull(ResolveResultSink.resolveImportExportSpecifiers(resolvedElement), ResolveResult.EMPTY_ARRAY);
                for (ResolveResult specifierResult : specifierResults) {
                  PsiElement element = specifierResult.getElement();
                  if (element != null) {
                    addTypeFromResolveResult(element);
                  }
                }
              }
              addedFromCurrentElement = true;
            }

            // Any element base that provides a namespace adds it too, so members declared on that
            // namespace stay reachable.
            if (resolvedElement instanceof JSElementBase) {
              JSNamespace providedNamespace = JSNamedTypeFactory.buildProvidedNamespace((JSElementBase)resolvedElement, false);
              if (providedNamespace != null) {
                addedFromCurrentElement = true;
                addNamespace(providedNamespace, sourceElement);
              }
            }
            if (addedFromCurrentElement) {
              addedFromResolveResult.set(true);
            }
          }
        );
        // If no declaration contributed, a static namespace named after the reference is added, so
        // members can still be looked up by name.
        if (!addedFromResolveResult.get()) {
          final JSQualifiedNameImpl name = JSQualifiedNameImpl.create(referenceType.getReferenceName(), null);
          final JSNamespace namespace = JSNamedTypeFactory.createNamespace(name, JSContext.STATIC, sourceElement, false, true, false);
          addNamespace(namespace, sourceElement);
        }

        return true;
      }
    }
    else if (type instanceof JSQualifiedReferenceType) {
      final JSQualifiedReferenceType qualifiedReferenceType = (JSQualifiedReferenceType)type;
      final JSType qualifierType = qualifiedReferenceType.getQualifierType();
      myContext.processWithJSElementToApply(
        new JSApplyPropertyElement(qualifiedReferenceType.getReferenceName()),
        () -> addType(qualifierType, source)
      );

      if (JSSymbolUtil.isGlobalNamedType(qualifierType)) {
        addType(new JSReferenceType(qualifiedReferenceType.getReferenceName(), type.getSource()), source);
      }
      return true;
    }
    else if (type instanceof JSNumericIndexerAccessType) {
      final JSNumberLiteralTypeImpl literalType =
        new JSNumberLiteralTypeImpl(((JSNumericIndexerAccessType)type).getIndex(), false, type.getSource(),
                                    String.valueOf(((JSNumericIndexerAccessType)type).getIndex()));
      doAddType(JSCompositeTypeFactory.createIndexedAccessType(((JSNumericIndexerAccessType)type).getQualifierType(), literalType,
                                                               type.getSource()), source);
      return true;
    }
    else if (type instanceof JSApplyIndexedAccessType) {
      myContext.processWithJSElementToApply(
        new JSApplyIndexedAccessToTypeElement(((JSApplyIndexedAccessType)type).getArgumentType()),
        () -> addType(((JSApplyIndexedAccessType)type).getQualifierType(), source)
      );
      return true;
    }
    else if (type instanceof JSReturnedExpressionType) {
      JSExpression expression = ((JSReturnedExpressionType)type).findAssociatedExpression();

      if (expression != null) {
        evaluateTypes(expression);
      }
    }
    else if (type instanceof JSStubBasedExpressionType) {
      JSExpression expression = ((JSStubBasedExpressionType)type).findAssociatedExpression();
      if (expression != null) {
        // evaluation is strict unless the expression is an empty object literal
        final boolean strict = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(expression));
        evaluateTypes(expression);
        myContext.finishEvaluationWithStrictness(strict);
      }
    }
    else if (type instanceof JSDestructuringTypeImpl) {
      final JSVariable variable = ((JSDestructuringTypeImpl)type).getVariable();
      processItem(variable, () -> addTypeFromVariableResolveResult(variable, null));
    }
    else if (type instanceof JSUnionOrIntersectionType &&
             ((JSUnionOrIntersectionType)type)
               .getTypes().stream().map(JSTypeUtils::unwrapDecorations)
               .anyMatch(JSEvaluableOnlyType.class::isInstance)) {
      for (JSType typeOption : ((JSUnionOrIntersectionType)type).getTypes()) {
        doAddType(typeOption, source);
      }
      return true;
    }
    else if (type instanceof JSFunctionReturnWrapperType || type instanceof JSModuleTypeImpl || type instanceof JSBestChoiceTypeImpl) {
      doAddType(type.substitute(), source);
      return true;
    }
    else if (type instanceof JSThisType) {
      JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      if (processedExpression != null &&
          processedExpression.getParent() instanceof JSCallExpression &&
          !(processedExpression.getParent() instanceof JSNewExpression)) {
        final JSExpression qualifier = processedExpression.getQualifier_2();
        if (qualifier == null) {
          // context due to call is null and static
          addType(JSNamedTypeFactory.createNamespace(null, type.getSource(), JSTypeContext.STATIC, false), source);
        }
        else {
          evaluateTypes(qualifier);
        }
      }
      else {
        final PsiElement sourceElement = type.getSourceElement();
        if (sourceElement != null) {
          processItem(
            sourceElement,
            () -> getComplexityTracker().runTask(() -> {
              addType(JSContextResolver.resolveContext(sourceElement, isAstAccessAllowed(sourceElement)), sourceElement);
              return true;
            })
          );
        }
      }
    }

    return type instanceof JSEvaluableOnlyType;
  }

  /**
   * Only reference types, and call types whose base is a reference item, are examined. Others
   * contribute nothing here. See the jQuery checks in addAdditionalTypes.
   */
  private void addAdditionalTypesForType(@Nullable JSType type) {
    JSType referenceType;

    if (type instanceof JSReferenceType || type instanceof JSQualifiedReferenceType) {
      referenceType = type;
    }
    else if (type instanceof JSApplyCallType) {
      referenceType = ((JSApplyCallType)type).getBaseType();
    }
    else {
      referenceType = null;
    }

    if (referenceType instanceof JSReferenceItem) {
      final PsiElement element = referenceType.getSourceElement();
      if (element != null) {
        final JSReferenceItem refType = (JSReferenceItem)referenceType;
        addAdditionalTypes(element, refType, refType);
      }
    }
  }

  /**
   * An unknown return type reports the call's source element as unknown rather than adding
   * nothing.
   */
  private void addReturnType(@NotNull final JSType functionType,
                             @NotNull final JSApplyCallType callItem,
                             @Nullable PsiElement source) {
    JSType returnType = JSTypeUtils.getReturnType(functionType, callItem);
    if (returnType != null) {
      addType(returnType, source);
    } else {
      myTypeProcessor.setUnknownElement(callItem.getSourceElement());
    }
  }


  /** Whether the file is a Bindows XML file: an XML file named *.xml. */
  public static boolean isBindowsXml(@NotNull PsiFile file) {
    return file instanceof com.intellij.psi.xml.XmlFile && file.getName().endsWith(".xml");
  }

  /**
   * Applies the whole pending stack to the namespace before it is reported.
   */
  public void addNamespace(@NotNull JSNamespace namespace, @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Unlike the instance applyContextAndProcess, this pops and applies every pending element in a
   * loop. The namespace is reported only if it survives all of them. The stack is restored
   * afterwards. Example: stack (top first) [property a, call] is popped into [a, call] and pushed
   * back as call then a, so a is on top again.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                              @NotNull JSEvaluateContext context,
                                              @Nullable PsiElement source,
                                              @NotNull JSTypeProcessor processor) {
    List<JSApplyContextElement> elementsToApply =
      context.isJSElementsToApplyEmpty() ? ContainerUtil.emptyList() : new SmartList<>();
    JSNamespace actualNamespace = namespace;
    while (!context.isJSElementsToApplyEmpty() && actualNamespace != null) {
      JSApplyContextElement pop = context.popJSElementToApply();
      elementsToApply.add(pop);

      // After a property step the result no longer comes from the original source, so no source is
      // reported.
      if (pop instanceof JSApplyPropertyElement) {
        source = null;
      }

      actualNamespace = JSApplyContextUtil.applyContextElementToNamespace(actualNamespace, pop);
    }

    // If an application gave null, elements are still left on the stack and nothing is reported.
    if (actualNamespace != null && context.isJSElementsToApplyEmpty()) {
      processor.processNamespace(actualNamespace, context, source);
    }

    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  /** As applyContextAndProcessNamespace, for a type: the pending context elements are applied to it, then it is processed. */
  static void applyContextAndProcess(@NotNull JSType type,
                                     @NotNull JSEvaluateContext context,
                                     @Nullable PsiElement source,
                                     @NotNull JSTypeProcessor processor) {
    List<JSApplyContextElement> elementsToApply =
      context.isJSElementsToApplyEmpty() ? ContainerUtil.emptyList() : new SmartList<>();
    JSType actualType = type;
    // Stops at the first application that gives null. Nothing is processed then, and the popped
    // elements are restored as usual.
    while (!context.isJSElementsToApplyEmpty() && actualType != null) {
      JSApplyContextElement pop = context.popJSElementToApply();
      elementsToApply.add(pop);
      if (pop instanceof JSApplyPropertyElement) {
        source = null;
      }
      actualType = JSApplyContextUtil.applyContextElementToType(actualType, pop);
    }

    if (actualType != null && context.isJSElementsToApplyEmpty()) {
      processor.process(actualType, context, source);
    }

    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  /**
   * An expression with an elvis context gets that element pushed around its evaluation, so every
   * type found passes through it.
   */
  private void doEvaluateTypes(JSExpression rawqualifier) {
    if (rawqualifier != null) {
      JSApplyElvisContextElement elvisContext = JSApplyElvisContextElement.getElvisContext(rawqualifier);
      if (elvisContext != null) {
        myContext.processWithJSElementToApply(elvisContext, () -> doEvaluateTypesImpl(rawqualifier));

        return;
      }
    }

    doEvaluateTypesImpl(rawqualifier);
  }

  /**
   * Tries a type cast from an inline comment first, when AST access is allowed. Otherwise it
   * dispatches on the kind of expression. Kinds that no branch handles go to the dialect hook and
   * are reported as unknown if the hook declines.
   */
  private void doEvaluateTypesImpl(@Nullable JSExpression rawqualifier) {
    if (rawqualifier != null && isAstAccessAllowed(rawqualifier)) {
      JSType typecast = evaluateTypeFromInlineComment(rawqualifier);

      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // A definition (the left-hand side of an assignment or declaration) is evaluated through its
    // inner expression.
    if (rawqualifier instanceof JSDefinitionExpression) {
      rawqualifier = ((JSDefinitionExpression)rawqualifier).getExpression();
    }

    if (rawqualifier instanceof JSReferenceExpression) {
      final JSReferenceExpression referenceExpression = (JSReferenceExpression)rawqualifier;

      if (referenceExpression.getQualifier_2() == null) {
        // Hack: probably undefined was parsed as JSReferenceExpression
        final ASTNode undefined = rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD);
        if (undefined != null) {
          addType(
            new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)),
            rawqualifier
          );
          return;
        }
      }
      // Any other reference is resolved and its results evaluated; see processRefExpr.
      processRefExpr(referenceExpression);
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();
      String evaluatedType = null;
      JSType evaluatedJsType = null;

      if (JSTokenTypes.EXCL == sign ||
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
        if (!DialectDetector.isActionScript(rawqualifier)) {
          addNumericOperatorType(prefixExpression.getExpression(), null, prefixExpression);
          return;
        } else {
          // ActionScript keeps the operand's type, carried as its text and rebuilt below as a
          // named instance type.
          JSType type = getExpressionTypeInContext(prefixExpression.getExpression());
          if (type != null) {
            evaluatedType = type.getTypeText();
          }
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        if (!DialectDetector.isActionScript(rawqualifier)) {
          // add type literal for concrete typeof
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
          // Outside ActionScript the result is the union of literal types for each name in
          // JSCommonTypeNames.TYPEOF_VALUES.
          evaluatedJsType = JSCompositeTypeFactory.createUnionType(
            typeSource,
            ContainerUtil.map(JSCommonTypeNames.TYPEOF_VALUES,
                              name -> JSLiteralTypeImpl.createNamedLiteralType(name, typeSource))
          );
        } else {
          evaluatedType = "string";
        }
      }
      else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // await: the operand is evaluated with the unwrap-promise element pushed. No type is added
        // here, so a missing operand reports nothing at all.
        myContext.processWithJSElementToApply(JSUnwrapPromiseTypeElement.INSTANCE, () -> {
          if (prefixExpression.getExpression() != null) evaluateTypes(prefixExpression.getExpression());
        });
        return;
      }
      if (evaluatedJsType != null) {
        addType(evaluatedJsType, rawqualifier);
      } else if (evaluatedType != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedTypeFactory.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      } else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      JSPostfixExpression postfixExpression = (JSPostfixExpression)rawqualifier;
      final IElementType sign = postfixExpression.getOperationSign();
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, postfixExpression.getExpression());
        } else {
          addNumericOperatorType(postfixExpression.getExpression(), null, rawqualifier);
        }
      }
    } else if (rawqualifier instanceof JSBinaryExpression) {
      JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;
      final IElementType sign = binaryExpression.getOperationSign();
      final JSExpression rOperand = binaryExpression.getROperand();
      final JSExpression lOperand = binaryExpression.getLOperand();

      // A binary expression missing an operand, for example while being edited, reports nothing.
      if (lOperand != null && rOperand != null) {
        processBinaryOperation(binaryExpression, sign, lOperand, rOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      JSArrayLiteralExpression arrayLiteralExpression = (JSArrayLiteralExpression)rawqualifier;
      JSType type;
      if (!arrayLiteralExpression.isEmpty()) {
        type = getArrayTypeFromExpressions(arrayLiteralExpression, arrayLiteralExpression.getExpressionStream());
      } else {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        type = new JSArrayTypeImpl(JSAnyType.get(rawqualifier, true), typeSource);
      }

      addType(type, rawqualifier);
    } else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addType(getIndexedPropertyAccessType((JSIndexedPropertyAccessExpression)rawqualifier), rawqualifier);
    } else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property types of the literal are evaluated only when the AST may be read for this
      // expression.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isAstAccessAllowed(rawqualifier));
    } else if (rawqualifier instanceof JSParenthesizedExpression) {
      evaluateTypes(((JSParenthesizedExpression)rawqualifier).getInnerExpression());
    } else if (rawqualifier instanceof JSThisExpression) {
      processThisQualifierExpression((JSThisExpression)rawqualifier);
    } else if (rawqualifier instanceof JSSuperExpression) {
      JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier);

      processSuperQualifierExpression((JSSuperExpression)rawqualifier, jsClass);
    } else if (rawqualifier instanceof JSFunctionExpression) {
      processFunction((JSFunctionExpression)rawqualifier);
    }
    else if (rawqualifier instanceof JSConditionalExpression) {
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
      addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, false)), rawqualifier);
    }
    else if (!evaluateDialectSpecificTypes(rawqualifier)) {
      if (rawqualifier != null) {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }

  /**
   * Operator classes: as is a cast; boolean-result operators give boolean. Arithmetic and bitwise
   * operators give number or bigint. +, ||, && and ?? combine the operand types. Assignments give
   * the result of the right side (ActionScript tries the left first). Shifts give the left
   * operand's type. Any other sign reports nothing.
   */
  private void processBinaryOperation(@NotNull JSBinaryExpression binaryExpression,
                                      @Nullable IElementType sign,
                                      @Nullable JSExpression lOperand,
                                      @Nullable JSExpression rOperand) {
    if (sign == JSTokenTypes.AS_KEYWORD) {
      resolveAsBinaryOperationExpression(binaryExpression, rOperand);
    } else if (JSTokenTypes.BOOLEAN_RESULT_OPERATIONS.contains(sign)) {
      addType(new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(binaryExpression, true), JSTypeContext.INSTANCE), null);
    } else if (JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) || JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
               sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.OR || sign == JSTokenTypes.AND || sign == JSTokenTypes.XOR ||
               sign == JSTokenTypes.OROR || sign == JSTokenTypes.QUEST_QUEST || sign == JSTokenTypes.MULTMULT) {
      // Because && binds tighter than ||, DIV takes the numeric path in every dialect. The other
      // operators listed take it only outside ActionScript, and everything else falls to the
      // operand-type path below.
      if (sign == JSTokenTypes.DIV
          || (sign == JSTokenTypes.OR||sign == JSTokenTypes.AND|| sign==JSTokenTypes.XOR||sign==JSTokenTypes.MINUS||sign== JSTokenTypes.MULTMULT||
              JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign))
          && !DialectDetector.isActionScript(binaryExpression)) {
        addNumericOperatorType(lOperand, rOperand, binaryExpression);
      } else {
        final JSType lProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(lOperand));
        final JSType rProcType = JSTypeUtils.getValuableType(getExpressionTypeInContext(rOperand));

        // ||, && and ?? add both operand types as options; + goes through evaluatePlusType.
        if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND || sign == JSTokenTypes.QUEST_QUEST) {
          evaluateAndOrOrType(binaryExpression, sign, lProcType, rProcType);
        } else {
          evaluatePlusType(binaryExpression, lProcType, rProcType);
        }
      }
    } else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
      // The whole cached result of the chosen operand is replayed element by element, so sources
      // and namespaces carry over, not just one folded type.
      JSTypeEvaluationResult result = null;

      // from lhs propagate only if ActionScript
      if (DialectDetector.isActionScript(binaryExpression)) {
        result = getTypeEvaluationResultInContext(lOperand);
      }
      if (result == null) {
        result = getTypeEvaluationResultInContext(rOperand);
      }
      if (result != null) {
        for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : result.getResults()) {
          addTypeEvaluationResultElement(element);
        }
      }
      else myTypeProcessor.setUnknownElement(binaryExpression);
    } else if (JSTokenTypes.SHIFT_OPERATIONS.contains(sign)) {
      simpleEvalType(binaryExpression, lOperand);
    }

  }

  /**
   * Hook for subclasses. By default it parses a type from a comment attached to the expression.
   */
  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression rawqualifier) {
    return JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
  }

  /**
   * Gives bigint if either operand's type is bigint, else number. The second operand is evaluated
   * only when the first is not bigint. The type is added with no source.
   */
  private void addNumericOperatorType(@Nullable JSExpression firstOperand, @Nullable JSExpression secondOperand, @NotNull JSExpression evaluatedExpression) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(evaluatedExpression, true);
    final JSType expressionType = getExpressionTypeInContext(firstOperand);
    if (expressionType instanceof JSBigIntType) {
      addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
    } else {
      final JSType otherExpressionType = getExpressionTypeInContext(secondOperand);
      if (otherExpressionType instanceof JSBigIntType) {
        addType(new JSBigIntType(true, typeSource, JSTypeContext.INSTANCE), null);
      } else {
        addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), null);
      }
    }
  }

  /**
   * The combining of the two operand types happens in JSLocalTypeEvaluatorBase. No combined type
   * means unknown.
   */
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    JSType evaluatedType = JSLocalTypeEvaluatorBase.evaluatePlusForExpandedTypes(binaryExpression, lProcType, rProcType);

    if (evaluatedType != null) {
      addType(evaluatedType, binaryExpression);
    } else {
      myTypeProcessor.setUnknownElement(binaryExpression);
    }
  }

  /**
   * Both operand types are added as separate options, so `a || b` with string and number gives the
   * processor both. Only when both are null is the expression reported as unknown.
   */
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    if (lProcType != null) {
      addType(lProcType, rawqualifier);
    }
    if (rProcType != null) {
      addType(rProcType, rawqualifier);
    }
    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Hook. By default it adds the component types of the indexed qualifier and returns one only
   * when there is exactly one.
   */
  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    return addComponentTypeFromArrayExpression( rawqualifier, rawqualifier.getQualifier_2());
  }

  /**
   * When the enclosing function has no explicit this parameter and the this context resolves to a
   * class, the class is used: static inside static members, instance otherwise. In every other
   * case the lexical scope (or file) decides.
   */
  private void processThisQualifierExpression(@NotNull final JSThisExpression rawqualifier) {
    final JSClass jsClass = JSResolveUtil.ownerHasExplicitThisParameter(rawqualifier) ?
                            null:
                            ObjectUtils.tryCast(JSThisExpressionImpl.resolveThisContext(rawqualifier), JSClass.class);
    if (jsClass != null) {
      final JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSContext.STATIC : JSContext.INSTANCE;

      processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
    } else {
      PsiElement thisScope = JSUseScopeProvider.getLexicalScopeOrFile(rawqualifier);
      processThisQualifierInExecutionScope(rawqualifier, thisScope);
    }
  }

  /**
   * A class with no qualified name adds nothing.
   */
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier,
                                                @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();

    if (name != null) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      addType(createTypeForThisExpression(staticOrInstance, jsClass, typeSource), jsClass);
    }
  }

  /**
   * The class's namespace is non-strict or strict as the type source says, and is switched to the
   * given static or instance context.
   */
  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull JSClass jsClass, @NotNull JSTypeSource typeSource) {
    return JSNamedTypeFactory.copyWithJSContext(getNamespaceFromQualifiedNamedElement(jsClass, typeSource.isStrict()), staticOrInstance);
  }

  /**
   * Order: a JSDoc context type declared on the scope, then the context resolver, then, for a
   * function expression passed as an argument, the this type of its expected function type. Once a
   * JSDoc type is found, unknown is never reported.
   */
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    JSType type = JSDocumentationUtils.findContextType(thisScope);
    JSType thisType = null;

    if (type != null) {
      addType(type, null);
    } else {
      thisType = JSContextResolver.resolveContext(thisQualifier, isAstAccessAllowed(thisQualifier));

      if (thisType != null) {
        addType(thisType, thisQualifier);
      } else if (thisScope instanceof JSFunctionExpression) {
        PsiElement parent = thisScope.getParent();

        if (parent instanceof JSArgumentList) {
          JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression) thisScope, getContextualExpectedTypeKind());
          funcType = JSTypeUtils.getValuableType(funcType);
          if (funcType instanceof JSFunctionTypeImpl) {
            thisType = ((JSFunctionTypeImpl) funcType).getThisType();
            if (thisType != null) addType(thisType, thisQualifier);
          }
        }
      }

      if (thisType == null) myTypeProcessor.setUnknownElement(thisQualifier);
    }
  }

  /**
   * A right operand that resolves to a variable whose type is the named type Class gives any.
   * Otherwise the type is parsed from the right operand's text, so `x as Sprite` gives the named
   * type Sprite.
   */
  private void resolveAsBinaryOperationExpression(JSExpression rawqualifier, JSExpression rOperand) {
    boolean isClassCast = false;

    if (rOperand instanceof JSReferenceExpression) {
      PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if (resolve instanceof JSVariable) {
        JSType type = ((JSVariable)resolve).getJSType();
        if (type instanceof JSNamedType && "Class".equals(type.getTypeText(JSType.TypeTextFormat.SIMPLE))) isClassCast = true;
      }
    }

    if (isClassCast) {
      addType(JSAnyType.get(rawqualifier, false), rawqualifier);
    } else {
      JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand, false);

      addType(JSTypeUtils.createType(rOperand.getText(), source), null);
    }
  }

  /**
   * Only the first superclass is used, and only when it has a qualified name. The type's context
   * is left unknown.
   */
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier,
                                               @Nullable final JSClass jsClass) {
    if (jsClass != null) {
      final JSClass[] classes = jsClass.getSuperClasses();

      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        String name = aClass.getQualifiedName();

        if (name != null) {
          addType(JSNamedTypeFactory.createType(name, JSTypeSourceFactory.createTypeSource(aClass, false), JSContext.UNKNOWN), aClass);
        }
      }
    }
  }

  /**
   * Null only when the branch itself is absent. A present branch with no type becomes a non-strict
   * any.
   */
  @Nullable
  private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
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

  /**
   * Evaluated with this evaluation's contextual flag.
   */
  @Nullable
  protected JSType getExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    return JSResolveUtil.getElementJSType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Evaluation is deferred: the returned type wraps the expression and is evaluated only when it
   * is used.
   */
  @Nullable
  protected JSType getLazyExpressionTypeInContext(@Nullable JSExpression toEvaluate) {
    if (toEvaluate == null) return null;
    return new JSPsiBasedTypeOfType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Cached result elements (not a folded type) for the same contextual flag; null for a null
   * expression.
   */
  @Nullable
  protected JSTypeEvaluationResult getTypeEvaluationResultInContext(@Nullable JSExpression toEvaluate) {
    return toEvaluate == null ? null : getElementType(toEvaluate, isContextualOverloadEvaluation());
  }

  /**
   * Each element gets a lazy provider, so getCommonType can stop early without evaluating every
   * element. Spread elements are wrapped as spread types.
   */
  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    List<JSTypeUtils.TypeProvider> providers = expressions
      .<JSTypeUtils.TypeProvider>map(el -> () -> getTypeOrSpread(el, getExpressionTypeForArrayLiteral(rawQualifier, el, null)))
      .collect(Collectors.toList());
    JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  /**
   * A spread with unknown type becomes a spread of strict any.
   */
  @Nullable
  protected static JSType getTypeOrSpread(@NotNull JSExpression el, @Nullable JSType type) {
    if (el instanceof JSSpreadExpression) {
      return new JSSpreadTypeImpl(JSTypeSourceFactory.createTypeSource(el, true), (type == null ? JSAnyType.get(el, true) : type));
    }
    else {
      return type;
    }
  }

  /**
   * Constants are typed directly. A spread gives the type of its operand, and a null element (a
   * hole) gives null. Otherwise a lazy type is used while the optional limit allows: each lazy
   * type decrements it, so with a limit of 2 the third non-constant element gets null.
   */
  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(
    @Nullable JSExpression arrayLiteralExpression,
    @Nullable JSExpression expression,
    @Nullable AtomicInteger typesToEvaluateLimit
  ) {
    JSType exprType = expression instanceof JSSpreadExpression
                      ? getArrayElementTypeFromSpread((JSSpreadExpression)expression)
                      : expression != null
                        ? getTypeFromConstant(expression)
                        : createNullType(arrayLiteralExpression);
    if (exprType == null && (typesToEvaluateLimit == null || typesToEvaluateLimit.decrementAndGet() >= 0)) {
      exprType = getLazyExpressionTypeInContext(expression);
    }
    return exprType;
  }

  @Nullable
  private JSType getArrayElementTypeFromSpread(@NotNull JSSpreadExpression expression) {
    return getExpressionTypeInContext(expression.getExpression());
  }

  /**
   * Named type null, strict, in instance context.
   */
  @NotNull
  protected JSType createNullType(@Nullable JSExpression rawqualifier) {
    final JSType type =
      JSNamedTypeFactory.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    return type;
  }

  /**
   * Only JavaScript elements with a name get a static local namespace; other dialects add nothing
   * here.
   */
  protected void addTypeFromLocalName(final PsiNamedElement resolveResult) {
    final String name = resolveResult.getName();
    if (name != null && DialectDetector.isJavaScript(resolveResult)) {
      final JSNamespace ns = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(name, null), JSContext.STATIC, resolveResult, false, true, true);
      addNamespace(ns, resolveResult);
    }
  }

  /**
   * Hook for dialect subclasses; returning true means the expression was handled.
   */
  protected boolean evaluateDialectSpecificTypes(JSExpression rawqualifier) {
    return false;
  }

  /**
   * The callee is evaluated with an instance element pushed, so constructors and classes give
   * instance types.
   */
  protected void evaluateNewExpressionTypes(final JSNewExpression newExpression) {
    final JSExpression methodExpr = newExpression.getMethodExpression();
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> evaluateTypes(methodExpr));
  }

  @Deprecated
  @ApiStatus.ScheduledForRemoval(inVersion = "2020.2")
  @kotlin.Deprecated(message = "JSEvaluateContext.JSEvaluationPlace is deprecated",
                     replaceWith = @ReplaceWith(expression = "evaluateCallExpressionTypes(callExpression)", imports = {}))
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateCallExpressionTypes(callExpression);
  }

  /**
   * Without AST access, only the stub's method expression is evaluated under a call or new
   * element. With AST, special callees are handled first: create, apply/call, reduce, require and
   * goog.require. A super() call inside a constructor adds its class type. Finally the callee is
   * evaluated under the call element.
   */
  protected void evaluateCallExpressionTypes(@NotNull JSCallExpression callExpression) {
    if (!isAstAccessAllowed(callExpression)) {
      JSExpression methodExpression = callExpression.getStubSafeMethodExpression();
      if (methodExpression != null) {
        final JSApplyContextElement applyContextElement =
          callExpression instanceof JSNewExpression
          ? new JSApplyInstanceContextElement(callExpression)
          : JSApplyCallElement.fromMethodExpressionStubSafe(methodExpression);
        getEvaluationContext().processWithJSElementToApply(applyContextElement, () -> evaluateTypes(methodExpression));
      }
      return;
    }

    JSExpression methodExpression = callExpression.getMethodExpression();

    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      final String referencedName = invoked.getReferenceName();
      DialectOptionHolder dialect = DialectDetector.dialectOfElement(callExpression);
      boolean isTypeScript = dialect != null && dialect.isTypeScript;

      // create: returns early only when processCreateMethodCall produced something; otherwise
      // evaluation goes on as a normal call.
      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      }
      else if (processRequireMethodCall(callExpression, invoked, isTypeScript))  {
        return;
      }
      else if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
        addTypeFromGclRequireCall(callExpression);
        return;
      }
    }

    if (methodExpression instanceof JSSuperExpression && !DialectDetector.isTypeScript(callExpression)) {
      JSFunction parentFunction = JSPsiImplUtils.getParentFunctionThroughLambdas(methodExpression);
      if (parentFunction != null && parentFunction.isConstructor()) {
        JSClass jsClass = JSResolveUtil.getClassOfContext(parentFunction);
        if (jsClass != null) {
          // The class type is added with the guard skipped, on top of the normal call evaluation
          // below.
          addType(jsClass.getJSType(), callExpression, true);
        }
      }
    }

    JSApplyContextElement elementToApply = JSApplyContextUtil.fromCallExpression(callExpression, methodExpression);
    JSExpression finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> evaluateTypes(finalMethodExpression));
  }

  /**
   * Strictness is on only in TypeScript. Each gcl implicit element's file contributes its module
   * and, if the file has exactly one element named exports, that element too. If nothing resolved
   * to a module, the namespace of the reference's qualified name is added.
   */
  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    boolean wasStrict = myContext.startEvaluationWithStrictness(DialectDetector.isTypeScript(callExpression));
    boolean resolvedToModule = false;

    final JSGclModuleReference reference = JSGclReferenceContributor.getGclModuleReference(callExpression);
    if (reference != null) {
      final ResolveResult[] results = reference.multiResolve(false);
      for (final ResolveResult result : results) {
        final PsiElement element = result.getElement();
        if (element instanceof JSImplicitElement && "gcl".equals(((JSImplicitElement)element).getUserString())) {
          final PsiFile file = element.getContainingFile();
          if (file instanceof JSFile) {
            resolvedToModule = true;
            addTypeFromExternalModuleReferenceResolveResult(file);

            final Collection<JSPsiElementBase> exportsList = JSClassResolver.getInstance()
              .findElementsByQNameIncludingImplicit("exports", file);
            if (exportsList.size() == 1) {
              JSPsiElementBase exportElement = exportsList.iterator().next();
              processWithEvaluationGuard(exportElement, () -> { addTypeFromResolveResult(exportElement); return null; });
            }
          }
        }
      }
      if (!resolvedToModule) {
        final JSQualifiedName qName = reference.getQualifiedName();
        final JSNamespace namespace = JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, reference.getElement(), true);
        addNamespace(namespace, reference.getElement());
      }
    }
    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  /**
   * Returns true when the call was handled. More than MAX_MODULES_TO_EVALUATE modules logs a
   * warning, reports unknown and returns false. Inside an AMD module, the first argument is
   * treated as the module literal, and the result is the OR of each module's contribution.
   */
  protected boolean processRequireMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked, boolean isTypeScript) {
    final Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    if (modules.size() > MAX_MODULES_TO_EVALUATE) {
      Logger.getInstance(JSTypeEvaluator.class).warn("Too many resolved modules (" + modules.size()  +") for " + callExpression.getText());
      myTypeProcessor.setUnknownElement(callExpression);
      return false;
    }
    else if (!modules.isEmpty()) {
      if (JSAmdPsiUtil.isWithinAmdModule(callExpression)) {
        // isWithinAmdModule is taken to guarantee that the first argument is a literal.
        final JSLiteralExpression amdModuleReference = (JSLiteralExpression) callExpression.getArguments()[0];
        boolean result = false;
        for (final PsiElement module : modules) {
          result |= addTypeFromAmdModule(amdModuleReference, module);
        }
        return result;
      }
      else {
        // CommonJS modules are evaluated strictly except in TypeScript. Each module is evaluated
        // through addModuleFromRequire, under the context's processExpression with this
        // evaluator's complexity tracker.
        boolean wasStrict = myContext.startEvaluationWithStrictness(!isTypeScript);
        myContext.processExpression(invoked, getComplexityTracker(), modules, this::addModuleFromRequire);
        myContext.finishEvaluationWithStrictness(wasStrict);
        return true;
      }
    }
    else {
      return false;
    }
  }

  /**
   * Static: with no elements in the literal, or no array literal as qualifier, the callee is kept.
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

  /**
   * Resolution runs under processItem keyed by the qualifier, so a cycle through it does nothing.
   * The flag is held in a Ref because the lambda cannot assign a local.
   */
  private JSExpression processApplyOrCallMethodCall(@NotNull JSExpression methodExpression, @NotNull JSReferenceExpression invoked) {
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      Ref<Boolean> referencesLib = Ref.create(false);

      processItem(qualifier, () -> {
        ResolveResult[] results = invoked.multiResolve(false);
        for(ResolveResult result: results) {
          final PsiElement element = result.getElement();
          if (element != null) {
            final String fileName = element.getContainingFile().getName();
            if ("ECMAScript.js2".equals(fileName) || JSCorePredefinedLibrariesProvider.isECMAScriptLibraryFileName(fileName)) {
              referencesLib.set(true);
              return;
            }
          }
        }});
      if (referencesLib.get()) {
        return qualifier;
      }
    }
    return methodExpression;
  }

  /**
   * Object.create(x) is typed as x, non-strict. For other create calls without a strict declared
   * return type, a quoted-string or reference first argument names the type, so
   * `factory.create("My.Panel")` gives named type My.Panel. Returns false when neither case
   * applies.
   */
  private boolean processCreateMethodCall(@NotNull JSCallExpression callExpression, @NotNull JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);
    processItem(invoked, () -> {
      final JSExpression[] arguments = callExpression.getArguments();
      final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;

      if (JSSymbolUtil.isAccurateReferenceExpressionName(invoked, "Object", "create")) {
        boolean wasStrict = myContext.startEvaluationWithStrictness(false);
        evaluateTypes(firstArgument);
        myContext.finishEvaluationWithStrictness(wasStrict);
        processed.set(true);
        return;
      }

      boolean hasExplicitReturnType = false;

      final PsiElement resolve = invoked.resolve();

      if (resolve != null) {
        final JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, invoked, true);
        if (functionItem != null) {
          final JSType type = functionItem.getReturnType();
          if (JSTypeUtils.isStrictType(type)) {
            hasExplicitReturnType = true;
          }
        }
      }

      if (!hasExplicitReturnType &&
          (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
           firstArgument instanceof JSReferenceExpression)
        ) {
        final String typeString = firstArgument instanceof JSReferenceExpression?
                                  JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName((JSReferenceExpression)firstArgument)):
                                  ((JSLiteralExpression)firstArgument).getStringValue();
        if (typeString != null) {
          JSType type =
            JSNamedTypeFactory.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument, false), JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        processed.set(true);
      }
    });
    return Boolean.TRUE.equals(processed.get());
  }

  /**
   * Each module runs under its own guard, keyed by module and this lambda.
   */
  private void addModuleFromRequire(@NotNull final PsiElement element) {
    processWithEvaluationGuard(element,  () -> {
      addTypeFromExternalModuleReferenceResolveResult(element, true);
      return null;
    });
  }

  /**
   * Null-tolerant form that never treats the element as coming from require.
   */
  protected final void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement element) {
    if (element == null) return;
    addTypeFromExternalModuleReferenceResolveResult(element, false);
  }

  /**
   * JSON files and resolved elements go to applyContextAndProcessResolvedElement. Stylesheets go
   * straight to the processor, skipping the context stack. Other elements are handled as resolve
   * results. For a JS file, the flag passed on is true when the place's file is a JSFile without
   * ES6 syntax and the place is JavaScript or the call is a require.
   */
  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull final PsiElement resolve, boolean fromRequire) {
    if (resolve instanceof JSFile) {
      JSReferenceExpression place = myContext.getProcessedExpression();
      PsiFile placeFile = place != null ? place.getContainingFile() : null;
      boolean isEs6Module = placeFile instanceof JSFile && !((JSFile)placeFile).hasES6Syntax();
      addTypeFromModuleFile((JSFile)resolve, isEs6Module && (DialectDetector.isJavaScript(place) || fromRequire));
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

  /**
   * The file itself is processed first. Then its exported elements are, each under a guard and the
   * complexity tracker. The default export is used in place of the exports only when there are
   * none, the context allows it and the target file has ES6 syntax.
   */
  protected void addTypeFromModuleFile(@NotNull JSFile jsFile, boolean contextAllowsProcessingDefaultExport) {
    boolean processDefaultExportForLegacyCompatibility = contextAllowsProcessingDefaultExport;
    if (contextAllowsProcessingDefaultExport) {
      processDefaultExportForLegacyCompatibility = jsFile.hasES6Syntax();
    }

    applyContextAndProcessResolvedElement(jsFile);

    Collection<PsiElement> exportedElements = Collections.unmodifiableCollection(JSResolveUtil.getExportedElements(jsFile));
    if (exportedElements.isEmpty() && processDefaultExportForLegacyCompatibility) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        // A default export assignment is resolved to what it refers to in the same file, or to its
        // stub element.
        PsiElement resolvedExportAssignment = resolveExportAssignmentLocally((JSExportAssignment)defaultExport);
        if (resolvedExportAssignment != null) {
          exportedElements = Collections.singleton(resolvedExportAssignment);
        }
      }
      else if (defaultExport != null){
        exportedElements = Collections.singleton(defaultExport);
      }
    }

    getComplexityTracker().runTasks(exportedElements, false, exportedElement -> processWithEvaluationGuard(exportedElement, () -> {
      addTypeFromResolveResult(exportedElement);
      return null;
    }));
  }

  /**
   * A named initializer reference resolves to a local declaration. Without one, the stub's element
   * is used, and null means nothing was found.
   */
  @Nullable
  private static PsiElement resolveExportAssignmentLocally(JSExportAssignment defaultExport) {
    String reference = defaultExport.getInitializerReference();
    if (reference != null) {
      PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
      if (localResolve != null) return localResolve;
    }
    else {
      final JSElement element = defaultExport.getStubSafeElement();
      if (element != null) {
        return element;
      }
    }
    return null;
  }

  /**
   * Both module.exports and exports are reported as strict static namespaces of the file, each
   * with the pending stack applied.
   */
  private static void addDefaultExportNamespaces(@NotNull final PsiElement source,
                                                 @NotNull final JSEvaluateContext context,
                                                 @NotNull final JSTypeProcessor processor) {
    final PsiFile file = source.getContainingFile();
    final JSNamespace moduleExports =
      JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromComponents("module", "exports"), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(moduleExports, context, source, processor);

    final JSNamespace exports =
      JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC, file, true, true, true);
    applyContextAndProcessNamespace(exports, context, source, processor);
  }

  /**
   * Subclasses use this accessor for the shared context.
   */
  protected @NotNull JSEvaluateContext getEvaluationContext() {
    return myContext;
  }

  /**
   * Without AST access, the pending element picks the result: a call gives the return type from
   * the hierarchy, new gives the constructor type, anything else gives the function type plus a
   * local name. With AST access, getters and setters give their value type. Outside a call, the
   * function type is built. Under a call or new, the return type for that call is used.
   */
  protected boolean processFunction(@NotNull JSFunction function) {
    if (!isAstAccessAllowed(function, true)) {
      JSApplyContextElement peek = getEvaluationContext().peekJSElementToApply();
      if (peek instanceof JSApplyCallElement) {
        JSType type = JSFunctionImpl.evaluateReturnTypeFromHierarchy(function);

        if (type != null) {
          // The call or new element is consumed by taking the return or constructed type, so it is
          // removed while the type is added.
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function, true));
        }
      }
      else if (peek instanceof JSApplyInstanceContextElement) {
        JSType type = getTypeFromConstructorName(function);

        if (type != null) {
          getEvaluationContext().processWithoutTopJSElementToApply(() -> addType(type, function, true));
        }
      }
      else {
        addType(TypeScriptTypeParser.buildFunctionType(function), function);
        addTypeFromLocalName(function);
      }
      return true;
    }
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();

    // Only call or new elements count as being called; a property element on top leaves the
    // function type path in effect.
    boolean inCall = elementToApply instanceof JSApplyCallElement ||
                     elementToApply instanceof JSApplyInstanceContextElement;
    if (function.isGetProperty()) {
      final JSType type = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());

      if (type != null) {
        addType(type, null);
      }
    }
    else if (function.isSetProperty()) {
      final JSType funcParameterType = JSResolveUtil.getTypeFromSetAccessor(function);

      if (funcParameterType != null) {
        addType(funcParameterType, null);
      }
    }
    else if (!inCall) {
      // Non-strict source; in TypeScript the built function type is used, and an optional function
      // also admits undefined.
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function, false);
      if (source.isTypeScript()) {
        JSType type = TypeScriptTypeParser.buildFunctionType(function);
        if (function instanceof JSOptionalOwner && ((JSOptionalOwner)function).isOptional()) {
          type = TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource());
        }
        addType(type, function);
      } else {
        JSExpression returned;
        // Only for functions in the current file, whose tree is loaded on purpose here. A single
        // returned expression gives a function type whose return type is lazy, while the parameter
        // decorators are kept as declared.
        if (isFromCurrentFile(function) && (returned = JSStubBasedPsiTreeUtil.forceAllowTreeLoading(function.getContainingFile(), () -> JSPsiImplUtils.getReturnedExpressionIfSingle(function))) != null) {
          final List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();

          for (com.intellij.lang.javascript.psi.JSParameterItem parameter : function.getParameters()) {
            parameterTypes.add(parameter.getTypeDecorator());
          }

          JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
          JSFunctionTypeImpl type = new JSFunctionTypeImpl(explicitlyDeclaredSource, parameterTypes, new JSPsiBasedTypeOfType(returned, isContextualOverloadEvaluation()));
          addType(type, function);
        }
        else {
          JSType functionType;
          final JSTypeSource.SourceLanguage sourceLanguage = source.getLanguage();
          // In plain JS a named function is typed as a static type of its qualified name; an
          // unnamed one, or another source language, gets the generic function type.
          if (sourceLanguage == JSTypeSource.SourceLanguage.JS) {
            String name = function.getQualifiedName();
            functionType = name != null 
                           ? JSNamedTypeFactory.createType(name, source, JSContext.STATIC)
                           : JSNamedTypeFactory.createFunctionType(source);
          } else {
            functionType = JSNamedTypeFactory.createFunctionType(source);
          }
          addType(functionType, function);
        }
      }
    }
    else {
      // The call or new element is popped while the callee's return type is computed, so it is not
      // applied a second time.
      myContext.processWithoutTopJSElementToApply(pop -> {
        JSExpression methodExpression = null;
        boolean isNewCall = pop instanceof JSApplyInstanceContextElement;

        if (pop instanceof JSApplyCallElement) {
          methodExpression = ((JSApplyCallElement)pop).getMethodExpression();
        }
        else if (pop instanceof JSApplyInstanceContextElement) {
          JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
          methodExpression = newExpression != null ? newExpression.getMethodExpression() : null;
        }

        JSType jsType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression(), getContextualExpectedTypeKind());
        // For new: non-strict return options are kept, and the constructor type is put first
        // whenever a strict option was dropped. Example: a return union [strict A, non-strict B]
        // becomes [ctor, B]. With no return type, the constructor type, or non-strict any, is the
        // only option.
        if (isNewCall) {
          JSType typeFromConstructorName = getTypeFromConstructorName(function);
          if (typeFromConstructorName == null) {
            typeFromConstructorName = JSAnyType.get(function, false);
          }

          List<JSType> types = jsType instanceof JSUnionType ? ((JSUnionType)jsType).getTypes() :
                               Collections.singletonList(jsType != null ? jsType : typeFromConstructorName);

          List<JSType> newTypes = ContainerUtil.filter(types, type -> !type.isSourceStrict());

          if (newTypes.size() < types.size()) {
            newTypes.add(0, typeFromConstructorName);
          }

          jsType = JSCompositeTypeImpl.getCommonType(newTypes, typeFromConstructorName.getSource(), false);
        }

        // A plain call of a function declared in the jQuery namespace also adds the jQuery type.
        if (!isNewCall) {
          JSQualifiedName namespace = function.getJSNamespace().getQualifiedName();
          if (namespace instanceof JSQualifiedNameImpl && ((JSQualifiedNameImpl)namespace).matches("jQuery")) {
            addJQueryType(function);
          }
        }

        if (jsType != null) {
          jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, function);
          // Generics are resolved against the call's method expression and this function; the
          // guard was applied when the types were gathered.
          addType(jsType, null, true);
        }
      });
    }
    return true;
  }

  /**
   * A class constructor gives an instance of its class. An anonymous default-exported function
   * expression gives the explicitly declared type named "default" in quotes. Otherwise a strict
   * instance namespace of the function's qualified or plain name is used. Returns null when no
   * name is available.
   */
  @Nullable
  private static JSType getTypeFromConstructorName(@NotNull JSFunction function) {
    JSClass parentClass;
    if (function.isConstructor() && (parentClass = JSUtils.getMemberContainingClass(function)) != null) {
      final String qName = parentClass.getQualifiedName();

      if (qName != null) {
        return JSNamedTypeFactory.createType(qName, JSTypeSourceFactory.createTypeSource(parentClass, false), JSContext.INSTANCE);
      }
    } else if (function instanceof JSFunctionExpression &&
               function.getName() == null &&
               function.getContext() instanceof ES6ExportDefaultAssignment) {
      return JSNamedTypeFactory.createExplicitlyDeclaredType("\"default\"", function);
    } else {
      String name = getElementQName(function);

      if (name != null) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(function, true);
        return JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.fromQualifiedName(name), typeSource, JSTypeContext.INSTANCE, true);
      }
    }
    return null;
  }

  /**
   * Special names come first: prototype (outside TypeScript) evaluates the qualifier in instance
   * context, constructor (JavaScript) evaluates it in static context, and module.exports or
   * exports.* gives the export namespaces. Otherwise each resolve result is evaluated, jQuery
   * extras are added, and a fallback type is used only if nothing was produced.
   */
  private void processRefExpr(@NotNull final JSReferenceExpression expression) {
    final String referenceName = expression.getReferenceName();
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      final JSExpression exprQualifier = expression.getQualifier();
      if (exprQualifier instanceof JSReferenceExpression) {
        // situation when we call qualifier.prototype
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    }
    if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      final JSExpression qualifier = expression.getQualifier();

      // situation when we call qualifier.constructor
      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> evaluateTypes(qualifier));
        return ;
      }
    }
    if (JSSymbolUtil.isExplicitExportReference(expression) &&
        DialectDetector.isJavaScript(expression)) {
         // is "module.exports" or "exports.?"
         addDefaultExportNamespaces(expression, myContext, myTypeProcessor);
         return;
    }

    AtomicBoolean hasProcessedResult = new AtomicBoolean(false);
    final ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);
    // 20 or more results are skipped unless they form a TypeScript declaration merge.
    if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
      hasProcessedResult.set(true);

      // Strictness follows whether the resolution is strict and is restored after all results.
      final boolean wasStrict = myContext.startEvaluationWithStrictness(JSResolveUtil.isResolveStrict(expression, resolveResults));
      myContext.processExpression(
        expression,
        getComplexityTracker(),
        Arrays.asList(resolveResults), r -> {
          // The flag is reset before each result, so unknown is reported only for results that
          // gave no output at all.
          myTypeProcessor.mySomeResultAddedForCurrentResolveResult = false;
          addTypeFromResolveResult(referenceName, r);
          if (!myTypeProcessor.mySomeResultAddedForCurrentResolveResult) {
            final PsiElement resolvedElement = r.getElement();
            myTypeProcessor.setUnknownElement(resolvedElement != null ? resolvedElement : expression);
          }
        }
      );
      myContext.finishEvaluationWithStrictness(wasStrict);
    }

    // jQuery-related extras are checked against the start of the call chain, except in
    // ActionScript.
    if (!DialectDetector.isActionScript(expression)) {
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);
      if (addAdditionalTypes(localQualifier, expression)) {
        hasProcessedResult.set(true);
      }
    }

    // When nothing was produced, a static type built from the reference text is used, but only
    // under a pending instance element; otherwise the expression is reported as unknown.
    if (!hasProcessedResult.get()) {
      final JSType type = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);

      if (type != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(type, expression);
      }
      else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }
  }

  /**
   * A result with no element returns true without output. processRefExpr then reports unknown for
   * it, because the flag stays unset.
   */
  protected boolean addTypeFromResolveResult(String referenceName, ResolveResult resolveResult) {
    PsiElement element = resolveResult.getElement();

    if (element == null) {
      return true;
    }

    addLocalNamespaceFromImport(referenceName, resolveResult);

    addTypeFromResolveResult(element);
    return true;
  }

  /**
   * An import specifier declaring the same name also adds a static namespace for that local name,
   * with the import as its source.
   */
  protected void addLocalNamespaceFromImport(String referenceName, ResolveResult r) {
    if (r instanceof JSResolveResult) {
      ES6ImportExportDeclarationPart anImport = ((JSResolveResult)r).getES6Import();
      if (anImport instanceof ES6ImportExportSpecifier &&
          Objects.equals(referenceName, anImport.getDeclaredName())) {
        JSNamespace nsFromImport = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(referenceName, null),
                                                                      JSContext.STATIC,
                                                                      anImport,
                                                                      true, true, true);
        addNamespace(nsFromImport, anImport);
      }
    }
  }

  /**
   * Hook; by default it multi-resolves without incomplete results.
   */
  protected ResolveResult @NotNull [] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    ResolveResult[] results = qualifier.multiResolve(false);

    return results;
  }

  /**
   * Fewer than 20 results are never skipped.
   */
  private static boolean shouldSkipProcessing(ResolveResult @NotNull [] resolveResults) {
    if (resolveResults.length < 20) return false;
    return !JSResolveUtil.isTypeScriptDeclarationMerging(resolveResults);
  }

  /**
   * Records the element as the context source, unwraps proxy elements, and offers it to indexing
   * handlers. It adds a JSDoc alias as a namespace, then branches on field variables versus other
   * elements.
   */
  protected final void addTypeFromResolveResult(@NotNull PsiElement resolveResult) {
    myContext.setSource(resolveResult);
    if (resolveResult instanceof TypeScriptProxyImplicitElementWithBackingItem) {
      resolveResult = ((TypeScriptProxyImplicitElementWithBackingItem) resolveResult).getBackingElement();
    }

    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      // Non-short-circuit | so both handler overloads always run; either one returning true ends
      // the evaluation.
      if (handler.addTypeFromResolveResult(this, myContext, resolveResult)
          | handler.addTypeFromResolveResult(this, resolveResult, false)) return;
    }

    final JSDocComment docComment = JSStubBasedPsiTreeUtil.findOwnDocComment(resolveResult);
    if (docComment != null) {
      final String alias = docComment.getAlias();
      if (alias != null) {
        addType(JSNamedTypeFactory.createNamespace(
                  JSQualifiedNameImpl.fromQualifiedName(alias), JSContext.STATIC, docComment),
                docComment);
      }
    }

    if (resolveResult instanceof JSFieldVariable) {
      addTypeFromVariableResolveResult((JSFieldVariable)resolveResult);
    }
    else {
      addTypeFromElementResolveResult(resolveResult);
    }
  }

  /**
   * Uses the variable's own declared or inferred type as the starting type.
   */
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    addTypeFromVariableResolveResult(jsVariable, jsVariable.getJSType());
  }

  /**
   * Saves strictness and the stack size first, because the initializer and destructuring steps
   * below may change strictness and push elements without undoing them. Both are restored at the
   * end.
   */
  private void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {
    final boolean wasStrict = myContext.isStrict();
    final int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    if (jsVariable instanceof JSParameter) {
      if (variableType == null && isAstAccessAllowed(jsVariable)) {
        // An untyped parameter that takes a require argument in an AMD module may be typed from
        // that module, which ends the evaluation.
        if (addTypeFromAmdModuleReference((JSParameter) jsVariable)) {
          return;
        }
      }
      variableType = processParameterType((JSParameter) jsVariable, variableType);
    }

    boolean useVariableType = useVariableType(variableType);
    // A JavaScript-side type that is not an acceptable initializer type is discarded when the AST
    // is available, so the initializer is evaluated instead.
    if (useVariableType && variableType.isJavaScript() && !isAcceptableInitializerType(variableType) && isAstAccessAllowed(jsVariable)) {
      useVariableType = false;
    }

    if (useVariableType) {
      addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
    }
    else {

      // With AST access, the initializer path may also update variableType, for loop variables and
      // guarded types. Without it, only the stub initializer is evaluated, with AST access still
      // forbidden.
      if (isAstAccessAllowed(jsVariable)) {
        variableType = addTypeFromVariableInitializer(jsVariable, variableType);
      } else {
        JSExpression initializer = jsVariable.getInitializerOrStub();
        if (initializer != null) {
          // evaluate the initializer without AST access
          getEvaluationContext().withAstAccessForbidden(() -> {
            evaluateTypes(initializer);
          });
        }
      }
    }

    // process the variable's namespace unless its declared type is used instead of it
    if (!useVariableType ||
        (variableType instanceof JSCodeBasedType && variableType.isJavaScript()) ||
        JSTypeUtils.isNewPropertiesDefinitionAllowed(variableType, false) ||
        definesConstructor(jsVariable, variableType)) {
      // The variable's own namespace is added when its declared type was not used, when the type
      // is code-based JS, when it allows new properties, or when a strict function type makes it a
      // JavaScript constructor.
      final JSNamespace namespace = getNamespaceFromQualifiedNamedElement(jsVariable, false);
      addNamespace(namespace, jsVariable);
    }

    restoreEvaluationContextApplingElementsSize(jsElementsToApplySize);
    myContext.finishEvaluationWithStrictness(wasStrict);
  }

  /**
   * @return true if the variable's strict type has a function type and the processed expression is JavaScript
   */
  private boolean definesConstructor(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {
    if (variableType != null && variableType.isSourceStrict()) {
      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      return 
        processedExpression != null && DialectDetector.isJavaScript(processedExpression) && 
        JSTypeUtils.hasFunctionType(variableType, true, jsVariable);
    }

    return false;
  }

  /**
   * Returns the variable type, possibly replaced by a loop variable type or a guarded type.
   * Destructuring elements are pushed before the initializer is found, and the caller pops them
   * later.
   */
  @Nullable
  private JSType addTypeFromVariableInitializer(@NotNull JSFieldVariable jsVariable, @Nullable JSType variableType) {
    final JSInitializerOwner initializerOwner = pushDestructuringContext(jsVariable);
    JSExpression initializer =
      initializerOwner != null
      ? JSStubBasedPsiTreeUtil.forceAllowTreeLoading(initializerOwner.getContainingFile(), initializerOwner::getInitializer)
      : null;
    final JSReferenceExpression expression = myContext.getProcessedExpression();

    final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
    // In TypeScript, a destructuring parent with a type annotation gives its declared type instead
    // of the initializer.
    if (isTypeScript && initializerOwner instanceof JSTypeDeclarationOwner &&
        ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {

      addType(((JSTypeDeclarationOwner)initializerOwner).getJSType(), initializerOwner);
    }
    else if (initializer != null) {
      // A non-strict initializer turns strictness off. The caller restores strictness, not this
      // method.
      if (jsVariable instanceof JSVariable && !JSVariableBaseImpl.isStrictVariableInitializer((JSVariable)jsVariable)) {
        myContext.startEvaluationWithStrictness(false);
      }

      addTypeFromInitializer(initializer);
    }
    else if (variableType == null && jsVariable instanceof JSVariable && isForStatementDeclaration((JSVariable)jsVariable)) {
      PsiElement forOf = JSResolveUtil.findParent(jsVariable);

      variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
    }
    else if (expression != null) {
      if (variableType == null) {
        variableType = myHelper.getGuardedTypeByEvaluateContext(null, myContext, EXPLICIT_TYPE_MARKER_ELEMENT);

        if (variableType != null) {
          myContext.startEvaluationWithStrictness(!JSTypeUtils.isStrictType(variableType));
          doAddType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
        } else {
          myTypeProcessor.setUnknownElement(jsVariable);
        }
      }
    }
    return variableType;
  }

  /**
   * An untyped parameter takes its contextual type when the AST is available. A rest parameter
   * wraps its type as an array (element type string gives string[]) unless it already is a rest
   * type, whose iterable type is used.
   */
  @Nullable
  private JSType processParameterType(@NotNull JSParameter jsVariable, JSType varType) {
    if (varType == null && isAstAccessAllowed(jsVariable)) {
      varType = JSContextTypeEvaluator.getParameterType(jsVariable, myContext, getContextualExpectedTypeKind());
    }
    if (jsVariable.isRest()) {
      if (!(varType instanceof JSRestTypeImpl)) {
        // The array keeps the element type's source when that source has an element, and otherwise
        // uses a source from the parameter, strict only if declared.
        JSTypeSource source = varType != null && varType.getSourceElement() != null
                              ? varType.getSource()
                              : JSTypeSourceFactory.createTypeSource(jsVariable, jsVariable.getTypeDecorator().isExplicitlyDeclared());
        varType = new JSArrayTypeImpl(varType, source);
      }
      else {
        varType = ((JSRestTypeImpl)varType).getIterableType();
      }
    }
    return substituteThisType(varType, jsVariable);
  }

  /**
   * True for any non-code-based type, and for four code-based kinds that evaluate reliably; null
   * is not acceptable.
   */
  private static boolean isAcceptableInitializerType(@Nullable JSType type) {
     return type != null && (
       !(type instanceof JSCodeBasedType) || (
         (
           type instanceof JSRequireCallExpressionType ||
           type instanceof JSStubBasedExpressionType ||
           type instanceof JSApplyIndexedAccessType ||
           type instanceof JSReferenceType
         )
       )
     );
  }

  /**
   * In TypeScript, looks for a destructuring parent with a type annotation using a separate
   * context. Its collected elements are copied onto this context's stack in descending order,
   * stopping at the first one that matches the current top (same property or array element), which
   * is already present. Otherwise the parent with its own initializer is found with this context.
   */
  @Nullable
  protected JSInitializerOwner pushDestructuringContext(@NotNull JSFieldVariable jsVariable) {
    JSInitializerOwner initializer = null;
    if (DialectDetector.isTypeScript(jsVariable)) {
      final JSEvaluateContext typeScriptContext = new JSEvaluateContext(myContext.targetFile);
      JSInitializerOwner parent = JSDestructuringUtil.findDestructuringParent(jsVariable, typeScriptContext,
                                                                              WITH_TYPE_DECLARATION_PREDICATE);
      if (WITH_TYPE_DECLARATION_PREDICATE.test(parent)) {
        initializer = parent;
        // We have an assumption that we arrived here from destructuring declaration,
        // so we pick up destructuring-relevant elements from typeScriptContext and
        // push it to our context
        final Iterator<JSApplyContextElement> jsElementIterator = typeScriptContext.getJSElementsToApply().descendingIterator();
        while (jsElementIterator.hasNext()) {
          final JSApplyContextElement applyTypeScriptElement = jsElementIterator.next();
          final JSApplyContextElement topCurrent = myContext.peekJSElementToApply();
          if (topCurrent instanceof JSApplyDestructuringPropertyElement &&
              applyTypeScriptElement instanceof JSApplyDestructuringPropertyElement &&
              ((JSApplyDestructuringPropertyElement)topCurrent).getProperty() ==
              ((JSApplyDestructuringPropertyElement)applyTypeScriptElement).getProperty() ||

              topCurrent instanceof JSApplyIndexedAccessToDestructuringElement &&
              applyTypeScriptElement instanceof JSApplyIndexedAccessToDestructuringElement &&
              ((JSApplyIndexedAccessToDestructuringElement)topCurrent).getArrayElement() ==
              ((JSApplyIndexedAccessToDestructuringElement)applyTypeScriptElement).getArrayElement()
          ) {
            // full match
            break;
          }
          myContext.pushJSElementToApply(applyTypeScriptElement);
        }
      }
    }
    if (initializer != null) {
      return initializer;
    }
    return JSDestructuringUtil.findDestructuringParent(jsVariable,
                                                       myContext,
                                                       JSInitializerOwner::hasOwnInitializer);
  }

  /**
   * True when the nearest relevant parent is a for-in or for-of statement and the variable lies
   * within its declaration part.
   */
  private static boolean isForStatementDeclaration(@NotNull JSVariable jsVariable) {
    final PsiElement forOfCandidate = JSResolveUtil.findParent(jsVariable);
    return forOfCandidate instanceof JSForInStatement &&
           PsiTreeUtil.isAncestor(((JSForInStatement)forOfCandidate).getVarDeclaration(), jsVariable, true);
  }

  /**
   * Pops until the stack is back to the given size; a stack already at or below it is left alone.
   */
  protected void restoreEvaluationContextApplingElementsSize(final int size) {
    while (myContext.getJSElementsToApply().size() > size) {
      myContext.popJSElementToApply();
    }
  }

  /**
   * Delegates to the type evaluation helper of the element's dialect.
   */
  @Nullable
  public static JSType getTypeFromTypeGuard(@NotNull PsiElement typedElement,
                                            @Nullable JSReferenceExpression referenceExpression,
                                            @Nullable JSType preprocessedType,
                                            @Nullable PsiElement originalElement) {
    return JSDialectSpecificHandlersFactory.forElement(typedElement).getTypeEvaluationHelper()
      .getTypeFromTypeGuard(typedElement, referenceExpression, preprocessedType, originalElement);
  }

  /**
   * TypeScript initializers give their type with the explicit marker. JavaScript ones are replayed
   * from the cache, strictly unless the initializer is an empty object literal.
   */
  private void addTypeFromInitializer(@Nullable JSExpression initializer) {
    if (initializer == null) return;

    if (DialectDetector.isTypeScript(initializer)) {
      final JSType qualifierType = getExpressionTypeInContext(initializer);
      if (qualifierType != null) {
        addType(qualifierType, EXPLICIT_TYPE_MARKER_ELEMENT);
      }
    }
    else {
      boolean wasStrict = myContext.startEvaluationWithStrictness(!isEmptyJSObjectLiteral(initializer));
      evaluateTypesFromCache(initializer);
      myContext.finishEvaluationWithStrictness(wasStrict);
    }
  }

  /**
   * Only a JavaScript `{}` counts; TypeScript empty literals are not empty here.
   */
  private static boolean isEmptyJSObjectLiteral(@NotNull JSExpression initializer) {
    return DialectDetector.isJavaScript(initializer) &&
           initializer instanceof JSObjectLiteralExpression &&
           ((JSObjectLiteralExpression)initializer).isEmpty();
  }

  /**
   * The parent may be one with its own initializer, a type declaration or a for-each declaration,
   * or a parameter. A for-each loop ends the evaluation. Otherwise the declared type, the
   * initializer and the parameter's expected type can each contribute.
   */
  private void evaluateDestructuringContainer(@NotNull JSDestructuringContainer destructuringContainer) {
    final JSInitializerOwner destructuringParent =
      JSDestructuringUtil.findDestructuringParent(destructuringContainer, myContext,
                                                  e -> e.hasOwnInitializer() ||
                                                       isApplicableTypeDeclaration(e) ||
                                                       e instanceof JSParameterListElement
      );
    if (destructuringParent == null) {
      return;
    }

    if (evaluateDestructuringInLoop(destructuringParent)) {
      return;
    }

    if (WITH_TYPE_DECLARATION_PREDICATE.test(destructuringParent)) {
      addType(((JSTypeDeclarationOwner)destructuringParent).getJSType(), destructuringParent);
    }

    if (destructuringParent.hasOwnInitializer()) {
      // The initializer is strict only when the declared type is itself a destructuring type.
      boolean wasStrict = myContext.startEvaluationWithStrictness(
        destructuringParent instanceof JSTypeDeclarationOwner
        && ((JSTypeDeclarationOwner) destructuringParent).getJSType()
        instanceof JSDestructuringTypeImpl
      );
      addTypeFromInitializer(JSStubBasedPsiTreeUtil.forceAllowTreeLoading(destructuringParent.getContainingFile(), destructuringParent::getInitializer));
      myContext.finishEvaluationWithStrictness(wasStrict);
    }

    if (destructuringParent instanceof JSParameterListElement) {
      addType(JSContextTypeEvaluator.getParameterType(((JSParameterListElement)destructuringParent), myContext, JSExpectedTypeKind.EXPECTED),
              destructuringParent);
    }
  }

  /**
   * Handles only a var statement directly inside a for-each loop: the type is the iterable
   * component of the collection's lazy type. Returns false otherwise, and also when the collection
   * is missing.
   */
  private boolean evaluateDestructuringInLoop(JSInitializerOwner destructuringParent) {
    final PsiElement parent = destructuringParent.getParent();
    if (!(parent instanceof JSVarStatement)) return false;

    final PsiElement grand = parent.getParent();
    if (grand instanceof JSForInStatement && ((JSForInStatement)grand).isForEach()) {
      final JSExpression collectionExpression = ((JSForInStatement)grand).getCollectionExpression();
      if (collectionExpression == null) return false;
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(destructuringParent, true);

      addType(new JSIterableComponentTypeImpl(new JSPsiBasedTypeOfType(collectionExpression, false), source), destructuringParent);
      return true;
    }
    return false;
  }

  /**
   * True for any annotated owner, and for a var statement directly inside a for-each loop, whose
   * element type can be derived.
   */
  private static boolean isApplicableTypeDeclaration(JSInitializerOwner e) {
    if (!(e instanceof JSTypeDeclarationOwner)) return false;
    if (((JSTypeDeclarationOwner)e).getTypeElement() != null) return true;
    final PsiElement parent1 = e.getParent();
    if (!(parent1 instanceof JSVarStatement)) return false;
    final PsiElement parent = parent1.getParent();
    return parent instanceof JSForInStatement && ((JSForInStatement)parent).isForEach();
  }

  /**
   * Hook; by default the type is unchanged.
   */
  protected JSType substituteThisType(@Nullable JSType varType, @NotNull JSFieldVariable jsVariable) {
    return varType;
  }

  // return true if type source found via module reference
  protected boolean addTypeFromAmdModuleReference(@NotNull final JSParameter parameter) {
    boolean result = false;
    // Without AST access, the literal argument cannot be read, so nothing is tried.
    if (!myContext.isAstAccessAllowed()) return false;
    JSLiteralExpression literalFromJsParameter = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);
    if (literalFromJsParameter != null) {
      PsiReference[] references = literalFromJsParameter.getReferences();
      final Collection<PsiElement> mostPriorityModules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);
      for (PsiElement resolve : mostPriorityModules) {
        result |= addTypeFromAmdModule(literalFromJsParameter, resolve);
      }
    }

    return result;
  }

  /**
   * A file with a default AMD module is evaluated through that module function. Another file is
   * handled as an external module. A function expression gives a strict static type named by the
   * unified module name. Returns whether one of these cases applied.
   */
  private boolean addTypeFromAmdModule(@NotNull JSLiteralExpression literalFromJsParameter, @NotNull PsiElement resolve) {
    boolean result = false;
    JSFunctionExpression moduleInitializer = null;
    if (resolve instanceof JSFile) {
      final JSFunctionExpression defaultAmdModule = JSAmdModulesIndex.findDefaultAmdModule(((JSFile)resolve));
      if (defaultAmdModule != null) {
        moduleInitializer = defaultAmdModule;
      }
      else {
        addTypeFromExternalModuleReferenceResolveResult(resolve);
      }
      result = true;
    }
    else if (resolve instanceof JSFunctionExpression) {
      moduleInitializer = (JSFunctionExpression)resolve;

      final JSType type = JSNamedTypeFactory.createType(JSAmdPsiUtil.unifyModuleName(literalFromJsParameter),
                                                        JSTypeSourceFactory.createTypeSource(resolve, true), JSContext.STATIC);
      addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
      result = true;
    }
    if (moduleInitializer != null) {
      final JSFunctionExpression finalModuleInitializer = moduleInitializer;
      // The module function is evaluated as if called, giving its return value, and its exports
      // namespace is added for `exports.x = y` assignments.
      myContext.processWithJSElementToApply(JSApplyCallElement.fromContextStubSafe(moduleInitializer), () -> {
        addTypeFromResolveResult(finalModuleInitializer);
      });

      // "exports.x = y;" cases
      final JSNamespace exportsNamespace = JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create("exports", null), JSContext.STATIC,
                                                                              moduleInitializer,
                                                                              true, false, true);
      addType(exportsNamespace, moduleInitializer);
    }
    return result;
  }

  /**
   * Hook; by default any non-null type is used.
   */
  @Contract("null->false")
  protected boolean useVariableType(JSType type) {
    return type != null;
  }

  /**
   * The current file is the processed expression's file, or the target file when there is none.
   * Original files are compared so copies and injected fragments match their source.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement resolve) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) {
      context = myContext.targetFile;
    }
    return context != null && context.getContainingFile().getOriginalFile().isEquivalentTo(resolve.getContainingFile().getOriginalFile());
  }

  /**
   * Without AST access, an expression with a stub takes the stub-safe path. With an empty stack
   * and AST access (any file), the cached result is replayed. Otherwise the expression is
   * evaluated directly under processItem, because cached results were computed with an empty
   * stack.
   */
  public void evaluateTypes(@Nullable final JSExpression expression) {
    if (expression == null) return;

    if (!isAstAccessAllowed(expression) && expression instanceof StubBasedPsiElementBase &&
        ((StubBasedPsiElementBase)expression).getStub() != null) {
      doEvaluateTypesStubSafely(expression);
      return;
    }

    if (myContext.isJSElementsToApplyEmpty() && isAstAccessAllowed(expression, true)) {
      evaluateTypesFromCache(expression);
    } else {
      processItem(expression, () -> doEvaluateTypes(expression));
    }
  }

  /**
   * Each cached result element is replayed with this evaluation's pending context applied.
   */
  private void evaluateTypesFromCache(@NotNull final JSExpression expression) {
    JSTypeEvaluationResult evaluationResult = getTypeEvaluationResultInContext(expression);
    if (evaluationResult != null) {
      final List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = evaluationResult.getResults();
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement resultElement : results) {
        addTypeEvaluationResultElement(resultElement);
      }
    }
  }

  /**
   * Only functions, calls, class expressions and object literals can be evaluated from stubs;
   * other expressions give nothing.
   */
  private void doEvaluateTypesStubSafely(JSExpression expression) {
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
   * Hook; class expressions give no type here.
   */
  public void addTypeFromClassExpression(JSClassExpression classExpression) {
  }

  /**
   * Requires an instance element on top of the stack; the class candidate hook decides what to
   * add.
   */
  protected void processInstanceContextForClass(@NotNull JSClass jsClass) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;
    addTypeFromClassCandidate(jsClass);
  }

  /**
   * Branches on the element kind. A definition that is a for-in loop variable is typed from the
   * loop, otherwise from the definition itself. Unhandled kinds go to the dialect hook, then to
   * functions, named elements, literals, JSON elements and JS files.
   */
  protected void addTypeFromElementResolveResult(@Nullable PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptMergedTypeImplicitElement) {
      addTypeFromMergedElementResolveResult((TypeScriptMergedTypeImplicitElement) resolveResult);
    } else if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;

      addTypeFromImplicitElementResolveResult(implicitElement);
    } else if (resolveResult instanceof JSProperty) {
      addTypeFromProperty((JSProperty) resolveResult);
    } else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      processInstanceContextForClass((JSClass) resolveResult);
    } else if (resolveResult instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult);
    } else if (resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
               resolveResult.getContext() instanceof JSClass) {
      addTypeFromClassCandidate((JSClass)resolveResult.getContext());
    } else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    } else if (resolveResult instanceof JSDefinitionExpression) {
      JSType type = null;
      PsiElement resolveResultParent;
      if ((resolveResultParent = resolveResult.getContext()) instanceof JSForInStatement && resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
        type = addLoopVariable(myContext.getProcessedExpression(), resolveResult, (JSForInStatement)resolveResultParent);
      }
      if (type == null) {
        addTypeFromDefExpr((JSDefinitionExpression)resolveResult);
      }
    } else if (!addTypeFromDialectSpecificElements(resolveResult)) {
        if (resolveResult instanceof JSFunction) {
          processFunction((JSFunction)resolveResult);
        }
        else if (resolveResult instanceof JSNamedElement) {
          final String name = getElementQName((JSNamedElement)resolveResult);
          if (name != null) {
            JSType jsType = JSNamedTypeFactory.createType(name,
                                                          JSTypeSourceFactory.createTypeSource(resolveResult, false), JSContext.STATIC);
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




  /**
   * A local implicit element gives its own type with its parent as source. Otherwise a type string
   * is parsed and added. A namespace is then added too, except when no type string exists and the
   * kind provides a namespace, where a static named type of the qualified name is added instead.
   */
  private void addTypeFromImplicitElementResolveResult(@NotNull JSImplicitElement resolveResult) {
    boolean typeAdded = false;
    if (resolveResult instanceof JSLocalImplicitElementImpl) {
      PsiElement owner = resolveResult.getParent();
      JSType jsType = ((JSTypeInfoOwner)resolveResult).getJSType();
      addType(jsType, owner);
      return;
    }
    String typeString = resolveResult.getTypeString();
    if (typeString != null) {
      JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));
      addType(type, resolveResult);
      typeAdded = true;
    }

    if (!typeAdded && resolveResult.getType().providesNamespace()) {
      JSTypeSource typeSource = JSTypeSourceFactory
        .createTypeSource(resolveResult, resolveResult.isNamespaceExplicitlyDeclared());
      JSType jsType = JSNamedTypeFactory.createType(resolveResult.getQualifiedName(), typeSource, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
    else {
      JSNamespace namespace = JSNamedTypeFactory.createNamespace(
        JSQualifiedNameImpl.fromQualifiedNamedElement(resolveResult),
        JSContext.STATIC,
        resolveResult,
        resolveResult.isNamespaceExplicitlyDeclared());

      addNamespace(namespace, resolveResult);
    }
  }

  /**
   * An optional merged element also admits undefined. Inside a call or a real new expression, a
   * function's generics are resolved against the callee. The source is the explicit element's
   * parent.
   */
  private void addTypeFromMergedElementResolveResult(TypeScriptMergedTypeImplicitElement resolveResult) {
    PsiElement explicitElement = resolveResult.getExplicitElement();
    JSType jsType = resolveResult.getJSType();
    if (resolveResult.isOptional() && jsType != null) {
      jsType = TypeScriptTypeGuard.wrapWithUndefined(jsType, jsType.getSource());
    }
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    boolean inCall =
      elementToApply instanceof JSApplyCallElement ||
      elementToApply instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;

    if (inCall && explicitElement instanceof JSFunction) {
      JSExpression methodExpression = elementToApply instanceof JSApplyCallElement ?
                                      ((JSApplyCallElement)elementToApply).getMethodExpression() :
                                      ((JSApplyInstanceContextElement)elementToApply).getNewExpression();

      jsType = myHelper.getGenericTypeEvaluator().evaluateGenerics(jsType, methodExpression, explicitElement);
    }

    PsiElement source = explicitElement == null ? null : explicitElement.getParent();
    addType(jsType, source);
  }

  /**
   * A known type is added, and if it allows no new properties, evaluation stops. Outside
   * TypeScript, a function or object literal initializer also provides a namespace. Without a
   * type, the initializer or, for current-file properties, the value is evaluated.
   */
  private void addTypeFromProperty(@NotNull JSProperty property) {
    boolean skipEvaluatingProps = false;
    boolean hasType = false;

    JSType jsType = property.getJSType();

    if (jsType != null) {
      addType(jsType, property);
      hasType = true;

      skipEvaluatingProps = !JSTypeUtils.isNewPropertiesDefinitionAllowed(jsType, false);
    }

    if (!skipEvaluatingProps) {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      // Getters and setters do not count as function initializers that provide a namespace.
      boolean providesNamespace = functionInitializer != null && !functionInitializer.isGetProperty() && !functionInitializer.isSetProperty() ||
                                  objectLiteralExpression != null;

      boolean isTypeScript = DialectDetector.isTypeScript(property);
      if (!isTypeScript && providesNamespace) {
        JSDocComment docComment = JSStubBasedPsiTreeUtil.findDocComment(property);
        JSNamespace type = JSNamedTypeFactory.buildProvidedNamespace(property, docComment != null && docComment.isClassExplicitly());

        if (type != null) {
          addNamespace(type, property);
        }
      }

      if (!hasType) {
        if (functionInitializer != null || objectLiteralExpression != null) {
          if (functionInitializer != null) {
            processFunction(functionInitializer);
          }
          else {
            addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
          }
        }
        else {
          JSExpression value;

          if (isFromCurrentFile(property) && (value = property.getValue()) != null) {
            evaluateTypes(value);
          }
        }
      }
    }
  }

  /**
   * The namespace is local when the element has a lexical scope, and strict as requested.
   */
  @NotNull
  protected JSNamespace getNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element, boolean isStrict) {
    boolean isLocal = JSUseScopeProvider.getLexicalScope(element) != null;
    JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.fromQualifiedNamedElement(element);
    JSNamespace namespace = JSNamedTypeFactory.createNamespace(qualifiedName, JSContext.STATIC, element, isStrict, true, isLocal);
    return namespace;
  }

  /**
   * Hook for dialects that model classes.
   */
  protected void addTypeFromClassCandidate(@NotNull JSClass resolveResult) {
    // no-op by default
  }

  /**
   * for-of/for-each adds each component type of the collection and returns the first one, or null.
   * for-in gives a strict string key type.
   */
  @Nullable
  private JSType addLoopVariable(@Nullable JSReferenceExpression expression, @NotNull PsiElement element, @Nullable JSForInStatement forInStatement) {
    if (forInStatement == null) return null;

    if (forInStatement.isForEach()) {
      List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());

      for (JSType type : types) {
        addType(type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    }
    else {
      // for-in loop string, no other type evaluation
      JSType parameterType = new JSForInStringType(JSTypeSourceFactory.createTypeSource(element, true), JSTypeContext.INSTANCE);
      addType(parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }



  /**
   * Adds each component type; returns one only when there is exactly one.
   */
  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);

    for (JSType type : types) {
      addType(type, rawqualifier);
    }
    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  /**
   * Takes the index from a numeric literal between 0 and Integer.MAX_VALUE, so 3000000000 leaves
   * it at -1. Array literal, JSON array and JSON object sources are resolved directly at that
   * index. When none was, a tuple element at the index wins. Otherwise the generic component types
   * are returned, even after direct resolution.
   */
  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier,
                                                                    @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();

    JSTypeEvaluationResult result = getTypeEvaluationResultInContext(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();

    // extract components from elements
    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor();
    result.applyToProcessor(processor);

    JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(processor.getType());

    int index = -1;
    JSExpression indexExpression = null;
    if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();

      if (indexExpression instanceof JSLiteralExpression &&
          ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
        Object value = ((JSLiteralExpression)indexExpression).getValue();
        // Numeric literal values are expected to be Double, Long or BigInteger; a Double never
        // sets the index.
        assert value instanceof Double || value instanceof Long || value instanceof BigInteger : indexExpression.getText();

        if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) {
          index = Math.toIntExact((Long)value);
        }
        else if (value instanceof BigInteger && ((BigInteger)value).compareTo(BigInteger.ZERO) >= 0 && ((BigInteger)value).compareTo(JSLiteralExpressionImpl.INT_MAX_VALUE_AS_BIGINT) <= 0) {
          index = ((BigInteger)value).intValueExact();
        }
      }
    }

    boolean processed = false;
    for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
      PsiElement source = element.getSource();
      // A JSON file stands for its top-level value, which is loaded even if tree loading is
      // normally not allowed.
      if (source instanceof JsonFile) {
        JsonFile jsonFile = (JsonFile)source;
        source = AstLoadingFilter.forceAllowTreeLoading(jsonFile, jsonFile::getTopLevelValue);
      }

      if (source instanceof JSArrayLiteralExpression) {
        JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();

        // A valid index picks that element, so `a[1]` on `[x, {k: 1}]` resolves `{k: 1}`. Without
        // one, every object literal element is added.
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

    if (!processed && type instanceof JSTupleType && ((JSTupleType)type).hasTypeByIndex(index)) {
      return Collections.singletonList(((JSTupleType)type).getTypeByIndex(index));
    }

    return getComponentTypeFromProcessor(rawqualifier, type);
  }

  /**
   * Adds each component type (only when the given type is non-null); returns one only when there
   * is exactly one.
   */
  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);

    for (JSType jsType : types) {
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }

    return types.size() == 1 ? ContainerUtil.getFirstItem(types) : null;
  }

  // getTypeEvaluationResultInContext(type) -> SimpleTypeProcessor -> type ->  getComponentTypeFromProcessor
  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    // An empty result becomes a single non-strict any, so callers always get at least one option.
    List<JSType> result = getComponentTypeWithExpandingComposite(rawqualifier, type);
    return result.isEmpty() ? new SmartList<>(JSAnyType.get(rawqualifier, false)) : result;
  }

  /**
   * Unions are split and each option resolved on its own. Any other type gives its indexable
   * component, strict only when both the original and the component are strict.
   */
  @NotNull
  protected final List<JSType> getComponentTypeWithExpandingComposite(@Nullable JSExpression rawqualifier,
                                                                             @Nullable JSType type) {
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (type == null) return ContainerUtil.emptyList();

    if (type instanceof JSUnionType) {
      ArrayList<JSType> result = new ArrayList<>();
      for (JSType typeOption : ((JSUnionType)type).getTypes()) {
        result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
      }
      return result;
    }

    JSTypeSource prevSource = type.getSource();
    type = JSTypeUtils.getIndexableComponentType(type);
    if (type == null) return ContainerUtil.emptyList();
    type = JSTypeUtils.copyWithStrict(type, prevSource.isStrict() && type.isSourceStrict());
    return Collections.singletonList(type);
  }

  /**
   * A constant with no type is reported as unknown.
   */
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Compares strings with == because detectTypeByExpression returns only string literals, which
   * are interned. ActionScript maps null to any and whole numbers to int ("42" gives int, "4.2"
   * gives number). Strings, and numbers, booleans and bigints in TypeScript, become literal types;
   * JavaScript strings longer than 4096 characters stay plain strings.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSEmptyExpression) {
      return createConstantNamedType("undefined", rawqualifier);
    }

    String type = detectTypeByExpression(rawqualifier);

    if (type == "null" && DialectDetector.isActionScript(rawqualifier)) {
      return JSAnyType.get(rawqualifier, false);
    }

    if (type == "number" && DialectDetector.isActionScript(rawqualifier)) {
      String text = getConstantLiteralText(rawqualifier);

      if (text != null && text.indexOf('.') == -1) {
        return createConstantNamedType("int", rawqualifier);
      } else {
        return createConstantNamedType(type, rawqualifier);
      }
    }

    if (type == "number" && isBigIntLiteral(rawqualifier)) {
      type = "bigint";
    }

    // XML literal kinds have no type in TypeScript or JSX files.
    if ((type == "XMLList" || type == "XML") &&
        (DialectDetector.isTypeScript(rawqualifier) || DialectDetector.isJSX(rawqualifier))) {
      type = null;
    }

    JSType jsType;

    if (type == "string" || DialectDetector.isTypeScript(rawqualifier) && (type == "number" || type == "boolean" || type == "bigint")) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);

      // do not compute large strings unless required
      if (type == "string" && !DialectDetector.isTypeScript(rawqualifier) && rawqualifier.getTextLength() > 4096) {
        return new JSStringType(true, typeSource, JSTypeContext.INSTANCE);
      }

      String literalText = getConstantLiteralText(rawqualifier);

      if (type == "string" && literalText != null) {
        return new JSStringLiteralTypeImpl(literalText, true, typeSource);
      }

      if (literalText == null) literalText = "";
      if (type == "boolean" && ("true".equals(literalText) || "false".equals(literalText))) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), true, typeSource);
      }

      // TypeScript `-5` gives text "-5" and the number literal type -5. Unparseable text falls
      // through to the plain named type.
      if (type == "number" && literalText.length() > 0) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText, true);
        if (literal != null) return new JSNumberLiteralTypeImpl(literal.doubleValue(), true, typeSource, literalText);
      }

      if (type == "bigint" && literalText.length() > 0) {
        BigInteger literal = JSNumberParser.tryParseBigInt(literalText);
        if (literal != null) return new JSBigIntLiteralTypeImpl(literal, true, typeSource, literalText);
      }
    }

    jsType = type != null ? createConstantNamedType(type, rawqualifier) : null;
    return jsType;
  }

  /**
   * A leading + or - is unwrapped, and the literal must be a BigInt written where the dialect
   * supports BigInt.
   */
  private static boolean isBigIntLiteral(@NotNull JSExpression rawqualifier) {
    if (rawqualifier instanceof JSPrefixExpression) {
      IElementType sign = ((JSPrefixExpression)rawqualifier).getOperationSign();
      if (sign == JSTokenTypes.PLUS || sign == JSTokenTypes.MINUS) {
        rawqualifier = ((JSPrefixExpression)rawqualifier).getExpression();
      }
    }

    return rawqualifier instanceof JSLiteralExpression && ((JSLiteralExpression)rawqualifier).isBigInteger() &&
           DialectDetector.hasFeature(rawqualifier, JSLanguageFeature.BIG_INT);
  }

  /**
   * Strict named instance type sourced at the expression.
   */
  @NotNull
  private static JSType createConstantNamedType(@NotNull String name, @NotNull JSExpression rawqualifier) {
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
    JSType type = JSNamedTypeFactory.createType(name, typeSource, JSContext.INSTANCE);
    return type;
  }

  /**
   * A signed literal is always number. Literal kinds map directly, and XML kinds fall through to
   * token checks. Otherwise the first token decides: XML start tags, or undefined outside
   * ActionScript; anything else gives null.
   */
  @Nullable
  private static String detectTypeByExpression(@NotNull final JSExpression rawqualifier) {
    if (rawqualifier instanceof JSPrefixExpression && JSSymbolUtil.isLiteralOrLiteralWithSign(rawqualifier)) {
      return "number";
    }

    if (rawqualifier instanceof JSLiteralExpression) {
      final JSLiteralExpressionKind kind = ((JSLiteralExpression)rawqualifier).getExpressionKind(false);
      switch (kind) {
        case NULL:
          return "null";
        case REGEXP:
          return "RegExp";
        case TRUE:
        case FALSE:
          return "boolean";
        case QUOTED:
        case TEMPLATE_NO_ARGS:
        case TEMPLATE_WITH_ARGS:
          return "string";
        default:
          if (kind.isNumeric()) {
            return "number";
          }
          if (kind != JSLiteralExpressionKind.XML) return null;
      }
    }
    final ASTNode qualifier_node = rawqualifier.getNode();
    final ASTNode child = qualifier_node.getFirstChildNode();

    final IElementType constantType = child != null ? child.getElementType() : null;

    return
      constantType == JSTokenTypes.XML_START_TAG_START
      ? "XML"
      :
      constantType == JSTokenTypes.XML_START_TAG_LIST
      ?
      "XMLList"
        :
        constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier) ? "undefined" : null;
  }

  /**
   * A minus prefix is kept and any other prefix is dropped. A literal's string value, when
   * present, is returned as is. A template with arguments gives null. Otherwise the first token's
   * text is used, with "-" prepended for a minus.
   */
  @Nullable
  private static String getConstantLiteralText(@NotNull JSExpression jsExpression) {
    String prefix = null;
    if (jsExpression instanceof JSPrefixExpression) {
      final IElementType sign = ((JSPrefixExpression)jsExpression).getOperationSign();
      if (sign == JSTokenTypes.MINUS) prefix = "-";
      jsExpression = ((JSPrefixExpression)jsExpression).getExpression();
    }
    if (jsExpression == null) {
      return null;
    }

    if (jsExpression instanceof JSLiteralExpression) {
      final String value = ((JSLiteralExpression)jsExpression).getStringValue();
      if (value != null) return value;
    }

    if (jsExpression instanceof JSStringTemplateExpression && ((JSStringTemplateExpression)jsExpression).getArguments().length > 0) return null;

    final ASTNode node = jsExpression.getNode();
    final ASTNode childNode = node.getFirstChildNode();
    final String text = childNode.getText();

    if (prefix != null && text.length() > 0) {
      return prefix + text;
    }
    return text;
  }

  /**
   * Not applied in TypeScript. Under a call element, the call is removed while the extras are
   * added. A getComponentById reference may also add a tag-based type.
   */
  private boolean addAdditionalTypes(@NotNull final JSReferenceExpression localQualifier,
                                     @NotNull JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) return false;
    boolean hasSomeType = false;

    if (myContext.peekJSElementToApply() instanceof JSApplyCallElement) {
      // method call context -- add additional types without the call element on top
      final Ref<Boolean> result = Ref.create(false);
      myContext.processWithoutTopJSElementToApply(() -> {
        final boolean value = addAdditionalTypes(qualifier, localQualifier, qualifier);
        result.set(value);
      });
      hasSomeType = result.get();
    } else {
      hasSomeType = addAdditionalTypes(qualifier, localQualifier, qualifier);
    }

    if ("getComponentById".equals(qualifier.getReferenceName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }

    return hasSomeType;
  }

  /**
   * A local qualifier of $, jQuery or jQuery.$ adds the jQuery type, and a qualifier that is
   * itself $ or jQuery also adds HTMLElement; returns whether either was added.
   */
  private boolean addAdditionalTypes(@NotNull final PsiElement context,
                                     @NotNull final JSReferenceItem localQualifier,
                                     @NotNull JSReferenceItem qualifier) {
    if (DialectDetector.isTypeScript(context)) return false;
    boolean hasSomeType = false;
    if (JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(localQualifier, "jQuery", "$")) {
      addJQueryType(context);
      hasSomeType = true;
    }

    if (JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "$") ||
        JSSymbolUtil.isAccurateReferenceExpressionName(qualifier, "jQuery")) {
      final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(context, false);
      addType(JSNamedTypeFactory.createType("HTMLElement", typeSource, JSContext.UNKNOWN), context);
      hasSomeType = true;
    }
    return hasSomeType;
  }

  /**
   * Guard skipped.
   */
  private void addJQueryType(@NotNull PsiElement source) {
    addType(getJQueryType(source), source, true);
  }

  /** The jQuery type, sourced at the given element. */
  public static @NotNull JSType getJQueryType(@NotNull PsiElement source) {
    final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(source, false);
    return JSNamedTypeFactory.createType(JQUERY_NS, typeSource, JSContext.UNKNOWN);
  }

  /**
   * Needs a call whose first argument is a literal, inside a file whose context lies in an XML
   * file matching isBindowsXml. The first implicit element with that unquoted id that sits in a
   * tag gives a type named after the tag. It goes straight to the processor, skipping guard and
   * context.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return false;
    final JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();
    if (argumentList == null) return false;
    final JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return false;
    final String val = StringUtil.unquoteString(expressions[0].getText());
    final PsiElement contextElement = qualifier.getContainingFile().getContext();
    if (contextElement != null) {
      final PsiFile containingFile = contextElement.getContainingFile();
      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        final JSIndexContent content = JSIndexContent.get(containingFile);
        final Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies != null) {
          for (JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
            final PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset != null) {
              final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
              if (tag != null) {
                final JSType type = JSNamedTypeFactory.createType(JSTagContextBuilder.getTypeName(tag),
                                                                  JSTypeSourceFactory.createTypeSource(elementAtOffset, false),
                                                                  JSContext.UNKNOWN);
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

  /**
   * Falls back to the plain name when there is no qualified name.
   */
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

  /**
   * With a property element on top, that element is consumed: a rest destructuring property gets
   * the whole literal type, and a named property gets the type of the matching property. Without
   * one, the whole literal type is added.
   */
  protected void addTypeFromObjectLiteralExpression(final JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(() -> {
        if (peek instanceof JSApplyDestructuringPropertyElement && ((JSApplyDestructuringPropertyElement)peek).getProperty().isRest()) {
          final JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
          JSApplyContextUtil.processProperty((JSApplyPropertyElement)peek, recordType, (newType, newElement) -> addType(newType, newElement));
        } else {
          final JSProperty property = expression.findProperty(((JSApplyPropertyElement)peek).getName());
          if (property != null) addTypeFromProperty(property);
        }
      });
    }
    else {
      final JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
      addType(recordType, expression);
    }
  }

  /**
   * ActionScript gives plain Object. TypeScript always evaluates property types. Named properties
   * become members, a later one with the same name replacing an earlier one. Computed names build
   * synthetic string and number indexers. Spreads are merged, kept unexpanded, or end evaluation
   * as any.
   */
  @NotNull
  protected JSType getObjectLiteralType(final JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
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
        final JSRecordType.PropertySignature member = getTypeMemberFromSimplePropertyValue((JSProperty)property, evaluatePropertyTypes);
        if (member != null) {
          if (member.hasValidName()) {
            propertyMembers.put(member.getMemberName(), member);
          }
        }

        boolean hasComputedName = false;
        if (property instanceof JSComputedPropertyNameOwner) {
          final ES6ComputedName computedPropertyName = ((JSComputedPropertyNameOwner)property).getComputedPropertyName();
          if (computedPropertyName != null) {
            hasComputedName = true;
            hasComputedProps = true;
            // A string-typed computed name feeds the string indexer. A number-typed one feeds both
            // indexers, since numeric keys are also string keys.
            if (evaluatePropertyTypes) {
              final JSExpression jsExpression = computedPropertyName.getExpression();
              final JSType propNameType = getExpressionTypeInContext(jsExpression);
              final JSType propNameValuableType = JSTypeUtils.getValuableType(propNameType);
              if (propNameValuableType instanceof JSStringType) {
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
              }
              if (propNameValuableType instanceof JSNumberType) {
                final JSType widenedPropertyType = getWidenedPropertyType((JSProperty)property);
                ContainerUtil.addIfNotNull(syntheticNumericIndexerTypes, widenedPropertyType);
                ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, widenedPropertyType);
              }
            }
          }
        }
        // Plain properties also feed the string indexer, which is used only if some property has a
        // computed name. So `{a: 1, [k]: "x"}` with string k gets an index signature over both
        // widened value types.
        if (!hasComputedName) {
          ContainerUtil.addIfNotNull(syntheticStringIndexerTypes, getWidenedPropertyType((JSProperty)property));
        }
      }
      else if (property instanceof JSSpreadExpression) {
        final JSType _spreadType = ((JSSpreadExpression)property).getInnerExpressionType();
        JSType spreadType = JSTypeUtils.getValuableType(_spreadType);
        if (spreadType == null) continue;

        // Spreading any ends the evaluation: TypeScript returns that any, and JavaScript returns a
        // record whose string index gives any.
        if (spreadType instanceof JSAnyType) {
          final JSTypeSource source = spreadType.getSource();
          if (spreadType.isTypeScript()) {
            return spreadType;
          }
          PsiElement sourceElement = spreadType.getSourceElement();
          if (sourceElement == null) sourceElement = property;

          return new JSRecordTypeImpl(source, Collections.singletonList(
            new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, source, JSTypeContext.INSTANCE), spreadType,
                                                    JSRecordMemberSourceFactory.createSource(sourceElement), false)));
        }

        if (JSTypeUtils.hasForeignGenericParameter(spreadType) ||
            spreadType instanceof JSEvaluableOnlyType && spreadType.isJavaScript()) {
          // kept unexpanded and intersected with the literal type below
          unexpandedTypes.add(spreadType);
          continue;
        }

        // Spread members are copied. # private members are skipped, optional ones are merged with
        // an existing member of the same name, and enum index signatures are dropped.
        for (JSRecordType.TypeMember member : spreadType.asRecordType().getTypeMembers()) {
          if (member instanceof JSRecordType.PropertySignature) {
            if (member instanceof PsiElement && JSUtils.isPrivateSharpItem(((PsiElement)member))) {
              continue;
            }
            propertyMembers.put(((JSRecordType.PropertySignature)member).getMemberName(),
                                mergeIfOptional(typeSource, propertyMembers, (JSRecordType.PropertySignature)member));
          } else if (!((spreadType.getSourceElement() instanceof TypeScriptEnum) && (member instanceof JSRecordType.IndexSignature))) {
            addMember(nonPropertyMembers, member); // index signatures of an enum are not spread
          }
        }
      }
    }

    if (hasComputedProps && syntheticStringIndexerTypes.size() > 0) {
      addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(new JSStringType(true, typeSource, JSTypeContext.INSTANCE),
                                                                           JSCompositeTypeImpl.optimizeTypeIfComposite(
                                                                             JSCompositeTypeFactory.createUnionType(typeSource,
                                                                                                                    syntheticStringIndexerTypes)),
                                                                           (PsiElement)null, true));
    }
    if (hasComputedProps && syntheticNumericIndexerTypes.size() > 0) {
      addMember(nonPropertyMembers, new JSRecordTypeImpl.IndexSignatureImpl(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE),
                                                                            JSCompositeTypeImpl.optimizeTypeIfComposite(
                                                                              JSCompositeTypeFactory.createUnionType(typeSource,
                                                                                                                     syntheticNumericIndexerTypes)),
                                                                            (PsiElement)null, true));
    }
    final JSFreshObjectLiteralTypeImpl literalType = new JSFreshObjectLiteralTypeImpl(typeSource,
                                                                                      ContainerUtil.concat(nonPropertyMembers,
                                                                                              new ArrayList<>(propertyMembers.values())));

    // Without unexpanded spreads the fresh literal type is the result. Otherwise the literal joins
    // them in an intersection when it has members.
    if (unexpandedTypes.size() == 0) return literalType;
    if (literalType.hasMembers()) {
      unexpandedTypes.add(literalType);
    }
    final JSType type = JSCompositeTypeFactory.createIntersectionType(unexpandedTypes, typeSource, true);
    return type;
  }

  /**
   * Only an optional member meeting an existing name is merged: its type becomes the common type
   * of both (any stands in for a missing type), it stays optional only if both were, and it is
   * const if either was.
   */
  @NotNull
  private static JSRecordType.PropertySignature mergeIfOptional(@NotNull JSTypeSource typeSource,
                                                @NotNull Map<String, JSRecordType.PropertySignature> propertyMembers,
                                                @NotNull JSRecordType.PropertySignature member) {
    final String memberName = member.getMemberName();
    if (propertyMembers.containsKey(memberName) && member.isOptional()) {
      JSRecordType.PropertySignature oldMember = propertyMembers.get(memberName);
      member = new JSRecordTypeImpl.PropertySignatureImpl(memberName, JSCompositeTypeImpl.getCommonType(
        ObjectUtils.coalesce(oldMember.getJSType(), JSAnyType.get(typeSource)),
        ObjectUtils.coalesce(member.getJSType(), JSAnyType.get(typeSource)),
        typeSource, true), oldMember.isOptional() && member.isOptional(), oldMember.isConst() || member.isConst());
    }
    return member;
  }

  /**
   * An index signature replaces every existing one of the same kind; other members are appended.
   */
  private static void addMember(ArrayList<JSRecordType.TypeMember> nonPropertyMembers, JSRecordType.TypeMember member) {
    boolean memberSet = false;
    if (member instanceof JSRecordType.IndexSignature) {
      for (int i = 0; i < nonPropertyMembers.size(); i++) {
        final JSRecordType.TypeMember propertyMember = nonPropertyMembers.get(i);
        if (propertyMember instanceof JSRecordType.IndexSignature) {
          if (((JSRecordType.IndexSignature)propertyMember).getIndexSignatureKind() == ((JSRecordType.IndexSignature)member).getIndexSignatureKind()) {
            nonPropertyMembers.set(i, member);
            memberSet = true;
          }
        }
      }
    }
    if (!memberSet) {
      nonPropertyMembers.add(member);
    }
  }

  /**
   * Literal types are widened, so 1 becomes number.
   */
  @Nullable
  protected JSType getWidenedPropertyType(@NotNull JSProperty property) {
    return JSTypeUtils.widenLiteralTypes(property.getJSType());
  }

  /**
   * The name comes from the property or from its computed name text. A function property gets its
   * built function type. Other properties use the widened type, re-evaluated from the value in
   * non-TypeScript code when that type is missing or not acceptable and evaluation is requested.
   * Accessors are adjusted afterwards.
   */
  private @Nullable
  JSRecordType.PropertySignature getTypeMemberFromSimplePropertyValue(@NotNull JSProperty prop, boolean evaluatePropertyTypes) {
    String name = prop.getName();
    if (name == null && prop instanceof JSComputedPropertyNameOwner) {
      name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)prop);
    }
    // A property with neither a name nor a computed name gives no member.
    if (name == null && !(prop instanceof JSComputedPropertyNameOwner)) return null;
    JSType type;

    if (prop instanceof ES6FunctionProperty) {
      type = TypeScriptTypeParser.buildFunctionType((JSFunction)prop);
    } else {
      type = getWidenedPropertyType(prop);
      if (!DialectDetector.isTypeScript(prop) && (type == null || !isAcceptableInitializerType(type)) && evaluatePropertyTypes) {
        type = getExpressionTypeInContext(prop.getValue());
      }
    }

    type = modifyTypeIfAccessor(prop, type);

    // A computed name not readable as a reference gives no member.
    if (name == null) {
      ES6ComputedName nameIdentifier = ((JSComputedPropertyNameOwner)prop).getComputedPropertyName();
      String nameText = nameIdentifier == null ? null : nameIdentifier.getExpressionAsReferenceName();
      if (nameText != null) {
        return new JSRecordTypeImpl.ComputedPropertySignatureImpl(
          nameText,
          type,
          false,
          prop instanceof JSConstStatusOwner && ((JSConstStatusOwner)prop).isConst(),
          JSRecordMemberSourceFactory.createSource(prop)
        );
      }
      else {
        return null;
      }
    }
    else {
      return new JSRecordTypeImpl.PropertySignatureImpl(
        name,
        type,
        false,
        prop instanceof JSConstStatusOwner && ((JSConstStatusOwner)prop).isConst(),
        prop
      );
    }
  }

  /**
   * A getter gives its function's return type and a setter its first parameter's type. Any other
   * accessor type gives non-strict any.
   */
  @Nullable
  private static JSType modifyTypeIfAccessor(@NotNull JSProperty prop, @Nullable JSType type) {
    boolean isGetter = prop.isGetProperty();
    boolean isSetter = prop.isSetProperty();

    if (!isGetter && !isSetter) return type;

    if (type instanceof JSFunctionTypeImpl) {
      if (isGetter) {
        return ((JSFunctionTypeImpl)type).getReturnType();
      }
      else {
        List<JSParameterTypeDecorator> parameters = ((JSFunctionTypeImpl)type).getParameters();
        if (parameters.size() >= 1) {
          return parameters.get(0).getSimpleType();
        }
      }
    }

    return JSAnyType.get(JSTypeSourceFactory.createTypeSource(prop, false));
  }

  /**
   * Adds the definition's own type, dropping stub-based expression types so the initializer is
   * evaluated directly. A strict type ends the evaluation. Without a type, the initializer is
   * evaluated when the context is strict or the definition is an exports namespace. A JSDoc
   * namespace is added, and unknown is reported as a last resort.
   */
  protected void addTypeFromDefExpr(@NotNull JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getJSType();
    if (jsType instanceof JSStubBasedExpressionType) jsType = null;
    boolean hasType = false;

    if (jsType != null) {
      addType(jsType, psiElement);
      hasType = true;

      // A reference type assigned on an exports namespace also asks each indexing handler for an
      // inner alias type of the referenced name.
      if (jsType instanceof JSReferenceType && CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement))) {
        String referencedName = ((JSReferenceType)jsType).getReferenceName();
        JSQualifiedNameImpl qualifiedName = JSQualifiedNameImpl.create(referencedName, null);
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(psiElement, true);

        for (FrameworkIndexingHandler indexingHandler : FrameworkIndexingHandler.getExtensions(psiElement)) {
          JSType type = indexingHandler.getExportsInnerAliasType(qualifiedName, typeSource);
          if (type != null) {
            addType(type, psiElement);
          }
        }
      }

      if (jsType.getSource().isStrict()) return;
    }

    if (!hasType) {
      final JSExpression initializer = psiElement.getInitializerOrStub();
      JSFunctionExpression functionExpression = initializer instanceof JSFunctionExpression ? (JSFunctionExpression)initializer : null;

      // A function initializer under a pending call or new element is evaluated as that call.
      if (functionExpression != null &&
          !myContext.isJSElementsToApplyEmpty()) {
        processFunction(functionExpression);
        return;
      }

      // In a non-strict context only exports definitions have their initializer evaluated.
      boolean evaluateInitializer = myContext.isStrict() || CommonJSUtil.isExportNamespace(JSQualifiedNameImpl.buildProvidedNamespace(psiElement));

      if (evaluateInitializer) {
        if (isAstAccessAllowed(psiElement)) {
          final JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);

          if (expr != null) {
            evaluateTypes(expr);
          }
        }
        else if (initializer != null) {
          getEvaluationContext().withAstAccessForbidden(() -> evaluateTypes(initializer));
        }
      }
    }

    boolean explicitType = false;
    // A namespace tag in the doc comment makes the provided namespace an explicit type; otherwise
    // it is added as a namespace.
    if (psiElement.isNamespaceExplicitlyDeclared()) {
      JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      explicitType = comment != null && comment.hasNamespaceTag();
      JSNamespace providedNs = JSNamedTypeFactory.buildProvidedNamespace(psiElement, explicitType);

      if (providedNs != null) {
        if (explicitType) {
          addType(providedNs, EXPLICIT_TYPE_MARKER_ELEMENT);
        }
        else {
          addNamespace(providedNs, psiElement);
        }
      }
    }

    // Module exports elements are never reported as unknown.
    if (jsType == null && !explicitType && !CommonJSUtil.isModuleExportsElement(psiElement)) {
      myTypeProcessor.setUnknownElement(psiElement);
    }
  }

  /**
   * CONTEXTUAL_WITH_OVERLOADS only while contextual overload evaluation is on.
   */
  @NotNull
  protected JSExpectedTypeKind getContextualExpectedTypeKind() {
    return isContextualOverloadEvaluation() ? JSExpectedTypeKind.CONTEXTUAL_WITH_OVERLOADS : JSExpectedTypeKind.CONTEXTUAL;
  }

  /**
   * Takes the operand's type, or reports the whole expression as unknown.
   */
  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    JSType evaluatedType = getExpressionTypeInContext(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Runs the action under the recursion guard keyed by element, contextual flag and the runnable's
   * class. Each lambda site has its own class, so different sites never block each other, while
   * re-entry from the same site is skipped without output.
   */
  public void processItem(@NotNull final PsiElement element, @NotNull final Runnable runnable) {
    JSEvaluationKey node = new JSEvaluationKey(element, isContextualOverloadEvaluation(), runnable.getClass());

    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
      runnable.run();
      return null;
    });
  }

  /** Whether an evaluation of the element at the place may start: none of the same element and place is under way. */
  public static boolean canProcessWithEvaluationGuard(@NotNull PsiElement element, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSEvaluationKey node = new JSEvaluationKey(element, false, place.getClass());
    // The guard gives null when it refuses, so a non-null result means no evaluation of this
    // element and place is running.
    return ourRecursionGuard.doPreventingRecursion(node, false, () -> Boolean.TRUE) != null;
  }

  /** Runs the consumer on the element unless an evaluation of the same element by the same consumer is already under way. */
  public static <T extends PsiElement> void processWithEvaluationGuard(@NotNull T element,
                                                                      @NotNull JSEvaluateContext.JSEvaluationPlace place,
                                                                      @NotNull java.util.function.Consumer<? super T> consumer) {
    // The key uses the consumer's class; the place argument is not part of it.
    JSEvaluationKey node = new JSEvaluationKey(element, false, consumer.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, () -> {
      consumer.accept(element);
      return null;
    });
  }

  /**
   * Skips the whole computation when an evaluation with the same element and lambda class is
   * already running.
   */
  public static void processWithEvaluationGuard(@NotNull PsiElement element, @NotNull Computable<?> runnable) {
    JSEvaluationKey node = new JSEvaluationKey(element, false, runnable.getClass());
    ourRecursionGuard.doPreventingRecursion(node, false, runnable);
  }

  /**
   * A property element on top is consumed by looking the name up inside the element. A JS file
   * under a wrap-in-promise element gives the file's module type. Otherwise the element goes to
   * the processor with the current context.
   */
  protected void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    if (myContext.peekJSElementToApply() instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(
        peek -> applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek));
    }
    else if (resolve instanceof JSFile && myContext.peekJSElementToApply() instanceof JSWrapInPromiseTypeElement) {
      addType(JSModuleTypeImpl.createTypeForFile((JSFile)resolve), resolve);
    }
    else {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
  }

  /**
   * Walks the element's named items with a fresh context, using the processed expression as the
   * place when there is one. Items without a name, or with the same name as the property, are
   * evaluated under a guard each.
   */
  private void applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve,
                                                                   @NotNull JSApplyPropertyElement property) {
    final String name = property.getName();
    final JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull ResolveState state) {
        if (!(element instanceof JSPsiNamedElementBase) || name.equals(((JSPsiNamedElementBase)element).getName())) {
          JSTypeEvaluator.processWithEvaluationGuard(element, () -> {
            JSTypeEvaluator.this.addTypeFromResolveResult(element);
            return null;
          });
        }
        return true;
      }
    };

    PsiElement place = myContext.getProcessedExpression();
    if (place == null) place = resolve;

    QualifiedItemProcessor.processResolvedElement(
      resolve,
      new JSEvaluateContext(myContext.targetFile),
      processor,
      place);
  }

  /**
   * In unit test mode each thread gets a tracker created with ourTestMaxComplexity, which it keeps
   * until setMaxComplexity or its disposal clears the map.
   */
  @NotNull
  public static JSEvaluatorComplexityTracker getComplexityTracker() {
    if (!ApplicationManager.getApplication().isUnitTestMode()) {
      return ourComplexityTracker.get();
    }
    else {
      // in unit test mode each thread gets a tracker limited by the configurable test max complexity
      Thread currentThread = Thread.currentThread();
      JSEvaluatorComplexityTracker complexityTracker = ourTestComplexityTracker.get(currentThread);
      if (complexityTracker != null) {
        return complexityTracker;
      }
      complexityTracker = new JSEvaluatorComplexityTracker(ourTestMaxComplexity);
      ourTestComplexityTracker.put(currentThread, complexityTracker);

      return complexityTracker;
    }
  }

  /**
   * Changes the limit for tests. The previous value and a cleared tracker map are restored when
   * the disposable is disposed.
   */
  public static void setMaxComplexity(int maxComplexity, @NotNull Disposable testRootDisposable) {
    int defaultMaxComplexity = ourTestMaxComplexity;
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

  /** The context this evaluator works in. */
  public @NotNull JSEvaluateContext getEvaluateContext() {
    return myContext;
  }

  /**
   * Only within the current file; see the two-argument form.
   */
  public boolean isAstAccessAllowed(@NotNull PsiElement context) {
    return isAstAccessAllowed(context, false);
  }

  /**
   * The context must allow AST access. In addition the element must be in the current file, unless
   * allowAccessInNonTargetFile is set.
   */
  protected boolean isAstAccessAllowed(@NotNull PsiElement context, boolean allowAccessInNonTargetFile) {
    return myContext.isAstAccessAllowed() && (allowAccessInNonTargetFile || isFromCurrentFile(context));
  }

  /**
   * Forwards every call to the delegate and sets a flag on every kind of output, unknown included.
   */
  public static class JSTypeProcessorWrapper implements JSTypeProcessor {
    @NotNull private final JSTypeProcessor myDelegate;
    /**
     * Reset by processRefExpr before each resolve result and read after it.
     */
    private boolean mySomeResultAddedForCurrentResolveResult;

    public JSTypeProcessorWrapper(@NotNull JSTypeProcessor delegate) {
      myDelegate = delegate;
    }

    @Override
    public void setUnknownElement(@NotNull PsiElement element) {
      mySomeResultAddedForCurrentResolveResult = true;
      myDelegate.setUnknownElement(element);
    }

    @Override
    public void process(@NotNull JSType type, @NotNull JSEvaluateContext evaluateContext, PsiElement source) {
      mySomeResultAddedForCurrentResolveResult = true;
      myDelegate.process(type, evaluateContext, source);
    }

    @Override
    public void processResolvedElement(@NotNull PsiElement element, @NotNull final JSEvaluationResultContext evaluateContext) {
      mySomeResultAddedForCurrentResolveResult = true;
      myDelegate.processResolvedElement(element, evaluateContext);
    }

    @Override
    public void processNamespace(@NotNull JSNamespace namespace, @NotNull final JSEvaluateContext evaluateContext, PsiElement source) {
      mySomeResultAddedForCurrentResolveResult = true;
      myDelegate.processNamespace(namespace, evaluateContext, source);
    }
  }

  /**
   * Recursion guard key. Equality needs the same element, the same contextual flag and the same
   * provider class.
   */
  public static class JSEvaluationKey {
    public final PsiElement myElement;
    public final boolean myIsContextualOverloadEvaluation;
    /**
     * Usually the class of a lambda, so keys built at one site compare equal.
     */
    public final Class myProviderClass;

    public JSEvaluationKey(@NotNull PsiElement psiElement, boolean contextualOverloadEvaluation, @NotNull Class providerClass) {
      myElement = psiElement;
      myIsContextualOverloadEvaluation = contextualOverloadEvaluation;
      myProviderClass = providerClass;
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final JSEvaluationKey that = (JSEvaluationKey)o;

      return myElement.equals(that.myElement) && myIsContextualOverloadEvaluation == that.myIsContextualOverloadEvaluation &&
             myProviderClass.equals(that.myProviderClass);
    }

    /**
     * Uses the same three fields as equals.
     */
    @Override
    public int hashCode() {
      return Objects.hash(myElement, myIsContextualOverloadEvaluation, myProviderClass);
    }
  }
}
