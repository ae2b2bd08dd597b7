/*
 * Infers TypeScript expression types on top of the ES6 evaluator and reports each inferred type to
 * the shared type processor through addType. It reshapes the left operand of the ||, ?? and &&
 * operators before combining it with the right operand. It turns TypeScript declarations into
 * types: property and call signatures, modules, import-equals statements and export assignments.
 * It also types this, super, casts, non-null assertions, indexed access and array literals. Many
 * overrides first check that the element is TypeScript and otherwise fall back to the parent
 * behaviour. The methods share state through the inherited myContext, which holds the processed
 * reference expression, the pending element to apply and the target file.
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
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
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

public class TypeScriptTypeEvaluator extends ES6TypeEvaluator {
  /**
   * Qualified name of the generic whose single type argument doExtractThisType returns as the this
   * type of an object literal's methods.
   */
  private static final String THIS_TYPE_NAME = "ThisType";

  /**
   * Builds the evaluator from a context and processor only, without an evaluation helper; the
   * other constructor also passes the helper to the parent.
   */
  @SuppressWarnings("unused")
  @Deprecated
  public TypeScriptTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor) {
    super(context, processor);
  }

  public TypeScriptTypeEvaluator(@NotNull JSEvaluateContext context, @NotNull JSTypeProcessor processor, @NotNull JSTypeEvaluationHelper helper) {
    super(context, processor, helper);
  }

  /**
   * Returns the falsy values a primitive type can hold, as a literal type. A type JSTypeCastUtil
   * already counts as falsy is returned unchanged. A general string becomes the "" literal, number
   * becomes 0, bigint becomes 0n and boolean becomes false. A literal that is not falsy, such as
   * the string literal "a", and every other kind of type give null, meaning that part contributes
   * nothing.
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
      return new JSNumberLiteralTypeImpl(0.0, false, source, "0");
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
   * Computes what the left operand of a && b can pass through, namely only its falsy values. For
   * example, string | boolean | SomeInterface becomes "" | false, because the interface part
   * yields null from toFalsy and is dropped.
   */
  @Nullable
  private static JSType toFalsyTypeAfterAndOperator(@Nullable JSType type, JSTypeSource source) {
    // The unexpanded type is kept because an any operand is returned as it was written, not in its
    // expanded form.
    final JSType initialType = type;
    type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);
   if (JSTypeUtils.isAnyType(type)) {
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
      // When no union part can be falsy, null is returned, and evaluateAndOrOrType then adds no
      // type for the left side.
      return allFalsy.isEmpty() ? null : JSCompositeTypeFactory.createUnionType(source, allFalsy);
    }
    return toFalsy(type, source);
  }

  @Override
  protected void evaluatePlusType(@NotNull JSBinaryExpression binaryExpression,
                                  @Nullable JSType lProcType,
                                  @Nullable JSType rProcType) {
    // Both operand types go through removeNullableComponents before the parent works out the
    // result of +, so their nullable parts are left out of that evaluation.
    super.evaluatePlusType(binaryExpression, JSTypeUtils.removeNullableComponents(lProcType), JSTypeUtils.removeNullableComponents(rProcType));
  }

  @Override
  protected void evaluateAndOrOrType(@NotNull JSExpression rawqualifier,
                                     @NotNull IElementType sign,
                                     @Nullable JSType lProcType,
                                     @Nullable JSType rProcType) {
    // The strictNullChecks setting is only read from the TypeScript config when the expression is
    // TypeScript; plain JavaScript always counts as non-strict here.
    boolean isTypeScript = DialectDetector.isTypeScript(rawqualifier);
    boolean strictNullChecks = isTypeScript && TypeScriptConfigUtil.strictNullChecks(rawqualifier);
    // The original reference is kept so that the ?? branch can tell, by identity, whether
    // removeNullableComponents returned a different type object.
    JSType originalLProc = lProcType;
    // Each operator first reshapes the left type: || keeps the truthy part, ?? drops the nullable
    // parts and && keeps only the falsy part.
    if (sign == JSTokenTypes.OROR) {
      lProcType = JSTypeUtils.removeFalsyComponents(lProcType);
    }
    else if (sign == JSTokenTypes.QUEST_QUEST) {
      lProcType = JSTypeUtils.removeNullableComponents(lProcType);
    }
    else if (sign == JSTokenTypes.ANDAND) {
      lProcType = toFalsyTypeAfterAndOperator(lProcType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
    }

    // For TypeScript a || b with both sides known, a single best-choice type of the two is added
    // instead of both, and evaluation ends here.
    if (isTypeScript && lProcType != null && rProcType != null && sign == JSTokenTypes.OROR) {
      JSType common = TypeScriptTypeRelations.getBestChoiceType(lProcType, rProcType, rawqualifier);
      addType(common, rawqualifier);
      return;
    }

    // The ?? operator is fully handled inside this block and never reaches the generic adding
    // below. Without strictNullChecks, a best-choice type of the stripped left side and the right
    // side is added.
    if (sign == JSTokenTypes.QUEST_QUEST) {
      if (!strictNullChecks) {
        addType(TypeScriptTypeRelations.getBestChoiceType(lProcType, rProcType, rawqualifier), rawqualifier);
      }
      else {
        // With strictNullChecks the result is the left side without null and undefined, or, when
        // the left side had null or undefined to remove, the right side's type. When removing them
        // left never, as for a left side typed only null, only the right side's type is used.
        if (!(lProcType instanceof TypeScriptNeverJSTypeImpl)) {
          addType(lProcType, rawqualifier);
        }
        // This is a reference comparison: the right side's type is added only when the left type
        // object was replaced while removing null and undefined.
        if (lProcType != originalLProc) {
          addType(rProcType, rawqualifier);
        }
      }
      return;
    }

    // The left type is dropped only for TypeScript && without strictNullChecks, so there a && b is
    // typed as just b. In every other case reaching this line the left type is added, followed by
    // the right.
    if (lProcType != null && (sign == JSTokenTypes.OROR || !isTypeScript || strictNullChecks)) {
      addType(lProcType, rawqualifier);
    }

    if (rProcType != null) {
      addType(rProcType, rawqualifier);
    }

    if (lProcType == null && rProcType == null) {
      // If neither side yielded a type, the expression is marked unknown on the processor instead
      // of being left with no result.
      myTypeProcessor.setUnknownElement(rawqualifier);
    }
  }

  /**
   * Returns true when the TypeScript-specific declaration was fully handled here, so that the
   * parent's handling is skipped; any other element goes to the parent.
   */
  @Override
  protected boolean addTypeFromDialectSpecificElements(PsiElement resolveResult) {
    if (resolveResult instanceof TypeScriptPropertySignature) {
      final TypeScriptPropertySignature propertySignature = (TypeScriptPropertySignature)resolveResult;
      final JSTypeDeclaration propertyType = propertySignature.getTypeDeclaration();

      // A property signature declared with a function type is processed as a function. Any other
      // declared type is added, and an optional property gets undefined added, so x?: number
      // yields number | undefined.
      if (propertyType instanceof JSFunction) {
        processFunction(((JSFunction)propertyType));
      }
      else if (propertyType != null) {
        JSType jsType = propertySignature.getJSType();
        if (propertySignature.isOptional() && jsType != null) {
          jsType = TypeScriptTypeGuard.wrapWithUndefined(jsType, jsType.getSource());
        }
        addType(jsType, resolveResult);
      }
      // True is returned even when the signature has no type declaration, so the parent never
      // processes property signatures.
      return true;
    }

    if (resolveResult instanceof TypeScriptModule) {
      addTypeFromModule((TypeScriptModule)resolveResult);
      return true;
    }

    if (resolveResult instanceof TypeScriptImportStatement) {
      addTypeFromImportStatement(((TypeScriptImportStatement)resolveResult));
      return true;
    }

    if (resolveResult instanceof TypeScriptIndexSignature) {
      // An index signature adds its member type only while a reference expression is being
      // processed. Without one it falls through to the parent at the end of the method, unlike the
      // other branches.
      final JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression != null) {
        JSType type = ((TypeScriptIndexSignature)resolveResult).getMemberType();
        addType(type, resolveResult);
        return true;
      }
    }
    else if (resolveResult instanceof TypeScriptCallSignature) {
      // A construct signature (hasNew) matches only when the pending element is an instance
      // application with a new expression. A plain call signature needs a pending call element.
      // When they match, the return type is added with the top apply element set aside. A mismatch
      // still returns true, adding nothing.
      JSApplyContextElement peek = myContext.peekJSElementToApply();
      TypeScriptCallSignature callSignature = (TypeScriptCallSignature)resolveResult;
      if (callSignature.hasNew() ? peek instanceof JSApplyInstanceContextElement && (((JSApplyInstanceContextElement)peek).getNewExpression() != null)
                                 : peek instanceof JSApplyCallElement) {
        myContext.processWithoutTopJSElementToApply(() -> addType(callSignature.getReturnType(), resolveResult, true));
      }
      return true;
    }
    else if (resolveResult instanceof TypeScriptGlobalModuleExportDeclaration) {
      // Each module listed by a global module export declaration is typed as if it had been
      // resolved from an external module reference.
      for (PsiElement element : ((TypeScriptGlobalModuleExportDeclaration)resolveResult).getModules()) {
        addTypeFromExternalModuleReferenceResolveResult(element);
      }
      return true;
    }

    return super.addTypeFromDialectSpecificElements(resolveResult);
  }

  private void addTypeFromModule(TypeScriptModule resolveResult) {
    // A shorthand ambient module, which has no body, is typed as any. Other modules get the static
    // named type built by addTypeFromLocalModule.
    if (resolveResult.isShorthandAmbientModule()) {
      addType(JSAnyType.get(resolveResult, true), resolveResult);
    }
    else {
      addTypeFromLocalModule(resolveResult);
    }
  }

  /**
   * Adds the static type named after the module, with the source taken from the module's context
   * element; a module with a null or empty name adds nothing.
   */
  private void addTypeFromLocalModule(@NotNull TypeScriptModule resolveResult) {
    String name = resolveResult.getName();

    if (!StringUtil.isEmpty(name)) {
      final JSTypeSource source = JSTypeSourceFactory.createTypeSource(resolveResult.getContext(), true);
      JSType jsType = JSNamedTypeFactory.createType(name, source, JSContext.STATIC);
      addType(jsType, resolveResult);
    }
  }

  /**
   * An internal reference, as in import x = A.B, adds the types of all its resolve targets.
   * Otherwise an external reference, as in import x = require("m"), types each module candidate.
   * The internal reference is checked first, so it wins if both exist.
   */
  private void addTypeFromImportStatement(TypeScriptImportStatement importStatement) {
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
   * An empty collection adds nothing, and a single element is resolved normally. With several
   * elements, a processed expression is required, and only the first TypeScript module
   * contributes, as its static named type. Every non-module element is resolved too, so [moduleA,
   * classA, moduleB] yields the moduleA type plus the classA type.
   */
  private void addTypeFromInternalModules(Collection<PsiElement> elements) {
    if (elements.isEmpty()) return;

    if (elements.size() == 1) {
      PsiElement item = ContainerUtil.getFirstItem(elements);
      assert item != null;
      addTypeFromResolveResult(item);
    }
    else {
      final JSReferenceExpression expression = myContext.getProcessedExpression();
      if (expression == null) return;

      final List<TypeScriptModule> modules =
        elements.stream().filter(TypeScriptModule.class::isInstance).map(TypeScriptModule.class::cast).collect(Collectors.toList());

      if (!modules.isEmpty()) {
        TypeScriptModule module = ContainerUtil.getFirstItem(modules);
        assert module != null;
        addTypeFromLocalModule(module);
      }

      for (PsiElement element : elements) {
        if (!(element instanceof TypeScriptModule)) {
          addTypeFromResolveResult(element);
        }
      }
    }
  }

  @Override
  protected void addTypeFromVariableResolveResult(@NotNull JSFieldVariable jsVariable) {
    // The parent's variable typing runs first. Then, if AST access is allowed, a call initializer
    // is checked for a require-style call, which may add further types.
    super.addTypeFromVariableResolveResult(jsVariable);

    if (jsVariable instanceof JSVariable && isAstAccessAllowed(jsVariable)) {
      processRequireCallInitializer(((JSVariable)jsVariable));
    }
  }

  @Override
  protected void processThisQualifierExpression(@NotNull JSThisExpression rawqualifier, @NotNull JSClass jsClass,
                                                @NotNull JSContext staticOrInstance) {
    // Inside an instance member of a named generic class, this is typed as the generic-this class
    // type applied to the class's own type parameters; for example, in class Box<T>, this becomes
    // Box<T>. Static context, a class without type parameters or an unnamed class goes to the
    // parent.
    String name = jsClass.getQualifiedName();
    if (name != null) {
      TypeScriptTypeParameter[] parametersForOwner = TypeScriptPsiUtil.getTypeParametersForOwner(jsClass);
      if (parametersForOwner.length > 0 && staticOrInstance == JSContext.INSTANCE) {
        JSTypeSource source = JSTypeSourceFactory.createTypeSource(rawqualifier, true);
        JSTypeSource classNameSource = JSTypeSourceFactory.createTypeSource(jsClass, true);
        List<JSType> types = TypeScriptGenericTypesEvaluator.buildGenericParameters(parametersForOwner);
        JSType thisType = createTypeForThisExpression(JSContext.INSTANCE, jsClass, classNameSource);

        addType(new JSGenericTypeImpl(source, thisType, types), jsClass);

        return;
      }
    }
    super.processThisQualifierExpression(rawqualifier, jsClass, staticOrInstance);
  }

  @NotNull
  @Override
  protected JSType createTypeForThisExpression(@NotNull JSContext staticOrInstance, @NotNull JSClass jsClass, @NotNull JSTypeSource typeSource) {
    // For TypeScript classes the named type is wrapped in TypeScriptGenericThisTypeImpl, which
    // substituteThisType later finds and rebinds to a subclass. A class without a qualified name
    // logs an error and yields any.
    if (!DialectDetector.isTypeScript(jsClass)) {
      return super.createTypeForThisExpression(staticOrInstance, jsClass, typeSource);
    }
    String name = jsClass.getQualifiedName();
    if (name == null) {
      Logger.getInstance(TypeScriptTypeEvaluator.class).error(new IllegalArgumentException("name can't be null"));
      return JSAnyType.get(typeSource);
    }
    return new TypeScriptGenericThisTypeImpl(typeSource, JSNamedTypeFactory.createType(name, typeSource, staticOrInstance));
  }

  /**
   * Only an initializer of the form x = f(...), whose callee is a reference expression, is passed
   * to processRequireMethodCall, along with a flag telling whether the variable is TypeScript.
   */
  private void processRequireCallInitializer(@NotNull JSVariable jsVariable) {
    final JSExpression initializer = jsVariable.getInitializerOrStub();

    if (initializer instanceof JSCallExpression) {
      JSCallExpression callExpression = ((JSCallExpression)initializer);
      JSExpression methodExpression = callExpression.getMethodExpression();
      if (methodExpression instanceof JSReferenceExpression) {
        processRequireMethodCall(((JSCallExpression)initializer), (JSReferenceExpression)methodExpression, DialectDetector.isTypeScript(jsVariable));
      }
    }
  }

  @Override
  public void addTypeFromExternalModuleReferenceResolveResult(@NotNull PsiElement moduleCandidate, boolean fromRequire) {
    // An export = assignment in the module candidate decides the module's type by itself, so the
    // parent's handling is skipped when one is found.
    TypeScriptExportAssignment exportAssignment = TypeScriptPsiUtil.findExportAssignment(moduleCandidate);
    if (exportAssignment != null) {
      evaluateExportAssignment(exportAssignment);
      return;
    }

    super.addTypeFromExternalModuleReferenceResolveResult(moduleCandidate, fromRequire);
  }

  @Override
  protected void evaluateExportAssignment(@NotNull JSExportAssignment assignment) {
    if (assignment instanceof TypeScriptExportAssignment) {
      // The referenced name is resolved locally with merged results, and every result is added.
      final String reference = ((TypeScriptExportAssignment)assignment).getInitializerReference();

      if (reference != null) {
        final List<PsiElement> elements = JSStubBasedPsiTreeUtil.resolveLocallyWithMergedResults(reference, assignment);
        for (PsiElement element : elements) {
          addTypeFromResolveResult(element);
        }
        
        // assume local names have priority over global ones
        if (!elements.isEmpty()) {
          return;
        }
      }
    }

    // Reached for a non-TypeScript assignment, a missing initializer reference, or a name with no
    // local results.
    super.evaluateExportAssignment(assignment);
  }

  @Override
  protected boolean evaluateDialectSpecificTypes(JSExpression rawQualifier) {
    // The const form of a cast, x as const, is typed from the inner expression in its context
    // rather than from a declared type. Other casts add their declared type. A cast with no type
    // node falls through to the parent.
    if (rawQualifier instanceof TypeScriptCastExpression) {
      TypeScriptType typeScriptType = ((TypeScriptCastExpression)rawQualifier).getType();
      if (((TypeScriptCastExpression)rawQualifier).isConstCast()) {
        addType(getExpressionTypeInContext(((TypeScriptCastExpression)rawQualifier).getExpression()), rawQualifier);
        return true;
      }
      if (typeScriptType != null) {
        JSType type = typeScriptType.getJSType();
        addType(type, rawQualifier);
        return true;
      }
    }
    else if (rawQualifier instanceof TypeScriptNotNullExpression) {
      // A non-null assertion expands the operand's type and strips its nullable parts, so string |
      // null becomes string. True is returned even when the operand has no type.
      JSExpression expression = ((TypeScriptNotNullExpression)rawQualifier).getExpression();
      JSType type = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(getExpressionTypeInContext(expression));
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
    // A TypeScript class adds its static type, with the source element chosen by
    // getSourceForTypeContext.
    JSReferenceExpression processedExpression = myContext.getProcessedExpression();
    PsiElement source = getSourceForTypeContext(resolveResult, processedExpression);
    addType(resolveResult.getStaticJSType(), source);
  }

  private PsiElement getSourceForTypeContext(PsiElement resolveResult, JSReferenceExpression processedExpression) {
    // Uses the processed reference expression as the type source when there is one and the
    // resolved element lives in the file being evaluated; in every other case the resolved element
    // itself is used.
    return processedExpression != null && resolveResult.getContainingFile().isEquivalentTo(myContext.targetFile) ? processedExpression : resolveResult;
  }

  @Override
  protected void addTypeFromResolvedImport(PsiElement referencedElement) {
    // An imported module is typed like a local module. A default export whose element is an
    // interface is resolved as that interface. Every other import goes to the parent.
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
    // Handles a known type that is not an array type and is either not a union or a strict
    // TypeScript union; everything else goes to the parent. Outside indexed access, such as
    // iteration, the expanded composite candidates are used, or a deferred iterable component type
    // when there are none.
    if (!(type instanceof JSArrayType) && type != null && (!(type instanceof JSUnionType) || JSTypeCastUtil.isStrictTypeScriptUnionType((JSUnionType)type))){
      if (!(rawqualifier instanceof JSIndexedPropertyAccessExpression)) {
        List<JSType> candidates = getComponentTypeWithExpandingComposite(rawqualifier, type);

        if (!candidates.isEmpty()) {
          return candidates;
        }

        return Collections.singletonList(new JSIterableComponentTypeImpl(type, type.getSource()));
      }
      else {
        JSRecordType recordType = type.asRecordType();
        // A record type with no members at all gives no keys or indexers to look in, so the parent
        // handles it.
        if (!recordType.hasMembers()) return super.getComponentTypeFromProcessor(rawqualifier, type);
        final JSExpression indexExpression = ((JSIndexedPropertyAccessExpression)rawqualifier).getIndexExpression();
        String propertyName = null;
        if (indexExpression instanceof JSLiteralExpression) {
          final String value = ((JSLiteralExpression)indexExpression).getStringValue();
          if (value != null) propertyName = value;
        }
        // A symbol reference replaces any literal key and is looked up by its bracketed text;
        // obj[Symbol.iterator] is searched as the member "[Symbol.iterator]".
        if (JSPsiImplUtils.isSymbolRef(indexExpression)) {
          propertyName = "[" + indexExpression.getText() + "]";
        }

        // A named member wins over indexers, so obj["a"] on {a: number} yields number.
        if (propertyName != null) {
          final JSRecordType.PropertySignature member = recordType.findPropertySignature(propertyName);
          if (member != null) {
            return Collections.singletonList(member.getJSType());
          }
        }

        List<JSRecordType.IndexSignature> indexSignatures = new ArrayList<>();
        // The string indexer is tried before the numeric one. The first indexer whose parameter
        // type accepts the index expression's type supplies the member type; a string key into
        // {[k: string]: boolean} yields boolean.
        ContainerUtil.addIfNotNull(indexSignatures, recordType.findIndexer(JSRecordType.IndexSignatureKind.STRING));
        ContainerUtil.addIfNotNull(indexSignatures, recordType.findIndexer(JSRecordType.IndexSignatureKind.NUMERIC));

        if (!indexSignatures.isEmpty()) {
          JSType expressionTypeType = indexExpression != null ? getExpressionTypeInContext(indexExpression) : null;
          ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(indexExpression);

          for (JSRecordType.IndexSignature signature : indexSignatures) {
            if (JSResolveUtil.isAssignableJSType(signature.getMemberParameterType(), expressionTypeType, processingContext)) {
              return Collections.singletonList(signature.getMemberType());
            }
          }
        }

        // No member and no matching indexer falls back to any.
        return Collections.singletonList(JSAnyType.get(rawqualifier, false));
      }
    }

    return super.getComponentTypeFromProcessor(rawqualifier, type);
  }

  @Override
  protected void addTypeFromLiteralExpression(@NotNull JSExpression rawqualifier) {
    if (DialectDetector.isTypeScript(rawqualifier) && rawqualifier instanceof JSXmlLiteralExpression) {
      addType(JSAnyType.get(rawqualifier, true), rawqualifier);
      return;
    }
    super.addTypeFromLiteralExpression(rawqualifier);
  }

  @Override
  @Nullable
  protected JSType getIndexedPropertyAccessType(@NotNull JSIndexedPropertyAccessExpression rawqualifier) {
    // In TypeScript, when the qualifier and index types are both known and the index is not a
    // symbol, a numeric index first tries the array component type. Only a single, source-strict
    // result is returned directly, so string[] indexed by a number gives string. Otherwise a
    // deferred indexed access type T[K] is built.
    if (!DialectDetector.isTypeScript(rawqualifier)) return super.getIndexedPropertyAccessType(rawqualifier);

    final JSExpression qualifier = rawqualifier.getQualifier();
    final JSType qualifierTypeType = getExpressionTypeInContext(qualifier);
    final JSExpression indexExpression = rawqualifier.getIndexExpression();
    final JSType indexExpressionType = getExpressionTypeInContext(indexExpression);

    if (qualifierTypeType != null && indexExpressionType != null && !JSPsiImplUtils.isSymbolRef(indexExpression)) {
      if (indexExpressionType instanceof JSNumberType) {
        List<JSType> results = getComponentTypeFromArrayExpression(rawqualifier, rawqualifier.getQualifier());
        if (results.size() == 1) {
          JSType type = results.get(0);
          if (type.isSourceStrict()) {
            return type;
          }
        }
      }
      return new TypeScriptIndexedAccessJSTypeImpl(qualifierTypeType, indexExpressionType, JSTypeSourceFactory.createTypeSource(rawqualifier, true));
    }

    return super.getIndexedPropertyAccessType(rawqualifier);
  }

  @NotNull
  @Override
  protected ResolveResult[] getResolveResultsFromQualifier(@NotNull JSReferenceExpression qualifier) {
    // Modules are filtered only when at least one resolve result is a module and there is more
    // than one result.
    ResolveResult[] resolveResult = super.getResolveResultsFromQualifier(qualifier);
    boolean hasModules = false;
    for (ResolveResult result : resolveResult) {
      if (result.getElement() instanceof TypeScriptModule) {
        hasModules = true;
        break;
      }
    }
    if (hasModules && resolveResult.length > 1) {
      // modules should not override each other. They may have the similar ambient declarations in them + in local declarations
      // no strict clarification. Building such result which contains the first non-augmentation module per qualified name + rest non module results.
      List<ResolveResult> newResults = new ArrayList<>(resolveResult.length);
      Set<String> visitedQualifiers = new HashSet<>();
      for (ResolveResult result : resolveResult) {
        PsiElement element = result.getElement();
        if (!(element instanceof TypeScriptModule)) {
          newResults.add(result);
        } else {
          TypeScriptModule module = (TypeScriptModule)element;
          // Augmentation modules are always dropped here. Only the first module per qualified name
          // is kept, and non-module results are kept in their original order.
          if (!module.isAugmentation() && visitedQualifiers.add(module.getQualifiedName())) {
            newResults.add(result);
          }
        }
      }
      // The original array is returned when nothing was dropped, so callers get the same instance
      // back.
      return newResults.size() == resolveResult.length ? resolveResult : newResults.toArray(ResolveResult.EMPTY_ARRAY);
    }
    return resolveResult;
  }

  @NotNull
  @Override
  protected JSType getArrayTypeFromExpressions(@NotNull JSArrayLiteralExpression rawQualifier, @NotNull
    Stream<JSExpression> expressions)
  {
    DialectOptionHolder holder = DialectDetector.dialectOfElement(rawQualifier);
    // A single counter starting at 5 is shared by every element's evaluation in JavaScript; in
    // TypeScript null is passed, so no such counter is used.
    final AtomicInteger typesToEvaluateLimit = holder != null && holder.isJavaScript() ? new AtomicInteger(5) : null;
    List<JSType> types = expressions.map(expression -> getTypeOrSpread(expression, getExpressionTypeForArrayLiteral(rawQualifier, expression, typesToEvaluateLimit)))
        .collect(Collectors.toList());
    // The element types, with spreads handled by getTypeOrSpread, first form a tuple type.
    JSType type = JSCompositeTypeFactory.createTupleType(JSTypeSourceFactory.createTypeSource(rawQualifier, true), types, false, -1, false);
    // A literal used as a destructuring target, or evaluated for contextual overload matching,
    // keeps the exact tuple; otherwise the tuple is wrapped in a widening type, so [1, "a"] is
    // widened rather than kept as literal types.
    if (JSDestructuringUtil.arrayLiteralCorrespondsToDestructuringArray(rawQualifier)) {
      return type;
    }
    if (isContextualOverloadEvaluation()) {
      return type;
    }
    final JSType type1 = JSWidenType.createWidening(type, rawQualifier);
    return type1 != null ? type1 : null;
  }

  @NotNull
  @Override
  protected JSType getExpressionTypeForArrayLiteral(@Nullable JSExpression arrayLiteralExpression, @Nullable JSExpression expression, @Nullable AtomicInteger typesToEvaluateLimit) {
    // When the parent finds no element type, the null type is used instead, so each element still
    // yields a type for the tuple.
    JSType expressionType = super.getExpressionTypeForArrayLiteral(arrayLiteralExpression, expression, typesToEvaluateLimit);
    if (expressionType == null) {
      expressionType = createNullType(arrayLiteralExpression);
    }
    return expressionType != null ? expressionType : null;
  }

  @Override
  protected JSType getWidenedPropertyType(@NotNull final JSProperty contextualOwner) {
    final JSType exprType = contextualOwner.getJSType();
    // During contextual overload evaluation the property type is returned unwidened, as array
    // literals are at the contextual-overload check above.
    if (exprType != null && !isContextualOverloadEvaluation()) {
      // only evaluable and literal types get widened
      if (exprType instanceof JSEvaluableType || JSTypeUtils.isLiteralOrCompositeWithLiteralType(exprType)) {
        return JSWidenType.createWidening(exprType, contextualOwner);
      }
    }
    return exprType;
  }

  @Override
  protected boolean addTypeFromAmdModuleReference(@NotNull JSParameter parameter) {
    // AMD module parameter typing is turned off for TypeScript parameters: false is returned
    // without asking the parent.
    return !DialectDetector.isTypeScript(parameter) && super.addTypeFromAmdModuleReference(parameter);
  }

  @Override
  protected void processThisQualifierInExecutionScope(@NotNull JSThisExpression thisQualifier, PsiElement thisScope) {
    // Applies only when the this scope is a TypeScript function. For a function expression, the
    // context element found for the this expression is used instead of the scope itself. If no
    // this type results, the parent handles it.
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
   * Tries sources in order: an explicit this parameter, then the this type of a contextual
   * function type for function expressions. Only when the tsconfig sets noImplicitThis is the
   * enclosing assignment or object literal consulted. Returns null when none applies.
   */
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
      JSAssignmentExpression parentAssignment = ObjectUtils.tryCast(context, JSAssignmentExpression.class);
      if (parentAssignment != null) return computeThisTypeFromAssignment(parentAssignment);

      JSObjectLiteralExpression parentLiteral = ObjectUtils.tryCast(context, JSObjectLiteralExpression.class);
      if (parentLiteral != null) return computeThisTypeFromLiteral(parentLiteral);
    }

    return null;
  }

  @Nullable
  private JSType computeThisTypeFromAssignment(@NotNull JSAssignmentExpression assignment) {
    // For obj.m = function() {} or obj["m"] = function() {}, the this type is the type of obj. An
    // unqualified target such as f = function() {} gives null.
    JSDefinitionExpression definitionExpression = assignment.getDefinitionExpression();
    if (definitionExpression == null) return null;

    JSExpression expression = definitionExpression.getExpression();
    JSReferenceExpression referenceExpression = ObjectUtils.tryCast(expression, JSReferenceExpression.class);
    JSIndexedPropertyAccessExpression indexer = ObjectUtils.tryCast(expression, JSIndexedPropertyAccessExpression.class);

    JSExpression qualifier =
      referenceExpression != null ? referenceExpression.getQualifier() :
      indexer != null ? indexer.getQualifier() :
      null;
    if (qualifier == null) return null;

    JSType type = getExpressionTypeInContext(qualifier);
    if (type == null) return null;

    return type;
  }

  @Nullable
  private JSType computeThisTypeFromLiteral(@NotNull JSObjectLiteralExpression parentLiteral) {
    // Without a contextual type, the typeof type of the literal itself is used. Otherwise a
    // ThisType argument found in the contextual type wins, and failing that the contextual type
    // itself.
    JSType contextualType = JSDialectSpecificHandlersFactory.findExpectedType(parentLiteral, getContextualExpectedTypeKind());
    if (contextualType == null) return createTypeOfLiteralType(parentLiteral);

    JSType thisType = extractThisType(contextualType);
    return thisType == null ? contextualType : thisType;
  }

  @Nullable
  private static JSType extractThisType(@Nullable JSType contextualType) {
    // Walks the expanded parts of the contextual type and stops at the first ThisType<X> part, so
    // Options & ThisType<Vm> yields Vm. If no part matches, the contextual type is returned
    // unchanged.
    Ref<JSType> thisTypeRef = Ref.create();
    //noinspection SSBasedInspection
    JSTypeUtils.processExpandedType(
      t -> {
        JSType thisType = doExtractThisType(t);
        if (thisType == null) return true;
        thisTypeRef.set(thisType);
        return false;
      },
      contextualType,
      false,
      true,
      true
    );

    return thisTypeRef.isNull() ? contextualType : thisTypeRef.get();
  }

  @Nullable
  private static JSType doExtractThisType(@Nullable JSType type) {
    // Matches only a generic whose base is the named type ThisType with exactly one type argument,
    // and returns that argument; any other type gives null.
    JSGenericTypeImpl genericType = ObjectUtils.tryCast(type, JSGenericTypeImpl.class);
    if (genericType == null) return null;

    JSNamedType namedType = ObjectUtils.tryCast(genericType.getType(), JSNamedType.class);
    if (namedType == null || !THIS_TYPE_NAME.equals(namedType.getQualifiedName().getQualifiedName())) return null;

    List<JSType> arguments = genericType.getArguments();
    if (arguments.size() != 1) return null;

    return arguments.get(0);
  }

  @NotNull
  private static JSCodeBasedType createTypeOfLiteralType(@NotNull JSObjectLiteralExpression parentLiteral) {
    // The source is strict only when the literal is TypeScript.
    return new JSTypeofTypeImpl(parentLiteral,
                                JSTypeSourceFactory.createTypeSource(parentLiteral, DialectDetector.isTypeScript(parentLiteral)));
  }

  @Override
  protected void processSuperQualifierExpression(JSSuperExpression rawqualifier, @Nullable JSClass jsClass) {
    // Handles super only in a non-interface class, outside prototype or new-expression evaluation.
    // A class with no extends list returns here without adding any type and without calling the
    // parent.
    if (jsClass != null && !jsClass.isInterface() && !isPrototypeOrNewExpression()) {
      JSReferenceList extendsList = jsClass.getExtendsList();
      if (extendsList == null) return;
      JSReferenceExpression processedExpression = myContext.getProcessedExpression();
      JSReferenceListMember[] members = extendsList.getMembers();
      // With exactly one extends entry, a resolved base class and type arguments, each base
      // class's static type is added, applied to those arguments; for example, class B extends
      // A<string> gives A<string>. With no type arguments, the code falls through to the parent.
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
    // Returns the type unchanged when it holds no generic-this types, when there is no class for
    // the variable, or when that class is unnamed.
    if (!JSTypeUtils.hasTypes(type, false, TypeScriptGenericThisTypeImpl.class)) {
      return type;
    }

    final JSClass context = JSResolveUtil.getClassOfContext(jsVariable);
    if (context == null) {
      return type;
    }

    final JSTypeSource source = type.getSource();
    final String name = context.getQualifiedName();
    final JSType parentType = name == null ? null : JSNamedTypeFactory.createType(name, source, JSContext.INSTANCE);
    if (parentType == null) {
      return type;
    }

    return type.transformTypeHierarchy(
      new JSCacheableTypeTransformer(jsType -> {
        if (jsType instanceof TypeScriptGenericThisTypeImpl) {
          JSType owner = ((TypeScriptGenericThisTypeImpl)jsType).getOwnerType();
          final JSTypeSource currentSource = jsType.getSource();
          // A generic-this type whose source element is already the context class, or whose owner
          // matches that class's instance type, is kept. Any other generic-this type is rebuilt on
          // the context class with a copied source.
          if (currentSource.getSourceElement() == context || owner != null && owner.isEquivalentTo(parentType, null)) {
            return jsType;
          }

          final JSTypeSource newSource = JSTypeSourceFactory.copyTypeSource(currentSource, context);
          return new TypeScriptGenericThisTypeImpl(newSource, parentType);
        }

        return jsType;
      })
    );
  }

  @Override
  protected JSType evaluateTypeFromInlineComment(@NotNull JSExpression rawqualifier) {
    // Types taken from inline comments are not used for TypeScript, which returns null; other
    // dialects use the parent's evaluation.
    return DialectDetector.isTypeScript(rawqualifier) ? null : super.evaluateTypeFromInlineComment(rawqualifier);
  }
}
