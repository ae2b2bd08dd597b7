/*
 * Works out the static types of expressions for TypeScript, layered over the ES6 evaluator, and
 * defers to the superclass whenever an element is not TypeScript-specific or a rule does not
 * apply. Most overrides report results through addType or mark the expression unknown on
 * myTypeProcessor rather than returning them, so one evaluation can add several candidate types.
 * They share myContext, which carries the stack of call or instantiation elements to apply, the
 * reference expression being processed and the target file. Areas covered: narrowing for the &&,
 * || and ?? operators; resolve results that are property, index and call signatures, modules and
 * import-equals statements; casts and non-null assertions; indexed access; typing of this and
 * super with generics and ThisType; and widening of array and property literals.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6TypeEvaluator;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCallSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptCastExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptExportAssignment;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptImportStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptIndexSignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterfaceClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptModule;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptNotNullExpression;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptType;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameter;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.JSSuperExpression;
import com.intellij.lang.javascript.psi.resolve.JSContextResolver;
import com.intellij.lang.javascript.psi.resolve.JSEvaluateContext;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.JSTypeEvaluationHelper;
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCacheableTypeTransformer;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeFactory;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSEvaluableType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSIntersectionType;
import com.intellij.lang.javascript.psi.types.JSIterableComponentTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSWidenType;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.typescript.psi.TypeScriptEntityName;
import com.intellij.lang.typescript.psi.TypeScriptExternalModuleReference;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.lang.typescript.resolve.TypeScriptGenericTypesEvaluator;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfig;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.lang.javascript.psi.JSTypeUtils.hasTypes;
import static com.intellij.lang.javascript.psi.JSTypeUtils.isAnyType;
import static com.intellij.lang.javascript.psi.JSTypeUtils.removeFalsyComponents;
import static com.intellij.lang.javascript.psi.JSTypeUtils.removeNullableComponents;
import static com.intellij.lang.javascript.psi.impl.JSPsiImplUtils.isSymbolRef;
import static com.intellij.lang.javascript.psi.types.JSTypeCastUtil.isStrictTypeScriptUnionType;
import static com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard.wrapWithUndefined;
import static com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations.expandAndOptimizeTypeRecursive;
import static com.intellij.util.ArrayUtil.getFirstElement;
import static com.intellij.util.containers.ContainerUtil.getFirstItem;

public class TypeScriptTypeEvaluator extends ES6TypeEvaluator {
  /**
   * Qualified name matched by getTypeFromThisType: a generic type whose base is named this and has
   * exactly one type argument gives that argument as the type of this.
   */
  private static final String THIS_TYPE_NAME = "ThisType";

  /**
   * Passes only the context and processor to the superclass; the other constructor also takes an
   * evaluation helper.
   */
  @Deprecated
  public TypeScriptTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    super(context, processor);
  }

  public TypeScriptTypeEvaluator(@NotNull JSEvaluateContext context,
                                 @NotNull JSTypeProcessor processor,
                                 @NotNull JSTypeEvaluationHelper helper) {
    super(context, processor, helper);
  }

  /**
   * Maps a type to the falsy value it can hold: already falsy types are returned as they are,
   * while broad string, number, bigint and boolean become the literals "", 0, 0n and false.
   * Non-falsy literals such as "abc" or 1, and other kinds such as object types, give null, so
   * they add nothing to the falsy result.
   */
  @Nullable
  private static JSType toFalsy(@Nullable JSType type, JSTypeSource source) {
    if (JSTypeCastUtil.isFalsy(type)) {
      return type;
    }
    if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) {
      return new JSStringLiteralTypeImpl("", false, source);
    }
    if (type instanceof JSNumberType && !(type instanceof JSNumberLiteralTypeImpl)) {
      return new JSNumberLiteralTypeImpl(0, false, source, "0");
    }
    if (type instanceof JSBigIntType && !(type instanceof JSBigIntLiteralTypeImpl)) {
      return new JSBigIntLiteralTypeImpl(BigInteger.ZERO, false, source, "0n");
    }
    if (type instanceof JSBooleanType && !(type instanceof JSBooleanLiteralTypeImpl)) {
      return new JSBooleanLiteralTypeImpl(false, false, source);
    }
    return null;
  }

  /**
   * Computes what the left operand of a && b can contribute to the result, which is only its falsy
   * values. A union is mapped member by member, so string | number | {x: 1} gives "" | 0, and a
   * union with no falsy member gives null.
   */
  @Nullable
  private static JSType toFalsyTypeAfterAndOperator(@Nullable JSType type, JSTypeSource source) {
    JSType initialType = type;
    // Aliases and composites are expanded first so union members can be seen; the unexpanded
    // initialType is kept because an any result is returned in its original form.
    type = expandAndOptimizeTypeRecursive(type);
    if (isAnyType(type)) {
      return initialType;
    }
    if (type instanceof JSUnionType) {
      List<JSType> allFalsy = new ArrayList<>();
      for (JSType part : ((JSUnionType)type).getTypes()) {
        JSType falsy = toFalsy(part, source);
        if (falsy != null) {
          allFalsy.add(falsy);
        }
      }
      return allFalsy.isEmpty() ? null : JSCompositeTypeFactory.createUnionType(source, allFalsy);
    }
    return toFalsy(type, source);
  }

  /**
   * Null and undefined are stripped from both operands before the inherited plus logic runs, so x
   * + 1 with x typed number | undefined is evaluated as number plus number.
   */
  @Override
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    super.evaluatePlusType(binaryExpression, removeNullableComponents(lProcType), removeNullableComponents(rProcType));
  }

  /**
   * Computes the operator result with getAndOrOrOrQuestType; when that yields null the expression
   * is marked unknown on the type processor instead of adding a type.
   */
  @Override
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    final JSType type = getAndOrOrOrQuestType(lProcType, rProcType, sign, rawqualifier);
    if (type != null) {
      addType(type, rawqualifier);
    }
    else {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Static so it can be called with only a PSI context. The left type is first narrowed by
   * operator: || drops falsy components, ?? drops null and undefined, and && keeps only the falsy
   * parts from toFalsyTypeAfterAndOperator. strictNullChecks is read only for TypeScript files and
   * counts as off elsewhere.
   */
  @Nullable
  public static JSType getAndOrOrOrQuestType(@Nullable JSType lProcType,
                                             @Nullable JSType rProcType,
                                             @NotNull IElementType sign,
                                             @NotNull PsiElement context) {
    boolean isTypeScript = DialectDetector.isTypeScript(context);
    boolean strictNullChecks = isTypeScript && TypeScriptConfigUtil.strictNullChecks(context);
    JSType originalLProc = lProcType;
    if (sign == JSTokenTypes.OROR) {
      lProcType = removeFalsyComponents(lProcType);
    } else if (sign == JSTokenTypes.QUEST_QUEST) {
      lProcType = removeNullableComponents(lProcType);
    } else if (sign == JSTokenTypes.ANDAND) {
      lProcType = toFalsyTypeAfterAndOperator(
        lProcType, JSTypeSourceFactory.createTypeSource(context, true));
    }
    // In TypeScript, || with both sides known takes its result from getBestChoiceType instead of a
    // plain union; if either side is null it falls through to the null checks below.
    if (isTypeScript && lProcType != null && rProcType != null &&
        sign == JSTokenTypes.OROR
    ) {
      return TypeScriptTypeRelations.getBestChoiceType(lProcType, rProcType, context);
    }

    // For ??, a never left side means the left value is never produced, so the right type is the
    // result. Under strictNullChecks, if removeNullableComponents returned the very same instance,
    // the left type alone is taken as the result.
    if (sign == JSTokenTypes.QUEST_QUEST) {
      if (lProcType instanceof TypeScriptNeverJSTypeImpl) {
        return rProcType;
      }
      if (strictNullChecks && lProcType == originalLProc) {
        return lProcType;
      }
      return TypeScriptTypeRelations.getBestChoiceType(lProcType, rProcType, context);
    }

    // In TypeScript without strictNullChecks, every operator but || discards the left type, so a
    // && b evaluates to the type of b. Under strictNullChecks, a: string and b: number give the
    // union "" | number.
    if (isTypeScript && !strictNullChecks && sign != JSTokenTypes.OROR) {
      lProcType = null;
    }
    // Whichever side is known is returned alone; only when both are known is a union built.
    if (lProcType == null) {
      return rProcType;
    }
    else if (rProcType == null) {
      return lProcType;
    }
    else {
      return JSCompositeTypeFactory.createUnionType(
        JSTypeSourceFactory.createTypeSource(context, true),
        Arrays.asList(lProcType, rProcType));
    }
  }

  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      final JSTypeDeclaration propertyType = ((TypeScriptPropertySignature)resolveResult).getTypeDeclaration();
      // A property whose declared type is a function type node is handled as a function, so calls
      // through it use its signature.
      if (propertyType instanceof JSFunction) {
        processFunction((JSFunction)propertyType);
      }
      else if (propertyType != null) {
        JSType jsType = ((TypeScriptPropertySignature)resolveResult).getJSType();
        // An optional property can be absent, so its declared type is widened with undefined; a?:
        // string is typed string | undefined.
        if (((TypeScriptPropertySignature)resolveResult).isOptional() && jsType != null) {
          jsType = wrapWithUndefined(jsType, jsType.getSource());
        }
        addType(jsType, resolveResult);
      }
      return true;
    }
    else if (resolveResult instanceof TypeScriptModule) {
      addTypeFromModule((TypeScriptModule)resolveResult);
      return true;
    }
    if (resolveResult instanceof TypeScriptImportStatement) {
      addTypeFromImportStatement((TypeScriptImportStatement)resolveResult);
      return true;
    } else if (resolveResult instanceof TypeScriptIndexSignature) {
      final JSType type = ((TypeScriptIndexSignature)resolveResult).getMemberType();
      addType(type, resolveResult);
      return true;
    } else if (resolveResult instanceof TypeScriptCallSignature) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      final TypeScriptCallSignature callSignature = (TypeScriptCallSignature)resolveResult;
      // A construct signature applies only when the element on top of the apply stack is an
      // instance context with a new expression, and a plain call signature only when it is a call
      // element; otherwise the signature contributes nothing.
      if (callSignature.hasNew()
          ? peek instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement)peek).getNewExpression() != null
          : peek instanceof JSApplyCallElement
      ) {
        // The return type is added while the top apply element is set aside, since that call or
        // instantiation is the one the signature describes.
        myContext.processWithoutTopJSElementToApply(() -> {
          addType(callSignature.getReturnType(), resolveResult, true);
        });
      }
      return true;
    }
    else if (resolveResult instanceof TypeScriptGlobalModuleExportDeclaration) {
      // Each module listed by the declaration is evaluated as an external module reference, which
      // checks for an export assignment first.
      for (PsiElement element : ((TypeScriptGlobalModuleExportDeclaration)resolveResult).getModules()) {
        addTypeFromExternalModuleReferenceResolveResult(element);
      }
      return true;
    }
    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * A shorthand ambient module, declared without a body, types everything as any; any other module
   * gets a named static type.
   */
  private void addTypeFromModule(TypeScriptModule resolveResult) {
    if (resolveResult.isShorthandAmbientModule()) {
      addType(JSAnyType.get(resolveResult, true), resolveResult);
    } else {
      addTypeFromLocalModule(resolveResult);
    }
  }

  /**
   * Builds a static named type from the module name, sourced from the module's context element; a
   * null or empty name adds nothing.
   */
  private void addTypeFromLocalModule(@NotNull TypeScriptModule resolveResult) {
    String name = resolveResult.getName();
    if (!StringUtil.isEmpty(name)) {
      final JSTypeSource src = JSTypeSourceFactory.createTypeSource(resolveResult.getContext(), true);
      final JSType jsType = JSNamedTypeFactory.createType(name, src, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
  }

  /**
   * Resolution runs inside processItem with the statement as the item. An internal reference such
   * as import x = A.B resolves to entities, while an external reference resolves to module files;
   * the internal one is checked first.
   */
  private void addTypeFromImportStatement(TypeScriptImportStatement importStatement) {
    processItem(importStatement, () -> {
      final TypeScriptEntityName internalModuleReference = importStatement.getInternalModuleReference();
      final TypeScriptExternalModuleReference externalModuleReference = importStatement.getExternalModuleReference();

      if (internalModuleReference != null) {
        Collection<PsiElement> elements =
          JSResolveResult.toElements(internalModuleReference.multiResolve(false));

        addTypeFromInternalModules(elements);
      } else if (externalModuleReference != null) {
        final Collection<PsiElement> elements = externalModuleReference.multiResolve();

        for (PsiElement element : elements) {
          addTypeFromExternalModuleReferenceResolveResult(element);
        }
      }
    });
  }

  /**
   * A single resolved element is treated as an ordinary resolve result. Several results are
   * handled only when there is a processed reference expression; otherwise nothing is added.
   */
  private void addTypeFromInternalModules(Collection<PsiElement> elements) {
    if (elements.isEmpty()) return;
    if (elements.size() == 1) {
      PsiElement item = getFirstItem(elements);
      assert item != null;
      addTypeFromResolveResult(item);
      return;
    }
    final JSReferenceExpression expression = myContext.getProcessedExpression();
    if (expression == null) return;

    final List<TypeScriptModule> modules = elements.stream()
      .filter(TypeScriptModule.class::isInstance)
      .map(TypeScriptModule.class::cast)
      .collect(Collectors.toList());
    // Among several modules only the first one produces a named type; the rest are skipped in the
    // loop below.
    if (!modules.isEmpty()) {
      assert getFirstItem(modules) != null;
      addTypeFromLocalModule(getFirstItem(modules));
    }

    // Non-module results that share the name, such as a class or function, are each added as
    // ordinary resolve results alongside the module type.
    for (PsiElement element : elements) {
      if (element instanceof TypeScriptModule) continue;
      addTypeFromResolveResult(element);
    }
  }

  @Override
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    super.addTypeFromVariableResolveResult(jsVariable);
    if (jsVariable instanceof JSVariable && isAstAccessAllowed(jsVariable)) {
      processRequireCallInitializer((JSVariable)jsVariable);
    }
  }

  @Override
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier, @NotNull JSClass jsClass, @NotNull JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();

    if (name != null) {
      TypeScriptTypeParameter[] parameters = TypeScriptPsiUtil.getTypeParametersForOwner(jsClass);
      if (parameters.length > 0 && staticOrInstance == JSContext.INSTANCE) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSTypeSource classNameSource = JSTypeSourceFactory.createTypeSource(jsClass, true);
        List<JSType> types = TypeScriptGenericTypesEvaluator
          .buildGenericParameters(parameters);
        JSType thisType = createTypeForThisExpression(JSContext.INSTANCE, jsClass, classNameSource);
        addType(new JSGenericTypeImpl(source, thisType, types), jsClass);
        return;
      }
    }
    super.processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
  }

  @NotNull
  @Override
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance,
                                               @NotNull JSClass jsClass,
                                               @NotNull JSTypeSource typeSource) {
    if (!DialectDetector.isTypeScript(jsClass)) {
      return super.createTypeForThisExpression(staticOrInstance, jsClass, typeSource);
    }
    String name = jsClass.getQualifiedName();
    // A class without a qualified name cannot be named; the error is logged and any is returned so
    // evaluation can continue.
    if (name == null) {
      Logger.getInstance(TypeScriptTypeEvaluator.class).error(new IllegalArgumentException("name can't be null"));
      return JSAnyType.get(typeSource);
    }
    JSType ownerType = JSNamedTypeFactory.createType(name, typeSource, staticOrInstance);
    if (staticOrInstance == JSContext.STATIC) return ownerType;
    return new TypeScriptGenericThisTypeImpl(typeSource, ownerType);
  }

  /**
   * Only initializers that are calls whose callee is a reference expression are passed on; the
   * flag tells the callee whether the variable is in a TypeScript file.
   */
  private void processRequireCallInitializer(@NotNull JSVariable jsVariable) {
    JSExpression initializer = jsVariable.getInitializerOrStub();
    if (initializer instanceof JSCallExpression) {
      JSCallExpression callExpression = (JSCallExpression)initializer;
      JSExpression methodExpression = callExpression.getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression) {
        processRequireMethodCall(
          (JSCallExpression)initializer,
          (JSReferenceExpression)methodExpression,
          DialectDetector.isTypeScript(jsVariable));
      }
    }
  }

  @Override
  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement moduleCandidate, boolean fromRequire) {
    final TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(moduleCandidate);
    if (exportAssignment != null) {
      evaluateExportAssignment(exportAssignment);
      return;
    }
    super.addTypeFromExternalModuleReferenceResolveResult(moduleCandidate, fromRequire);
  }

  @Override
  protected void evaluateExportAssignment(@NotNull JSExportAssignment assignment) {
    if (assignment instanceof TypeScriptExportAssignment) {
      final String reference = assignment.getInitializerReference();
      if (reference != null) {
        final List<PsiElement> elements = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference, assignment);

        for (PsiElement element : elements) {
          addTypeFromResolveResult(element);
        }
        if (!elements.isEmpty()) return;
      }
    }
    super.evaluateExportAssignment(assignment);
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawQualifier) {
    if (rawQualifier instanceof TypeScriptCastExpression) {
      final TypeScriptType typeScriptType = ((TypeScriptCastExpression)rawQualifier).getType();
      if (((TypeScriptCastExpression)rawQualifier).isConstCast()) {
        addType(getExpressionTypeInContext(((TypeScriptCastExpression)rawQualifier).getExpression()), rawQualifier);
        return true;
      }
      if (typeScriptType != null) {
        JSType type = typeScriptType.getJSType();
        addType(type, rawQualifier);
        return true;
      }
    } else if (rawQualifier instanceof TypeScriptNotNullExpression) {
      final JSExpression expression = ((TypeScriptNotNullExpression)rawQualifier).getExpression();
      JSType type = expandAndOptimizeTypeRecursive(getExpressionTypeInContext(expression));
      addType(removeNullableComponents(type), rawQualifier);
      return true;
    }
    return super.evaluateDialectSpecificTypes(rawQualifier);
  }

  @Override
  protected void addTypeFromClassWithQName(@NotNull JSClass resolveResult) {
    if (!DialectDetector.isTypeScript(resolveResult)) {
      super.addTypeFromClassWithQName(resolveResult);
      return;
    }
    JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    PsiElement source = getSourceForTypeContext(resolveResult, processedExpression);

    addType(resolveResult.getStaticJSType(), source);
  }

  /**
   * Uses the reference being processed as the source when it exists and the class is declared in
   * the target file, otherwise the resolved element itself.
   */
  private PsiElement getSourceForTypeContext(PsiElement resolveResult, JSReferenceExpression processedExpression) {
    return processedExpression != null &&
           resolveResult.getContainingFile().isEquivalentTo(myContext.targetFile) ? processedExpression : resolveResult;
  }

  @Override
  protected void addTypeFromResolvedImport(PsiElement referencedElement) {
    if (referencedElement instanceof TypeScriptModule) {
      addTypeFromLocalModule((TypeScriptModule)referencedElement);
    } else if (referencedElement instanceof ES6ExportDefaultAssignment) {
      JSElement element = ((ES6ExportDefaultAssignment)referencedElement).getStubSafeElement();
      if (element instanceof TypeScriptInterfaceClass) {
        addTypeFromResolveResult(element);
      } else {
        super.addTypeFromResolvedImport(referencedElement);
      }
    }
    else {
      super.addTypeFromResolvedImport(referencedElement);
    }
  }

  @Override
  @NotNull
  public List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    if ((type instanceof JSArrayType) ||
        type == null ||
        (type instanceof JSUnionType) && !isStrictTypeScriptUnionType((JSUnionType) type)) {
      //unions and compositions of array types are resolved by default mechanism
      return super.getComponentTypeFromProcessor(rawqualifier, type);
    }
    // When the expression is not an index access, components come from
    // getComponentTypeWithExpandingComposite; if it finds none, a deferred iterable-component type
    // of the whole type is returned instead.
    if (!(rawqualifier instanceof JSIndexedPropertyAccessExpression)) {
      //other types use own logic
      List<JSType> candidates = getComponentTypeWithExpandingComposite(rawqualifier, type);

      if (!candidates.isEmpty()) return candidates;
      else return Collections.singletonList(new JSIterableComponentTypeImpl(type, type.getSource()));
    }

    JSRecordType recordType = type.asRecordType();
    // A record type without members gives no properties or indexers to look up, so the inherited
    // logic handles it.
    if (!recordType.hasMembers()) {
      return super.getComponentTypeFromProcessor(rawqualifier, type);
    }

    final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();

    {
      String propertyName = null;

      // A literal key names a property directly. A symbol reference key overrides it with its
      // bracketed text, so obj[Symbol.iterator] looks up the member named [Symbol.iterator].
      if (indexExpression instanceof JSLiteralExpression) {
        String value = ((JSLiteralExpression)indexExpression).getStringValue();
        if (value != null) propertyName = value;
      }
      if (isSymbolRef(indexExpression)) {
        propertyName = "[" + indexExpression.getText() + "]";
      }
      if (propertyName != null) {
        JSRecordType.PropertySignature member = recordType.findPropertySignature(propertyName);
        if (member != null) return Collections.singletonList(member.getJSType());
      }
    }

    // With no matching named member, the string indexer is tried before the numeric one, and the
    // first whose parameter type accepts the index expression's type supplies the member type.
    // When nothing matches, any is returned.
    List<JSRecordType.IndexSignature> indexers = new ArrayList<>();
    ContainerUtil.addIfNotNull(indexers, recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING));
    ContainerUtil.addIfNotNull(indexers, recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC));
    if (!indexers.isEmpty()) {
      JSType expressionType = indexExpression != null ? getExpressionTypeInContext(indexExpression) : null;

      ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(indexExpression);

      for (JSRecordType.IndexSignature signature : indexers) {
        if (JSResolveUtil.isAssignableJSType(signature.getMemberParameterType(), expressionType, context)) {
          return Collections.singletonList(signature.getMemberType());
        }
      }
    }
    return Collections.singletonList(JSAnyType.get(rawqualifier, false));
  }

  @Override
  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    // Only TypeScript files take this path. A missing qualifier or index type, or a symbol key,
    // falls back to the inherited logic.
    if (!DialectDetector.isTypeScript(rawqualifier)) return super.getIndexedPropertyAccessType(rawqualifier);

    JSExpression qualifier = rawqualifier.getQualifier_2();
    JSType qualifierTypeType = getExpressionTypeInContext(qualifier);
    final JSExpression indexExpression = rawqualifier.getIndexExpression();
    JSType indexExpressionType = getExpressionTypeInContext(indexExpression);
    if (qualifierTypeType == null ||
        indexExpressionType == null ||
        isSymbolRef(indexExpression)) {
      return super.getIndexedPropertyAccessType(rawqualifier);
    }
    // A numeric index first tries array component evaluation; a single result whose source is
    // strict is used directly, so arr[0] with arr: string[] gives string.
    if (indexExpressionType instanceof JSNumberType) {
      List<JSType> results = getComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier_2());
      if (results.size() == 1) {
        JSType type = results.get(0);
        if (type.isSourceStrict()) return type;
      }
    }

    // Otherwise the result is a deferred indexed access type of the form Q[K] built from the
    // qualifier and index types.
    return JSCompositeTypeFactory.createIndexedAccessType(qualifierTypeType, indexExpressionType, JSTypeSourceFactory
      .createTypeSource(rawqualifier, true));
  }

  @Override
  protected ResolveResult @NotNull [] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    ResolveResult[] resolveResult = super.getResolveResultsFromQualifier(qualifier);
    boolean hasModules = false;
    for (ResolveResult result : resolveResult) {
      if (result.getElement() instanceof TypeScriptModule) { hasModules = true;break; }
    }
    if (hasModules && resolveResult.length > 1) {
      // merge modules
      List<ResolveResult> newResults = new ArrayList<>(resolveResult.length);
      Set<String> visitedQualifiers = new HashSet<>();

      for (ResolveResult result : resolveResult) {
        PsiElement element = result.getElement();
        if (!(element instanceof TypeScriptModule)) {
          newResults.add(result);
        } else {
          TypeScriptModule module = (TypeScriptModule)element;
          if (!module.isAugmentation()) {
            if (visitedQualifiers.add(module.getQualifiedName())) {
              newResults.add(result);
            }
          }
        }
      }
      // The original array is returned when no result was dropped.
      return newResults.size() == resolveResult.length ? resolveResult : newResults.toArray(ResolveResult.EMPTY_ARRAY);
    }
    return resolveResult;
  }

  @Override
  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier,
                                               @NotNull Stream<JSExpression> expressions) {
    // In JavaScript one counter starting at 5 is shared by all element evaluations of the literal;
    // other dialects pass no counter.
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    AtomicInteger typesToEvaluateLimit = holder != null && holder.isJavaScript() ? new AtomicInteger(5) : null;
    // Each element's type, with spreads handled by getTypeOrSpread, becomes one tuple position, so
    // [1, "a"] starts as a tuple of the two literal types.
    List<JSType> types = expressions
      .map((expression) -> getTypeOrSpread(expression, getExpressionTypeForArrayLiteral(rawQualifier, expression, typesToEvaluateLimit)))
      .collect(Collectors.toList());
    JSType type = JSCompositeTypeFactory.createTupleType(JSTypeSourceFactory.createTypeSource(rawQualifier, true), types, false, -1, false);
    // The exact tuple is kept when the literal is a destructuring target or during contextual
    // overload evaluation; otherwise it is wrapped in a widening type.
    if (JSDestructuringUtil.arrayLiteralCorrespondsToDestructuringArray(rawQualifier)) return type;
    if (isContextualOverloadEvaluation()) return type;
    return JSWidenType.createWidening(type, rawQualifier);
  }

  @NotNull
  @Override
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteralExpression,
                                                    @Nullable JSExpression expression,
                                                    @Nullable AtomicInteger typesToEvaluateLimit) {
    // An element whose type cannot be found gets the null type, so the tuple keeps one entry per
    // element and the positions stay aligned.
    JSType type = super.getExpressionTypeForArrayLiteral(arrayLiteralExpression, expression, typesToEvaluateLimit);
    if (type == null) {
      type = createNullType(arrayLiteralExpression);
    }
    return type;
  }

  @Override
  protected JSType getWidenedPropertyType(@NotNull JSProperty contextualOwner) {
    JSType exprType = contextualOwner.getJSType();
    if (exprType != null) {
      if (!isContextualOverloadEvaluation() &&
          (exprType instanceof JSEvaluableType || JSTypeUtils.isLiteralOrCompositeWithLiteralType(exprType))) {
        return JSWidenType.createWidening(exprType, contextualOwner);
      }
    }
    return exprType;
  }

  @Override
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    return !DialectDetector.isTypeScript(parameter) && super.addTypeFromAmdModuleReference(parameter);
  }

  @Override
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    // Only a TypeScript function scope is handled here. For a function expression the context
    // element is searched from the this expression itself, and the inherited logic runs whenever
    // no TypeScript function or no type is found.
    if (thisScope instanceof TypeScriptFunction) {
      PsiElement context = thisScope;
      if (thisScope instanceof JSFunctionExpression) {
        context = JSContextResolver.findContextElement(thisQualifier);
      }

      if (context instanceof TypeScriptFunction) {
        JSType type = computeThisType((TypeScriptFunction)context);
        if (type != null) {
          addType(type, thisQualifier);
          return;
        }
      }
    }

    super.processThisQualifierInExecutionScope(thisQualifier, thisScope);
  }

  @Nullable
  public JSType computeThisType(@NotNull TypeScriptFunction function) {
    JSType explicitThisType = function.getExplicitThisType();
    if (explicitThisType != null) {
      return explicitThisType;
    }

    if (function instanceof JSExpression) {
      JSType contextualType = JSDialectSpecificHandlersFactory.findExpectedType((JSExpression)function, JSExpectedTypeKind.CONTEXTUAL);
      if (contextualType instanceof JSFunctionTypeImpl) {
        JSType thisType = ((JSFunctionTypeImpl)contextualType).getThisType();
        if (thisType != null) {
          return thisType;
        }
      }
    }

    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(function.getContainingFile());
    if (config != null && config.noImplicitThis()) {
      PsiElement context = function.getContext();

      JSAssignmentExpression parentAssignment = ObjectUtils.tryCast(context, JSAssignmentExpression.class);
      // A function assigned as obj.m = function() {} takes the type of obj as this.
      if (parentAssignment != null) {
        return computeThisTypeFromAssignment(parentAssignment);
      }

      JSObjectLiteralExpression parentLiteral = ObjectUtils.tryCast(context, JSObjectLiteralExpression.class);
      if (parentLiteral != null) {
        return computeThisTypeFromLiteral(parentLiteral);
      }
    }
    return null;
  }

  @Nullable
  private JSType computeThisTypeFromAssignment(@NotNull JSAssignmentExpression assignment) {
    JSDefinitionExpression definitionExpression = assignment.getDefinitionExpression();
    if (definitionExpression == null) return null;

    JSExpression expression = definitionExpression.getExpression();
    JSReferenceExpression referenceExpression = ObjectUtils.tryCast(expression, JSReferenceExpression.class);
    JSIndexedPropertyAccessExpression indexer = ObjectUtils.tryCast(expression, JSIndexedPropertyAccessExpression.class);
    final JSExpression qualifier = referenceExpression != null ? referenceExpression.getQualifier_2() :
                                   indexer != null ? indexer.getQualifier_2() : null;

    if (qualifier == null) return null;

    return getExpressionTypeInContext(qualifier);
  }

  @Nullable
  private JSType computeThisTypeFromLiteral(@NotNull JSObjectLiteralExpression parentLiteral) {
    JSType contextualType = JSDialectSpecificHandlersFactory.findExpectedType(parentLiteral, getContextualExpectedTypeKind());
    return contextualType == null ? createTypeOfLiteralType(parentLiteral) : extractThisType(contextualType);
  }

  @Nullable
  private static JSType extractThisType(@Nullable JSType contextualType) {
    Ref<JSType> thisTypeRef = Ref.create();
    JSTypeUtils.processExpandedType(t -> {
      JSType thisType = doExtractThisType(t);
      if (thisType != null) {
        thisTypeRef.set(thisType);
        return false;
      }
      return true;
    }, contextualType, false, true, true);
    return thisTypeRef.isNull() ? contextualType : thisTypeRef.get();
  }

  @Nullable
  private static JSType doExtractThisType(@Nullable JSType type) {
    // Checks the expanded type itself, then the direct members of an intersection only; types
    // nested more deeply are not searched here.
    type = expandAndOptimizeTypeRecursive(type);
    JSType thisType = getTypeFromThisType(type);
    if (thisType != null) {
      return thisType;
    }
    if (type instanceof JSIntersectionType) {
      for (JSType jsType : ((JSIntersectionType)type).getTypes()) {
        thisType = getTypeFromThisType(jsType);
        if (thisType != null) {
          return thisType;
        }
      }
    }
    return null;
  }

  @Nullable
  private static JSType getTypeFromThisType(JSType type) {
    JSGenericTypeImpl genericType = ObjectUtils.tryCast(type, JSGenericTypeImpl.class);
    if (genericType == null) return null;

    JSNamedType namedType = ObjectUtils.tryCast(genericType.getType(), JSNamedType.class);
    if (namedType != null && THIS_TYPE_NAME.equals(namedType.getQualifiedName().getQualifiedName())) {
      List<JSType> arguments = genericType.getArguments();
      // ThisType needs exactly one argument; any other count gives null, so the caller keeps
      // looking.
      if (arguments.size() != 1) {
        return null;
      }
      return arguments.get(0);
    }

    return null;
  }

  @NotNull
  private static JSCodeBasedType createTypeOfLiteralType(@NotNull JSObjectLiteralExpression parentLiteral) {
    // The type refers to the literal's own inferred type; its source is strict only in TypeScript
    // files.
    return new JSTypeofTypeImpl(parentLiteral, JSTypeSourceFactory.createTypeSource(parentLiteral, DialectDetector.isTypeScript(
      parentLiteral)));
  }


  @Override
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    // Interfaces, a prototype or new context, and a missing class all use the inherited logic.
    if (jsClass != null &&
        !jsClass.isInterface() &&
        !isPrototypeOrNewExpression()
    ) {
      final JSReferenceList extendsList = jsClass.getExtendsList();

      // A class without an extends list adds nothing and does not fall back to the superclass.
      if (extendsList == null) return;
      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      final JSReferenceListMember[] members = extendsList.getMembers();
      // Only a single extends member with type arguments is handled here: each class it resolves
      // to gets its static type applied to the written arguments, so in class B extends A<string>
      // super is typed A<string>. Other shapes fall through to the inherited logic.
      if (members.length == 1) {
        JSReferenceListMember member = getFirstElement(members);
        if (member != null) {
          final Collection<JSClass> jsClasses = member.getClasses();
          if (jsClasses.isEmpty()) {
            // noop
          } else {
            JSTypeDeclaration[] arguments = member.getTypeArguments();
            if (arguments.length > 0) {
              List<JSType> types = JSClassUtils.buildTypeArguments(member);
              for (JSClass aClass : jsClasses) {
                JSType type = aClass.getStaticJSType();
                PsiElement source = getSourceForTypeContext(aClass, processedExpression);
                addType(new JSGenericTypeImpl(type.getSource(), type, types), source);
              }
              return;
            }
          }
        }
      }
    }
    super.processSuperQualifierExpression(rawqualifier, jsClass);
  }

  @Override
  protected JSType substituteThisType(@Nullable JSType type, @Nullable JSFieldVariable jsVariable) {
    if (!hasTypes(type, TypeScriptGenericThisTypeImpl.class)) {
      return type;
    }

    final JSClass context = JSResolveUtil.getClassOfContext(jsVariable);
    if (context == null) {
      return type;
    }

    JSTypeSource source = type.getSource();
    final String name = context.getQualifiedName();
    final JSType parentType = name == null ? null : JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE);

    if (parentType == null) return type;

    // A cached transformer rewrites each polymorphic this type in the hierarchy to point at the
    // instance type of the variable's class.
    return type.transformTypeHierarchy(
      new JSCacheableTypeTransformer(jsType -> {
        if (jsType instanceof TypeScriptGenericThisTypeImpl) {
          final JSType owner = ((TypeScriptGenericThisTypeImpl)jsType).getOwnerType();

          JSTypeSource currentSource = jsType.getSource();

          // A rewrite happens only when the this type is not already sourced from that class and
          // its owner is absent or differs from the class type; the new source is a copy of the
          // old one pointing at the class.
          if (currentSource.getSourceElement() != context && (owner == null || !owner.isEquivalentTo(parentType, null))) {
            JSTypeSource newSource = JSTypeSourceFactory.copyTypeSource(currentSource, context);
            return new TypeScriptGenericThisTypeImpl(newSource, parentType);
          }
        }

        return jsType;
      })
    );
  }

  @Override
  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression rawqualifier) {
    if (DialectDetector.isTypeScript(rawqualifier)) {
      return null;
    }
    return super.evaluateTypeFromInlineComment(rawqualifier);
  }
}
