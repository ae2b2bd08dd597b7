/*
 * Models a TypeScript indexed access type, an owner type read at a key type, and resolves it to
 * the member type that access denotes. substitute and substituteCompletely go through
 * RecursionManager, keyed by the owner's resolved type id, and then through a local cache kept per
 * completeness flag, before reaching substituteInternal. That method expands the owner and turns
 * the key into property-name strings with getParameterStrings. It then tries tuple indices, named
 * properties, computed-name properties and numeric or string indexers, in that order, and falls
 * back to any. Both children are fixed at construction, and copyTypeHierarchy allocates a new
 * instance only when a child actually changed.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.psi.JSField;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnum;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptIndexedAccessJSTypeImpl extends JSTypeBaseImpl
  implements JSType.CompositeStructure, JSEvaluableType, JSTypeWithIncompleteSubstitution {

  /**
   * The indexed type. When it is a generic parameter, isDirectlyAssignableTypeImpl retries the
   * check with that parameter's constraint in its place.
   */
  @NotNull private final JSType myOwner;
  /**
   * The key type written between the brackets; getParameterStrings turns it into property names.
   */
  @NotNull private final JSType myParameterType;

  public TypeScriptIndexedAccessJSTypeImpl(@NotNull JSType owner, @NotNull JSType type, @NotNull JSTypeSource source) {
    super(source);
    myOwner = owner;
    myParameterType = type;
  }


  @NotNull
  @Override
  public String getTypeText(TypeTextFormat format) {
    // Text is built as owner[key]. Parentheses go around the owner only when
    // JSTypeUtils.isNeedWrapTypeForSerialization asks for them; the key is never wrapped because
    // the brackets already delimit it.
    StringBuilder text = new StringBuilder();
    JSType owner = getOwner();
    boolean needWrap = JSTypeUtils.isNeedWrapTypeForSerialization(owner);
    if (needWrap) text.append("(");

    text.append(owner.getTypeText(format));
    if (needWrap) text.append(")");

    text.append("[");
    final JSType type = getParameterType();

    text.append(type.getTypeText(format));
    text.append("]");
    return text.toString();
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Combines the class with the resolved hashes of both children, so two accesses over
    // equivalent owner and key hash alike.
    return Objects.hash(getClass(), getOwner().resolvedHashCode(), getParameterType().resolvedHashCode());
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    JSType newOwner = JSTypeUtils.transformTypeHierarchySafe(getOwner(), childTransform);
    JSType newParam = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);

    // Children are compared by identity, so an unchanged hierarchy returns this and no new object
    // is created.
    if (newOwner == getOwner() && newParam == getParameterType()) return this;
    return new TypeScriptIndexedAccessJSTypeImpl(newOwner, newParam, getSource());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType type, @NotNull ProcessingContext context) {
    JSType substituted = substitute();

    // substitute returns this when it cannot resolve, and this check skips that case to avoid
    // testing the type against itself.
    if (substituted != this && substituted.isDirectlyAssignableType(type, context)) return true;

    // When both sides are accesses keyed by generic parameters, only the owners are compared; the
    // two keys are not checked against each other.
    if (type instanceof TypeScriptIndexedAccessJSTypeImpl &&
        getParameterType() instanceof JSGenericParameterImpl &&
        ((TypeScriptIndexedAccessJSTypeImpl)type).getParameterType() instanceof JSGenericParameterImpl) {

      JSType thisOwner = getOwner();
      JSType otherOwner = ((TypeScriptIndexedAccessJSTypeImpl)type).getOwner();

      return thisOwner.isDirectlyAssignableType(otherOwner, context);
    }

    JSType owner = getOwner();

    // For T[K] where T has a constraint, the same key is tried on the constraint. Because this
    // recurses into a new access, a constraint that is itself generic is unwrapped again.
    if (owner instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)owner).getConstraintType();

      if (constraintType != null) {
        if (new TypeScriptIndexedAccessJSTypeImpl(constraintType, getParameterType(), getSource()).isDirectlyAssignableType(type, context)) {
          return true;
        }
      }
    }

    return super.isDirectlyAssignableTypeImpl(type, context);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptIndexedAccessJSTypeImpl(getOwner(), getParameterType(), source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean substituteGenerics) {
    TypeScriptIndexedAccessJSTypeImpl tsIndexedParam = (TypeScriptIndexedAccessJSTypeImpl)type;

    // Both owner and key must be equivalent; the other type is the receiver of each comparison.
    return tsIndexedParam.getOwner().isEquivalentTo(getOwner(), context, substituteGenerics) &&
           tsIndexedParam.getParameterType().isEquivalentTo(getParameterType(), context, substituteGenerics);
  }

  @NotNull
  @Override
  public JSType substitute() {
    return substituteWithPreventingRecursion(false);
  }

  @NotNull
  @Override
  public JSType substituteCompletely() {
    return substituteWithPreventingRecursion(true);
  }

  @NotNull
  public JSType substituteWithPreventingRecursion(boolean completely) {
    // If substitution for the same owner is already in progress, RecursionManager returns null and
    // the access stays unresolved as this, instead of looping.
    JSType type = (JSType)RecursionManager.doPreventingRecursion(getOwner().getResolvedTypeId(), false, () -> substituteImpl(completely));

    return type != null ? type : this;
  }

  private JSType substituteImpl(boolean completely) {
    // Partial and complete results are cached under separate keys, since a partial substitution
    // may return this while a complete one resolves.
    return getLocalCachedType(() -> substituteInternal(completely), completely ? COMPLETENESS_TRUE : COMPLETENESS_FALSE);
  }

  @NotNull
  private JSType substituteInternal(boolean completely) {
    JSType type = getOwner();

    // The owner is expanded first so that the instanceof checks and record lookups below see its
    // expanded form.
    JSType expandedOwner = TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type);

    JSType param = getParameterType();
    // A partial substitution stops while foreign generic parameters remain in the owner or key, so
    // the access is left unresolved until they are bound.
    if (!completely && (JSTypeUtils.hasForeignGenericParameter(expandedOwner) || JSTypeUtils.hasForeignGenericParameter(param))) {
      return this;
    }

    Collection<String> parametersList = getParameterStrings(param);

    // A single key that starts with a digit is read as a tuple index. For example, key "1" on
    // [string, number] yields number. An index that is out of range or has no type falls through
    // to the property lookup.
    if (expandedOwner instanceof JSTupleType && parametersList.size() == 1) {
      String container = parametersList.iterator().next();
      if (!StringUtil.isEmpty(container) && StringUtil.isDecimalDigit(container.charAt(0))) {
        try {
          final int indexInTuple = Integer.parseInt(container);
          if (((JSTupleType)expandedOwner).hasTypeByIndex(indexInTuple)) {
            JSType typeByIndex = ((JSTupleType)expandedOwner).getTypeByIndex(indexInTuple);
            if (typeByIndex != null) {
              return typeByIndex;
            }
          }
        }
        catch (NumberFormatException ignored) {
          // ignored, not a number then, continue
        }
      }
    }

    // Duplicate keys are dropped. Since a HashSet has no set order, the members of a resulting
    // union do not follow key order.
    Collection<String> strings = new HashSet<>(parametersList);
    JSRecordType recordType = expandedOwner.asRecordType();
    List<JSType> types = ContainerUtil.newSmartList();

    if (!strings.isEmpty()) {
      for (String entry : strings) {
        final JSRecordType.PropertySignature propertySignature = recordType.findPropertySignature(entry);

        // Keys the record lacks are skipped, so for "a" | "missing" only the type of a is
        // collected.
        if (propertySignature == null) {
          continue;
        }

        final JSType memberType = propertySignature.getType();
        if (memberType == null) {
          continue;
        }

        boolean added = false;
        // On an enum owner, an enum field is replaced by a named type built from the member type
        // text plus "." plus the key, with widening allowed, rather than by the raw member type.
        if (expandedOwner instanceof JSTypeImpl) {
          final JSResolvedTypeInfo resolvedTypeInfo = ((JSTypeImpl)expandedOwner).resolveType();

          if (resolvedTypeInfo.isEnum() && propertySignature instanceof TypeScriptEnumField) {
            types.add(((JSTypeImpl)JSNamedTypeFactory.createType(memberType.getTypeText() + "." + entry,
                                                                 memberType.getSource(),
                                                                 JSTypeContext.INSTANCE,
                                                                 false)).copyWithAllowWidening(true));

            added = true;
          }
        }

        if (!added) {
          types.add(memberType);
        }
      }

      if (types.size() != 0) {
        // One match is returned as is, and several become a union carrying this access's source.
        // No match falls through to the steps below.
        return types.size() == 1 ? types.get(0) : new JSCompositeTypeImpl(getSource(), types);
      }
    }


    // Computed-name properties are tried before any indexer.
    JSType result = TypeScriptLiteralKeyUtil.getTypeFromComputedNameProperty(expandedOwner, param);
    if (result != null) return result;

    final ProcessingContext context = JSTypeComparingContextService.getProcessingContextWithCache(getSourceElement());

    JSRecordType.IndexSignatureKind wantedKind = JSRecordType.IndexSignatureKind.UNKNOWN;

    // The number test comes first, so a key assignable to number, or a for-in string, picks the
    // numeric indexer. A string key, or a union whose every member is string- or number-assignable
    // such as string | number, picks the string indexer.
    if (isAssignableToCommonType(param, "number", context) || param instanceof JSForInStringType) {
      wantedKind = JSRecordType.IndexSignatureKind.NUMERIC;
    }
    else if (isAssignableToCommonType(param, "string", context) ||
             param instanceof JSCompositeTypeImpl &&
             ((JSCompositeTypeImpl)param).getTypes().stream().allMatch(
               t -> isAssignableToCommonType(t, "string", context) || isAssignableToCommonType(t, "number", context))) {

      wantedKind = JSRecordType.IndexSignatureKind.STRING;
    }

    if (wantedKind != JSRecordType.IndexSignatureKind.UNKNOWN) {
      JSRecordType.IndexSignature indexer = recordType.findIndexer(wantedKind);
      if (indexer != null) {
        JSType type1 = indexer.getMemberType();
        return type1;
      }
    }

    // Any case left unresolved becomes any with this access's source.
    return JSAnyType.getByTypeSource(getSource());
  }


  private boolean isAssignableToCommonType(@NotNull JSType param, @NotNull String commonType, @NotNull ProcessingContext context) {
    // Builds the special named type for "number" or "string". When that yields null, the answer is
    // false instead of an error.
    final JSType type = JSSpecialNamedTypeImpl.getSpecialType(commonType, getSource(), JSTypeContext.INSTANCE, false);

    return type != null && type.isDirectlyAssignableType(param, context);
  }

  @Nullable
  private static String getEnumConstFieldValue(TypeScriptEnumField enumField) {
    // A string value wins; otherwise a numeric value is returned through getAsString. Members with
    // neither give null.
    final EnumConstantValue enumConstantValue = enumField.getConstantValue();

    final String s = enumConstantValue.getStringValue();
    if (s != null) return s;

    final Double aDouble = enumConstantValue.getNumericValue();
    if (aDouble != null) return enumConstantValue.getAsString();

    return null;
  }

  /**
   * Expands the key before reading it.
   */
  public static Collection<String> getParameterStrings(@NotNull JSType type) {
    return getParameterStrings(type, true);
  }

  @NotNull
  public static Collection<String> getParameterStrings(@NotNull JSType type, boolean expand) {
    JSType expandedType = expand ? TypeScriptTypeRelations.expandAndOptimizeTypeRecursive(type) : type;

    if (expandedType instanceof JSStringLiteralTypeImpl) {
      return ContainerUtil.createMaybeSingletonList(((JSStringLiteralTypeImpl)expandedType).getLiteral());
    }
    if (expandedType instanceof JSNumberLiteralTypeImpl) {
      return ContainerUtil.createMaybeSingletonList(((JSNumberLiteralTypeImpl)expandedType).getValueAsString());
    }

    if (expandedType instanceof JSTypeImpl) {
      final JSResolvedTypeInfo resolvedTypeInfo = ((JSTypeImpl)expandedType).resolveType();

      if (resolvedTypeInfo.isEnumLiteral()) {
        final TypeScriptEnumField declarationOfType = resolvedTypeInfo.getDeclarationOfType(TypeScriptEnumField.class);

        if (declarationOfType != null) {
          final String enumConstFieldValue = getEnumConstFieldValue(declarationOfType);
          if (enumConstFieldValue != null) {
            return ContainerUtil.createMaybeSingletonList(enumConstFieldValue);
          }
        }
      }

      if (resolvedTypeInfo.isEnumWithLiteralValues()) {
        final TypeScriptEnum customEnum = resolvedTypeInfo.getDeclarationOfType(TypeScriptEnum.class);

        if (customEnum != null) {
          JSField[] fields = customEnum.getFields();
          List<String> strings = ContainerUtil.newArrayListWithCapacity(fields.length);
          for (JSField field : fields) {
            String enumConstFieldValue = getEnumConstFieldValue((TypeScriptEnumField)field);
            if (enumConstFieldValue == null) {
              return ContainerUtil.emptyList();
            }
            strings.add(enumConstFieldValue);
          }
          return strings;
        }
      }
    }

    if (expandedType instanceof JSGenericParameterImpl) {
      JSType constraintType = ((JSGenericParameterImpl)expandedType).getConstraintType();
      if (constraintType != null) {
        return getParameterStrings(constraintType, true);
      }
    }

    if (expandedType instanceof JSCompositeTypeImpl) {
      // A LinkedHashSet keeps first-seen order and drops repeats across union members, which are
      // read without further expansion.
      Set<String> resultSet = ContainerUtil.newLinkedHashSet();
      for (JSType parameterType : ((JSCompositeTypeImpl)expandedType).getTypes()) {
        resultSet.addAll(getParameterStrings(parameterType, false));
      }
      return resultSet;
    }

    if (expandedType instanceof JSIntersectionTypeImpl) {
      Set<String> resultSet = new HashSet<>();
      for (JSType parameterType : ((JSIntersectionTypeImpl)expandedType).getTypes()) {
        // The first member seeds the set and later members narrow it, so ("a"|"b") & ("b"|"c")
        // gives {"b"}. If the set becomes empty, the next member seeds it again.
        if (resultSet.isEmpty()) {
          resultSet.addAll(getParameterStrings(parameterType, false));
        }
        else {
          resultSet.retainAll(getParameterStrings(parameterType, false));
        }
      }

      return resultSet;
    }

    // Identity comparison: a retry happens only when complete substitution produced a different
    // object, and the retry expands again.
    JSType substituted = JSTypeWithIncompleteSubstitution.substituteCompletely(type);
    if (substituted != type) {
      return getParameterStrings(substituted);
    }

    //noinspection unchecked
    return ContainerUtil.emptyList();
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // Visits the owner first and then the key.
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
