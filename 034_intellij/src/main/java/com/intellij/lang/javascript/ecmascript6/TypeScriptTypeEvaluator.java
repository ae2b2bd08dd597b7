/*
 * Extends the ES6 type evaluator with TypeScript rules for inferring expression types. Most
 * overrides check the dialect of the element and fall back to the parent when their TypeScript
 * branch does not apply. Results reach the shared type processor through addType, and context
 * comes from myContext: the processed reference expression, the stack of elements still to apply,
 * and the target file. The class narrows the operands of +, && and || according to
 * strictNullChecks, turns module, import, signature and export-assignment resolve results into
 * types, and builds generic types for this and super. It also decides whether an array literal
 * stays a tuple and how indexed access picks a member type, using the contextual expected type to
 * widen literals or to read a ThisType argument.
 */
package com.intellij.lang.javascript.ecmascript6;

import com.intellij.lang.ecmascript6.psi.ES6ExportDefaultAssignment;
import com.intellij.lang.ecmascript6.psi.JSExportAssignment;
import com.intellij.lang.ecmascript6.resolve.ES6TypeEvaluator;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.ecmascript6.types.TypeScriptOverloadContextualType;
import com.intellij.lang.javascript.psi.JSArrayLiteralExpression;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExpectedTypeKind;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFieldVariable;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSIndexedPropertyAccessExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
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
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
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
import com.intellij.lang.javascript.psi.resolve.JSTypeProcessor;
import com.intellij.lang.javascript.psi.resolve.QualifiedItemProcessor;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyCallElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyContextElement;
import com.intellij.lang.javascript.psi.resolve.context.JSApplyInstanceContextElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSArrayType;
import com.intellij.lang.javascript.psi.types.JSBigIntLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSBooleanLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSCodeBasedType;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSNumberLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveExpandTransformer;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSStringLiteralTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTupleType;
import com.intellij.lang.javascript.psi.types.JSTupleTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeComparingContextService;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.types.JSTypeofTypeImpl;
import com.intellij.lang.javascript.psi.types.JSUnionOrIntersectionType;
import com.intellij.lang.javascript.psi.types.JSUnionType;
import com.intellij.lang.javascript.psi.types.JSUtilType;
import com.intellij.lang.javascript.psi.types.TypeScriptGenericThisTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.JSBigIntType;
import com.intellij.lang.javascript.psi.types.primitives.JSBooleanType;
import com.intellij.lang.javascript.psi.types.primitives.JSNumberType;
import com.intellij.lang.javascript.psi.types.primitives.JSStringType;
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
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeEvaluator extends ES6TypeEvaluator {
  /**
   * Used when several modules merge under one name: an element passes this filter unless it is a
   * JSVariable or a JSFunction.
   */
  private static final Condition<PsiElement> HAS_DECLARATIONS = TypeScriptTypeEvaluator::hasInnerDeclarations;
  /**
   * Compared in doExtractThisType against the exact qualified name of a generic wrapper, to find
   * the ThisType<T> marker inside a contextual type.
   */
  private static final String THIS_TYPE_NAME = "ThisType";

  public TypeScriptTypeEvaluator(JSEvaluateContext context, JSTypeProcessor processor) {
    super(context, processor);
  }

  /**
   * Maps one non-composite type to its falsy part. An already falsy type is returned as is. Plain
   * string, number, bigint and boolean become the literals "", 0, 0n and false. Literal subtypes
   * are excluded from those branches, so a truthy literal such as 5 falls through to null, as does
   * any other type; null means this part can never short-circuit.
   */
  @Nullable
  private static JSType toFalsy(@Nullable JSType type, JSTypeSource source) {
    if (JSTypeCastUtil.isFalsy(type)) {
      return type;
    }
    else if (type instanceof JSStringType && !(type instanceof JSStringLiteralTypeImpl)) {
      return new JSStringLiteralTypeImpl("", false , source);
    }
    else if (type instanceof JSNumberType && !(type instanceof JSNumberLiteralTypeImpl)) {
      return new JSNumberLiteralTypeImpl(0, false, source, "0");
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
   * Returns null when no member has a falsy form, so the caller adds nothing for the left operand.
   */
  @Nullable
  private static JSType toFalsyTypeAfterAndOperator(@Nullable JSType type, JSTypeSource source) {
    // Given A&&B, if A is falsy, B is not evaluated,
    // so it is possible to filter falsy part of A and keep only it in the result
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
    // The type was expanded first, so unions behind aliases show up here as composites. Each
    // member is mapped on its own. For example, string | SomeObject gives just "", because the
    // object member maps to null and is dropped.
    if (type instanceof JSCompositeTypeImpl) {
      final List<JSType> allFalsy = ContainerUtil.newArrayList();
      for (JSType part : ((JSCompositeTypeImpl)type).getTypes()) {
        final JSType falsy = toFalsy(part, source);
        if (falsy != null) {
          allFalsy.add(falsy);
        }
      }
      return allFalsy.isEmpty() ? null : new JSCompositeTypeImpl(source, allFalsy);
    }
    else {
      // A non-composite type is mapped directly, e.g. plain number becomes the literal 0.
      return toFalsy(type, source);
    }
  }

  /**
   * Null and undefined are stripped from composite operands before the parent picks the + result
   * type, so string | undefined plus number is judged like string plus number.
   */
  @Override
  protected void evaluatePlusType(@NotNull final JSBinaryExpression binaryExpression,
                                  @Nullable final JSType lProcType,
                                  @Nullable final JSType rProcType) {
    super.evaluatePlusType(binaryExpression,
                           JSCompositeTypeImpl.optimizeTypeIfComposite(lProcType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED),
                           JSCompositeTypeImpl.optimizeTypeIfComposite(rProcType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED));
  }

  /**
   * Adds the type of a && b or a || b, with cases checked in this order. First, under
   * strictNullChecks the left type is narrowed. Next, a TypeScript || with both sides known adds
   * one best-choice type and stops. Otherwise the left type is added for ||, for JavaScript, or
   * under strictNullChecks, and the right type is added whenever known. For example, TypeScript
   * without strictNullChecks gives x && y only y's type, while with it, number | undefined &&
   * string gives 0 | undefined plus string.
   */
  @Override
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    boolean isTypeScript = DialectDetector.isTypeScript(rawqualifier);
    // The tsconfig lookup happens only for TypeScript elements. JavaScript never narrows here.
    boolean strictNullChecks = isTypeScript && TypeScriptConfigUtil.strictNullChecks(rawqualifier);
    if (strictNullChecks) {
      if (sign == JSTokenTypes.OROR) {
        // remove falsy types ('undefined | number | string' -> 'number | string')
        lProcType = JSCompositeTypeImpl.optimizeTypeIfComposite(lProcType, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_FALSY);
      }
      else if (sign == JSTokenTypes.ANDAND) {
        // filter out truthy parts of the type ('undefined | number | string' -> 'undefined | 0 | ""')
        lProcType = toFalsyTypeAfterAndOperator(lProcType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
      }
    }
    // Only || takes this shortcut. A && in TypeScript falls through and adds its parts separately.
    if (isTypeScript && lProcType != null && rProcType != null && sign == JSTokenTypes.OROR) {
      // extract common types from both parts
      JSType common = TypeScriptTypeRelations.getBestChoiceType(lProcType, rProcType, rawqualifier);
      addType(common, rawqualifier);
      return;
    }
    if (lProcType != null && (sign == JSTokenTypes.OROR || !isTypeScript || strictNullChecks)) {
      addType(lProcType, rawqualifier);
    }
    if (rProcType != null) {
      // treat type as union for js for now
      addType(rProcType, rawqualifier);
    }
    // With neither side known, the expression is reported to the processor as unknown instead of
    // adding nothing silently.
    if (lProcType == null && rProcType == null) {
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      final TypeScriptPropertySignature propertySignature = (TypeScriptPropertySignature)resolveResult;
      JSTypeDeclaration propertyType = propertySignature.getTypeDeclaration();
      // A function-typed property is processed as a function, so its declared signature drives the
      // result. A property with no type declaration adds nothing but still counts as handled.
      if (propertyType instanceof JSFunction) {
        // developer defined type is more important than signature created for function declaration
        processFunction((JSFunction)propertyType);
      }
      else if (propertyType != null){
        JSType jsType = propertySignature.getJSType();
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
      // The member type of an index signature is used only while a reference expression is being
      // processed; otherwise the parent gets the element.
      JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression != null) {
        JSType type = ((TypeScriptIndexSignature)resolveResult).getMemberType();
        addType(type, resolveResult);
        return true;
      }
    }
    else if (resolveResult instanceof TypeScriptCallSignature) {
      final JSApplyContextElement peek = myContext.peekJSElementToApply();
      final TypeScriptCallSignature callSignature = (TypeScriptCallSignature)resolveResult;
      // A construct signature (hasNew) applies only when the pending element is a new-expression
      // instance, and a plain call signature only when it is a call. The return type is added
      // while that top element is temporarily removed, since the signature itself uses up the
      // call. With no match nothing is added, yet the element counts as handled.
      if (callSignature.hasNew() ? (peek instanceof JSApplyInstanceContextElement) && ((JSApplyInstanceContextElement)peek).getNewExpression() != null
                                 : peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(() -> addType(callSignature.getReturnType(), resolveResult, true));
      }
      return true;
    } else if (resolveResult instanceof TypeScriptGlobalModuleExportDeclaration) {
      // Each module named by the global export declaration is evaluated like the target of an
      // external module reference.
      for (PsiElement element : ((TypeScriptGlobalModuleExportDeclaration)resolveResult).getModules()) {
        addTypeFromExternalModuleReferenceResolveResult(element);
      }
      return true;
    }
    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  /**
   * A shorthand ambient module (declare module "x"; with no body) yields any. Every other module
   * gets a static named type.
   */
  private void addTypeFromModule(final TypeScriptModule resolveResult) {
    myContext.getProcessedExpression();
    if (resolveResult.isShorthandAmbientModule()) {
      addType(JSAnyType.get(resolveResult, true), resolveResult);
    }
    else {
      addTypeFromLocalModule(resolveResult);
    }
  }

  /**
   * Gives false only when all of these hold: the processor is a PsiScopeProcessor, the context is
   * not JavaScript, none of the merged results carries declarations, and elements to apply are
   * still pending.
   */
  private boolean shouldAddLocalModule(boolean hasType, boolean isJavaScriptContext) {
    return !(myTypeProcessor instanceof PsiScopeProcessor) ||
           isJavaScriptContext ||
           hasType ||
           myContext.isJSElementsToApplyEmpty();
  }

  /**
   * Modules with a null or empty name contribute nothing. Module Foo yields the static-side named
   * type Foo, with its source taken from the module's context element.
   */
  private void addTypeFromLocalModule(@NotNull TypeScriptModule resolveResult) {
    String name = resolveResult.getName();
    if (!StringUtil.isEmpty(name)) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveResult.getContext(), true);
      JSType jsType = JSNamedTypeFactory.createType(name, source, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
  }

  private void addTypeFromImportStatement(TypeScriptImportStatement resolveResult) {
    // The internal form (import x = A.B) is checked before the external form (import x =
    // require("m")). With neither reference present, nothing is added.
    processItem(resolveResult, JSEvaluateContext.JSEvaluationPlace.DEFAULT, statement -> {
      TypeScriptEntityName name = statement.getInternalModuleReference();
      TypeScriptExternalModuleReference moduleReference = statement.getExternalModuleReference();
      if (name != null) {
        ResolveResult[] results = name.multiResolve(false);
        Collection<PsiElement> modules = JSResolveResult.toElements(results);
        addTypeFromInternalModules(modules);
      }
      else if (moduleReference != null) {
        Collection<PsiElement> modules = moduleReference.multiResolve();
        for (PsiElement resolve : modules) {
          addTypeFromExternalModuleReferenceResolveResult(resolve);
        }
      }
    });
  }

  /**
   * A single resolve result is handled as an ordinary resolve result. Several results, such as a
   * namespace merged with a function of the same name, add at most one local module type and then
   * each non-module result separately.
   */
  private void addTypeFromInternalModules(Collection<PsiElement> modules) {
    if (modules.isEmpty()) {
      return;
    }
    else if (modules.size() == 1) {
      PsiElement element = ContainerUtil.getFirstItem(modules);
      assert element != null;
      addTypeFromResolveResult(element);
      return;
    }

    JSReferenceExpression expression = myContext.getProcessedExpression();
    // Without a processed reference expression, a multi-result import contributes nothing.
    if (expression == null) return;

    List<TypeScriptModule> declaredModules = modules.stream().filter(TypeScriptModule.class::isInstance)
      .map(TypeScriptModule.class::cast).collect(Collectors.toList());

    if (!declaredModules.isEmpty() ) {
      // Looks at all results, modules included, to see whether any of them carries declarations
      // rather than being a variable or function.
      boolean hasType = !ContainerUtil.filter(modules, HAS_DECLARATIONS).isEmpty();
      boolean isJavaScriptContext = DialectDetector.isJavaScript(expression);
      if (shouldAddLocalModule(hasType, isJavaScriptContext)) {
        // Only the first module is used, so merged namespace declarations produce a single named
        // type.
        TypeScriptModule element = ContainerUtil.getFirstItem(declaredModules);
        assert element != null;
        addTypeFromLocalModule(element);
      }
    }

    // Non-module results, e.g. the function in a function-namespace merge, are added each on their
    // own.
    for (PsiElement resolveResult : modules) {
      if (!(resolveResult instanceof TypeScriptModule))  {
        addTypeFromResolveResult(resolveResult);
      }
    }
  }

  @Override
  protected JSType modifyTypeForEnumType(@NotNull JSResolvableType type, @NotNull JSFieldVariable jsVariable) {
    if (jsVariable instanceof TypeScriptEnumField) {
      return JSNamedTypeFactory.createEnumLiteralType(type, jsVariable).copyWithAllowWidening(true);
    }
    return type;
  }

  @Override
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    // The parent adds the variable's own type first. A call initializer such as require(...) is
    // examined afterwards, and only under the conditions in shouldProcessVariableWithInitializer.
    super.addTypeFromVariableResolveResult(jsVariable);
    if (shouldProcessVariableWithInitializer(jsVariable) && jsVariable instanceof JSVariable) {
      processRequireCallInitializer((JSVariable)jsVariable);
    }
  }

  @Override
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier,
                                                @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    String name = jsClass.getQualifiedName();
    if (name != null) {
      final TypeScriptTypeParameter[] typeParameters = TypeScriptPsiUtil.getTypeParametersForOwner(jsClass);
      if (typeParameters.length > 0 && staticOrInstance == JSContext.INSTANCE) {
        // this has to create parametrized type
        final JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        final JSTypeSource classNameSource = JSTypeSourceFactory.createTypeSource(jsClass, true);
        List<JSType> types = TypeScriptGenericTypesEvaluator.buildGenericParameters(typeParameters);
        final JSType thisType = createTypeForThisExpression(JSContext.INSTANCE, jsClass, classNameSource);
        // The outer generic type takes its source from the this expression, the inner this type
        // takes it from the class, and the class is the element the type is recorded against.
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
    else {
      String name = jsClass.getQualifiedName();
      if (name == null) {
        Logger.getInstance(TypeScriptTypeEvaluator.class).error(new IllegalArgumentException("name can't be null"));
        return JSAnyType.get(typeSource);
      }
      else {
        return new TypeScriptGenericThisTypeImpl(typeSource, JSNamedTypeFactory.createType(name, typeSource, staticOrInstance));
      }
    }
  }

  private void processRequireCallInitializer(@NotNull final JSVariable jsVariable) {
    // Only call-expression initializers whose callee is a reference are passed on. The dialect
    // flag comes from the variable, not from the call.
    JSExpression expression = jsVariable.getInitializerOrStub();
    if (expression instanceof JSCallExpression) {
      JSCallExpression call = (JSCallExpression)expression;
      JSExpression methodExpression = call.getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression) {
        processRequireMethodCall((JSCallExpression)expression,
                                 (JSReferenceExpression)methodExpression,
                                 DialectDetector.isTypeScript(jsVariable));
      }
    }
  }

  /**
   * True only for elements of the current file, while a QualifiedItemProcessor is collecting and
   * has not resolved yet. Once it has a result, no further initializer is evaluated.
   */
  private boolean shouldProcessVariableWithInitializer(@NotNull final PsiElement context) {
    return isFromCurrentFile(context) &&
           myTypeProcessor instanceof QualifiedItemProcessor &&
           !((QualifiedItemProcessor)myTypeProcessor).resolved.isResolved();
  }

  @Override
  protected void addTypeFromExternalModuleReferenceResolveResult(@Nullable PsiElement resolve) {
    if (resolve != null && DialectDetector.isTypeScript(resolve)) {
      PsiFile file = resolve.getContainingFile();
      if (file == null) return;
      final TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(resolve);
      if (resolve instanceof JSFile) {
        if (exportAssignment == null) applyContextAndProcessResolvedElement(resolve);
      }
      else if (resolve instanceof TypeScriptModule) {
        if (exportAssignment == null) addTypeFromResolveResult(resolve);
      }
      if (exportAssignment != null) {
        evaluateExportAssignment(exportAssignment);
      }
    }
    else {
      super.addTypeFromExternalModuleReferenceResolveResult(resolve);
    }
  }

  @Override
  protected void evaluateExportAssignment(@NotNull final JSExportAssignment assignment) {
    if (assignment instanceof TypeScriptExportAssignment) {
      String reference = ((TypeScriptExportAssignment)assignment).getInitializerReference();
      if (reference != null) {
        List<PsiElement> res = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference, assignment);
        for(PsiElement r:res) {
          addTypeFromResolveResult(r);
        }
        if (!res.isEmpty()) return;
      }
    }
    super.evaluateExportAssignment(assignment);
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawQualifier) {
    if (rawQualifier instanceof TypeScriptCastExpression) {
      TypeScriptType typeScriptType = ((TypeScriptCastExpression)rawQualifier).getType();
      if (((TypeScriptCastExpression)rawQualifier).isConstCast()) {
        addType(getExpressionTypeInContext(((TypeScriptCastExpression)rawQualifier).getExpression()), rawQualifier);
        return true;
      }
      else if (typeScriptType != null) {
        final JSType type = typeScriptType.getJSType();
        addType(type, rawQualifier);
        return true;
      }
    }
    else if (rawQualifier instanceof TypeScriptNotNullExpression) {
      final JSExpression expression = ((TypeScriptNotNullExpression)rawQualifier).getExpression();
      JSType type = getExpressionTypeInContext(expression);
      addType(JSCompositeTypeImpl.optimizeTypeIfComposite(type, JSUnionOrIntersectionType.OptimizedKind.OPTIMIZED_REMOVED_NULL_UNDEFINED), rawQualifier);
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
    final PsiElement source = getSourceForTypeContext(resolveResult, processedExpression);

    addType(resolveResult.getStaticJSType(), source);
  }

  /**
   * Prefers the processed expression as source when there is one and the declaration lives in the
   * target file; otherwise the declaration itself is the source. The declaration is expected to
   * have a containing file.
   */
  private PsiElement getSourceForTypeContext(final PsiElement resolveResult, final JSReferenceExpression processedExpression) {
    return processedExpression != null && resolveResult.getContainingFile().isEquivalentTo(myContext.targetFile) ? processedExpression : resolveResult;
  }

  private static boolean hasInnerDeclarations(final PsiElement element) {
    return !(element instanceof JSVariable) && !(element instanceof JSFunction);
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
    } else {
      super.addTypeFromResolvedImport(referencedElement);
    }
  }

  @Override
  @NotNull
  public List<JSType> getComponentTypeFromProcessor(@Nullable JSExpression rawqualifier, @Nullable JSType type) {
    if (type instanceof JSArrayType || type == null || 
        type instanceof JSUnionType && !JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionType)type)) {
      return super.getComponentTypeFromProcessor(rawqualifier, type);
    }
    else if (rawqualifier instanceof JSIndexedPropertyAccessExpression) {
      JSRecordType recordType = type.asRecordType();
      // A record type without members gives the lookup nothing to work with, so the parent
      // decides.
      if (!recordType.hasMembers()) {
        return super.getComponentTypeFromProcessor(rawqualifier, type);
      }

      JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
      String propertyName = null;
      if (indexExpression instanceof JSLiteralExpression) {
        String stringValue = ((JSLiteralExpression)indexExpression).getStringValue();
        if (stringValue != null) {
          propertyName = stringValue;
        }
      }
      // A symbol key overrides any literal name. Its name is the key's source text in brackets,
      // e.g. Symbol.iterator becomes "[Symbol.iterator]".
      if (JSPsiImplUtils.isSymbolRef(indexExpression)) {
        propertyName = "[" + indexExpression.getText() + "]";
      }
      if (propertyName != null) {
        JSRecordType.PropertySignature member = recordType.findPropertySignature(propertyName);
        // A matching member is returned only in TypeScript. Elsewhere the index signatures are
        // tried next.
        if (member != null && DialectDetector.isTypeScript(rawqualifier)) return Collections.singletonList(member.getJSType());
      }
      // The string indexer is listed before the numeric one, so when the key type is assignable to
      // both, the string indexer's member type wins.
      List<JSRecordType.IndexSignature> indexers = ContainerUtil.newArrayList();
      ContainerUtil.addIfNotNull(indexers, recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING));
      ContainerUtil.addIfNotNull(indexers, recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC));
      if (!indexers.isEmpty()) {
        // The key's type is evaluated only when an indexer exists. A missing index expression
        // skips the indexer check and ends in any.
        final JSType type1 = indexExpression != null ? getExpressionTypeInContext(indexExpression) : null;
        if (type1 != null) {
          // One cached comparison context, keyed on the index expression, is shared by both
          // assignability checks.
          ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(indexExpression);
          for (JSRecordType.IndexSignature indexer : indexers) {
            JSType signatureType = indexer.getMemberParameterType();
            if (JSResolveUtil.isAssignableJSType(signatureType, type1, context)) {
              return Collections.singletonList(indexer.getMemberType());
            }
          }
        }
      }
      return Collections.singletonList(JSAnyType.get(rawqualifier, false));
    }
    else {
      final List<JSType> candidates = getComponentTypeWithExpandingComposite(rawqualifier, type);
      if (!candidates.isEmpty()) return candidates;
      JSRecordType recordType = type.asRecordType();
      JSRecordType.IndexSignature indexer = recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC);
      // When composite expansion yields nothing, an index signature such as [n: number]: T
      // supplies T.
      return indexer == null ? ContainerUtil.<JSType>emptyList() : Collections.singletonList(indexer.getMemberType());
    }
  }

  @Override
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    // XML/JSX literals in TypeScript are typed any. Every other literal is left to the parent.
    if (DialectDetector.isTypeScript(rawqualifier) && rawqualifier instanceof JSXmlLiteralExpression) {
      addType(JSAnyType.get(rawqualifier, true), rawqualifier);
    }
    else {
      super.addTypeFromLiteralExpression(rawqualifier);
    }
  }

  @Override
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    // TypeScript only. Both the qualifier and index types are evaluated before the null checks,
    // and a symbol key or an unknown side falls back to the parent.
    if (!DialectDetector.isTypeScript(rawqualifier)) {
      return super.getIndexedPropertyAccessType(rawqualifier);
    }
    JSExpression qualifier = rawqualifier.getQualifier();
    JSType qualifierTypeType = getExpressionTypeInContext(qualifier);

    JSExpression indexExpression = rawqualifier.getIndexExpression();
    JSType indexExpressionType = getExpressionTypeInContext(indexExpression);
    if (qualifierTypeType == null || indexExpressionType == null || JSPsiImplUtils.isSymbolRef(indexExpression)) {
      return super.getIndexedPropertyAccessType(rawqualifier);
    }
    else {
      // For a numeric key, an ordinary component lookup is preferred when it yields exactly one
      // strict-source type, e.g. arr[0] on string[] gives string. Any other case builds a deferred
      // indexed-access type from the qualifier and key types.
      if (indexExpressionType instanceof JSNumberType) {
        List<JSType> usual = getComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
        if (usual.size() == 1) {
          JSType type = usual.get(0);
          if (type.isSourceStrict()) {
            return type;
          }
        }
      }
      return new TypeScriptIndexedAccessJSTypeImpl(qualifierTypeType, indexExpressionType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
    }
  }

  @Override
  @NotNull
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    final ResolveResult[] resolveResult = super.getResolveResultsFromQualifier(qualifier);
    boolean hasModules = false;
    for (ResolveResult result : resolveResult) {
      if (result.getElement() instanceof TypeScriptModule) {
        hasModules = true;
        break;
      }
    }
    if (hasModules && resolveResult.length > 1) {
      final List<ResolveResult> newResults = ContainerUtil.newArrayListWithCapacity(resolveResult.length);
      final Set<String> visitedQualifiers = ContainerUtil.newHashSet();
      for (ResolveResult result : resolveResult) {
        PsiElement element = result.getElement();
        if (!(element instanceof TypeScriptModule)) {
          newResults.add(result);
        }
        else {
          final TypeScriptModule module = (TypeScriptModule) element;
          if (!module.isAugmentation() && visitedQualifiers.add(module.getQualifiedName())) {
            newResults.add(result);
          }
        }
      }
      // The original array is returned when nothing was removed, and a single result is never
      // filtered.
      return newResults.size() == resolveResult.length ?
             resolveResult : newResults.toArray(ResolveResult.EMPTY_ARRAY);
    }
    return resolveResult;
  }

  /**
   * An expected type counts as tuple-like if it is a tuple type. In TypeScript it also counts if
   * it is an overload contextual type, or if its record form has a property named "0", e.g.
   * interface { 0: string }. Generic types are first turned into array form where possible, and
   * util types never count.
   */
  @Contract(value = "null, _ -> false")
  private static boolean isTupleLikeType(@Nullable JSType type, boolean isTypeScript) {
    if (type == null) {
      return false;
    }
    else if (type instanceof JSTupleType) {
      return true;
    }
    else {
      if (type instanceof JSGenericTypeImpl) {
        type = JSArrayType.GenericArrayBuilder.asArrayIfGenericType(type);
      }
      if (isTypeScript && !(type instanceof JSUtilType)) {
        if (type instanceof TypeScriptOverloadContextualType) {
          return true;
        }
        final Ref<Boolean> isTuple = Ref.create(false);
        final JSType finalType = type;
        // The check is guarded by the resolved type id. If the same id is already being checked,
        // the lambda is skipped and the flag stays false.
        RecursionManager.doPreventingRecursion(type.getResolvedTypeId(), false, () -> {
          isTuple.set(finalType.asRecordType().hasProperty("0"));
          return true;
        });
        return isTuple.get();
      }
    }
    return false;
  }

  @Override
  @NotNull
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier,
                                               @NotNull Stream<JSExpression> expressions) {
    // In JavaScript a counter starting at 5 is shared by every element's evaluation. Other
    // dialects pass null.
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    final AtomicInteger typesToEvaluateLimit = holder != null && holder.isJavaScript() ? new AtomicInteger(5) : null;
    List<JSType> types = expressions.map(e -> getExpressionTypeForArrayLiteral(rawQualifier, e, holder, typesToEvaluateLimit)).collect(Collectors.toList());

    JSTupleTypeImpl type = new JSTupleTypeImpl(JSTypeSourceFactory.createTypeSource(rawQualifier, true), types, false, -1, false);
    // Array literals used as destructuring targets, and any evaluation outside contextual mode,
    // keep the tuple. In contextual mode the tuple is kept only for a tuple-like expected type, as
    // in let t: [string, number] = ["a", 1]; otherwise it becomes an array type.
    if (JSDestructuringUtil.arrayLiteralCorrespondsToDestructuringArray(rawQualifier)) {
      return type;
    }
    else if (getContextualExpectedTypeKind() != JSExpectedTypeKind.CONTEXTUAL) return type;

    return isTupleLikeType(JSDialectSpecificHandlersFactory.findExpectedType(rawQualifier, getContextualExpectedTypeKind()), DialectDetector.isTypeScript(rawQualifier))
      ? type : type.toArrayType(true);
  }

  @Override
  @NotNull
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression rawqualifier,
                                                    @Nullable JSExpression expression,
                                                    @Nullable DialectOptionHolder holder,
                                                    @Nullable AtomicInteger typesToEvaluateLimit) {
    JSType type = super.getExpressionTypeForArrayLiteral(rawqualifier, expression, holder, typesToEvaluateLimit);
    // A null element type is replaced by a null type, so every element keeps a position in the
    // tuple built from this list.
    if (type == null) {
      type = createNullType(rawqualifier);
    }
    return type;
  }

  @Override
  @Nullable
  protected JSType widenExpressionTypeByContextualType(JSExpression expression, boolean isTypeScript, JSType exprType) {
    // Literal widening is the only contextual widening done here.
    return widenLiteralTypesIfNeeded(exprType, expression, isTypeScript);
  }

  @Nullable
  private JSType widenLiteralTypesIfNeeded(@Nullable JSType exprType,
                                           @Nullable JSExpression expression,
                                           boolean isTypeScript) {
    // Works only in TypeScript in contextual mode, and only for literal types or composites
    // containing them. Everything else is returned unchanged.
    if (exprType == null) return null;

    if (expression != null && isTypeScript && getContextualExpectedTypeKind() == JSExpectedTypeKind.CONTEXTUAL) {
      if (!JSTypeUtils.isLiteralOrCompositeWithLiteralType(exprType)) return exprType;
      // The expected type is looked up with the WIDENING kind. An overload contextual type keeps
      // the literal; otherwise enum and literal types are adjusted against the fully expanded
      // expected type.
      final JSType expectedType = JSDialectSpecificHandlersFactory.findExpectedType(expression, JSExpectedTypeKind.WIDENING);
      return expectedType instanceof TypeScriptOverloadContextualType ? exprType :
             JSTypeUtils.expandEnumAndLiteralTypeByExpectedType(exprType, TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(expectedType));
    }
    return exprType;
  }

  @Override
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    // TypeScript parameters never take a type from an AMD module reference; the parent is not
    // consulted for them.
    return !DialectDetector.isTypeScript(parameter) && super.addTypeFromAmdModuleReference(parameter);
  }

  @Override
  protected void addModuleFromRequire(PsiElement module, JSCallExpression callExpression) {
    // A TypeScript require call ignores modules that are not TypeScript.
    if (DialectDetector.isTypeScript(callExpression) && !DialectDetector.isTypeScript(module)) return;
    super.addModuleFromRequire(module, callExpression);
  }

  @Override
  protected void processThisQualifierInExecutionScope(@NotNull final JSThisExpression thisQualifier, final PsiElement thisScope) {
    // For a TypeScript function scope, computeThisType decides first. When the scope is a function
    // expression, the context element is found again from the this expression, and it must also be
    // a TypeScript function. Any null result falls back to the parent.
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

  /**
   * Tries sources in order and returns the first one found: an explicit this parameter, then the
   * this type of a contextual function type, then, under noImplicitThis, the enclosing assignment
   * or object literal. Returns null when none applies.
   */
  @Nullable
  public JSType computeThisType(@NotNull TypeScriptFunction function) {
    JSType explicitThisType = function.getExplicitThisType();
    if (explicitThisType != null) {
      return explicitThisType;
    }
    if (function instanceof JSExpression) {
      JSType contextualType = JSDialectSpecificHandlersFactory.findExpectedType(((JSExpression)function), JSExpectedTypeKind.CONTEXTUAL);
      if (contextualType instanceof JSFunctionTypeImpl) {
        JSType thisType = ((JSFunctionTypeImpl)contextualType).getThisType();
        if (thisType != null) {
          return thisType;
        }
      }
    }
    TypeScriptConfig config = TypeScriptConfigUtil.getConfigForPsiFile(function.getContainingFile());
    if (config != null && config.noImplicitThis()) {
      // Only the function's direct context is checked, so the function must sit right inside the
      // assignment or the object literal.
      PsiElement context = function.getContext();
      JSAssignmentExpression parentAssignment = ObjectUtils.tryCast(context, JSAssignmentExpression.class);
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
    if (definitionExpression == null) {
      return null;
    }
    JSExpression expression = definitionExpression.getExpression();
    JSReferenceExpression rExpr = ObjectUtils.tryCast(expression, JSReferenceExpression.class);
    JSIndexedPropertyAccessExpression indOne = ObjectUtils.tryCast(expression, JSIndexedPropertyAccessExpression.class);
    JSExpression qualifier = rExpr != null ? rExpr.getQualifier() : indOne != null ? indOne.getQualifier() : null;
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
    JSTypeUtils.processExpandedType((JSType type) -> {
      JSType thisType = doExtractThisType(type);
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
    final JSGenericTypeImpl genericType = ObjectUtils.tryCast(type, JSGenericTypeImpl.class);
    if (genericType == null) {
      return null;
    }
    final JSNamedType namedType = ObjectUtils.tryCast(genericType.getType(), JSNamedType.class);
    if (namedType != null && THIS_TYPE_NAME.equals(namedType.getQualifiedName().getQualifiedName())) {
      List<JSType> arguments = genericType.getArguments();
      if (arguments.size() != 1) return null;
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
    if (jsClass == null || jsClass.isInterface() || isPrototypeOrNewExpression()) {
      super.processSuperQualifierExpression(rawqualifier, jsClass);
      return;
    }

    final JSReferenceList extendsList = jsClass.getExtendsList();
    if (extendsList == null) return;

    final JSReferenceExpression processedExpression = myContext.getProcessedExpression();

    JSReferenceListMember[] extendsListMembers = extendsList.getMembers();
    // Zero or several extends entries skip the generic path and end in the parent.
    final JSReferenceListMember referenceListMember = extendsListMembers.length == 1 ?
                                                ArrayUtil.getFirstElement(extendsListMembers) : null;
    if (referenceListMember != null) {
      Collection<JSClass> baseClasses = referenceListMember.getClasses();
      if (baseClasses.isEmpty()) {
        super.processSuperQualifierExpression(rawqualifier, jsClass);
        return;
      }

      JSTypeDeclaration[] typeArguments = referenceListMember.getTypeArguments();

      // Without type arguments the parent handles super as usual.
      if (typeArguments.length > 0) {
        final List<JSType> genericParameters = JSClassUtils.buildTypeArguments(referenceListMember);

        for (JSClass baseClass : baseClasses) {
          final JSType baseClassStaticType = baseClass.getStaticJSType();

          final PsiElement source = getSourceForTypeContext(baseClass, processedExpression);

          addType(new JSGenericTypeImpl(baseClassStaticType.getSource(), baseClassStaticType, genericParameters), source);
        }
        return;
      }
    }
    super.processSuperQualifierExpression(rawqualifier, jsClass);
  }

  @Override
  protected JSType substituteThisType(JSType type, JSFieldVariable jsVariable) {
    if (!JSTypeUtils.hasThisGenericType(type)) return type;
    final JSClass context = JSResolveUtil.getClassOfContext(jsVariable);
    JSTypeSource source = type.getSource();
    if (context == null) return type;
    final String name = context.getQualifiedName();
    final JSType parentType = name == null ? null : JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE);
    if (parentType == null) return type;
    // The transformer visits the expanded hierarchy, and only generic this types are replaced; all
    // other nodes pass through as they are.
    return type.transformTypeHierarchy(new JSRecursiveExpandTransformer() {
      @NotNull
      @Override
      protected JSType processExpanded(@NotNull final JSType jsType) {
        if (jsType instanceof TypeScriptGenericThisTypeImpl) {
          final JSTypeSource currentSource = jsType.getSource();
          if (currentSource.getSourceElement() != context) {
            return new TypeScriptGenericThisTypeImpl(JSTypeSourceFactory.copyTypeSource(currentSource, context), parentType);
          }
        }
        return jsType;
      }
    });
  }
}
