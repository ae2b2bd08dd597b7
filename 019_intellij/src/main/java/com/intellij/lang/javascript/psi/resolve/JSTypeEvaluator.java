/*
 * Works out the possible types of JavaScript, TypeScript and ActionScript expressions and resolved
 * PSI elements, and hands every type, namespace or resolved element it finds to a JSTypeProcessor.
 * doEvaluateTypes dispatches on the kind of expression; references are resolved and each result
 * passes through addTypeFromResolveResult and the per-kind helpers. A stack of pending context
 * elements in the shared JSEvaluateContext (call, new or instance, static, destructured property,
 * indexed access) is pushed before a callee or qualifier is evaluated and is consumed in
 * applyContextAndProcess. There it turns the callee's type into a return type, instance type or
 * property type, and the stack is restored afterwards. A thread-local recursion guard keyed on
 * element and evaluation place stops re-entry, and results for whole expressions are cached until
 * the next PSI change.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonElement;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.ASTNode;
import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.ES6FunctionProperty;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.ecmascript6.resolve.JSFileReferencesUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSExtendedLanguagesTokenSetProvider;
import com.intellij.lang.javascript.JSNumberParser;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.frameworks.amd.JSAmdPsiUtil;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.frameworks.gcl.JSGclModuleReference;
import com.intellij.lang.javascript.frameworks.gcl.JSGclReferenceContributor;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSImplicitElementsIndex;
import com.intellij.lang.javascript.index.JSIndexContent;
import com.intellij.lang.javascript.index.JSNamespaceEvaluationResult;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSConditionalExpression;
import com.intellij.lang.javascript.psi.JSContextTypeEvaluator;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSDestructuringContainer;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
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
import com.intellij.lang.javascript.psi.JSNamespaceImpl;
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
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSymbolNamespace;
import com.intellij.lang.javascript.psi.JSSymbolNamespaceImpl;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSComputedPropertyNameOwner;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.impl.JSFunctionImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextUtil;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyIndexedAccessElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyPropertyElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyStaticContextElement;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDestructuringTypeImpl;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRequireCallExpressionType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptTypeParser;
import com.intellij.lang.javascript.psi.types.guard.JSTypeGuardChecker;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.JSUintType;
import com.intellij.lang.javascript.psi.types.primitives.JSUndefinedType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.typescript.library.TypeScriptLibraryProvider;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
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
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Instances come from JSDialectSpecificHandlersFactory.newTypeEvaluator, so a dialect can
 * substitute its own subclass. In this class the protected hooks evaluateDialectSpecificTypes,
 * addTypeFromDialectSpecificElements and addTypeFromClass do nothing or return false, and
 * substituteThisType and modifyTypeForEnumType return their input unchanged.
 */
public class JSTypeEvaluator {
  /**
   * Passed as the source in place of a real element when a type comes from a declared variable
   * type, an AMD module name or an explicit namespace tag. Processors therefore get this shared
   * placeholder rather than null or the declaring element.
   */
  protected final static PsiElement EXPLICIT_TYPE_MARKER_ELEMENT = PsiUtilCore.NULL_PSI_ELEMENT;
  /**
   * One guard per thread. The outermost processWithEvaluationGuard call creates it, and that same
   * call clears it again, so nested evaluations on the thread all share it.
   */
  private static final ThreadLocal<JSRecursionGuard> recursionGuardHolder = new ThreadLocal<>();
  /**
   * Limit used by shouldSkipProcessing. A reference with 20 or more resolve results is skipped
   * unless every result is a TypeScript module, interface, function or class.
   */
  public static final int MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE = 20;
  private static final Key<ParameterizedCachedValue<JSTypeEvaluationResult, JSExpression>> CACHE_KEY_EXPRESSION_TYPE =
    Key.create("js.evaluator.expression.type");
  /**
   * Builds a fresh evaluator with an empty context for the expression's own file and calls
   * doEvaluateTypes directly. Going through evaluateTypes would send a non-resolve processor back
   * into getExpressionType for the same expression. The result depends on MODIFICATION_COUNT, so
   * any PSI change drops it, and because the context starts empty the cached result never includes
   * a caller's pending context elements.
   */
  private static final ParameterizedCachedValueProvider<JSTypeEvaluationResult, JSExpression> CACHE_PROVIDER_EXPRESSION_TYPE =
    expression -> {
      JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor();
      PsiFile targetFile = expression.getContainingFile();
      JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(targetFile).newTypeEvaluator(
        new JSEvaluateContext(targetFile), typeProcessor);
      typeEvaluator.doEvaluateTypes(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
      JSTypeEvaluationResult type = typeProcessor.getResult();
      return CachedValueProvider.Result.create(type, PsiModificationTracker.MODIFICATION_COUNT);
    };
  /**
   * Shared by every recursive step of this evaluator. Methods that change the processed
   * expression, the guessed flag or the element stack restore them before returning, so callers
   * see the state they left.
   */
  protected final JSEvaluateContext myContext;
  /**
   * Receives every type, namespace, resolved element and unknown-element notice this evaluator
   * produces.
   */
  protected final JSTypeProcessor myTypeProcessor;

  protected JSTypeEvaluator(JSEvaluateContext context, JSTypeProcessor processor) {
    myContext = context;
    myTypeProcessor = processor;
  }

  /**
   * Evaluates under the FORCE_EVALUATE_TYPE place, which gives it a recursion-guard key separate
   * from DEFAULT evaluations of the same expression. It returns whatever single type the
   * processor, built for target, ends up holding, or null.
   */
  @Nullable
  public static JSType forceEvaluateType(final PsiElement target, final JSExpression expr, final PsiFile targetFile) {
    JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor(target);
    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.FORCE_EVALUATE_TYPE);
    return typeProcessor.getType();
  }

  /**
   * Uses the expression's own file as the target file and the DEFAULT place.
   */
  public static void evaluateTypes(@NotNull JSExpression expr, JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, expr.getContainingFile(), typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  public static void evaluateTypes(JSExpression expr, PsiFile targetFile, JSTypeProcessor typeProcessor) {
    evaluateTypes(expr, targetFile, typeProcessor, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  /**
   * Creates a new evaluator with a new context on each call, so nothing carries over between
   * separate calls apart from the thread's recursion guard.
   */
  public static void evaluateTypes(JSExpression expr, @NotNull PsiFile targetFile, JSTypeProcessor typeProcessor, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, expr, place);
  }

  /**
   * The evaluator class comes from the dialect of targetFile, not of element. Expressions go
   * through evaluateTypes, which picks cached or direct evaluation by processor type, and
   * destructuring containers go through their initializer.
   */
  public static void evaluateExpressionOrElementTypes(@NotNull PsiFile targetFile, @NotNull JSTypeProcessor typeProcessor,
                                                      @NotNull PsiElement element, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSTypeEvaluator typeEvaluator = JSDialectSpecificHandlersFactory.forElement(targetFile).newTypeEvaluator(
      new JSEvaluateContext(targetFile), typeProcessor);
    if (element instanceof JSExpression) {
      typeEvaluator.evaluateTypes((JSExpression)element, place);
    }
    else if (element instanceof JSDestructuringContainer) {
      typeEvaluator.evaluateDestructuringContainer((JSDestructuringContainer)element);
    }
    else {
      // other elements are evaluated as resolve results; the evaluation place is not used here
      typeEvaluator.addTypeFromResolveResult(element, false);
    }
  }

  /**
   * Returns null when this thread is already inside a guarded DEFAULT evaluation of the same
   * expression, for example a variable whose initializer refers back to it. A self-referencing
   * chain thus ends with no type instead of recursing into the cache provider.
   */
  @Nullable
  public static JSTypeEvaluationResult getExpressionType(@NotNull JSExpression expression) {
    if (!canProcessWithEvaluationGuard(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT)) return null;
    return CachedValuesManager.getManager(expression.getProject()).getParameterizedCachedValue(
      expression,
      CACHE_KEY_EXPRESSION_TYPE,
      CACHE_PROVIDER_EXPRESSION_TYPE,
      false,
      expression);
  }
  
  /**
   * Not cached: a new processor and evaluator are built for every call, and the result reflects
   * only this element.
   */
  @Nullable
  public static JSTypeEvaluationResult getElementType(@NotNull PsiElement element) {
    final PsiFile targetFile = element.getContainingFile();
    final JSSimpleTypeProcessor typeProcessor = new JSSimpleTypeProcessor();
    evaluateExpressionOrElementTypes(targetFile, typeProcessor, element, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
    return typeProcessor.getResult();
  }

  /**
   * Replays one cached result element in this evaluator, under the element's own evaluation
   * context merged with the current one. An element is used as a type if it has one, otherwise as
   * a namespace, otherwise as a resolved source element. The assertion requires that a result
   * element with neither type nor namespace still has a source.
   */
  private void addTypeEvaluationResultElement(@NotNull JSTypeEvaluationResult.JSTypeEvaluationResultElement element) {
    final JSType type = element.getType();
    final JSSymbolNamespace namespace = element.getNamespace();
    final PsiElement source = element.getSource();
    myContext.withCombinedContext(element.getEvaluationContext(), () -> {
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
   * Null types are ignored. A require-call type is expanded by resolving its module reference from
   * the type's scope file and adding each module under the EXTERNAL_MODULE guard. Only when the
   * scope is null or nothing resolves is the require type itself passed on unchanged.
   */
  public void addType(final @Nullable JSType _type, final @Nullable PsiElement source) {
    if (_type == null) return;

    if (_type instanceof JSRequireCallExpressionType) {
      String referencedModule = ((JSRequireCallExpressionType)_type).getReferencedModule();
      PsiFile scope = ((JSRequireCallExpressionType)_type).getScope();
      if (scope != null) {
        Collection<PsiElement> elements = JSFileReferencesUtil.resolveModuleReference(scope, referencedModule);

        if (!elements.isEmpty()) {
          for (PsiElement element : elements) {
            // The guard is keyed on each resolved module, so a module that requires itself,
            // directly or through others, is not entered twice on one thread.
            processWithEvaluationGuard(element, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE,
                                       (PsiElement module) -> {
              addTypeFromExternalModuleReferenceResolveResult(module);
            });
          }
          return;
        }
      }
    }

    applyContextAndProcess(_type, myContext, source, myTypeProcessor);
  }

  /**
   * With an empty stack, the type goes straight to the processor after generic and module
   * handling. Otherwise the top element is popped, the type is transformed for it (call to return
   * type, property to member type, index to component, new or static to context copy), and the
   * result is processed recursively against the remaining stack. The popped element is then pushed
   * back, so the caller's stack is unchanged whatever branch ran.
   */
  private static void applyContextAndProcess(@NotNull JSType _type, @NotNull JSEvaluateContext context, @Nullable PsiElement source, @NotNull JSTypeProcessor processor) {
    // Evaluable types are substituted first so that the instanceof checks and return-type lookups
    // below see the concrete type.
    if (_type instanceof JSEvaluableType) {
      _type = _type.substitute();
    }

    if (!context.isJSElementsToApplyEmpty()) {
      final JSApplyContextElement pop = context.popJSElementToApply();
      if (pop instanceof JSApplyCallElement) {
        JSType returnType = JSTypeUtils.tryGetReturnType(_type, (JSApplyCallElement)pop);
        // When the callee type gives no return type for the call, an any type tied to the call
        // expression is used instead. The remaining stack is then still applied and the call does
        // not simply vanish from the result.
        if (returnType == null) returnType = JSAnyType.get(((JSApplyCallElement)pop).getCallExpression(), false);
        applyContextAndProcess(returnType, context, null, processor);
      }
      else if (pop instanceof JSApplyPropertyElement) {
        applyContextAndProcessDestructuringProperty((JSApplyPropertyElement)pop, _type, context, null, processor);
      }
      else if (pop instanceof JSApplyIndexedAccessElement) {
        // An array destructuring or indexed access can produce several component types; each one
        // is processed with the rest of the stack.
        JSApplyContextUtil.applyContextAndProcessDestructuringArray((JSApplyIndexedAccessElement)pop, _type, componentType -> {
          applyContextAndProcess(componentType, context, null, processor);
        });
      }
      else if (pop instanceof JSApplyInstanceContextElement) {
        final JSNewExpression newExpression = ((JSApplyInstanceContextElement)pop).getNewExpression();
        boolean processed = false;
        if (newExpression != null) {
          // A real new expression first asks the callee type for a construct return type. The
          // original source is kept for it, unlike the call branch, which passes null.
          JSType returnType = JSTypeUtils.tryGetReturnType(_type, (JSApplyInstanceContextElement)pop);

          if (returnType != null) {
            processed = true;
            applyContextAndProcess(returnType, context, source, processor);
          }
        }

        // Without a construct return type, a named type not already in instance context is copied
        // into INSTANCE and reprocessed. For example `new Foo()` where Foo evaluates to the static
        // named type "Foo" yields the instance type "Foo". A type already in INSTANCE context, or
        // one that is not a named type, produces nothing here.
        if (!processed) {
          if (_type instanceof JSNamedType && ((JSNamedType)_type).isStaticOrInstance() != JSContext.INSTANCE) {
            _type = ((JSNamedType)_type).copyWithJSContext(JSContext.INSTANCE);

            applyContextAndProcess(_type, context, source, processor);
          }
        }
      }
      else if (pop instanceof JSApplyStaticContextElement) {
        // Pushed for `x.constructor`: a named type is moved to STATIC context, and a type already
        // static or not named produces nothing.
        if (_type instanceof JSNamedType && ((JSNamedType)_type).isStaticOrInstance() != JSContext.STATIC) {
          _type = ((JSNamedType)_type).copyWithJSContext(JSContext.STATIC);

          applyContextAndProcess(_type, context, source, processor);
        }
      }

      context.pushJSElementToApply(pop);
    }
    else {
      // Generics are resolved against the reference expression currently being processed, as
      // stored in the context.
      _type = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(_type, context.getProcessedExpression(), null);

      // A CommonJS module type also contributes the `module.exports` and `exports` namespaces of
      // its scope file, keeping the type's static or instance context when it is a named type.
      if (CommonJSUtil.isModuleType(_type)) {
        JSContext jsContext = _type instanceof JSNamedType ? ((JSNamedType)_type).isStaticOrInstance() : JSContext.UNKNOWN;
        PsiFile scope = _type.getSource().getScope();
        if (scope != null) {
          addDefaultExportNamespaces(scope, jsContext, context, processor);
        }
      }

      final JSType type;
      // In guessed mode, an explicitly declared type is passed on as a recursive copy marked not
      // explicit. A guess never reaches the processor flagged as declared, even when its parts
      // were declared.
      if (context.isTypeGuessed() && _type.getSource().isExplicitlyDeclared()) {
        type = JSTypeUtils.copyWithExplicitlyDeclaredRecursive(_type, false);
      }
      else {
        type = _type;
      }
      processor.process(type, context, source);
    }
  }

  /**
   * Resolves one destructured property of a type. In TypeScript a non-record type is first viewed
   * as a record. A record yields the type of the matching property signature, with the signature's
   * source if it has one. A named type "Foo" with property "bar" yields the static named type
   * "Foo.bar" sourced at the destructuring property. A record without that property, a property
   * without a type, or any other type adds nothing.
   */
  private static void applyContextAndProcessDestructuringProperty(@NotNull JSApplyPropertyElement pop,
                                                                  @NotNull JSType _type, @NotNull JSEvaluateContext context,
                                                                  PsiElement source, @NotNull JSTypeProcessor processor) {
    _type = JSTypeUtils.getValuableType(_type);
    final String propertyName = pop.getName();
    final JSDestructuringProperty property = pop.getProperty();

    // Destructuring names and types
    if (!(_type instanceof JSRecordType) && DialectDetector.isTypeScript(property)) {
      _type = _type.asRecordType();
    }

    if (_type instanceof JSRecordType) {
      final JSRecordType.PropertySignature signature = ((JSRecordType)_type).findPropertySignature(propertyName);
      final JSType propertyType = signature != null ? signature.getType() : null;
      if (propertyType != null) {
        PsiElement signatureSource = (signature != null) ? signature.getSource() : null;
        PsiElement newSource = signatureSource == null ? source : signatureSource;
        applyContextAndProcess(propertyType, context, newSource, processor);
      }
    }
    else if (_type instanceof JSNamedType) {
      final String newTypeName = _type.getTypeText(JSType.TypeTextFormat.RESOLVED) + "." + propertyName;
      final JSTypeSource newTypeSource = JSTypeSourceFactory.createTypeSource(property, ((JSNamedType)_type).isExplicitlyDeclared());
      final JSType newType = JSNamedType.createType(newTypeName, newTypeSource, JSContext.STATIC);
      applyContextAndProcess(newType, context, property, processor);
    }
  }

  /**
   * The type source scope falls back from source to the processor's target and then to the target
   * file. The created named type has UNKNOWN context and is not explicitly declared.
   */
  protected void addType(@NotNull String type, final PsiElement source) {
    PsiElement scope = source;
    if (scope == null) scope = myTypeProcessor.getTarget();
    if (scope == null) scope = myContext.targetFile;

    addType(JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(scope, false), JSContext.UNKNOWN), source);
  }

  protected void addNamespace(@NotNull JSNamespace namespace, final @Nullable PsiElement source) {
    applyContextAndProcessNamespace(namespace, myContext, source, myTypeProcessor);
  }

  /**
   * Consumes instance, static and property elements from the top of the stack and folds them into
   * the namespace. A property element appends its name and makes the namespace static; for example
   * namespace "a" with a property "b" on top becomes "a.b". The source is cleared because it no
   * longer matches the longer name. A call or indexed-access element stops the loop, and the
   * namespace is reported only if the whole stack was consumed. The popped elements are pushed
   * back in reverse order, so the stack ends as it started.
   */
  static void applyContextAndProcessNamespace(@NotNull JSNamespace namespace,
                                                         @NotNull JSEvaluateContext context,
                                                         @Nullable PsiElement source,
                                                         @NotNull JSTypeProcessor processor) {
    // Reusing the immutable empty list is possible because add() is only reached inside the loop,
    // which does not run when the stack is empty.
    List<JSApplyContextElement> elementsToApply = context.isJSElementsToApplyEmpty() ? ContainerUtil.emptyList() : new SmartList<>();
    while (!context.isJSElementsToApplyEmpty()) {
      JSApplyContextElement peek = context.peekJSElementToApply();
      if (peek instanceof JSApplyInstanceContextElement) {
        namespace = JSNamespaceImpl.withContext(namespace, JSContext.INSTANCE);
      }
      else if (peek instanceof JSApplyStaticContextElement) {
        namespace = JSNamespaceImpl.withContext(namespace, JSContext.STATIC);
      }
      else if (peek instanceof JSApplyPropertyElement) {
        String name = ((JSApplyPropertyElement)peek).getName();
        source = null;
        namespace = new JSNamespaceImpl(JSQualifiedNameImpl.create(name, namespace.getQualifiedName()), JSContext.STATIC, namespace.isExplicitlyDeclared());
      }
      else {
        break;
      }
      elementsToApply.add(context.popJSElementToApply());
    }
    if (context.isJSElementsToApplyEmpty()) {
      JSSymbolNamespaceImpl symbolNamespace =
        new JSSymbolNamespaceImpl(namespace.getQualifiedName(), namespace.getJSContext(), namespace.isExplicitlyDeclared(), false, namespace.isLocal());
      processor.processNamespace(symbolNamespace, context, source);
    }
    for (int i = elementsToApply.size() - 1; i >= 0; i--) {
      context.pushJSElementToApply(elementsToApply.get(i));
    }
  }

  protected void evaluateTypes(final JSExpression rawqualifier) {
    evaluateTypes(rawqualifier, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
  }

  /**
   * A ResolveProcessor always evaluates directly. Any other processor goes through
   * evaluateCachedTypes, which uses the per-expression cache only while no context elements are
   * pending.
   */
  protected void evaluateTypes(final JSExpression rawqualifier, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (myTypeProcessor instanceof ResolveProcessor) {
      doEvaluateTypes(rawqualifier, place);
    }
    else {
      evaluateCachedTypes(rawqualifier);
    }
  }

  /**
   * Main dispatch by expression kind. Each branch either adds one or more types or tells the
   * processor the expression is unknown. A few branches add nothing at all, for example postfix
   * operators other than ++ and --, unhandled binary operators, and a binary expression with a
   * missing operand.
   */
  protected void doEvaluateTypes(JSExpression rawqualifier, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    if (rawqualifier != null) {
      // A type cast written in an inline comment overrides everything else the expression would
      // evaluate to.
      JSType typecast = JSDocumentationUtils.findTypeFromInlineComment(rawqualifier);
      if (typecast != null) {
        addType(typecast, null);
        return;
      }
    }

    // A definition such as an assignment target is evaluated through the expression it wraps.
    if (rawqualifier instanceof JSDefinitionExpression) {
      final JSDefinitionExpression expression = (JSDefinitionExpression)rawqualifier;
      rawqualifier = expression.getExpression();
    }
    if (rawqualifier instanceof JSReferenceExpression) {
      // A bare reference carrying the `undefined` keyword yields the undefined type directly,
      // without resolving anything.
      if (((JSReferenceExpression)rawqualifier).getQualifier() == null &&
          rawqualifier.getNode().findChildByType(JSTokenTypes.UNDEFINED_KEYWORD) != null) {
        addType(new JSUndefinedType(JSTypeSourceFactory.createTypeSource(rawqualifier, true)), rawqualifier);
        return;
      }
      // Guarded on the reference and place, so the same reference is not re-entered while it is
      // being evaluated. The reference is stored as the processed expression for the whole
      // resolve, so nested helpers can read it through getProcessedExpression, and the previous
      // value is restored even if processing throws.
      processItem((JSReferenceExpression)rawqualifier, place, (JSReferenceExpression expression) -> {
        JSReferenceExpression oldQualifier = myContext.getProcessedExpression();
        try {
          myContext.setProcessedExpression(expression);
          processRefExpr(expression);
        }
        finally {
          myContext.setProcessedExpression(oldQualifier);
        }
      });
    }
    else if (rawqualifier instanceof JSNewExpression) {
      evaluateNewExpressionTypes((JSNewExpression)rawqualifier, place);
    }
    else if (rawqualifier instanceof JSCallExpression) {
      evaluateCallExpressionTypes((JSCallExpression)rawqualifier, place);
    }
    else if (rawqualifier instanceof JSPrefixExpression) {
      final JSPrefixExpression prefixExpression = (JSPrefixExpression)rawqualifier;
      final IElementType sign = prefixExpression.getOperationSign();

      // Maps the operator to a result type name. `!` and `delete` give "boolean", `typeof` gives
      // "string", and the arithmetic operators give "number", or in ActionScript the operand's own
      // type text. `await` gives the promise component type. For example `-x` in JavaScript
      // becomes the explicitly sourced instance type "number".
      String evaluatedType = null;
      if (JSTokenTypes.EXCL == sign || JSTokenTypes.DELETE_KEYWORD == sign) {
        evaluatedType = "boolean";
      }
      else if (
        JSTokenTypes.PLUS == sign ||
        JSTokenTypes.PLUSPLUS == sign ||
        JSTokenTypes.TILDE == sign ||
        JSTokenTypes.MINUSMINUS == sign ||
        JSTokenTypes.MINUS == sign
        ) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          JSType type = JSResolveUtil.getExpressionJSType(prefixExpression.getExpression());
          if (type != null) evaluatedType = type.getTypeText();
        }
        else {
          evaluatedType = "number";
        }
      }
      else if (JSTokenTypes.TYPEOF_KEYWORD == sign) {
        evaluatedType = "string";
      }
      else if (JSTokenTypes.AWAIT_KEYWORD == sign) {
        // If the operand has no type, or its type is not a promise, evaluatedType stays null and
        // the expression is reported as unknown below.
        JSType type = JSResolveUtil.getExpressionJSType(prefixExpression.getExpression());

        if (type != null) {
          type = JSTypeUtils.getPromiseComponentTypeOrNull(type);

          if (type != null) {
            addType(type, rawqualifier);
            return;
          }
        }
      }

      if (evaluatedType != null) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSType type = JSNamedType.createType(evaluatedType, source, JSContext.INSTANCE);
        addType(type, rawqualifier);
      }
      else {
        myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
    else if (rawqualifier instanceof JSPostfixExpression) {
      final JSPostfixExpression prefixExpression = (JSPostfixExpression)rawqualifier;

      final IElementType sign = prefixExpression.getOperationSign();
      // In ActionScript the result takes the operand's type; otherwise it is a non-explicit number
      // type.
      if (JSTokenTypes.PLUSPLUS == sign || JSTokenTypes.MINUSMINUS == sign) {
        if (DialectDetector.isActionScript(rawqualifier)) {
          simpleEvalType(rawqualifier, prefixExpression.getExpression());
        }
        else {
          final JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        }
      }
    }
    else if (rawqualifier instanceof JSBinaryExpression) {
      final JSBinaryExpression binaryExpression = (JSBinaryExpression)rawqualifier;

      final IElementType sign = binaryExpression.getOperationSign();
      JSExpression rOperand = binaryExpression.getROperand();
      final JSExpression lOperand = binaryExpression.getLOperand();

      // A binary expression with either operand missing adds nothing and is not reported as
      // unknown.
      if (lOperand == null || rOperand == null) return;

      if (sign == JSTokenTypes.AS_KEYWORD) {
        // `x as T` yields T, or `*` when T resolves to a variable declared as Class.
        resolveAsBinaryOperationExpression(rawqualifier, rOperand);
      }
      else if (JSTokenTypes.RELATIONAL_OPERATIONS.contains(sign) ||
               JSTokenTypes.EQUALITY_OPERATIONS.contains(sign) ||
               sign == JSTokenTypes.IS_KEYWORD) {
        // Comparison, equality and `is` always give boolean, added with a null source.
        addType(new JSBooleanType(true, JSTypeSourceFactory.createTypeSource(rawqualifier, false), JSTypeContext.INSTANCE), null);
      }
      else if (
        JSTokenTypes.ADDITIVE_OPERATIONS.contains(sign) ||
        JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign) ||
        sign == JSTokenTypes.ANDAND ||
        sign == JSTokenTypes.OR ||
        sign == JSTokenTypes.AND ||
        sign == JSTokenTypes.XOR ||
        sign == JSTokenTypes.OROR
        ) {
        // `&&` binds tighter than `||` here, so DIV always gives number, even in ActionScript,
        // while the bitwise, minus and multiplicative operators give number only outside
        // ActionScript. For example `a / b` in ActionScript gives number, but `a * b` in
        // ActionScript falls through to the operand-type rules below.
        if (
          sign == JSTokenTypes.DIV ||
          (sign == JSTokenTypes.OR ||
           sign == JSTokenTypes.AND ||
           sign == JSTokenTypes.XOR ||
           sign == JSTokenTypes.MINUS ||
           JSTokenTypes.MULTIPLICATIVE_OPERATIONS.contains(sign)) &&
          !DialectDetector.isActionScript(rawqualifier)
          ) {
          JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, false);
          addType(new JSNumberType(true, typeSource, JSTypeContext.INSTANCE), rawqualifier);
        } else {
          final JSType lProcType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(lOperand));

          final JSType rProcType = JSTypeUtils.getValuableType(JSResolveUtil.getExpressionJSType(rOperand));

          // `||` and `&&` can yield either operand, so both operand types are added. For example
          // `a || "x"` with a typed as number adds both number and string. The expression is
          // unknown only when neither operand has a type.
          if (sign == JSTokenTypes.OROR || sign == JSTokenTypes.ANDAND) {
            if (lProcType != null) addType(lProcType, rawqualifier);
            if (rProcType != null) addType(rProcType, rawqualifier);
            if (lProcType == null && rProcType == null) myTypeProcessor.setUnknownElement(rawqualifier);
          }
          else {
            JSType evaluatedType = null;
            JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(binaryExpression);

            // String wins over numbers, int with int or uint gives int, and any mix of number, int
            // and uint gives number. So `1 + "a"` gives string and an int plus a number gives
            // number. Any other pair is reported as unknown.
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
            if (evaluatedType != null) addType(evaluatedType, rawqualifier);
            else myTypeProcessor.setUnknownElement(rawqualifier);
          }
        }
      }
      else if (JSExtendedLanguagesTokenSetProvider.ASSIGNMENT_OPERATIONS.contains(sign)) {
        // An assignment's value is taken from the right operand, except in ActionScript, which
        // tries the left first. The cached result elements are replayed one by one so each keeps
        // its own evaluation context.
        JSTypeEvaluationResult result = null;

        if (DialectDetector.isActionScript(rawqualifier)) {
          // ActionScript takes the type of the left-hand side first
          result = getExpressionType(lOperand);
        }

        if (result == null) {
          result = getExpressionType(rOperand);
        }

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
        // Shift operators take the type of their left operand.
        simpleEvalType(rawqualifier, lOperand);
      }
    }
    else if (rawqualifier instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression(rawqualifier);
    }
    else if (rawqualifier instanceof JSArrayLiteralExpression) {
      // A non-empty literal gets an array of the elements' common type; an empty literal gets the
      // plain instance type "Array".
      JSType type;
      final JSExpression[] expressions = ((JSArrayLiteralExpression)rawqualifier).getExpressions();

      if (expressions.length > 0) {
        type = getArrayTypeFromExpressions(rawqualifier, expressions);
      }
      else {
        type = JSNamedType.createType("Array", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
      }
      addType(type, rawqualifier);

      // the resolve processor also gets the array literal itself
      if (myTypeProcessor instanceof ResolveProcessor) {
        ((ResolveProcessor)myTypeProcessor).execute(rawqualifier, ResolveState.initial());
      }
    } else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      addComponentTypeFromArrayExpression(rawqualifier, ((JSIndexedPropertyAccessExpression)rawqualifier).getQualifier());
    } else if (rawqualifier instanceof JSObjectLiteralExpression) {
      // Property types of an object literal are evaluated only when the literal is in the current
      // file.
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)rawqualifier, isFromCurrentFile(rawqualifier));
    } else if (rawqualifier instanceof JSParenthesizedExpression) {
      // Parentheses are transparent, and the original evaluation place is kept.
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
      final JSConditionalExpression conditionalExpression = (JSConditionalExpression)rawqualifier;
      final JSExpression thenPart = conditionalExpression.getThen();
      final JSExpression elsePart = conditionalExpression.getElse();

      // A missing branch gives null, while a present branch with no type gives any. If one side is
      // null, the other is used as is. If one side is any, the other side is used as a
      // non-explicit copy; for example `c ? 1 : y` with y untyped yields a non-explicit number.
      // Otherwise the dialect's common type of both sides is used.
      JSType thenType = getConditionalPartTypeOrAny(conditionalExpression, thenPart);
      JSType elseType = getConditionalPartTypeOrAny(conditionalExpression, elsePart);
      if (thenType != null || elseType != null) {
        JSType common = null;
        if (elseType == null) {
          common = thenType;
        }
        if (thenType == null) {
          common = elseType;
        }

        if (common == null) {
          if (thenType instanceof JSAnyType) {
            common = replaceTypeSourceByNotExplicitly(conditionalExpression, elseType);
          } else if (elseType instanceof JSAnyType) {
            common = replaceTypeSourceByNotExplicitly(conditionalExpression, thenType);
          }
          else {
            common = JSTypeUtils.getCommonType(thenType, elseType, DialectDetector.dialectOfElement(conditionalExpression), true);
          }
        }

        addType(common, conditionalExpression);
      }
    }
    else {
      // A null expression is never reported as unknown; any other unhandled expression is, unless
      // the dialect hook handles it.
      if (!evaluateDialectSpecificTypes(rawqualifier)) {
        if (rawqualifier != null) myTypeProcessor.setUnknownElement(rawqualifier);
      }
    }
  }

  /**
   * Inside a class, `this` is the class's named type, in static or instance context depending on
   * where it appears; outside a class it is resolved from the enclosing execution scope.
   */
  private void processThisQualifierExpression(@NotNull final JSThisExpression rawqualifier) {
    JSClass jsClass = JSResolveUtil.getClassOfContext(rawqualifier, true);
    if (jsClass != null) {
      final JSContext staticOrInstance = JSResolveUtil.calculateStaticFromContext(rawqualifier) ? JSContext.STATIC : JSContext.INSTANCE;
      processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
    }
    else {
      PsiElement thisScope = JSPsiImplUtils.getExecutionScope(rawqualifier);
      processThisQualifierInExecutionScope(rawqualifier, thisScope);
    }
  }

  /**
   * A class with no qualified name adds nothing.
   */
  protected void processThisQualifierExpression(@NotNull final JSThisExpression rawqualifier, @NotNull final JSClass jsClass, @NotNull final JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();

    if (name != null) {
      JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
      addType(JSNamedType.createType(name, typeSource, staticOrInstance), jsClass);
    }
  }

  /**
   * Tried in order: a context type documented on the scope, then the resolved context namespace as
   * a type, then, for a function expression passed as a call argument, the `this` type of its
   * expected contextual function type. Only if all of these give nothing is `this` reported as
   * unknown.
   */
  protected void processThisQualifierInExecutionScope(@NotNull final JSThisExpression thisQualifier, PsiElement thisScope) {
    JSType type = JSDocumentationUtils.findContextType(thisScope);
    if (type != null) {
      addType(type, null);
    }
    else {
      final JSNamespaceEvaluationResult thisNs = JSContextResolver.resolveContext(thisQualifier);
      JSType thisType = thisNs != null ? thisNs.toType( thisQualifier) : null;

      if (thisType != null) {
        addType(thisType, thisQualifier);
      } else if (thisScope instanceof JSFunctionExpression && thisScope.getParent() instanceof JSArgumentList) {
        // processing callback function
        JSType funcType = JSDialectSpecificHandlersFactory.findExpectedType((JSFunctionExpression) thisScope,
                                                                            JSExpectedTypeKind.CONTEXTUAL);
        funcType = JSTypeUtils.getValuableType(funcType);
        if (funcType instanceof JSFunctionTypeImpl) {
          thisType = ((JSFunctionTypeImpl) funcType).getThisType();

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
   * If the right operand resolves to a variable whose declared type string is "Class", the result
   * is `*`. Otherwise the right operand's text is resolved through imports and turned into a type
   * sourced at that operand.
   */
  private void resolveAsBinaryOperationExpression(final JSExpression rawqualifier, JSExpression rOperand) {
    boolean isClassCast = false;
    if (rOperand instanceof JSReferenceExpression) {
      final PsiElement resolve = ((JSReferenceExpression)rOperand).resolve();
      if (resolve instanceof JSVariable && "Class".equals(((JSVariable)resolve).getTypeString())) {
        isClassCast = true;
      }
    }

    if (isClassCast) {
      addType("*", rawqualifier);
    }
    else {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rOperand);
      addType(JSTypeUtils.createType( 
        JSImportHandlingUtil.resolveTypeName( rOperand.getText(), rOperand ),
        source
      ),
              null);
    }
  }

  /**
   * Only the first super class is used; with no class or no super classes nothing is added.
   */
  protected void processSuperQualifierExpression(final JSSuperExpression rawqualifier, final JSClass jsClass) {
    if (jsClass != null) {
      final JSClass[] classes = jsClass.getSuperClasses();

      if (classes.length > 0) {
        final JSClass aClass = classes[0];
        addType(
          aClass.getQualifiedName(),
          aClass
        );
      }
    }
  }

  @NotNull
  private static JSType replaceTypeSourceByNotExplicitly(JSExpression conditionalExpression, JSType partType) {
    return JSTypeUtils.copyWithExplicitlyDeclaredRecursive(partType, false);
  }

  @Nullable
  private JSType getConditionalPartTypeOrAny(JSExpression conditionalExpression, JSExpression part) {
    JSType partType = null;
    if (part != null) {
      partType = JSResolveUtil.getExpressionJSType(part);
      if (partType == null) {
        partType = JSAnyType.get(conditionalExpression, false);
      }
    }
    return partType;
  }

  @NotNull
  protected JSType getArrayTypeFromExpressions(JSExpression rawQualifier, JSExpression[] expressions) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    List<JSTypeUtils.TypeProvider> providers = Arrays.stream(expressions)
      .<JSTypeUtils.TypeProvider>map(el -> () -> getExpressionTypeForArrayLiteral(rawQualifier, el, holder))
      .collect(Collectors.toList());
    final JSType commonType = JSTypeUtils.getCommonType(providers, rawQualifier, true);
    return new JSArrayTypeImpl(commonType, JSTypeSourceFactory.createTypeSource(rawQualifier, true));
  }

  @Nullable
  protected JSType getExpressionTypeForArrayLiteral(JSExpression rawqualifier, JSExpression expression, DialectOptionHolder holder) {
    final boolean isTypeScript = holder != null && holder.isTypeScript;
    JSType exprType = expression != null ? getTypeFromConstant(expression) : createNullType(rawqualifier);

    if (exprType != null && !isTypeScript) {
      exprType = JSTypeUtils.getNonValueType(exprType);
    }

    if (exprType == null && isTypeScript) {
      if (expression instanceof JSObjectLiteralExpression) {
        exprType = getObjectLiteralType((JSObjectLiteralExpression)expression, true);
      }
      if (exprType == null) exprType = new JSTypeofTypeImpl(expression, JSTypeSourceFactory.createTypeSource(expression, true));
    }
    return exprType;
  }

  @NotNull
  protected JSType createNullType(JSExpression rawqualifier) {
    return JSNamedType.createType("null", JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
  }

  /**
   * Returns true when the subclass handled the expression; false makes doEvaluateTypes report it
   * as unknown.
   */
  protected boolean evaluateDialectSpecificTypes(final JSExpression rawqualifier) {return false;}

  protected void evaluateNewExpressionTypes(final JSNewExpression newExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSExpression methodExpr = newExpression.getMethodExpression();
    // The callee is evaluated with an instance element on the stack, so its static type is turned
    // into the constructed instance type.
    myContext.processWithJSElementToApply(new JSApplyInstanceContextElement(newExpression), () -> {
      evaluateTypes(methodExpr, place);
    });
  }

  /**
   * Handles several call shapes before the generic path. `x.create(arg)` in JavaScript may take
   * its type from arg. `f.apply` and `f.call` outside TypeScript may evaluate f instead. `[a,
   * ...].reduce` outside TypeScript evaluates a. A require call ends the evaluation here, while a
   * goog.require call adds module types and then continues. The generic path pushes a call
   * element, or an instance element for a new expression, and evaluates the method expression.
   */
  protected void evaluateCallExpressionTypes(@NotNull final JSCallExpression callExpression, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSExpression methodExpression = callExpression.getMethodExpression();
    if (methodExpression instanceof JSReferenceExpression) {
      final JSReferenceExpression invoked = (JSReferenceExpression)methodExpression;
      String referencedName = invoked.getReferenceName();
      final DialectOptionHolder dialect = DialectDetector.dialectOfFile(callExpression.getContainingFile());
      final boolean isTypeScript = dialect != null && dialect.isTypeScript;

      if ("create".equals(referencedName) && dialect != null && dialect.isJavaScript()) {
        boolean processed = processCreateMethodCall(callExpression, invoked);
        // Returns only when the create call produced its type from the first argument; otherwise
        // the normal call evaluation below still runs.
        if (processed) return;
      }
      else if (!isTypeScript && ("apply".equals(referencedName) || "call".equals(referencedName))) {
        methodExpression = processApplyOrCallMethodCall(methodExpression, invoked);
      }
      else if (!isTypeScript && ("reduce".equals(referencedName) || "reduceRight".equals(referencedName))) {
        methodExpression = processReduceMethodCall(methodExpression, invoked);
      } else {
        if (processRequireMethodCall(callExpression, invoked, isTypeScript)) return;

        // Unlike a require call, this does not return, so the call is also evaluated through the
        // generic path afterwards.
        if (JSGclReferenceContributor.isGoogRequireCall(methodExpression)) {
          addTypeFromGclRequireCall(callExpression);
        }
      }

    }

    JSApplyContextElement elementToApply = callExpression instanceof JSNewExpression
                                           ? new JSApplyInstanceContextElement((JSNewExpression)callExpression)
                                           : new JSApplyCallElement(callExpression);
    final JSExpression finalMethodExpression = methodExpression;
    myContext.processWithJSElementToApply(elementToApply, () -> {
      evaluateTypes(finalMethodExpression, place);
    });
  }

  private void addTypeFromGclRequireCall(@NotNull JSCallExpression callExpression) {
    // In TypeScript, types from the goog.require call are treated as guessed; the previous flag is
    // written back once all modules have been added.
    final boolean typeGuessed = myContext.isTypeGuessed();
    if (!typeGuessed && DialectDetector.isTypeScript(callExpression)) {
      myContext.setTypeIsGuessed(true);
    }

    final JSExpression[] arguments = callExpression.getArguments();
    if (arguments.length > 0 && arguments[0] instanceof JSLiteralExpression) {
      for (PsiReference reference : arguments[0].getReferences()) {
        // Each goog module reference may resolve to several elements; every element's JavaScript
        // file is added as a module.
        if (reference instanceof JSGclModuleReference) {
          ResolveResult[] results = ((JSGclModuleReference)reference).multiResolve(false);
          for (ResolveResult result : results) {
            PsiElement element = result.getElement();
            if (element != null) {
              PsiFile file = element.getContainingFile();

              if (file instanceof JSFile) {
                addTypeFromModuleFile((JSFile)file);
              }
            }
          }

        }
      }
    }
    myContext.setTypeIsGuessed(typeGuessed);
  }

  protected boolean processRequireMethodCall(@NotNull final JSCallExpression callExpression,
                                             @Nullable final JSReferenceExpression invoked,
                                             final boolean isTypeScript) {
    // Returns true when the call is a require call that references at least one module, even if
    // nothing is added for those modules. While the modules are added, the invoked reference is
    // the processed expression and, in TypeScript, the types count as guessed. The processed
    // expression is restored in a finally block.
    Collection<PsiElement> modules = CommonJSUtil.findReferencedModulesIfRequireCall(callExpression);
    if (!modules.isEmpty()) {
      final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();
      try {
        boolean oldIsTypeGuessed = myContext.isTypeGuessed();
        if (isTypeScript) myContext.setTypeIsGuessed(true);
        myContext.setProcessedExpression(invoked);

        for(PsiElement module:modules) {
          addModuleFromRequire(module, callExpression);
        }

        if (isTypeScript) myContext.setTypeIsGuessed(oldIsTypeGuessed);
      }
      finally {
        myContext.setProcessedExpression(previousProcessedExpression);
      }
      return true;
    }
    return false;
  }

  private static JSExpression processReduceMethodCall(JSExpression methodExpression, JSReferenceExpression invoked) {
    // Only a literal array receiver with a non-null first element changes the expression; any
    // other receiver leaves the method expression as it is.
    final JSExpression qualifier = invoked.getQualifier();
    if (qualifier instanceof JSArrayLiteralExpression) {
      final JSExpression[] expressions = ((JSArrayLiteralExpression)qualifier).getExpressions();
      if (expressions.length > 0 && expressions[0] != null) {
        methodExpression = expressions[0];
      }
    }
    return methodExpression;
  }

  /**
   * Resolves `f.call` or `f.apply` under a guard on the qualifier. If any resolve result lies in
   * one of the listed standard library files, the qualifier f is returned so the call is evaluated
   * as a call of f itself. Otherwise, or when the guard blocks, the original method expression is
   * kept.
   */
  private JSExpression processApplyOrCallMethodCall(@NotNull final JSExpression methodExpression,
                                                    @NotNull final JSReferenceExpression invoked) {
    JSExpression qualifier = invoked.getQualifier();
    if (qualifier != null) {
      Ref<Boolean> referencesLib = Ref.create(false);
      processItem(qualifier, JSEvaluateContext.JSEvaluationPlace.REFERENCE_EXPRESSION, (JSExpression ref) -> {
        for (ResolveResult result : invoked.multiResolve(false)) {
          final PsiElement element = result.getElement();

          if (element != null) {
            final String fileName = element.getContainingFile().getName();

            if ("ECMAScript.js2".equals(fileName) || "EcmaScript.js".equals(fileName) || TypeScriptLibraryProvider.LIBS_D_TS.contains(fileName)) {
              referencesLib.set(true);
              return;
            }
          }
        }
      });
      if (referencesLib.get()) return qualifier;
    }
    return methodExpression;
  }

  /**
   * Returns true when the first argument names the created type. A callee whose resolved function
   * has a strict return type is left to the normal call path. Otherwise a quoted string or a
   * reference in the first argument gives the type name; for example `x.create('a.B')` yields the
   * named type "a.B" with UNKNOWN context. The result counts as processed even when the argument's
   * value is null and no type is added.
   */
  private boolean processCreateMethodCall(@NotNull final JSCallExpression callExpression, @NotNull final JSReferenceExpression invoked) {
    Ref<Boolean> processed = Ref.create(false);

    processItem(invoked, JSEvaluateContext.JSEvaluationPlace.REFERENCE_EXPRESSION, (JSReferenceExpression ref) -> {
      boolean hasExplicitReturnType = false;
      final PsiElement resolve = ref.resolve();
      if (resolve != null) {
        JSFunctionItem functionItem = JSPsiImplUtils.calculatePossibleFunction(resolve, ref);

        if (functionItem != null) {
          final JSType type = functionItem.getReturnType();

          if (JSTypeUtils.isStrictType(type)) {
            hasExplicitReturnType = true;
          }
        }
      }

      final JSExpression[] arguments = callExpression.getArguments();
      final JSExpression firstArgument = arguments.length > 0 ? arguments[0] : null;

      if (!hasExplicitReturnType &&
          (firstArgument instanceof JSLiteralExpression && ((JSLiteralExpression)firstArgument).isQuotedLiteral() ||
           firstArgument instanceof JSReferenceExpression)) {
        String typeString = firstArgument instanceof JSReferenceExpression
                            ? JSQualifiedNameImpl.toString(JSSymbolUtil.getAccurateReferenceName(((JSReferenceExpression)firstArgument)))
                            : (String)((JSLiteralExpression)firstArgument).getValue();

        if (typeString != null) {
          final JSType type = JSNamedType.createType(typeString, JSTypeSourceFactory.createTypeSource(firstArgument), JSTypeContext.UNKNOWN);
          addType(type, firstArgument);
        }
        processed.set(true);
      }
    });

    return Boolean.TRUE.equals(processed.get());
  }

  protected void addModuleFromRequire(PsiElement resolve, final JSCallExpression callExpression) {
    // Each required module is guarded on the EXTERNAL_MODULE place, so a cycle of requires stops
    // at the first module seen again.
    processWithEvaluationGuard(resolve, JSEvaluateContext.JSEvaluationPlace.EXTERNAL_MODULE,
                               (PsiElement module) -> {
      addTypeFromExternalModuleReferenceResolveResult(module);
    });

  }

  /**
   * A JavaScript file is added as a module, and a JSON file goes through the resolved-element path
   * so a destructured property can be applied. A stylesheet goes straight to the processor, and
   * any other element is evaluated as an ordinary resolve result.
   */
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement resolve) {
    if (resolve == null) {
      return;
    }
    if (resolve instanceof JSFile) {
      addTypeFromModuleFile((JSFile)resolve);
    }
    else if (resolve instanceof JsonFile) {
      applyContextAndProcessResolvedElement(resolve);
    }
    else if (resolve instanceof StylesheetFile) {
      myTypeProcessor.processResolvedElement(resolve, myContext);
    }
    else {
      addTypeFromResolveResult(resolve, false);
    }
  }

  /**
   * The module file itself is reported first, then its exported element, then the components of
   * its exports inner alias.
   */
  private void addTypeFromModuleFile(@NotNull JSFile jsFile) {
    applyContextAndProcessResolvedElement(jsFile);

    PsiElement exportedElement = JSResolveUtil.getExportedElement(jsFile);

    final JSReferenceExpression place = myContext.getProcessedExpression();
    final PsiFile placeFile = place != null ? place.getContainingFile():null;
    // When the module has no CommonJS export, uses ES6 syntax, and is required from a JavaScript
    // file without ES6 syntax, its default export is used instead. A default export that names a
    // reference is resolved locally; otherwise the exported element itself is used.
    if (exportedElement == null && jsFile.hasES6Syntax()
        && placeFile instanceof JSFile && DialectDetector.isJavaScript(placeFile) && !((JSFile)placeFile).hasES6Syntax()) {
      JSElement defaultExport = ES6PsiUtil.findDefaultExport(jsFile);
      if (defaultExport instanceof ES6ExportDefaultAssignment) {
        String reference = ((ES6ExportDefaultAssignment)defaultExport).getInitializerReference();
        if (reference != null) {
          final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(reference, defaultExport);
          if (localResolve != null) exportedElement = localResolve;
        } else {
          final JSElement element = ((ES6ExportDefaultAssignment)defaultExport).getStubSafeElement();
          if (element != null) exportedElement = element;
        }
      }
      else if (defaultExport != null) {
        exportedElement = defaultExport;
      }
    }

    if (exportedElement != null) {
      // Guarded on the exported element and evaluated with jsFile set as the current module in the
      // context.
      processWithEvaluationGuard(exportedElement, JSEvaluateContext.JSEvaluationPlace.EXPORTED_ELEMENT, (PsiElement element) -> {
        myContext.withJSModule(jsFile, () -> {
          addTypeFromResolveResult(element, false);
        });
      });
    }

    final JSType innerAlias = jsFile.getExportsInnerAlias();

    if (innerAlias != null) {
      final PsiElement finalExportedElement = exportedElement;
      JSApplyContextUtil.applyTypeToContext(innerAlias, myContext,
        (newType, newContext) -> {
          JSTypeUtils.processExpandedType(
            component -> {
              JSType typeComponent = (JSType)component;
              // An alias component that is a named type equal to the exported element's qualified
              // name is skipped, because that element was already added above.
              if (!(typeComponent instanceof JSNamedType && finalExportedElement instanceof JSElementBase &&
                    typeComponent.getTypeText().equals(((JSElementBase)finalExportedElement).getQualifiedName()))) {
                myContext.withJSModule(jsFile, () -> {
                  addType(typeComponent, null);
                });
              }
              return true;
            },
            newType);
        });
    }
  }

  /**
   * Reports the CommonJS export namespaces `module.exports` and `exports` as explicitly declared,
   * each folded with any pending context elements as in applyContextAndProcessNamespace.
   */
  public static void addDefaultExportNamespaces(@NotNull PsiElement source, @NotNull JSContext jsContext, @NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    JSNamespace  moduleExports = new JSNamespaceImpl(JSQualifiedNameImpl.fromComponents(
      "module", "exports" ), jsContext, true);
    applyContextAndProcessNamespace(moduleExports, context, source, processor);

    JSNamespace exports = new JSNamespaceImpl(JSQualifiedNameImpl.create("exports", null), jsContext, true);
    applyContextAndProcessNamespace(exports, context, source, processor);
  }

  /**
   * Returns whether any type was produced. Getters give their return type and setters their
   * parameter type. Outside a call the function value itself is typed. Inside a call or new
   * expression, the result of that call is typed.
   */
  protected boolean processFunction(@NotNull final JSFunction function) {
    JSApplyContextElement elementToApply = myContext.peekJSElementToApply();
    // Counts as a call only when a call element, or an instance element carrying a real new
    // expression, is on top of the stack; an instance element whose new expression is null does
    // not.
    final boolean inCall = elementToApply instanceof JSApplyCallElement
                           || elementToApply instanceof JSApplyInstanceContextElement &&
                              ((JSApplyInstanceContextElement)elementToApply).getNewExpression() != null;
    final boolean hasSomeType;

    if (function.isGetProperty()) {
      JSType returnType = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression());
      if (returnType != null) {
        addType(returnType, null);
      }
      hasSomeType = returnType != null;
    }
    else if (function.isSetProperty()) {
      JSType parameterType = JSResolveUtil.getTypeFromSetAccessor(function);
      if (parameterType != null) {
        addType(parameterType, null );
      }
      hasSomeType = parameterType != null;
    }
    else if (!inCall) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(function);
      JSType functionType;
      // Outside a call, TypeScript sources get a built function type. A JavaScript arrow function
      // in the current file gets a function type made from its parameter decorators and the type
      // of its returned expression. Otherwise JavaScript uses the function's qualified name in
      // static context, or the instance type "Function" when it has no name.
      if (source.getLanguage() == JSTypeSource.SourceLanguage.TS) {
        functionType = TypeScriptTypeParser.buildFunctionType(function);
        addType(functionType, function);
      }
      else if (isFromCurrentFile(function) && JSPsiImplUtils.isArrowFunction(function)) {
        JSExpression returned = JSPsiImplUtils.tryGetArrowFunctionReturnExpression(function);
        List<JSParameterTypeDecorator> parameterTypes = new SmartList<>();
        for(JSParameterListElement parameter: function.getParameters()) {
          parameterTypes.add(parameter.getTypeDecorator());
        }
        JSTypeSource explicitlyDeclaredSource = JSTypeSourceFactory.createTypeSource(function, true);
        JSFunctionTypeImpl type = new JSFunctionTypeImpl(
          explicitlyDeclaredSource,
          parameterTypes,
          JSResolveUtil.getExpressionJSType(returned));

        addType(type, function);
      } else {
        if (source.getLanguage() == JSTypeSource.SourceLanguage.JS) {
          final String name = function.getQualifiedName();
          functionType = name != null ? JSNamedType.createType(name, source, JSContext.STATIC)
                                      : JSNamedType.createType("Function", source, JSContext.INSTANCE);
        }
        else {
          functionType = JSNamedType.createType("Function", source, JSContext.INSTANCE);
        }
        addType(functionType, function);

        // With an instance element but no new expression on top, "Object" is also added. Both
        // added types then pass through applyContextAndProcess, which moves them into instance
        // context.
        if (myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
          addType(JSNamedType.createType("Object", source, JSContext.STATIC), function);
        }
      }

      hasSomeType = true;
    }
    else {
      // The call element is removed for the duration, so the types added here are already the
      // call's result and are not treated as a callee again.
      hasSomeType = myContext.processWithoutTopJSElementToApply(element -> {
        boolean hasSomeTypeInner = false;
        JSCallExpression callExpression;
        JSApplyContextElement pop = (JSApplyContextElement)element;

        JSType s = null;
        callExpression = pop instanceof JSApplyCallElement
                         ? ((JSApplyCallElement)pop).getCallExpression()
                         : ((JSApplyInstanceContextElement)pop).getNewExpression();

        boolean isNewCall = callExpression instanceof JSNewExpression;

        if (isNewCall) {
          JSClass parentClass;
          // For a new call: a class constructor gives the class's instance type, an anonymous
          // function expression that is the default export gives the explicitly declared type
          // `"default"`, and any other function gives its qualified or plain name as an instance
          // type.
          if (function.isConstructor() && (parentClass = JSUtils.getMemberContainingClass(function)) != null) {
            final String qName = parentClass.getQualifiedName();
            if (qName != null) {
              JSType type = JSNamedType.createType(qName,
                                                   JSTypeSourceFactory.createTypeSource(parentClass, false),
                                                   JSContext.INSTANCE);
              addType(type, parentClass );
              hasSomeTypeInner = true;
            }
          }
          else if (function instanceof JSFunctionExpression && function.getName() == null && function.getParent() instanceof ES6ExportDefaultAssignment) {
            // processing 'default' symbol
            s = JSNamedType.createExplicitlyDeclaredType("\"default\"", function);
          }
          else {
            final String name = getElementQName(function);

            if (name != null) {
              s = JSNamedType.createType(name,
                                         JSTypeSourceFactory.createTypeSource(function),
                                         JSTypeContext.INSTANCE);
            }
          }
        }
        else {
          // For a plain call outside TypeScript whose return type is not restrictive, object
          // literals found in return statements are added as record types. The return type is then
          // dropped if any such literal was found.
          s = JSFunctionImpl.getReturnTypeInContext(function, myContext.getProcessedExpression());
          if (!JSTypeUtils.isRestrictiveType(s) && !DialectDetector.isTypeScript(function)) {
            Collection<JSObjectLiteralExpression> objectLiterals = JSStubBasedPsiTreeUtil.findReturnedExpressions(function, JSObjectLiteralExpression.class);

            for(JSObjectLiteralExpression objectLiteral : objectLiterals) {
              addTypeFromObjectLiteralExpression(objectLiteral, false);
            }

            if (!objectLiterals.isEmpty()) s = null;
          }
        }

        if (s != null) {
          JSExpression methodExpression = callExpression != null ? callExpression.getMethodExpression() : null;
          // Generic parameters in the result are evaluated against the call's method expression
          // and the function.
          s = TypeScriptGenericTypesEvaluator.getInstance().evaluateGenerics(s, methodExpression, function);

          addType(s, null);
          hasSomeTypeInner = true;
        }
        return hasSomeTypeInner;
      });
    }
    return hasSomeType;
  }

  private void processRefExpr(@NotNull JSReferenceExpression expression) {
    final String referenceName = expression.getReferenceName();
    // Outside TypeScript, `X.prototype` is evaluated as X under an instance element, so it yields
    // X's instance type.
    if ("prototype".equals(referenceName) && !DialectDetector.isTypeScript(expression)) {
      final JSExpression exprQualifier = expression.getQualifier();

      if (exprQualifier instanceof JSReferenceExpression) {
        myContext.processWithJSElementToApply(JSApplyInstanceContextElement.INSTANCE, () -> processRefExpr((JSReferenceExpression)exprQualifier));
        return;
      }
    }
    else if ("constructor".equals(referenceName) && DialectDetector.isJavaScript(expression)) {
      JSExpression qualifier = expression.getQualifier();

      if (qualifier != null) {
        myContext.processWithJSElementToApply(JSApplyStaticContextElement.INSTANCE, () -> {
          evaluateTypes(qualifier);
        });
        return;
      }
    }

    // In JavaScript, an explicit export reference yields only the `module.exports` and `exports`
    // namespaces, in static context.
    if (JSSymbolUtil.isExplicitExportReference(expression) && DialectDetector.isJavaScript(expression)) {
      addDefaultExportNamespaces(expression, JSContext.STATIC, myContext, myTypeProcessor);
      return;
    }

    final boolean unqualified = expression.getQualifier() == null;
    ResolveResult[] resolveResults = getResolveResultsFromQualifier(expression);
    boolean hasSomeType = false;

    // Outside TypeScript, an unqualified name that a local namespace evaluation recognises adds
    // that namespace, not explicitly declared. If the namespace came from another reference, that
    // reference's additional types are added as well.
    if (unqualified) {
      JSNamespaceEvaluationResult ns = evaluateNamespaceLocally(expression);
      if (ns != null) {
        ns = ns.withExplicitlyDeclared(false);

        addNamespace(ns, expression);
        PsiElement exprForClassExtending = ns.getSource();
        if (exprForClassExtending instanceof JSReferenceExpression) {
          addAdditionalTypes((JSReferenceExpression)exprForClassExtending, (JSReferenceExpression)exprForClassExtending);
        }
        hasSomeType = true;
      }
    }

    // Results are guessed when they already were, when the reference does not resolve strictly, or
    // when it has several results that are not TypeScript declaration merging. For example, two
    // results, one a variable and one a function, are guessed, while two TypeScript interfaces are
    // not. Both the flag and the processed expression are restored in the finally block.
    if (resolveResults.length > 0 && !shouldSkipProcessing(resolveResults)) {
      final boolean wasGuessed = myContext.isTypeGuessed();
      final JSReferenceExpression previousProcessedExpression = myContext.getProcessedExpression();

      try {
        myContext.setTypeIsGuessed(
          wasGuessed ||
          !JSResolveUtil.isResolveStrict(expression) ||
          resolveResults.length > 1 && !isTypeScriptDeclarationMerging(resolveResults)
        );
        myContext.setProcessedExpression(expression);

        for (ResolveResult r : resolveResults) {
          PsiElement element = r.getElement();
          if (element != null) {
            // The accumulated flag is passed on so later results know an earlier one already
            // produced a type.
            hasSomeType |= addTypeFromResolveResult(element, hasSomeType);
          }
        }
      }
      finally {
        myContext.setTypeIsGuessed(wasGuessed);
        myContext.setProcessedExpression(previousProcessedExpression);
      }
    }

    if (!DialectDetector.isActionScript(expression)) {
      // Outside ActionScript, the reference that starts the call chain, or the reference a local
      // namespace came from, is checked for the `$` and getComponentById special cases.
      JSReferenceExpression localQualifier = JSUtils.findRefExprThatStartCallChaining(expression);
      final JSNamespaceEvaluationResult ns = JSSymbolUtil.evaluateNamespaceLocally(localQualifier);

      if (ns != null && ns.getSource() instanceof JSReferenceExpression) {
        localQualifier = (JSReferenceExpression)ns.getSource();
      }

      hasSomeType |= addAdditionalTypes(localQualifier, expression);
    }

    // When nothing resolved and nothing was added, a type built from the reference text is used
    // only under an instance element. An unresolved `Foo` in `new Foo()` therefore still gets a
    // type; in every other position the reference is reported as unknown.
    if (resolveResults.length == 0 && !hasSomeType) {
      final JSType typeFromReferenceExpression = JSSymbolUtil.createTypeFromReferenceExpression(expression, JSTypeContext.STATIC);

      if (typeFromReferenceExpression != null && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
        addType(typeFromReferenceExpression, expression);
      }
      else {
        myTypeProcessor.setUnknownElement(expression);
      }
    }
  }

  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    return qualifier.multiResolve(false);
  }

  @Nullable
  protected JSNamespaceEvaluationResult evaluateNamespaceLocally(@NotNull JSReferenceExpression expression) {
    return DialectDetector.isTypeScript(expression) ? null : JSSymbolUtil.evaluateNamespaceLocally(expression);
  }

  private static boolean shouldSkipProcessing(@NotNull ResolveResult[] resolveResults) {
    // For example 19 results of any kind are processed, while 20 results are processed only when
    // all of them are TypeScript modules, interfaces, functions or classes.
    if (resolveResults.length < MAX_RESOLVE_RESULT_COUNT_TO_EVALUATE) return false;
    return !isTypeScriptDeclarationMerging(resolveResults);
  }

  private static boolean isTypeScriptDeclarationMerging(@NotNull ResolveResult[] resolveResults) {
    // Also returns true for an empty array, since no element fails the check.
    for (ResolveResult result : resolveResults) {
      PsiElement element = result.getElement();
      if (!(element instanceof TypeScriptModule ||
            element instanceof TypeScriptInterface ||
            element instanceof TypeScriptFunction ||
            element instanceof TypeScriptClass)
        ) return false;
    }
    return true;
  }

  /**
   * Registered framework handlers are asked first, and the first one that accepts the element ends
   * processing with true. A variable always returns the incoming flag unchanged; every other
   * element returns the flag from addTypeFromElementResolveResult.
   */
  protected boolean addTypeFromResolveResult(@NotNull PsiElement resolveResult, boolean hasSomeType) {
    myContext.setSource(resolveResult);

    for (FrameworkIndexingHandler handler: FrameworkIndexingHandler.EP_NAME.getExtensions()) {
      if (handler.addTypeFromResolveResult(this, resolveResult, hasSomeType)) {
        return true;
      }
    }

    if (resolveResult instanceof JSVariable) {
      addTypeFromVariableResolveResult((JSVariable)resolveResult);
    }
    else {
      hasSomeType = addTypeFromElementResolveResult(resolveResult, hasSomeType);
    }
    return hasSomeType;
  }

  private void addVariableTypeWithTypeGuard(@Nullable PsiElement jsVariable,
                                            @Nullable JSReferenceExpression expression,
                                            @Nullable JSType variableType,
                                            @Nullable PsiElement source) {
    // Type guards narrow only variables reached through a reference; a null type, narrowed or not,
    // is ignored by addType.
    if (jsVariable instanceof JSVariable && expression != null) {
      variableType = getTypeFromTypeGuard((JSVariable)jsVariable, expression, variableType);
    }
    addType(variableType, source);
  }

  /**
   * Records the guessed flag and stack size on entry and restores both on exit, so branches below
   * can set the flag and leave elements pushed without affecting the caller. A declared type is
   * used directly, with a type guard applied. Otherwise the type comes from a function-expression
   * initializer or, in the current file, from an initializer, a TypeScript annotation, a loop, or
   * a definition found by walking up the scopes.
   */
  protected void addTypeFromVariableResolveResult(@NotNull final JSVariable jsVariable) {
    final JSReferenceExpression expression = myContext.getProcessedExpression();
    final boolean wasGuessed = myContext.isTypeGuessed();
    int jsElementsToApplySize = myContext.getJSElementsToApply().size();

    JSType variableType = jsVariable.getType();
    boolean isDestructuringType = variableType instanceof JSDestructuringTypeImpl;
    // A destructuring type is dropped so that the variable is evaluated through its destructuring
    // initializer further down.
    if (isDestructuringType) {
      variableType = null;
    }

    // An untyped parameter in the current file first tries an AMD module reference, which ends the
    // method early when it succeeds. After that it tries the parameter's contextual type.
    if (variableType == null && jsVariable instanceof JSParameter && isFromCurrentFile(jsVariable)) {
      if (addTypeFromAmdModuleReference((JSParameter)jsVariable)) {
        return;
      }

      variableType = JSContextTypeEvaluator.getParameterType((JSParameter)jsVariable, myContext, JSExpectedTypeKind.CONTEXTUAL);
    }

    // A rest parameter is wrapped in an array type, even when its element type is null, keeping
    // the element type's source or one built from the parameter's declaration.
    if (jsVariable instanceof JSParameter && ((JSParameter)jsVariable).isRest()) {
      final JSTypeSource typeSource =
        variableType != null ? variableType.getSource() : JSTypeSourceFactory.createTypeSource(jsVariable, ((JSParameter)jsVariable).getTypeDecorator().isExplicitlyDeclared());
      variableType = new JSArrayTypeImpl(variableType, typeSource);
    }

    variableType = substituteThisType(variableType, jsVariable);

    if (variableType instanceof JSTypeImpl && ((JSTypeImpl)variableType).isEnum()) {
      variableType = modifyTypeForEnumType((JSTypeImpl)variableType, jsVariable);
    }

    boolean haveExplicitType = useVariableType(variableType);
    // A declared type is reported with the explicit marker as source, not the variable.
    if (haveExplicitType) addVariableTypeWithTypeGuard(jsVariable, expression, variableType, EXPLICIT_TYPE_MARKER_ELEMENT);

    if (!haveExplicitType) {
      // if target is function expression
      JSFunctionExpression functionExpression = jsVariable.tryGetFunctionExpressionInitializer();

      if (functionExpression != null) {
        processFunction(functionExpression);
      }
      else if (isFromCurrentFile(jsVariable)) {
        final boolean isTypeScript = DialectDetector.isTypeScript(jsVariable);
        final int sizeBefore = myContext.getJSElementsToApply().size();
        // In TypeScript, owners nested inside a destructuring pattern are skipped, and an owner
        // with a type annotation is accepted even without an initializer. Otherwise the owner
        // needs an initializer.
        Condition<JSInitializerOwner> filter = owner -> {
          if (isTypeScript) {
            if (JSDestructuringUtil.isDestructuring(owner.getParent())) return false;

            if (owner instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)owner).getTypeElement() != null) {
              return true;
            }
          }
          return owner.getInitializer() != null;
        };

        final JSInitializerOwner initializerOwner = JSDestructuringUtil.findDestructuringParent(jsVariable, myContext, filter);

        final JSExpression initializer = initializerOwner != null ? initializerOwner.getInitializer() : null;

        if (initializer != null) {
          // In JavaScript, a type-guard narrowing is added before the initializer's type; it adds
          // something only if guards alone give a type.
          if (!isTypeScript && expression != null) addVariableTypeWithTypeGuard(jsVariable, expression, null, EXPLICIT_TYPE_MARKER_ELEMENT);
          addTypeFromInitializer(initializer, isDestructuringType);
        }
        else if (isTypeScript && initializerOwner instanceof JSTypeDeclarationOwner &&
                 ((JSTypeDeclarationOwner)initializerOwner).getTypeElement() != null) {
          // A TypeScript annotation without initializer counts as guessed unless the variable
          // comes from destructuring.
          myContext.setTypeIsGuessed(!isDestructuringType);
          addVariableTypeWithTypeGuard(jsVariable, expression, ((JSTypeDeclarationOwner)initializerOwner).getType(), initializerOwner);
        }
        else if (variableType == null && JSPsiImplUtils.isForStatementDeclaration(jsVariable)) {
          PsiElement forOf = JSResolveUtil.findParent(jsVariable);
          variableType = addLoopVariable(expression, jsVariable, (JSForInStatement)forOf);
        }
        else if (expression != null) {
          // find property def
          boolean hasSomeInfoAboutVar = false;
          // Outside TypeScript, an unqualified name is looked up by text in enclosing scopes. A
          // definition found there supplies the type, and otherwise only a type guard can.
          if (expression.getQualifier() == null && !DialectDetector.isTypeScript(expression)) {
            SinkResolveProcessor<?> processor = new SinkResolveProcessor<>(expression.getText(), true,
                                                                                              new ResolveResultSink(null, expression.getText()));
            hasSomeInfoAboutVar = findDef(expression, processor);
          }

          if (!hasSomeInfoAboutVar && variableType == null) {
            variableType = getTypeFromTypeGuard(jsVariable, expression, null);

            if (variableType != null) addType(variableType, EXPLICIT_TYPE_MARKER_ELEMENT);
            else myTypeProcessor.setUnknownElement(jsVariable);
          }
        }

        // Drops any elements left above the size recorded before this branch, such as those pushed
        // while finding the destructuring parent.
        while (myContext.getJSElementsToApply().size() > sizeBefore) {
          myContext.popJSElementToApply();
        }
      }
    }

    // The variable's namespace is also added unless it was destructured or has a strict explicit
    // type.
    if (!isDestructuringType && (!haveExplicitType || !JSTypeUtils.isStrictType(variableType))) {
      addNamespaceFromQualifiedNamedElement(jsVariable);
    }

    myContext.setTypeIsGuessed(wasGuessed);
    while (myContext.getJSElementsToApply().size() > jsElementsToApplySize) {
      myContext.popJSElementToApply();
    }
  }

  protected JSType modifyTypeForEnumType(@NotNull final JSTypeImpl type, @NotNull final JSVariable jsVariable) {
    return type;
  }

  @Nullable
  private static JSType getTypeFromTypeGuard(@NotNull final JSVariable jsVariable,
                                             final JSReferenceExpression expression,
                                             JSType variableType) {
    // Narrowing needs a reference, guard support for this type, and a named variable; otherwise
    // the type is returned unchanged.
    if (expression != null && JSTypeGuardChecker.isAvailable(expression, variableType)) {
      // narrow the type by type guards
      String name = jsVariable.getName();
      if (name != null) {
        final JSTypeGuardChecker checker = new JSTypeGuardChecker(expression, variableType, name);
        variableType = checker.getNarrowedType();
      }
    }
    return variableType;
  }

  public void addTypeFromInitializer(final JSExpression initializer, boolean isDestructuringType) {
    // Outside any call or access, a `null` initializer gives a non-explicit any type instead of
    // null. Otherwise the initializer is evaluated as guessed unless destructuring is involved.
    // The guessed flag is not restored here.
    final boolean inCall = !myContext.isJSElementsToApplyEmpty();
    if (!inCall && isNullLiteral(initializer)) {
      addType(JSAnyType.get(initializer, false), initializer);
    }
    else  {
      myContext.setTypeIsGuessed(!isDestructuringType);
      evaluateCachedTypes(initializer);
    }
  }

  public void evaluateDestructuringContainer(@NotNull JSDestructuringContainer destructuringContainer) {
    // Only the nearest parent with an initializer is used; without one nothing is added.
    JSInitializerOwner initializerOwner = JSDestructuringUtil.findDestructuringParent(destructuringContainer, 
                                                                                      myContext, 
                                                                                      owner -> owner.getInitializer() != null);
    JSExpression initializer = initializerOwner != null ? initializerOwner.getInitializer() : null;
    if (initializer != null) {
      addTypeFromInitializer(initializer, true);
    }
  }

  private boolean isNullLiteral(final JSExpression initializer) {
    return initializer instanceof JSLiteralExpression &&
           initializer.getNode().findChildByType(JSTokenTypes.NULL_KEYWORD) != null;
  }

  /**
   * @return substituted / copied to new process context variable type
   */
  protected JSType substituteThisType(final JSType type, final JSVariable jsVariable) {
    return type; // no any substitutions for JavaScript
  }

  /**
   * Returns true if at least one module was added. The parameter must be initialised from a
   * require argument list. A JavaScript file is added as a module, and an implicit AMD module name
   * becomes a static named type with the explicit marker as source. The assertion requires such an
   * implicit element to sit inside a literal.
   */
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    boolean result = false;
    JSLiteralExpression amdModuleReference = JSSymbolUtil.getParameterInitializationIfRequireArgument(parameter);

    if (amdModuleReference != null) {
      PsiReference[] references = amdModuleReference.getReferences();
      Collection<PsiElement> modules = JSFileReferencesUtil.getMostPriorityModules(parameter, references);

      for (PsiElement resolve : modules) {
        if (resolve instanceof JSFile) {
          addTypeFromModuleFile((JSFile)resolve);
          result = true;
        }
        else if (resolve instanceof JSImplicitElement && JSAmdPsiUtil.isAmdModuleName((JSImplicitElement)resolve)) {
          final PsiElement parent = resolve.getParent();
          assert parent instanceof JSLiteralExpression;
          final String moduleName = ((JSImplicitElement)resolve).getName();

          final JSType type = JSNamedType.createType(moduleName,
                                                     JSTypeSourceFactory.createTypeSource(resolve, true),
                                                     JSContext.STATIC);
          addType(type, EXPLICIT_TYPE_MARKER_ELEMENT);
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * Any non-null type counts as a declared type here.
   */
  protected boolean useVariableType(final JSType type) {
    return type != null;
  }

  /**
   * Compares against the processed reference's file, or the target file when no reference is being
   * processed; false if neither is available.
   */
  public boolean isFromCurrentFile(@NotNull PsiElement element) {
    PsiElement context = myContext.getProcessedExpression();
    if (context == null) context = myContext.targetFile;

    return context != null && context.getContainingFile().isEquivalentTo(element.getContainingFile());
  }

  /**
   * With context elements pending, the expression is evaluated directly, because the cache is
   * built with an empty context and would lose them. Otherwise each cached result element is
   * replayed in this evaluator.
   */
  private void evaluateCachedTypes(@NotNull JSExpression expression) {
    if (!myContext.isJSElementsToApplyEmpty()) {
      doEvaluateTypes(expression, JSEvaluateContext.JSEvaluationPlace.DEFAULT);
      return;
    }
    JSTypeEvaluationResult result = getExpressionType(expression);
    if (result != null) {
      List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        addTypeEvaluationResultElement(element);
      }
    }
  }

  /**
   * Requires an instance element on top; the class is added together with its constructor and the
   * result is always true.
   */
  protected boolean processInstanceContextForClass(@NotNull JSClass jsClass, boolean hasSomeType) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();
    assert peek instanceof JSApplyInstanceContextElement;

    JSFunction function = getClassConstructor(jsClass);
    addTypeFromClass(jsClass, function);
    hasSomeType = true;
    return hasSomeType;
  }

  /**
   * Dispatches a resolved element by kind and returns whether a type was found. Elements that end
   * with the flag false are reported as unknown. An object literal, a named element, or an
   * expression statement without a usable type leave the flag as passed in, so they are reported
   * unknown whenever the caller passed false.
   */
  protected boolean addTypeFromElementResolveResult(PsiElement resolveResult, boolean hasSomeType) {
    if (resolveResult instanceof JSImplicitElement) {
      final JSImplicitElement implicitElement = (JSImplicitElement)resolveResult;
      boolean typeAdded = false;

      // An implicit element with a type string adds that type, and then also takes the else branch
      // below, so it reports its namespace as well. Without a type string, an element whose kind
      // provides a namespace becomes a static named type, and any other kind becomes a namespace.
      final String typeString = implicitElement.getTypeString();
      if (typeString != null) {
        final JSType type = JSTypeUtils.createType(typeString, JSTypeSourceFactory.createTypeSource(resolveResult, true));

        addType(type, resolveResult);
        typeAdded = true;
      }

      if (!typeAdded && implicitElement.getType().providesNamespace()) {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(resolveResult, implicitElement.isNamespaceExplicitlyDeclared());
        final JSType jsType = JSNamedType.createType(implicitElement.getQualifiedName(),
                                                     typeSource,
                                                     JSContext.STATIC);
        addType(jsType, resolveResult);
      }
      else {
        JSNamespace namespace = new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedNamedElement(implicitElement),
                                                                   JSContext.STATIC, implicitElement.isNamespaceExplicitlyDeclared());
        addNamespace(namespace, resolveResult);
      }
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSProperty) {
      hasSomeType |= addTypeFromProperty((JSProperty)resolveResult);
    }
    else if (resolveResult instanceof JSClass && myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement) {
      hasSomeType = processInstanceContextForClass((JSClass)resolveResult, hasSomeType);
    }
    else if (resolveResult instanceof JSClass ||
             resolveResult instanceof JSFunction && ((JSFunction)resolveResult).isConstructor() &&
             resolveResult.getParent() instanceof JSClass) {
      addTypeFromClass(resolveResult, null);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSObjectLiteralExpression) {
      addTypeFromObjectLiteralExpression((JSObjectLiteralExpression)resolveResult, false);
    }
    else if (resolveResult instanceof JSDefinitionExpression) {
      JSType parameterType = null;
      PsiElement resolveResultParent;
      // A definition that is the variable of a for-in loop takes its loop type; if that gives
      // nothing, it is evaluated as an ordinary definition.
      if ((resolveResultParent = resolveResult.getParent()) instanceof JSForInStatement &&
          resolveResult == ((JSForInStatement)resolveResultParent).getVariableExpression()) {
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
      // Any other named element becomes a static named type with its qualified name, or its plain
      // name when it has none.
      final String name = getElementQName((JSNamedElement)resolveResult);

      if (name != null) {
        final JSType jsType = JSNamedType.createType(name,
                                                     JSTypeSourceFactory.createTypeSource(resolveResult),
                                                     JSContext.STATIC);
        addType(jsType, resolveResult);
      }
    }
    else if (resolveResult instanceof JSLiteralExpression) {
      addTypeFromLiteralExpression((JSExpression)resolveResult);
      hasSomeType = true;
    }
    else if (resolveResult instanceof JSExpressionStatement) {
      // An expression statement contributes only a valid JSDoc type whose name resolves through
      // imports.
      String s = JSDocumentationUtils.findType(resolveResult);

      if (BaseJSSymbolProcessor.isValidType(s)) {
        String type = JSImportHandlingUtil.resolveTypeName(s, resolveResult);

        if (type != null) {
          addType(type, null);
          hasSomeType = true;
        }
      }
    }
    else if (resolveResult instanceof JsonElement) {
      applyContextAndProcessResolvedElement(resolveResult);
      hasSomeType = true;
    }
    if (!hasSomeType && resolveResult != null) {
      myTypeProcessor.setUnknownElement(resolveResult);
    }

    return hasSomeType;
  }

  /**
   * Returns whether a type was added. A declared type wins, then a locally resolvable initializer
   * reference. Outside TypeScript, a property initialised with a function (not a getter or setter)
   * or an object literal is also a static named type with its qualified name. That initializer is
   * then evaluated as guessed outside TypeScript and as not guessed inside it. A property with any
   * other value in the current file is evaluated through the cache.
   */
  private boolean addTypeFromProperty(@NotNull final JSProperty property) {
    boolean typeAdded = false;
    final JSType jsType = property.getType();

    if (jsType != null) {
      addType(jsType, property);
      typeAdded = true;
    } else if (tryAddTypeFromInitializerReference(property)) {
      typeAdded = true;
    } else {
      JSFunction functionInitializer = property.tryGetFunctionInitializer();
      JSObjectLiteralExpression objectLiteralExpression = property.getObjectLiteralExpressionInitializer();
      boolean providesNamespace = functionInitializer != null &&
                                  !functionInitializer.isGetProperty() &&
                                  !functionInitializer.isSetProperty() ||
                                  objectLiteralExpression != null;

      final boolean isTypeScript = DialectDetector.isTypeScript(property);
      String qualifiedName;
      if (!isTypeScript && providesNamespace && (qualifiedName = property.getQualifiedName()) != null) {
        final JSType type = JSNamedType.createType(qualifiedName, JSTypeSourceFactory.createTypeSource(property, false), JSContext.STATIC);
        addType(type, property);
        typeAdded = true;
      }

      if (functionInitializer != null || objectLiteralExpression != null) {
        final boolean wasGuessed = myContext.isTypeGuessed();
        myContext.setTypeIsGuessed(!isTypeScript);

        if (functionInitializer != null) {
          typeAdded |= processFunction(functionInitializer);
        }
        else {
          addTypeFromObjectLiteralExpression(objectLiteralExpression, false);
        }
        myContext.setTypeIsGuessed(wasGuessed);
      } else if (isFromCurrentFile(property)) {
        final JSExpression value = property.getValue();
        if (value != null) {
          evaluateCachedTypes(value);
        }
      }
    }

    return typeAdded;
  }

  /**
   * Adds the element's qualified name as a static namespace that is not explicitly declared.
   */
  protected void addNamespaceFromQualifiedNamedElement(@NotNull JSQualifiedNamedElement element) {
    final JSNamespace namespace = new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedNamedElement(element),
                                                      JSContext.STATIC, false);

    addNamespace(namespace, element );
  }

  protected void addTypeFromClass(@NotNull PsiElement resolveResult, @Nullable PsiElement constructor) {
  }

  @Nullable
  protected JSFunction getClassConstructor(@NotNull JSClass resolveResult) {
    return resolveResult.getConstructor();
  }

  /**
   * Returns the first added type or null. A for-each loop adds every component type of its
   * collection. A for-in loop adds string, explicitly declared only in TypeScript.
   */
  @Nullable
  private JSType addLoopVariable(@Nullable final JSReferenceExpression expression,
                                 @NotNull final PsiElement element,
                                 @Nullable final JSForInStatement forInStatement) {
    if (forInStatement == null) return null;

    if (forInStatement.isForEach()) {
      List<JSType> types = getComponentTypeFromArrayExpression(expression, forInStatement.getCollectionExpression());

      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      for(JSType type: types) {
        addVariableTypeWithTypeGuard(element, processedExpression, type, expression);
      }
      return ContainerUtil.getFirstItem(types);
    }
    else {
      final JSType parameterType =
        JSNamedType.createType("string",
                               JSTypeSourceFactory.createTypeSource(element, DialectDetector.isTypeScript(element)),
                               JSContext.INSTANCE);
      addVariableTypeWithTypeGuard(element, myContext.getProcessedExpression(), parameterType, element);
      return parameterType;
    }
  }

  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    return false;
  }

  /**
   * Adds every component type and returns one only when there is exactly one.
   */
  @Nullable
  public final JSType addComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    List<JSType> types = getComponentTypeFromArrayExpression(rawqualifier, collectionExpression);

    for(JSType type:types) {
      addType(type, rawqualifier);
    }

    return types.size() == 1 ? ContainerUtil.getFirstItem(types):null;
  }

  /**
   * The collection type comes from the cache. For a resolve processor, a constant non-negative
   * index picks the matching element from an array literal or JSON array source. For example
   * `arr[1]` with source `[a, {x: 1}]` resolves `{x: 1}`. Without such an index, every object
   * literal element is added. A tuple type is indexed only when nothing was processed. In all
   * cases the generic component types are returned as well.
   */
  @SuppressWarnings("WeakerAccess")
  @NotNull
  protected List<JSType> getComponentTypeFromArrayExpression(@Nullable JSExpression rawqualifier, @Nullable JSExpression collectionExpression) {
    if (collectionExpression == null) return ContainerUtil.emptyList();

    JSTypeEvaluationResult result = getExpressionType(collectionExpression);
    if (result == null) return ContainerUtil.emptyList();

    List<JSTypeEvaluationResult.JSTypeEvaluationResultElement> results = result.getResults();
    JSType type = JSTypeUtils.getValuableType(result.getType());
    if (myTypeProcessor instanceof ResolveProcessor) {
      int index = -1;

      if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
        final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();

        if (indexExpression instanceof JSLiteralExpression && ((JSLiteralExpression)indexExpression).isNumericLiteral()) {
          Object value = ((JSLiteralExpression)indexExpression).getValue();
          assert value instanceof Double || value instanceof Long : indexExpression.getText();
          // The assertion allows only Double or Long values. A Double index, or a Long that is
          // negative or beyond Integer.MAX_VALUE, leaves the index at -1.
          if (value instanceof Long && (Long)value >= 0 && (Long)value <= Integer.MAX_VALUE) index = Math.toIntExact((Long)value);
        }
      }

      boolean processed = false;
      for (JSTypeEvaluationResult.JSTypeEvaluationResultElement element : results) {
        PsiElement source = element.getSource();
        if (source instanceof JsonFile) source = ((JsonFile)source).getTopLevelValue();
        if (source instanceof JSArrayLiteralExpression) {
          final JSExpression[] expressions = ((JSArrayLiteralExpression)source).getExpressions();
          if (index >= 0 && index < expressions.length) {
            addTypeFromElementResolveResult(expressions[index], false);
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
          final List<JsonValue> values = ((JsonArray)source).getValueList();
          if (index >= 0 && index < values.size()) {
            applyContextAndProcessResolvedElement(values.get(index));
            processed = true;
          }
        }
      }

      if (!processed && type instanceof JSTupleTypeImpl) {
        final List<JSType> types = ((JSTupleTypeImpl)type).getTypes();
        if (index >= 0 && index < types.size()) {
          return Collections.singletonList(types.get(index));
        }
      }
    }

    List<JSType> componentTypeFromProcessor = getComponentTypeFromProcessor(rawqualifier, type);
    return componentTypeFromProcessor;
  }

  @Nullable
  public final JSType addComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    List<JSType> types = getComponentTypeFromProcessor(rawqualifier, type);

    for(JSType jsType:types) {
      if (type != null) {
        addType(jsType, rawqualifier);
      }
    }

    return types.size() == 1 ? ContainerUtil.getFirstItem(types):null;
  }

  /**
   * A union is split and each member contributes its own component types. A type with no indexable
   * component gives any. The component counts as explicitly declared only if both the collection
   * type and the component were.
   */
  @SuppressWarnings("WeakerAccess")
  @NotNull
  protected List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    type = JSTypeUtils.getValuableType(type);

    if (type != null) {
      if (type instanceof JSCompositeTypeImpl) {
        ArrayList<JSType> result = ContainerUtil.newArrayList();
        for(JSType typeOption:((JSCompositeTypeImpl)type).getTypes()) {
          result.addAll(getComponentTypeFromProcessor(rawqualifier, typeOption));
        }
        return result;
      }

      final JSTypeSource source = type.getSource();
      type = JSTypeUtils.getIndexableComponentType(type);
      if (type == null) {
        type = JSAnyType.get(rawqualifier, false);
      }

      type = JSTypeUtils.copyWithExplicitlyDeclared(type, source.isExplicitlyDeclared() && type.getSource().isExplicitlyDeclared() );

      return Collections.singletonList(type);
    }

    return ContainerUtil.emptyList();
  }

  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    final JSType type = getTypeFromConstant(rawqualifier);
    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * The type is chosen from the literal's first token. Comparing with == works because every value
   * assigned to type is a string literal constant, and Java interns those. Strings become string
   * literal types with the quotes cut off, so `'abc'` gives "abc". In TypeScript, numbers and
   * booleans become literal types; everything else becomes a named instance type.
   */
  @Nullable
  public static JSType getTypeFromConstant(@NotNull final JSExpression rawqualifier) {
    final ASTNode childNode = rawqualifier.getNode().getFirstChildNode();
    String type = null;
    final IElementType constantType = childNode.getElementType();

    if (constantType == JSTokenTypes.STRING_LITERAL || constantType == JSTokenTypes.SINGLE_QUOTE_STRING_LITERAL ||
        constantType == JSTokenTypes.BACKQUOTE) {
      type = "string";
    }
    else if (constantType == JSTokenTypes.NUMERIC_LITERAL) {
      type = "number";
    }
    else if (constantType == JSTokenTypes.REGEXP_LITERAL) {
      type = "RegExp"; //$NON-NLS-1$
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_START) {
      type = "XML"; //$NON-NLS-1$
    }
    else if (constantType == JSTokenTypes.XML_START_TAG_LIST) {
      type = "XMLList"; //$NON-NLS-1$
    }
    else if (constantType == JSTokenTypes.TRUE_KEYWORD || constantType == JSTokenTypes.FALSE_KEYWORD) {
      type = "boolean";
    }
    else if (constantType == JSTokenTypes.NULL_KEYWORD && !DialectDetector.isActionScript(rawqualifier) ) {
      type = "null";
    }
    else if (constantType == JSTokenTypes.UNDEFINED_KEYWORD && !DialectDetector.isActionScript(rawqualifier)) {
      type = "undefined";
    }

    if (type == "number" &&
        DialectDetector.isActionScript(rawqualifier)) {
      final String text = childNode.getText();

      // In ActionScript a number written without a '.' is typed int, so "42" gives int and "4.2"
      // gives number.
      if (text.indexOf('.') == -1) {
        type = "int";
      }
    }

    if (type == "XMLList" || type == "XML") {
      // In TypeScript XML and XMLList literals are left without a type, so the method returns null
      // for them.
      if (DialectDetector.isTypeScript(rawqualifier)) type = null; // From TypeScript's point of view it is of any type
    }

    if (type == "string") {
      final String literalText = childNode.getText();
      if (literalText.length() >= 2) {
        return new JSStringLiteralTypeImpl(literalText.substring(1, literalText.length() - 1), false,
                                           JSTypeSourceFactory.createTypeSource(rawqualifier, true));
      }
    } else if (type == "number") {
      final String literalText = childNode.getText();
      if (literalText.length() > 0 && DialectDetector.isTypeScript(rawqualifier)) {
        Double literal = JSNumberParser.tryParseNumericValue(literalText);
        if (literal != null) {
          return new JSNumberLiteralTypeImpl(literal, false,
                                             JSTypeSourceFactory.createTypeSource(rawqualifier, true), literalText);
        }
      }
    } else if (type == "boolean") {
      final String literalText = childNode.getText();
      if (("true".equals(literalText) || "false".equals(literalText)) && DialectDetector.isTypeScript(rawqualifier)) {
        return new JSBooleanLiteralTypeImpl("true".equals(literalText), false,
                                            JSTypeSourceFactory.createTypeSource(rawqualifier, true));
      }
    }

    if (type != null) {
      return JSNamedType.createType(type, JSTypeSourceFactory.createTypeSource(rawqualifier, true), JSContext.INSTANCE);
    }

    return null;
  }

  /**
   * Not used in TypeScript. A chain starting with `$` or `jQuery.$` adds the type "jQuery", and a
   * reference whose text is `$` adds "HTMLElement". When a call element is on top, the type is
   * added with that element removed, so `$(...)` yields the type itself and not a return type. A
   * getComponentById reference is passed to tryAddBindowsType.
   */
  private boolean addAdditionalTypes(@NotNull final JSReferenceExpression localQualifier,
                                     @NotNull final JSReferenceExpression qualifier) {
    if (DialectDetector.isTypeScript(localQualifier)) {
      return false;
    }

    boolean hasSomeType = false;

    String localQualifierText = localQualifier.getText();
    if ("$".equals(localQualifierText) || "jQuery.$".equals(localQualifierText)) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      Runnable addTypeRunnable = () -> {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedType.createType("jQuery", typeSource, JSContext.UNKNOWN), localQualifier);
      };
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }

    if ("$".equals(qualifier.getText())) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      Runnable addTypeRunnable = () -> {
        JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(localQualifier, false);
        addType(JSNamedType.createType("HTMLElement", typeSource, JSContext.UNKNOWN), localQualifier);
      };
      if (peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(addTypeRunnable);
      }
      else {
        addTypeRunnable.run();
      }
      hasSomeType = true;
    }
    else if ("getComponentById".equals(qualifier.getReferencedName())) {
      hasSomeType |= tryAddBindowsType(qualifier);
    }

    return hasSomeType;
  }

  /**
   * Needs a call with a literal first argument, inside a file whose context file is a Bindows XML
   * file. The unquoted argument is looked up among that file's indexed implicit elements. The
   * first one with an enclosing XML tag gives a type named from the tag. That type goes straight
   * to the processor without applying the context stack.
   */
  private boolean tryAddBindowsType(JSReferenceExpression qualifier) {
    final PsiElement element = qualifier.getParent();
    if (!(element instanceof JSCallExpression)) return false;

    JSArgumentList argumentList = ((JSCallExpression)element).getArgumentList();

    if (argumentList == null) return false;

    JSExpression[] expressions = argumentList.getArguments();
    if (expressions.length == 0 || !(expressions[0] instanceof JSLiteralExpression)) return false;
    String val = StringUtil.unquoteString(expressions[0].getText());

    final PsiElement contextElement = qualifier.getContainingFile().getContext();
    if (contextElement != null) {
      final PsiFile containingFile = contextElement.getContainingFile();
      if (JSTagContextBuilder.isBindowsXml(containingFile)) {
        JSIndexContent content = JSIndexContent.get(containingFile);
        Collection<JSImplicitElementsIndex.JSElementProxy> proxies = content.getImplicitElements().get(val);
        if (proxies != null) {
          for (JSImplicitElementsIndex.JSElementProxy proxy : proxies) {
            PsiElement elementAtOffset = proxy.toOffsetBasedImplicitElement(containingFile).getElementAtOffset();
            if (elementAtOffset != null) {
              final XmlTag tag = PsiTreeUtil.getParentOfType(elementAtOffset, XmlTag.class);
              if (tag != null) {
                final JSType type = JSNamedType.createType(JSTagContextBuilder.getTypeName(tag),
                                                           JSTypeSourceFactory.createTypeSource(elementAtOffset),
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

  @Nullable
  private static String getElementQName(final JSNamedElement psiElement) {
    String name = null;
    if (psiElement instanceof JSQualifiedNamedElement) {
      name = ((JSQualifiedNamedElement)psiElement).getQualifiedName();
    }
    if (name == null) name = psiElement.getName();
    return name;
  }

  /**
   * Under a property element, only the named property is evaluated, with that element removed, and
   * the method returns before extended types are handled. Otherwise the literal's record type goes
   * straight to the processor without applying the context. Each extended type from the literal is
   * then added as an explicitly declared namespace.
   */
  private void addTypeFromObjectLiteralExpression(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    final JSApplyContextElement peek = myContext.peekJSElementToApply();

    if (peek instanceof JSApplyPropertyElement) {
      myContext.processWithoutTopJSElementToApply(() -> {
        String name = ((JSApplyPropertyElement)peek).getName();
        final JSProperty property = expression.findProperty(name);
        if (property != null) {
          addTypeFromProperty(property);
        }
      } );
      return;
    }
    else {
      JSType recordType = getObjectLiteralType(expression, evaluatePropertyTypes);
      myTypeProcessor.process(recordType, myContext, expression);
    }

    for(String extendedType: expression.getExtendedTypes()) {
      JSNamespace namespace = JSNamespaceImpl.fromNamepath(extendedType, true);
      addNamespace(namespace, expression );
    }
  }

  @NotNull
  protected static JSType getObjectLiteralType(JSObjectLiteralExpression expression, boolean evaluatePropertyTypes) {
    // ActionScript object literals are the plain Object type. Elsewhere the record is explicitly
    // declared only in TypeScript.
    if (DialectDetector.isActionScript(expression)) return new JSObjectType(JSTypeSourceFactory.createTypeSource(expression, false), JSTypeContext.UNKNOWN);
    final JSProperty[] properties = expression.getProperties();
    JSTypeSource typeSource = JSTypeSourceFactory.createTypeSource(expression, DialectDetector.isTypeScript(expression));
    ArrayList<JSRecordType.TypeMember> typeMembers = new ArrayList<JSRecordType.TypeMember>();

    for (JSProperty property : properties) {
      String name = property.getName();
      // A computed property name is used without its brackets, and properties that still have no
      // name are left out. Member types are filled in only when evaluatePropertyTypes is set,
      // otherwise they stay null.
      if (name == null && property instanceof JSComputedPropertyNameOwner) {
        name = JSPsiImplUtils.getComputedPropertyNameWithoutBrackets((JSComputedPropertyNameOwner)property);
      }

      if (name != null) {
        JSType type = null;
        if (evaluatePropertyTypes) {
          if (property instanceof ES6FunctionProperty) type = TypeScriptTypeParser.buildFunctionType((ES6FunctionProperty)property);
          else type = JSResolveUtil.getExpressionJSType(property.getValue());
        }

        typeMembers.add(new JSRecordTypeImpl.PropertySignatureImpl(name, type, false, property));
      }
    }

    return new JSRecordTypeImpl(typeSource, typeMembers);
  }

  /**
   * Walks up from the reference with the given processor and returns true only when the match is a
   * definition expression, whose type is then added.
   */
  private boolean findDef(@NotNull JSReferenceExpression qualifier, @NotNull SinkResolveProcessor processor) {
    final PsiElement parent = qualifier.getParent();
    JSResolveUtil.treeWalkUp(processor, qualifier, parent, qualifier);
    final PsiElement jsElement = (PsiElement)processor.getResult();

    if (jsElement instanceof JSDefinitionExpression) {
      addTypeFromDefExpr((JSDefinitionExpression)jsElement);
      return true;
    }
    return false;
  }

  /**
   * A declared type is added, and if it is explicit nothing else runs. Under a pending context, a
   * function initializer that yields a type ends the method. When types are not guessed, the
   * initializer in the current file is evaluated through the cache under a guard. If that does not
   * happen, a local initializer reference is tried instead.
   */
  private void addTypeFromDefExpr(@NotNull JSDefinitionExpression psiElement) {
    JSType jsType = psiElement.getType();

    if (jsType != null) {
      addType(jsType, psiElement);
      if (jsType.getSource().isExplicitlyDeclared()) {
        return;
      }
    }

    JSFunctionExpression initializer = psiElement.tryGetFunctionExpressionInitializer();
    boolean canHaveType = initializer != null && !myContext.isJSElementsToApplyEmpty();

    if (canHaveType && processFunction(initializer)) {
      return;
    }

    boolean evaluateInitializer = !myContext.isTypeGuessed();

    if (evaluateInitializer) {
      boolean initializerProcessed = false;

      if (isFromCurrentFile(psiElement)) {
        JSExpression expr = JSPsiImplUtils.getRightmostOperand(psiElement);
        initializerProcessed = expr != null && processItem(psiElement, JSEvaluateContext.JSEvaluationPlace.DEFAULT, expression -> {
          evaluateCachedTypes(expr);
        } );
      }

      if (!initializerProcessed) tryAddTypeFromInitializerReference(psiElement);
    }

    // Reported as unknown only when there was no type and no pending context, even if the
    // initializer evaluation above added something.
    if (!canHaveType && jsType == null) {
      myTypeProcessor.setUnknownElement(psiElement);
    }

    final String type = psiElement.getQualifiedName();
    // An explicitly declared namespace is added in instance context under an instance element, and
    // static otherwise. It counts as explicit, and uses the marker source, only when its doc
    // comment has a namespace tag.
    if (psiElement.isNamespaceExplicitlyDeclared() && type != null) {
      JSContext jsContext = myContext.peekJSElementToApply() instanceof JSApplyInstanceContextElement ? JSContext.INSTANCE
                                                                                                     : JSContext.STATIC;
      final JSDocComment comment = JSStubBasedPsiTreeUtil.findDocComment(psiElement);
      boolean explicitType = comment != null && comment.hasNamespaceTag();
      JSNamespace namespace = new JSNamespaceImpl(JSQualifiedNameImpl.fromQualifiedName(type),
                                                                 jsContext, explicitType);

      addNamespace(namespace, explicitType ? EXPLICIT_TYPE_MARKER_ELEMENT:psiElement);
    }
  }

  /**
   * Reads the initializer text from a definition, property or variable, ignoring quoted strings. A
   * locally resolved named element is evaluated under a guard. The method returns true in that
   * case even when the guard blocks, and false otherwise.
   */
  private boolean tryAddTypeFromInitializerReference(@NotNull PsiElement resolveResult) {
    String initializerReference = (resolveResult instanceof JSDefinitionExpression)
                                  ? ((JSDefinitionExpression)resolveResult).getInitializerReference()
                                  : resolveResult instanceof JSProperty
                                    ? ((JSProperty)resolveResult).getInitializerReference()
                                    : resolveResult instanceof JSVariable
                                      ? ((JSVariable)resolveResult).getLiteralOrReferenceInitializerText()
                                      : null;

    if (initializerReference != null && !StringUtil.isQuotedString(initializerReference)) {
      final PsiElement localResolve = JSStubBasedPsiTreeUtil.resolveLocally(initializerReference, resolveResult);

      if (localResolve instanceof JSNamedElement) {
        processItem(localResolve, JSEvaluateContext.JSEvaluationPlace.DEFAULT, (PsiElement e) -> {
          addTypeFromResolveResult(e, false);
        });
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Takes the type of the given operand, or reports the whole expression as unknown.
   */
  private void simpleEvalType(final JSExpression rawqualifier, final JSExpression lOperand) {
    final JSType evaluatedType = JSResolveUtil.getExpressionJSType(lOperand);
    if (evaluatedType != null) {
      addType(evaluatedType, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * When the guard blocks re-entry, a qualified item processor is marked Undefined and false is
   * returned; otherwise the runnable ran and the result is true.
   */
  protected <T extends PsiElement> boolean processItem(@NotNull T element,
                                                       @NotNull JSEvaluateContext.JSEvaluationPlace place,
                                                       @NotNull Consumer<T> runnable) {
    if (!processWithEvaluationGuard(element, place, runnable)) {
      if (myTypeProcessor instanceof QualifiedItemProcessor) {
        ((QualifiedItemProcessor)myTypeProcessor).resolved = QualifiedItemProcessor.TypeResolveState.Undefined;
      }
      return false;
    }
    return true;
  }

  /**
   * Only checks the guard; nothing is recorded.
   */
  public static boolean canProcessWithEvaluationGuard(@NotNull PsiElement element, @NotNull JSEvaluateContext.JSEvaluationPlace place) {
    JSRecursionGuard context = recursionGuardHolder.get();
    return context == null || !context.isAlreadyProcessingItem( element, place);
  }

  /**
   * The outermost call on a thread creates the guard and never checks it, because it is still
   * empty. The item is removed in a finally block, and the creating call clears the thread-local,
   * so the guard never outlives the outermost evaluation.
   */
  public static <T extends PsiElement> boolean processWithEvaluationGuard(@NotNull T element,
                                                                          @NotNull JSEvaluateContext.JSEvaluationPlace place,
                                                                          @NotNull Consumer<T> runnable) {
    boolean created = false;

    JSRecursionGuard context = recursionGuardHolder.get();
    if (context == null) {
      context = new JSRecursionGuard();
      recursionGuardHolder.set(context);
      created = true;
    }

    if (!created && context.isAlreadyProcessingItem(element, place)) return false;

    try {
      context.addProcessingItem(element, place);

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

  /**
   * Under a property element, the named member is resolved inside the element with that element
   * removed. The element itself is processed only if that member lookup returns true.
   */
  private void applyContextAndProcessResolvedElement(@NotNull PsiElement resolve) {
    JSApplyContextElement peek = myContext.peekJSElementToApply();

    if (peek instanceof JSApplyPropertyElement) {
      Ref<Boolean> result = Ref.create(true);
      myContext.processWithoutTopJSElementToApply(() -> {
        result.set(applyDestructuringPropertyAndProcessResolvedElement(resolve, (JSApplyPropertyElement)peek));
      });

      if (!result.get()) return;
    }

    myTypeProcessor.processResolvedElement(resolve, myContext);
  }

  /**
   * Forwards to the type processor every element that has no name or whose name matches the
   * property. The lookup place is the processed expression, or the element itself when none is
   * set.
   */
  private boolean applyDestructuringPropertyAndProcessResolvedElement(@NotNull PsiElement resolve,
                                                                      @NotNull JSApplyPropertyElement property) {
    String name = property.getName();
    JSResolveProcessorBase processor = new JSResolveProcessorBase(name) {
      @Override
      public boolean execute(@NotNull PsiElement element, @NotNull final ResolveState state) {
        if (!(element instanceof JSPsiNamedElementBase) ||
            name.equals(((JSPsiNamedElementBase)element).getName())
          ) {
          myTypeProcessor.processResolvedElement(element, myContext);
        }
        return true;
      }
    };
    PsiElement place = myContext.getProcessedExpression();
    if (place == null) place = resolve;

    return QualifiedItemProcessor.processResolvedElement(resolve, myContext, processor, place);
  }
}
