/*
 * Models a TypeScript indexed access type, written Owner[Key], and works out the type it stands
 * for. Substitution first expands both parts and reduces the key type to a set of literal key
 * strings. It then tries these in order: a tuple element, named property signatures (falling back
 * to class members), a computed-name property, a numeric or string index signature, and finally
 * the any type. Assignability first tries the substituted form, then rewrites a generic owner or
 * key through its constraint. The check for foreign generic parameters is computed once per
 * instance and gates all context-driven substitution.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeGuard;
import com.intellij.lang.typescript.tsconfig.TypeScriptConfigUtil;
import com.intellij.openapi.util.AtomicNotNullLazyValue;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Indexed access type {@code Owner[Parameter]}, resolved through {@link TypeScriptIndexedAccessJSTypeImpl#substituteImpl}
 * unless the owner or the parameter contains foreign generic parameters.
 */
public final class TypeScriptIndexedAccessJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSEvaluableType, JSTypeWithIncompleteSubstitution {
  @NotNull private final JSType myOwner;

  @NotNull private final JSType myParameterType;

  /**
   * Evaluated lazily at most once per instance; owner and parameter are final, so the cached
   * answer cannot go stale.
   */
  private final AtomicNotNullLazyValue<Boolean> myHasForeignParameters = AtomicNotNullLazyValue.createValue(this::hasForeignGenericParameters);

  public TypeScriptIndexedAccessJSTypeImpl(@NotNull JSType owner, @NotNull JSType parameterType, @NotNull JSTypeSource source) {
    super(source);
    myOwner = owner;
    myParameterType = parameterType;
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    JSType owner = getOwner();
    // When the helper reports the owner needs wrapping, the parentheses make the trailing brackets
    // apply to the whole owner text rather than to its last part.
    boolean shouldWrap = JSTypeUtils.isNeedWrapTypeForSerialization(owner);
    if (shouldWrap) builder.append("(");
    owner.buildTypeText(format, builder);
    if (shouldWrap) builder.append(")");

    builder.append("[");
    JSType type = getParameterType();
    type.buildTypeText(format, builder);
    builder.append("]");
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Hashes both parts, matching isEquivalentToWithSameClass, which requires both owner and
    // parameter to be equivalent.
    return Objects.hash(getOwner().resolvedHashCode(), getParameterType().resolvedHashCode());
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    TypeScriptIndexedAccessJSTypeImpl indexedAccessJSType = (TypeScriptIndexedAccessJSTypeImpl)type;
    return indexedAccessJSType.getOwner().isEquivalentTo(getOwner(), context, allowResolve) &&
           indexedAccessJSType.getParameterType().isEquivalentTo(getParameterType(), context, allowResolve);
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newOwner = JSTypeUtils.transformTypeHierarchySafe(getOwner(), childTransform);
    JSType newParameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    // Identity comparison: if the transform changed neither child, this instance is returned and
    // no new type is allocated.
    return newOwner == getOwner() && newParameterType == getParameterType() ? this : new TypeScriptIndexedAccessJSTypeImpl(newOwner, newParameterType, getSource());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @NotNull ProcessingContext processingContext) {
    // The substituted form is tried only when it differs from this, so a type that cannot be
    // reduced does not recurse into itself.
    JSType substitute = substitute();
    if (substitute != this && substitute.isDirectlyAssignableType(elementType, processingContext)) return true;

    JSType parameterType = getParameterType();

    // When both sides index with generic parameters, the keys are not compared; the result depends
    // only on whether this owner accepts the other owner.
    if (elementType instanceof TypeScriptIndexedAccessJSTypeImpl && parameterType instanceof JSGenericParameterImpl &&
        (((TypeScriptIndexedAccessJSTypeImpl)elementType).getParameterType() instanceof JSGenericParameterImpl)) {
      JSType thisOwner = getOwner();
      JSType otherOwner = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
      return thisOwner.isDirectlyAssignableType(otherOwner, processingContext);
    }

    JSType owner = getOwner();
    // A generic owner is retried through its constraint, for example T extends Foo turns T[K] into
    // Foo[K]; a failure here still falls through to the later checks.
    if (owner instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)owner).getConstraintType();
      if (constraintType != null) {
        TypeScriptIndexedAccessJSTypeImpl replacement = new TypeScriptIndexedAccessJSTypeImpl(constraintType, parameterType,
                                                                                              getSource());
        if (replacement.isDirectlyAssignableType(elementType, processingContext)) return true;
      }
    }

    // A generic key whose substituted constraint is a union is split into its members, so K
    // extends "a" | "b" tries Owner["a"] and then Owner["b"], and one success is enough.
    if (parameterType instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)parameterType).getConstraintType();
      if (constraintType != null) {
        JSType subst = constraintType.substitute();
        if (subst instanceof JSUnionType) {
          for (JSType type : ((JSUnionType)subst).getTypes()) {
            TypeScriptIndexedAccessJSTypeImpl replacement = new TypeScriptIndexedAccessJSTypeImpl(owner, type, getSource());
            if (replacement.isDirectlyAssignableType(elementType, processingContext)) return true;
          }
        }
      }
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptIndexedAccessJSTypeImpl(getOwner(), getParameterType(), source);
  }

  @Override
  @Nullable
  public JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // With foreign generic parameters present, the type is returned unchanged, because those
    // parameters cannot be resolved in this context.
    return myHasForeignParameters.getValue() ? this : substituteInternal(context);
  }

  private boolean hasForeignGenericParameters() {
    return JSTypeUtils.hasForeignGenericParameter(getOwner()) || JSTypeUtils.hasForeignGenericParameter(getParameterType());
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    // Uses a fresh substitution context, and the result is cached on this type under the
    // SUBSTITUTE_COMPLETE key.
    return getLocalCachedType(() -> substituteInternal(new JSTypeSubstitutionContextImpl()), SUBSTITUTE_COMPLETE);
  }

  @Nullable
  public JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    // A null result from nested substitution is passed straight to the caller instead of
    // continuing with a partial type.
    JSType owner = context.substituteNested(getOwner());
    if (owner == null) return null;

    JSType parameterType = getParameterType();
    JSType parameterTypeExpanded = context.substituteNested(parameterType);
    if (parameterTypeExpanded == null) return null;

    // A tuple is indexed directly only for a single key that starts with a digit: "1" selects
    // element 1, "1.5" truncates to 1, and a key such as "1x" throws, is ignored, and falls
    // through to the property lookup.
    Collection<String> parameterStrings = getParameterStrings(parameterTypeExpanded);
    if (owner instanceof JSTupleType && parameterStrings.size() == 1) {
      String next = parameterStrings.iterator().next();
      if (!StringUtil.isEmpty(next) && StringUtil.isDecimalDigit(next.charAt(0))) {
        try {
          int index = (int)Double.parseDouble(next);
          if (((JSTupleType)owner).hasTypeByIndex(index)) {
            JSType type = ((JSTupleType)owner).getTypeByIndex(index);
            if (type != null) return type;
          }
        }
        catch (NumberFormatException e) {
          // ignored
        }
      }
    }

    // Keys are de-duplicated so that a repeated key cannot add the same property type to the union
    // twice.
    Set<String> strings = new HashSet<>(parameterStrings);
    JSRecordType recordType = null;
    List<JSType> result = new SmartList<>();
    if (!strings.isEmpty()) {
      Map<String, JSRecordType.PropertySignature> allSignatures = null;
      recordType = owner.asRecordType();
      boolean isStrictNullChecks = TypeScriptConfigUtil.strictNullChecks(getSourceElement());
      for (String name : strings) {
        // The record type is asked first; the class-member map is built only on the first miss and
        // then reused for the remaining keys.
        JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature(name);
        if (propertySignature == null) {
          if (allSignatures == null) {
            allSignatures = new HashMap<>();
            collectPropertySignatures(owner, allSignatures);
          }
          propertySignature = allSignatures.get(name);
        }
        // Keys with no matching signature, or with an untyped one, are skipped, so a partial match
        // still yields the union of the types that were found.
        if (propertySignature == null) continue;
        JSType type = propertySignature.getJSType();
        if (type == null) continue;
        // Under strictNullChecks, an optional property contributes its type plus undefined.
        addType(result, type, isStrictNullChecks && propertySignature.isOptional());
      }
      if (result.size() != 0) {
        return JSCompositeTypeFactory.createUnionType(getSource(), result);
      }
    }

    // This uses the unexpanded parameter type, and it runs only when no literal key produced a
    // property type.
    JSType type = TypeScriptLiteralKeyUtil.getTypeFromComputedNameProperty(owner, parameterType);
    if (type != null) {
      return type;
    }

    ProcessingContext processingContext = JSTypeComparingContextService.getProcessingContextWithCache(getSourceElement());
    JSRecordType.IndexSignatureKind expectedIndexer = JSRecordType.IndexSignatureKind.UNKNOWN;
    // The numeric check runs first, so a number-assignable key or a for-in string key selects the
    // numeric indexer. A key assignable to string, or a union whose members are each string or
    // number (for example "a" | 1), selects the string indexer.
    if (isAssignableToCommonType(parameterType, "number", processingContext) ||
        parameterType instanceof JSForInStringType) {
      expectedIndexer = JSRecordType.IndexSignatureKind.NUMERIC;
    }
    else if (isAssignableToCommonType(parameterType, "string", processingContext) ||
             (parameterType instanceof JSUnionType &&
              ((JSUnionType)parameterType).getTypes().stream().allMatch(
                t -> isAssignableToCommonType(t, "string", processingContext) || isAssignableToCommonType(t, "number", processingContext)))) {
      expectedIndexer = JSRecordType.IndexSignatureKind.STRING;
    }
    if (expectedIndexer != JSRecordType.IndexSignatureKind.UNKNOWN) {
      // The record type is computed here only when the key set was empty and the earlier lookup
      // block was skipped.
      if (recordType == null) recordType = owner.asRecordType();
      JSRecordType.IndexSignature indexer = recordType.findIndexer(expectedIndexer);
      if (indexer != null) return indexer.getMemberType();
    }

    // If nothing resolves, the result is any rather than null, so callers always get a type unless
    // nested substitution failed.
    return JSAnyType.get(getSource());
  }

  private static void addType(@NotNull List<JSType> result, @NotNull JSType type, boolean addUndefined) {
    // The undefined wrapper keeps the source of the original property type.
    result.add(addUndefined ? TypeScriptTypeGuard.wrapWithUndefined(type, type.getSource()) : type);
  }

  private static void collectPropertySignatures(@Nullable JSType ownerType, @NotNull final Map<String, JSRecordType.PropertySignature> signatures) {
    // Resolvable owners contribute members of their resolved class declarations, and intersection
    // members are walked recursively; on duplicate names the later put wins.
    if (ownerType instanceof JSResolvableType) {
      JSResolvedTypeInfo resolvedTypeInfo = ((JSResolvableType)ownerType).resolveType();
      collectClassSignatures(resolvedTypeInfo, signatures);
    }
    if (ownerType instanceof JSIntersectionType) {
      for (JSType type : ((JSIntersectionType)ownerType).getTypes()) {
        collectPropertySignatures(type, signatures);
      }
    }
  }

  private static void collectClassSignatures(@Nullable JSResolvedTypeInfo resolvedTypeInfo, @NotNull Map<String, JSRecordType.PropertySignature> signatures) {
    // An owner that does not resolve contributes no signatures.
    if (resolvedTypeInfo == null) return;
    for (JSClass jsClass : resolvedTypeInfo.getDeclarationsOfType(JSClass.class)) {
      for (Object member : jsClass.getMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          signatures.put(((JSRecordType.PropertySignature)member).getMemberName(), (JSRecordType.PropertySignature)member);
        }
      }
    }
  }

  private boolean isAssignableToCommonType(@NotNull JSType parameterType, @NotNull String typeName, @NotNull ProcessingContext context) {
    // If the special type named by typeName cannot be created, the key counts as not assignable.
    final JSType commonType = JSSpecialNamedTypeImpl.getSpecialType(typeName, getSource(), JSTypeContext.INSTANCE, false);
    return commonType != null && commonType.isDirectlyAssignableType(parameterType, context);
  }

  @Nullable
  private static String getEnumConstFieldValue(TypeScriptEnumField field) {
    // A string constant is preferred; a numeric constant is rendered through getAsString; a member
    // with neither yields null.
    EnumConstantValue value = field.getConstantValue();
    String stringValue = value.getStringValue();
    if (stringValue != null) return stringValue;
    else {
      Double numericValue = value.getNumericValue();
      if (numericValue != null) return value.getAsString();
    }
    return null;
  }

  @NotNull
  public static Collection<String> getParameterStrings(@NotNull JSType expandedType) {
    // Reduces a key type to the literal property names it can denote; a null literal gives an
    // empty list through createMaybeSingletonList.
    if (expandedType instanceof JSStringLiteralTypeImpl) {
      return ContainerUtil.createMaybeSingletonList(((JSStringLiteralTypeImpl)expandedType).getLiteral());
    }
    else if (expandedType instanceof JSNumberLiteralTypeImpl) {
      return ContainerUtil.createMaybeSingletonList(((JSNumberLiteralTypeImpl)expandedType).getValueAsString());
    }
    else if (expandedType instanceof JSResolvableType) {
      JSResolvedTypeInfo info = ((JSResolvableType)expandedType).resolveType();
      // A single enum member used as a key maps to its constant value.
      if (info.isEnumLiteral()) {
        TypeScriptEnumField field = info.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) {
          String constFieldValue = getEnumConstFieldValue(field);
          if (constFieldValue != null) {
            return ContainerUtil.createMaybeSingletonList(constFieldValue);
          }
        }
      }

      // A whole enum used as a key maps to every member value, but a single member without a
      // constant value makes the result empty rather than partial.
      if (info.isEnumWithLiteralValues()) {
        TypeScriptEnum tsEnum = info.getDeclarationOfType(TypeScriptEnum.class);
        if (tsEnum != null) {
          JSField[] fields = tsEnum.getFields();
          List<String> fieldValues = new ArrayList<>(fields.length);
          for (JSField field : fields) {
            String constFieldValue = getEnumConstFieldValue((TypeScriptEnumField)field);
            if (constFieldValue == null) return ContainerUtil.emptyList();
            fieldValues.add(constFieldValue);
          }
          return fieldValues;
        }
      }
      // Other resolvable types denote no literal keys.
      return Collections.emptySet();
    }
    else if (expandedType instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)expandedType).getConstraintType();
      // A generic key is reduced through its substituted constraint; an unconstrained parameter
      // yields no keys.
      return constraintType == null ? Collections.emptySet() : getParameterStrings(constraintType.substitute());
    }
    else if (expandedType instanceof JSUnionType) {
      // A union yields every member's keys in first-seen order, without duplicates.
      Set<String> result = new LinkedHashSet<>();
      for (JSType jsType : ((JSUnionType)expandedType).getTypes()) {
        result.addAll(getParameterStrings(jsType));
      }
      return result;
    }
    else if (expandedType instanceof JSIntersectionType) {
      // Each member narrows the accumulated set with retainAll while that set is non-empty, so
      // ("a" | "b") & ("b" | "c") yields {"b"}.
      Set<String> strings = new HashSet<>();
      for (JSType type : ((JSIntersectionType)expandedType).getTypes()) {
        if (strings.isEmpty()) {
          strings.addAll(getParameterStrings(type));
        }
        else {
          strings.retainAll(getParameterStrings(type));
        }
      }
      return strings;
    }
    // Any other type is fully substituted and retried; if substitution returns the same instance,
    // the result is an empty list.
    JSType substitute = JSTypeWithIncompleteSubstitution.substituteCompletely(expandedType);
    if (substitute != expandedType) {
      return getParameterStrings(substitute);
    }
    return ContainerUtil.emptyList();
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Visits the owner before the parameter type.
    getOwner().accept(visitor);
    getParameterType().accept(visitor);
  }

  @NotNull
  public JSType getOwner() {
    return myOwner;
  }

  @NotNull
  public JSType getParameterType() {
    return myParameterType;
  }
}
