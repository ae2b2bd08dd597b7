/*
 * Implements the TypeScript rules for working out the type of an expression, layered on the ES6
 * evaluator by overriding its hooks. Most hooks first check whether the element is in a TypeScript
 * file and otherwise defer to the superclass. Results are usually reported through addType into
 * myTypeProcessor, attached to the element they came from, rather than returned. The shared
 * myContext supplies the expression being processed, the stack of call or new elements still to
 * apply, and the target file. It covers logical operators, property, index and call signatures,
 * modules and import-equals statements, casts and non-null assertions, indexed access, array and
 * property widening, and the types of this and super, including ThisType<T> and generic class
 * owners.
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
import com.intellij.lang.javascript.psi.JSXmlLiteralExpression;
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
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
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
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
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
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.ArrayList;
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

/**
 * Every override either handles its TypeScript case and returns, or falls through to the same
 * ES6TypeEvaluator hook.
 */
public class TypeScriptTypeEvaluator extends ES6TypeEvaluator {
  /**
   * getTypeFromThisType compares this name with the qualified name of a generic type's base, so a
   * contextual ThisType<T> gives T as the type of this.
   */
  private static final String THIS_TYPE_NAME = "ThisType";

  /**
   * @deprecated use {@link #TypeScriptTypeEvaluator(JSEvaluateContext, JSTypeProcessor, JSTypeEvaluationHelper)}
   */
  @Deprecated
  public TypeScriptTypeEvaluator(@NotNull final JSEvaluateContext context, @NotNull final JSTypeProcessor processor) {
    super(context, processor);
  }

  public TypeScriptTypeEvaluator(@NotNull final JSEvaluateContext context, @NotNull final JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    super(context, processor, helper);
  }

  /**
   * Maps a primitive type to the single falsy literal of its kind: string becomes "", number
   * becomes 0, bigint becomes 0n and boolean becomes false. A type that is already falsy is
   * returned as it is. Non-falsy literals such as "a" or 1, and every non-primitive type, give
   * null, meaning that part can never be a falsy result.
   */
  @Nullable
  private static JSType toFalsy(@Nullable JSType type, JSTypeSource source) {
    if (JSTypeCastUtil.isFalsy(type)) {
      return type;
    }
    else if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) {
      return new JSStringLiteralTypeImpl("", false, source);
    }
    else if (type instanceof JSNumberType && !(type instanceof JSNumberLiteralTypeImpl)) {
      return new JSNumberLiteralTypeImpl(0.0, false, source, "0");
    }
    else if (type instanceof JSBigIntType && !(type instanceof JSBigIntLiteralTypeImpl)) {
      return new JSBigIntLiteralTypeImpl(BigInteger.ZERO, false, source, "0n");
    }
    else if (type instanceof JSBooleanType && !(type instanceof JSBooleanLiteralTypeImpl)) {
      return new JSBooleanLiteralTypeImpl(false, false, source);
    }
    return null;
  }

  /**
   * Computes what the left operand of a && b can contribute, since a is the result only when it is
   * falsy. For a union, each member is mapped through toFalsy and the members that give null are
   * dropped. For example, string | number | Foo becomes "" | 0, and a union with no falsy member
   * gives null, so the left side adds nothing.
   */
  @Nullable
  private static JSType toFalsyTypeAfterAndOperator(@Nullable JSType type, JSTypeSource source) {
    final JSType initialType = type;
    // Expansion is needed so that an alias naming a union is seen as a JSUnionType; if the
    // expanded type is any, the unexpanded original is kept.
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    if (JSTypeUtils.isAnyType(type)) return initialType;
    if (type instanceof JSUnionType) {
      final List<JSType> allFalsy = new ArrayList<>();
      for (JSType part : ((JSUnionType)type).getTypes()) {
        final JSType falsy = toFalsy(part, source);
        if (falsy != null) allFalsy.add(falsy);
      }
      return allFalsy.isEmpty() ? null : JSCompositeTypeFactory.createUnionType(source, allFalsy);
    }

    return toFalsy(type, source);
  }

  /**
   * Null and undefined parts are removed from both operands before the inherited + evaluation, so
   * string | undefined + number is evaluated as string + number.
   */
  @Override
  protected void evaluatePlusType(@NotNull final JSBinaryExpression binaryExpression, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    super.evaluatePlusType(binaryExpression,
                           JSTypeUtils.removeNullableComponents(lProcType),
                           JSTypeUtils.removeNullableComponents(rProcType));
  }

  /**
   * First narrows the left type to the part that can really be the result of the operator, then
   * chooses how to combine both sides. TypeScript || with both sides known goes through
   * getBestChoiceType. The ?? operator has its own branch. In the remaining cases each side is
   * added on its own, and when neither side has a type the element is marked unknown.
   */
  @Override
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier, @NotNull IElementType sign, @Nullable JSType lProcType, @Nullable JSType rProcType) {
    boolean isTypeScript = DialectDetector.isTypeScript(rawqualifier);
    // Strict null checks are read only for TypeScript files; in JavaScript the flag stays false.
    boolean strictNullChecks = isTypeScript && TypeScriptConfigUtil.strictNullChecks(rawqualifier);

    // The untouched left type is kept so the ?? branch can tell, by reference comparison, whether
    // removing nullable parts changed anything.
    JSType originalLProc = lProcType;
    if (sign == JSTokenTypes.OROR) {
      // the left operand is the result only when it is truthy
      lProcType = JSTypeUtils.removeFalsyComponents(lProcType);
    }
    else if (sign == JSTokenTypes.QUEST_QUEST) {
      // a ?? b yields a only when a is not null or undefined, so those parts are removed from the
      // left type.
      lProcType = JSTypeUtils.removeNullableComponents(lProcType);
    }
    else if (sign == JSTokenTypes.ANDAND) {
      // The left type becomes its falsy projection, which may be null when the left side can never
      // be falsy.
      lProcType = toFalsyTypeAfterAndOperator(lProcType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
    }

    // Only reached with both operand types known; for example, a: Foo | undefined in a || b has
    // its falsy part removed before the best common type with b is chosen.
    if (isTypeScript && lProcType != null && rProcType != null && sign == JSTokenTypes.OROR) {
      JSType common = TypeScriptTypeRelations.getBestChoiceType(lProcType, rProcType, rawqualifier);
      addType(common, rawqualifier);
      return;
    }

    if (sign == JSTokenTypes.QUEST_QUEST) {
      // A never left type after removing nullable parts means the left operand is always null or
      // undefined, so only the right type is the result.
      if (lProcType instanceof TypeScriptNeverJSTypeImpl) {
        addType(rProcType, rawqualifier);
        return;
      }

      // When removing nullable parts returned the same object, the left type had no null or
      // undefined to remove. Under strict null checks the result is then taken as the left type
      // alone.
      if (strictNullChecks && lProcType == originalLProc) {
        addType(lProcType, rawqualifier);
        return;
      }
      // Otherwise the narrowed left type and the right type are merged into one best-choice type.
      addType(TypeScriptTypeRelations.getBestChoiceType(lProcType, rProcType, rawqualifier), rawqualifier);
      return;
    }

    // The left type is added for ||, for any non-TypeScript file, or under strict null checks. In
    // TypeScript without strictNullChecks, operators such as && contribute only the right operand.
    if (lProcType != null && (sign == JSTokenTypes.OROR || !isTypeScript || strictNullChecks)) {
      addType(lProcType, rawqualifier);
    }
    if (rProcType != null) addType(rProcType, rawqualifier);
    // With neither operand typed, the expression is recorded as unknown instead of being left with
    // no result.
    if (lProcType == null && rProcType == null) myTypeProcessor.setUnknownElement(rawqualifier);
  }

  /**
   * Returns true for each TypeScript construct handled here, even when no type was added;
   * otherwise the superclass decides. An index signature reached with no processed expression
   * falls through to the superclass.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(final PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      TypeScriptPropertySignature propertySignature = (TypeScriptPropertySignature)resolveResult;
      final JSTypeDeclaration propertyType = propertySignature.getTypeDeclaration();
      // A property whose declared type is itself a function, that is a method-like signature, is
      // handled as that function.
      if (propertyType instanceof JSFunction) {
        processFunction((JSFunction)propertyType);
      }
      else if (propertyType != null) {
        JSType jsType = propertySignature.getJSType();
        // An optional property p?: T is reported as T | undefined.
        if (propertySignature.isOptional() && jsType != null) {
          jsType = TypeScriptTypeGuard.wrapWithUndefined(jsType, jsType.getSource());
        }
        addType(jsType, resolveResult);
      }
      return true;
    }
    else if (resolveResult instanceof TypeScriptModule) {
      addTypeFromModule((TypeScriptModule)resolveResult);
      return true;
    }
    else if (resolveResult instanceof TypeScriptImportStatement) {
      addTypeFromImportStatement((TypeScriptImportStatement)resolveResult);
      return true;
    }
    else if (resolveResult instanceof TypeScriptIndexSignature) {
      // An index signature contributes its member type only while a reference expression is being
      // evaluated.
      JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression != null) {
        JSType type = ((TypeScriptIndexSignature)resolveResult).getMemberType();
        addType(type, resolveResult);
        return true;
      }
    }
    else if (resolveResult instanceof TypeScriptCallSignature) {
      JSApplyContextElement peek = myContext.peekJSElementToApply();
      TypeScriptCallSignature callSignature = (TypeScriptCallSignature)resolveResult;
      // A construct signature (new (...)) matches only when the top apply element is an instance
      // context with a new expression; a plain call signature matches only a call element. On a
      // match, the return type is added with that top element removed while addType runs.
      if (callSignature.hasNew() ?
          peek instanceof JSApplyInstanceContextElement && ((JSApplyInstanceContextElement)peek).getNewExpression() != null :
          peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(() -> addType(callSignature.getReturnType(), resolveResult, true));
      }
      // Returns true even when the signature does not match the pending call or new, so no other
      // handler types it.
      return true;
    }
    else if (resolveResult instanceof TypeScriptGlobalModuleExportDeclaration) {
      // Each module named by the global export declaration is typed as a resolved external module.
      for (PsiElement target : ((TypeScriptGlobalModuleExportDeclaration)resolveResult).getModules()) {
        addTypeFromExternalModuleReferenceResolveResult(target);
      }
      return true;
    }

    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * A shorthand ambient module, declared without a body, is typed as any; any other module is
   * given its named static type.
   */
  private void addTypeFromModule(final TypeScriptModule resolveResult) {
    if (resolveResult.isShorthandAmbientModule()) {
      addType(JSAnyType.get(resolveResult, true), resolveResult);
    }
    else {
      addTypeFromLocalModule(resolveResult);
    }
  }

  /**
   * A module with a null or empty name adds nothing. Otherwise a static named type is built from
   * the name, with its source taken from the module's context element.
   */
  private void addTypeFromLocalModule(@NotNull final TypeScriptModule resolveResult) {
    final String name = resolveResult.getName();

    if (!StringUtil.isEmpty(name)) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveResult.getContext(), true);
      JSType jsType = JSNamedTypeFactory.createType(name, source, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
  }

  /**
   * Handles import-equals statements. The internal form, a qualified entity name, is checked
   * first; the external form, a module reference, is used only when the internal one is absent.
   * Each resolved target is then typed.
   */
  private void addTypeFromImportStatement(final TypeScriptImportStatement importStatement) {
    processItem(importStatement, () -> {
      TypeScriptEntityName internalModuleReference = importStatement.getInternalModuleReference();
      TypeScriptExternalModuleReference externalModuleReference = importStatement.getExternalModuleReference();

      if (internalModuleReference != null) {
        final Collection<PsiElement> elements = JSResolveResult.toElements(internalModuleReference.multiResolve(false));
        addTypeFromInternalModules(elements);
      }
      else if (externalModuleReference != null) {
        final Collection<PsiElement> elements = externalModuleReference.multiResolve();
        for (PsiElement element : elements) {
          addTypeFromExternalModuleReferenceResolveResult(element);
        }
      }
    });
  }

  /**
   * An empty collection adds nothing, and a single target is typed directly, which the size check
   * makes non-null. With several targets a processed expression is required: only the first module
   * among them is added as a local module, and every non-module target is added on its own. For
   * example, [namespace A, class A] gives A's static module type plus the class's type.
   */
  private void addTypeFromInternalModules(final Collection<PsiElement> elements) {
    if (elements.isEmpty()) return;
    if (elements.size() == 1) {
      final PsiElement item = ContainerUtil.getFirstItem(elements);
      assert item != null;
      addTypeFromResolveResult(item);
    }
    else {
      final JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression == null) return;

      final List<TypeScriptModule> modules = elements
        .stream()
        .filter(TypeScriptModule.class::isInstance)
        .map(TypeScriptModule.class::cast)
        .collect(Collectors.toList());

      if (!modules.isEmpty()) {
        // only the first of several resolved modules is added
        TypeScriptModule module = ContainerUtil.getFirstItem(modules);
        assert module != null;
        addTypeFromLocalModule(module);
      }

      for (PsiElement element : elements) {
        if (!(element instanceof TypeScriptModule)) addTypeFromResolveResult(element);
      }
    }
  }

  /**
   * After the inherited variable handling, a variable whose AST may be read is also checked for an
   * initializer that calls a method through a reference, such as a require(...) call.
   */
  @Override
  protected void addTypeFromVariableResolveResult(@NotNull final JSFieldVariable jsVariable) {
    super.addTypeFromVariableResolveResult(jsVariable);

    if (jsVariable instanceof JSVariable && isAstAccessAllowed(jsVariable)) {
      processRequireCallInitializer((JSVariable)jsVariable);
    }
  }

  /**
   * In an instance context of a generic class, this is typed as the class's this-type applied to
   * the class's own type parameters; for example, inside class Box<T> it becomes the this-type of
   * Box with argument T. Static contexts, non-generic classes and classes without a qualified name
   * defer to the superclass.
   */
  @Override
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier, @NotNull JSClass jsClass, @NotNull JSContext staticOrInstance) {
    final String name = jsClass.getQualifiedName();

    if (name != null) {
      final TypeScriptTypeParameter[] parametersForOwner = TypeScriptPsiUtil.getTypeParametersForOwner(jsClass);

      if (parametersForOwner.length > 0 && staticOrInstance == JSContext.INSTANCE) {
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        final JSTypeSource classNameSource = JSTypeSourceFactory.createTypeSource(jsClass, true);
        final List<JSType> types = TypeScriptGenericTypesEvaluator.buildGenericParameters(parametersForOwner);
        final JSType thisType = createTypeForThisExpression(JSContext.INSTANCE, jsClass, classNameSource);

        addType(new JSGenericTypeImpl(source, thisType, types), jsClass);
        return;
      }
    }

    super.processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
  }

  @Override
  @NotNull
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull JSClass jsClass, @NotNull JSTypeSource typeSource) {
    if (!DialectDetector.isTypeScript(jsClass)) {
      return super.createTypeForThisExpression(staticOrInstance, jsClass, typeSource);
    }

    final String name = jsClass.getQualifiedName();

    if (name == null) {
      Logger.getInstance(TypeScriptTypeEvaluator.class).error(new IllegalArgumentException("name can't be null"));
      return JSAnyType.get(typeSource);
    }

    JSType ownerType = JSNamedTypeFactory.createType(name, typeSource, staticOrInstance);

    return staticOrInstance == JSContext.STATIC ? ownerType : new TypeScriptGenericThisTypeImpl(typeSource, ownerType);
  }

  /**
   * Only a call initializer whose callee is a reference expression is passed on, together with
   * whether the variable is in TypeScript.
   */
  private void processRequireCallInitializer(@NotNull final JSVariable jsVariable) {
    JSExpression initializer = jsVariable.getInitializerOrStub();

    if (initializer instanceof JSCallExpression) {
      final JSCallExpression callExpression = (JSCallExpression)initializer;
      final JSExpression methodExpression = callExpression.getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression) {
        processRequireMethodCall((JSCallExpression)initializer, (JSReferenceExpression)methodExpression, DialectDetector.isTypeScript(jsVariable));
      }
    }
  }

  /**
   * A module that contains an export = assignment is typed from that assignment alone; any other
   * module uses the inherited handling.
   */
  @Override
  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement moduleCandidate, final boolean fromRequire) {
    TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(moduleCandidate);

    if (exportAssignment != null) {
      evaluateExportAssignment(exportAssignment);
    }
    else {
      super.addTypeFromExternalModuleReferenceResolveResult(moduleCandidate, fromRequire);
    }
  }

  @Override
  protected void evaluateExportAssignment(@NotNull JSExportAssignment assignment) {
    if (assignment instanceof TypeScriptExportAssignment) {
      String reference = ((TypeScriptExportAssignment)assignment).getInitializerReference();

      if (reference != null) {
        List<PsiElement> elements = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference, assignment);

        for (PsiElement element : elements) {
          addTypeFromResolveResult(element);
        }

        if (!elements.isEmpty()) return;
      }
    }
    super.evaluateExportAssignment(assignment);
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(final JSExpression rawQualifier) {
    if (rawQualifier instanceof TypeScriptCastExpression) {
      final TypeScriptType typeScriptType = ((TypeScriptCastExpression)rawQualifier).getType();
      if (((TypeScriptCastExpression)rawQualifier).isConstCast()) {
        addType(getExpressionTypeInContext(((TypeScriptCastExpression)rawQualifier).getExpression()), rawQualifier);
        return true;
      }

      if (typeScriptType != null) {
        final JSType type = typeScriptType.getJSType();
        addType(type, rawQualifier);
        return true;
      }
    }
    else if (rawQualifier instanceof TypeScriptNotNullExpression) {
      final JSExpression expression = ((TypeScriptNotNullExpression)rawQualifier).getExpression();
      // Expansion makes an alias of a union visible as a union before its nullable parts are
      // removed.
      final JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(getExpressionTypeInContext(expression));
      addType(JSTypeUtils.removeNullableComponents(type), rawQualifier);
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

    final JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    PsiElement source = getSourceForTypeContext(resolveResult, processedExpression);

    addType(resolveResult.getStaticJSType(), source);
  }

  /**
   * The processed expression is used as the type source when one exists and the resolved element
   * lives in the file being evaluated (myContext.targetFile). Otherwise the resolved element
   * itself is the source.
   */
  private PsiElement getSourceForTypeContext(PsiElement resolveResult, final JSReferenceExpression processedExpression) {
    return processedExpression != null && resolveResult.getContainingFile().isEquivalentTo(myContext.targetFile)
           ? processedExpression
           : resolveResult;
  }

  @Override
  protected void addTypeFromResolvedImport(final PsiElement referencedElement) {
    if (referencedElement instanceof TypeScriptModule) {
      addTypeFromLocalModule((TypeScriptModule)referencedElement);
    }
    else if (referencedElement instanceof ES6ExportDefaultAssignment) {
      JSElement element = ((ES6ExportDefaultAssignment)referencedElement).getStubSafeElement();
      if (element instanceof TypeScriptInterfaceClass) {
        addTypeFromResolveResult(element);
      }
      else {
        super.addTypeFromResolvedImport(referencedElement);
      }
    }
    else {
      super.addTypeFromResolvedImport(referencedElement);
    }
  }

  /**
   * Arrays, unknown types and unions that are not strict TypeScript unions use the inherited
   * logic. Outside indexed access, for example when iterating, composite types are expanded into
   * candidates, falling back to a deferred iterable component type. For obj[key] on a type with
   * members, a literal or symbol key looks up a property; otherwise the string and then the
   * numeric index signature is tried, and any is the last resort.
   */
  @Override
  @NotNull
  public List<JSType> getComponentTypeFromProcessor(@Nullable final JSExpression rawqualifier, @Nullable JSType type) {
    if (type instanceof JSArrayType || type == null || type instanceof JSUnionType && !JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionType)type)) {
      return super.getComponentTypeFromProcessor(rawqualifier, type);
    }

    if (!(rawqualifier instanceof JSIndexedPropertyAccessExpression)) {
      final List<JSType> candidates = getComponentTypeWithExpandingComposite(rawqualifier, type);
      if (!candidates.isEmpty()) {
        return candidates;
      }

      // With no candidates, the element type is left as a lazily evaluated iterable component of
      // the whole type.
      return Collections.singletonList(new JSIterableComponentTypeImpl(type, type.getSource()));
    }

    final JSRecordType recordType = type.asRecordType();
    if (!recordType.hasMembers()) {
      return super.getComponentTypeFromProcessor(rawqualifier, type);
    }
    final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();

    String propertyName = null;
    if (indexExpression instanceof JSLiteralExpression) {
      final String value = ((JSLiteralExpression)indexExpression).getStringValue();
      if (value != null) {
        propertyName = value;
      }
    }
    // A symbol reference key replaces any literal value and is looked up in bracketed form, so
    // Symbol.iterator becomes "[Symbol.iterator]".
    if (JSPsiImplUtils.isSymbolRef(indexExpression)) {
      propertyName = "[" + indexExpression.getText() + "]";
    }

    if (propertyName != null) {
      // For example, obj["name"] on { name: string } finds the member and returns string without
      // consulting index signatures.
      final JSRecordType.PropertySignature member = recordType.findPropertySignature(propertyName);
      if (member != null) {
        return Collections.singletonList(member.getJSType());
      }
    }

    final List<JSRecordType.IndexSignature> indexSignatures = new ArrayList<>();

    // The string indexer is checked before the numeric one, and the first whose parameter type
    // accepts the index expression's type wins. For example, k: number on { [i: number]: Foo }
    // returns Foo unless a string indexer also accepts number.
    ContainerUtil.addIfNotNull(indexSignatures, recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING));
    ContainerUtil.addIfNotNull(indexSignatures, recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC));

    if (!indexSignatures.isEmpty()) {
      // A missing index expression passes a null type into the assignability check.
      final JSType expressionTypeType = indexExpression != null ? getExpressionTypeInContext(indexExpression) : null;
      ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(indexExpression);

      for (JSRecordType.IndexSignature signature : indexSignatures) {
        if (JSResolveUtil.isAssignableJSType(signature.getMemberParameterType(), expressionTypeType, processingContext)) {
          return Collections.singletonList(signature.getMemberType());
        }
      }
    }

    // Reached when no member or indexer matches the key.
    return Collections.singletonList(JSAnyType.get(rawqualifier, false));
  }

  @Override
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    // JSX literals in TypeScript files are typed as any; everything else goes to the superclass.
    if (DialectDetector.isTypeScript(rawqualifier) && rawqualifier instanceof JSXmlLiteralExpression) {
      addType(JSAnyType.get(rawqualifier, true), rawqualifier);
      return;
    }
    super.addTypeFromLiteralExpression(rawqualifier);
  }

  @Override
  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    if (!DialectDetector.isTypeScript(rawqualifier)) {
      return super.getIndexedPropertyAccessType(rawqualifier);
    }

    final JSExpression qualifier = rawqualifier.getQualifier();
    final JSType qualifierTypeType = getExpressionTypeInContext(qualifier);
    final JSExpression indexExpression = rawqualifier.getIndexExpression();
    final JSType indexExpressionType = getExpressionTypeInContext(indexExpression);

    if (qualifierTypeType != null && indexExpressionType != null && !JSPsiImplUtils.isSymbolRef(indexExpression)) {
      if (indexExpressionType instanceof JSNumberType) {
        List<JSType> results = getComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
        if (results.size() == 1) {
          JSType type = results.get(0);
          if (type.isSourceStrict()) return type;
        }
      }

      return JSCompositeTypeFactory.createIndexedAccessType(qualifierTypeType, indexExpressionType, JSTypeSourceFactory
        .createTypeSource(rawqualifier, true));
    }
    return super.getIndexedPropertyAccessType(rawqualifier);
  }

  @Override
  protected ResolveResult @NotNull [] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    final ResolveResult[] resolveResult = super.getResolveResultsFromQualifier(qualifier);

    boolean hasModules = false;
    for (ResolveResult result : resolveResult) {
      if (result.getElement() instanceof TypeScriptModule) {
        hasModules = true;
        break;
      }
    }

    if (hasModules && resolveResult.length > 1) {
      final List<ResolveResult> newResults = new ArrayList<>(resolveResult.length);
      final Set<String> visitedQualifiers = new HashSet<>();

      for (ResolveResult result : resolveResult) {
        final PsiElement element = result.getElement();
        if (!(element instanceof TypeScriptModule)) {
          newResults.add(result);
        }
        else {
          TypeScriptModule module = (TypeScriptModule)element;
          if (module.isAugmentation()) continue;
          if (visitedQualifiers.add(module.getQualifiedName())) newResults.add(result);
        }
      }

      // The original array is returned when nothing was removed.
      return newResults.size() == resolveResult.length ? resolveResult : newResults.toArray(ResolveResult.EMPTY_ARRAY);
    }

    return resolveResult;
  }

  @Override
  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull Stream<JSExpression> expressions) {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);

    AtomicInteger typesToEvaluateLimit = holder != null && holder.isJavaScript() ? new AtomicInteger(5) : null;
    List<JSType> types = expressions
      .map(expression -> getTypeOrSpread(expression, getExpressionTypeForArrayLiteral(rawQualifier, expression, typesToEvaluateLimit)))
      .collect(Collectors.toList());

    JSType type = JSCompositeTypeFactory.createTupleType(JSTypeSourceFactory.createTypeSource(rawQualifier, true),
                                                         types, false, -1, false );

    if (JSDestructuringUtil.arrayLiteralCorrespondsToDestructuringArray(rawQualifier) || isContextualOverloadEvaluation()) {
      return type;
    }

    return JSWidenType.createWidening(type, rawQualifier);
  }

  @Override
  @NotNull
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteralExpression,
                                                    @Nullable JSExpression expression,
                                                    @Nullable AtomicInteger typesToEvaluateLimit) {
    JSType expressionType = super.getExpressionTypeForArrayLiteral(arrayLiteralExpression, expression, typesToEvaluateLimit);
    if (expressionType == null) {
      expressionType = createNullType(arrayLiteralExpression);
    }
    return expressionType;
  }

  @Override
  protected JSType getWidenedPropertyType(@NotNull JSProperty contextualOwner) {
    final JSType exprType = contextualOwner.getJSType();
    if (exprType == null || isContextualOverloadEvaluation()) return exprType;
    if (exprType instanceof JSEvaluableType ||
        JSTypeUtils.isLiteralOrCompositeWithLiteralType(exprType)
    ) {
      return JSWidenType.createWidening(exprType, contextualOwner);
    }
    return exprType;
  }


  @Override
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    return !DialectDetector.isTypeScript(parameter) && super.addTypeFromAmdModuleReference(parameter);
  }

  @Override
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    if (thisScope instanceof TypeScriptFunction) {
      PsiElement context = thisScope;
      if (thisScope instanceof JSFunctionExpression) {
        // for function expressions the context element is looked up from the this expression
        context = JSContextResolver.findContextElement(thisQualifier); 
      }
      if (context instanceof TypeScriptFunction) {
        final JSType type = computeThisType((TypeScriptFunction)context);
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
    if (explicitThisType != null) return explicitThisType;
    if (function instanceof JSExpression) {
      JSType contextualType = JSDialectSpecificHandlersFactory.findExpectedType(((JSExpression)function), JSExpectedTypeKind.CONTEXTUAL);
      if (contextualType instanceof JSFunctionTypeImpl) {
        JSType thisType = ((JSFunctionTypeImpl)contextualType).getThisType();
        if (thisType != null) return thisType;
      }
    }
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(function.getContainingFile());
    if (config != null && config.noImplicitThis()) {
      PsiElement context = function.getContext();
      final JSAssignmentExpression parentAssignment = ObjectUtils.tryCast(context, JSAssignmentExpression.class);
      if (parentAssignment != null) {
        return computeThisTypeFromAssignment(parentAssignment);
      }
      final JSObjectLiteralExpression parentLiteral = ObjectUtils.tryCast(context, JSObjectLiteralExpression.class);
      if (parentLiteral != null) {
        return computeThisTypeFromLiteral(parentLiteral);
      }
    }

    return null;
  }

  @Nullable
  private JSType computeThisTypeFromAssignment(@NotNull JSAssignmentExpression assignment) {
    final JSDefinitionExpression definitionExpression = assignment.getDefinitionExpression();
    if (definitionExpression == null) {
      return null;
    }
    final JSExpression expression = definitionExpression.getExpression();
    final JSReferenceExpression referenceExpression = ObjectUtils.tryCast(expression, JSReferenceExpression.class);
    final JSIndexedPropertyAccessExpression indexer = ObjectUtils.tryCast(expression, JSIndexedPropertyAccessExpression.class);
    JSExpression qualifier =
      referenceExpression != null ? referenceExpression.getQualifier() :
      indexer != null ? indexer.getQualifier() :
      null;
    if (qualifier == null) {
      return null;
    }
    return getExpressionTypeInContext(qualifier);
  }

  @Nullable
  private JSType computeThisTypeFromLiteral(@NotNull JSObjectLiteralExpression parentLiteral) {
    JSType contextualType = JSDialectSpecificHandlersFactory.findExpectedType(parentLiteral, getContextualExpectedTypeKind());
    return contextualType == null ? createTypeOfLiteralType(parentLiteral) : extractThisType(contextualType);
  }

  @Nullable
  private static JSType extractThisType(@Nullable JSType contextualType) {
    final Ref<JSType> thisTypeRef = Ref.create();
    JSTypeUtils.processExpandedType(candidate -> {
        final JSType thisType = doExtractThisType(candidate);
        if (thisType != null) {
          thisTypeRef.set(thisType);
          return false;
        }
        return true;
      },
      contextualType, false, true, true);
    return thisTypeRef.isNull() ? contextualType : thisTypeRef.get();
  }

  @Nullable
  private static JSType doExtractThisType(@Nullable JSType type) {
    final JSType expanded = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    JSType thisType = getTypeFromThisType(expanded);
    if (thisType != null) {
      return thisType;
    }
    if (expanded instanceof JSIntersectionType) {
      for (JSType jsType : ((JSIntersectionType)expanded).getTypes()) {
        thisType = getTypeFromThisType(jsType);
        if (thisType != null) {
          return thisType;
        }
      }
    }
    return null;
  }

  @Nullable
  private static JSType getTypeFromThisType(JSType expanded) {
    final JSGenericTypeImpl genericType = ObjectUtils.tryCast(expanded, JSGenericTypeImpl.class);
    if (genericType == null) {
      return null;
    }
    final JSNamedType namedType = ObjectUtils.tryCast(genericType.getType(), JSNamedType.class);
    if (namedType != null && THIS_TYPE_NAME.equals(namedType.getQualifiedName().getQualifiedName())) {
      final List<JSType> arguments = genericType.getArguments();
      if (arguments.size() != 1) {
        return null;
      }
      return arguments.get(0);
    }
    return null;
  }

  @NotNull
  private static JSCodeBasedType createTypeOfLiteralType(@NotNull JSObjectLiteralExpression parentLiteral) {
    return new JSTypeofTypeImpl(parentLiteral, JSTypeSourceFactory.createTypeSource(parentLiteral, DialectDetector.isTypeScript(parentLiteral)));
  }

  @Override
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    if (jsClass != null && !jsClass.isInterface() && !isPrototypeOrNewExpression()) {
      final JSReferenceList extendsList = jsClass.getExtendsList();
      if (extendsList == null) return;

      final JSReferenceExpression processedExpression = myContext.getProcessedExpression();

      JSReferenceListMember[] members = extendsList.getMembers();
      if (members.length == 1) {
        JSReferenceListMember member = ArrayUtil.getFirstElement(members);
        if (member != null) {
          Collection<JSClass> jsClasses = member.getClasses();
          if (jsClasses.isEmpty()) {
            super.processSuperQualifierExpression(rawqualifier, jsClass);
            return;
          }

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
    super.processSuperQualifierExpression(rawqualifier, jsClass);
  }

  @Override
  protected JSType substituteThisType(@Nullable JSType type, @Nullable JSFieldVariable jsVariable) {
    if (!JSTypeUtils.hasTypes(type, TypeScriptGenericThisTypeImpl.class)) return type;

    final JSClass context = JSResolveUtil.getClassOfContext(jsVariable);
    if (context == null) return type;

    final JSTypeSource source = type.getSource();

    String name = context.getQualifiedName();
    final JSType parentType = name == null ? null : JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE);
    if (parentType == null) return type;

    return type.transformTypeHierarchy(new JSCacheableTypeTransformer(argument -> {
      JSType jsType = argument;
      if (jsType instanceof TypeScriptGenericThisTypeImpl) {
        JSType owner = ((TypeScriptGenericThisTypeImpl)jsType).getOwnerType();
        final JSTypeSource currentSource = jsType.getSource();


        // Both checks are needed to leave alone this-types already sourced at or owned by this
        // class.
        if (currentSource.getSourceElement() != context && (owner == null || !owner.isEquivalentTo(parentType, null))) {
          JSTypeSource newSource = JSTypeSourceFactory.copyTypeSource(currentSource, context);
          return new TypeScriptGenericThisTypeImpl(newSource, parentType);
        }
      }
      return jsType;
    }));
  }

  @Override
  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression rawqualifier) {
    // Inline type comments are ignored in TypeScript, which returns null, and are read only in
    // other dialects.
    if (DialectDetector.isTypeScript(rawqualifier)) return null;
    return super.evaluateTypeFromInlineComment(rawqualifier);
  }
}
