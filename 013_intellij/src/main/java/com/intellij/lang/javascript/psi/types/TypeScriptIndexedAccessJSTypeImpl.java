/*
 * Models a TypeScript indexed-access type, owner[key], and resolves it to the member types that
 * the key selects. Owner and key are fixed at construction, and text, id, equivalence, copying and
 * visiting all recurse into both. substitute and substituteCompletely pass through a recursion
 * guard into substituteImpl. That method gathers literal key names with getParameterStrings and
 * looks them up on the owner's record type. If no name matches, it tries a computed-name property,
 * then a numeric or string indexer, and finally falls back to any.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.ecmascript6.TypeScriptLiteralKeyUtil;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.HashSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptIndexedAccessJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSEvaluableType, JSTypeWithIncompleteSubstitution {

  /**
   * The owner is the type being indexed and the parameter is the key type; both are immutable, so
   * derived copies are built as new instances.
   */
  @NotNull private final JSType myOwner;
  @NotNull private final JSType myParameterType;

  public TypeScriptIndexedAccessJSTypeImpl(@NotNull JSType owner, @NotNull JSType parameterType, @NotNull JSTypeSource source) {
    super(source);
    myOwner = owner;
    myParameterType = parameterType;
  }

  @Override
  @NotNull
  public String getTypeText(TypeTextFormat format) {
    // Display text reads Owner[Key], while serialized text reads #indt(Owner,Key) with a comma and
    // no brackets.
    boolean isSerialized = format == TypeTextFormat.SERIALIZED;
    StringBuilder result = new StringBuilder();
    if (isSerialized) {
      result.append("#indt");
      result.append("(");
    }
    JSType owner = getOwner();
    // When the utility asks for it, parentheses keep the owner's text together as one unit before
    // the bracket or comma.
    boolean wrapOwner = JSTypeUtils.isNeedWrapTypeForSerialization(owner);
    if (wrapOwner) {
      result.append("(");
    }
    result.append(owner.getTypeText(format));
    if (wrapOwner) {
      result.append(")");
    }
    result.append(isSerialized ? "," : "[");
    JSType parameterType = getParameterType();
    result.append(parameterType.getTypeText(format));
    result.append(isSerialized ? "" : "]");
    if (isSerialized) {
      result.append(")");
    }
    return result.toString();
  }

  @Override
  @NotNull
  public String getTypeId() {
    // The id joins both child ids and also serves as the recursion-guard key in
    // substituteWithPreventingRecursion, so equal ids share one guard.
    return "#indexer#" + getOwner().getTypeId() + "[" + getParameterType().getTypeId() + "]";
  }

  @NotNull
  @Override
  protected JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    // Both children are transformed and rebuilt with the unchanged source, so the result is always
    // a new indexed-access type.
    final JSType newOwner = JSTypeUtils.transformTypeHierarchySafe(getOwner(), childTransform);
    final JSType newParameterType = JSTypeUtils.transformTypeHierarchySafe(getParameterType(), childTransform);
    return new TypeScriptIndexedAccessJSTypeImpl(newOwner, newParameterType, getSource());
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable ProcessingContext processingContext) {

    // substitute returns this when nothing resolves, and the identity check stops this method from
    // asking itself the same question again.
    final JSType substitute = substitute();
    if (substitute != this && substitute.isDirectlyAssignableType(elementType, processingContext)) {
      return true;
    }

    // when both index types are generic parameters, only the owners are compared
    if (elementType instanceof TypeScriptIndexedAccessJSTypeImpl &&
        getParameterType() instanceof JSGenericParameterImpl &&
        ((TypeScriptIndexedAccessJSTypeImpl)elementType).getParameterType() instanceof JSGenericParameterImpl) {
      final JSType thisOwner = getOwner();
      final JSType elementTypeOwner = ((TypeScriptIndexedAccessJSTypeImpl)elementType).getOwner();
      // The keys are not compared at all here, so T[K] and T[P] count as assignable whenever the
      // owners are.
      return thisOwner.isDirectlyAssignableType(elementTypeOwner, processingContext);
    }

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return new TypeScriptIndexedAccessJSTypeImpl(getOwner(), getParameterType(), source);
  }

  @Override
  protected boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    if (type instanceof TypeScriptIndexedAccessJSTypeImpl) {
      TypeScriptIndexedAccessJSTypeImpl indexedAccessJSType = (TypeScriptIndexedAccessJSTypeImpl)type;
      // Both owner and key must be equivalent; any other kind of type is rejected, even the type
      // this one would substitute to.
      return indexedAccessJSType.getOwner().isEquivalentTo(getOwner(), context, allowResolve) &&
             indexedAccessJSType.getParameterType().isEquivalentTo(getParameterType(), context, allowResolve);
    }
    return false;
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
  public JSType substituteWithPreventingRecursion(boolean isCompletely) {
    // doPreventingRecursion returns null when the same id is already being evaluated further up
    // the stack; the type then returns itself unchanged instead of looping.
    JSType substituted = RecursionManager.doPreventingRecursion(this.getTypeId(), false, () -> substituteImpl(isCompletely));
    return substituted == null ? this : substituted;
  }

  @NotNull
  private JSType substituteImpl(boolean isCompletely) {
    final JSType owner = getOwner();
    JSType ownerValuableType = JSTypeUtils.getValuableType(owner);
    final JSType parameterType = getParameterType();

    // A partial substitute leaves the type as is while the owner or key still holds a generic
    // parameter, because the keys cannot be known yet; substituteCompletely skips this check.
    if (!isCompletely &&
        (JSTypeUtils.hasGenericParameter(ownerValuableType) || JSTypeUtils.hasGenericParameter(parameterType))) {
      return this;
    }

    final Collection<String> parameterValues = getParameterStrings(parameterType);

    //TODO resolved parameter strings (evaluate expressions)
    final Set<String> resolvedParameterValues = new HashSet<>(parameterValues);

    final JSRecordType recordType = ownerValuableType.asRecordType();

    List<JSType> resultTypes = ContainerUtil.newSmartList();
    if (!resolvedParameterValues.isEmpty()) {
      for (String name : resolvedParameterValues) {
        // Names with no matching property, or whose property has no type, are skipped. One match
        // returns that type directly, and several become a union; keys "a" and "b" on { a: string;
        // b: number } give string | number.
        final JSRecordType.PropertySignature property = recordType.findPropertySignature(name);

        if (property == null) continue;

        JSType type = property.getType();
        if (type == null) continue;

        boolean typeAdded = false;
        if (ownerValuableType instanceof JSTypeImpl) {
          final JSResolvedTypeInfo info = ((JSTypeImpl)ownerValuableType).resolveType();
          // For a field of an enum owner, the result is a non-strict named type "<field type
          // text>.<name>", which refers to that enum member rather than to the field's own type.
          if (info != null && info.isEnum() && property instanceof TypeScriptEnumField) {
            final JSType copyWithStrict = ((JSTypeImpl)JSNamedType.createType(
              type.getTypeText() + "." + name,
              type.getSource(),
              JSTypeContext.INSTANCE,
              false
            )).copyWithStrictness(false);
            resultTypes.add(copyWithStrict);
            typeAdded = true;
          }
        }
        if (!typeAdded) {
          resultTypes.add(type);
        }
      }

      // When no name matched, control falls through to the computed-name and indexer lookups
      // below.
      if (resultTypes.size() != 0) {
        return resultTypes.size() == 1 ? resultTypes.get(0) : new JSCompositeTypeImpl(getSource(), resultTypes);
      }
    }

    final JSRecordType.IndexSignatureKind expectedIndexer;
    // A property keyed by a computed name takes priority over any index signature.
    JSType result = TypeScriptLiteralKeyUtil.getTypeFromComputedNameProperty(ownerValuableType, parameterType);
    if (result != null) return result;

    // A key that is a number, or a JSForInStringType, selects the numeric indexer.
    if (isAssignableToCommonType(parameterType, "number") ||
        parameterType instanceof JSForInStringType) {
      expectedIndexer = JSRecordType.IndexSignatureKind.NUMERIC;
    }
    else if (isAssignableToCommonType(parameterType, "string") ||
      (parameterType instanceof JSCompositeTypeImpl &&
       ((JSCompositeTypeImpl)parameterType)
         .getTypes().stream().allMatch(jsType -> isAssignableToCommonType(jsType, "string") ||
                                                 isAssignableToCommonType(jsType, "number")))
    ) {
      // TODO support string enums
      expectedIndexer = JSRecordType.IndexSignatureKind.STRING;
    }
    else {
      expectedIndexer = JSRecordType.IndexSignatureKind.UNKNOWN;
    }

    if (expectedIndexer != JSRecordType.IndexSignatureKind.UNKNOWN) {
      // When the record type lacks an indexer of the expected kind, the result is any.
      JSRecordType.IndexSignature type = recordType.findIndexer(expectedIndexer);
      if (type != null) return type.getMemberType();
    }

    // The fallback any keeps the language and strictness of this type's source.
    return JSAnyType.getWithLanguage(getSource().getLanguage(), getSource().isStrict());
  }

  private boolean isAssignableToCommonType(@NotNull JSType parameterType, @NotNull String stringType) {
    // When no special type exists for the given name, the method returns false.
    JSType commonType = JSSpecialNamedTypeImpl.getSpecialType(stringType, getSource(), JSTypeContext.INSTANCE, false);
    return commonType != null && commonType.isDirectlyAssignableType(parameterType, null);
  }

  @NotNull
  public static Collection<String> getParameterStrings(@NotNull JSType parameterType) {
    // A typedef alias is unwrapped first, so the key is inspected through the type it names.
    if (parameterType instanceof JSTypeImpl) {
      JSType typedef = ((JSTypeImpl)parameterType).getTypedef();
      if (typedef != null) {
        parameterType = typedef;
      }
    }

    final JSType parameterTypeValuable = JSTypeUtils.getValuableType(parameterType);
    if (parameterTypeValuable instanceof JSStringLiteralTypeImpl) {
      // A number literal yields its value as a string, so key 0 matches a property named "0".
      return ContainerUtil.createMaybeSingletonList(((JSStringLiteralTypeImpl)parameterTypeValuable).getLiteral());
    }
    else if (parameterTypeValuable instanceof JSNumberLiteralTypeImpl) {
      return ContainerUtil.createMaybeSingletonList(((JSNumberLiteralTypeImpl)parameterTypeValuable).getValueAsString());
    }
    else if (parameterTypeValuable instanceof JSTypeImpl) {
      final JSResolvedTypeInfo info = ((JSTypeImpl)parameterTypeValuable).resolveType();
      if (info != null && info.isEnumLiteral()) {
        final TypeScriptEnumField field = info.getDeclarationOfType(TypeScriptEnumField.class);
        if (field != null) {
          final EnumConstantValue constantValue = field.getConstantValue();

          // For an enum member the string value takes priority; a numeric member yields its
          // serialized string instead.
          String stringValue = constantValue.getStringValue();
          if (stringValue != null) {
            return ContainerUtil.createMaybeSingletonList(stringValue);
          }

          Double value = constantValue.getNumericValue();
          if (value != null) {
            return ContainerUtil.createMaybeSingletonList(constantValue.getSerializedString());
          }
        }
      }
    }
    else if (parameterTypeValuable instanceof JSCompositeTypeImpl) {
      // For a union, the strings of all components are merged in insertion order without
      // duplicates, so "a" | "b" | "a" gives [a, b].
      Set<String> parameterValues = ContainerUtil.newLinkedHashSet();
      for (JSType componentType : ((JSCompositeTypeImpl)parameterTypeValuable).getTypes()) {
        parameterValues.addAll(getParameterStrings(componentType));
      }
      return parameterValues;
    }
    else if (parameterTypeValuable instanceof JSIntersectionTypeImpl) {
      Set<String> parameterValues = new HashSet<>();
      for (JSType componentType : ((JSIntersectionTypeImpl)parameterTypeValuable).getTypes()) {
        // While the set is empty, the next component's strings fill it; after that, each component
        // narrows it through retainAll, so ("a" | "b") & ("b" | "c") gives {b}.
        if (parameterValues.isEmpty()) parameterValues.addAll(getParameterStrings(componentType));
        else parameterValues.retainAll(getParameterStrings(componentType));
      }
      return parameterValues;
    }

    // Any other key is substituted and retried only when substitution produces a different object.
    // Otherwise the empty result makes substituteImpl skip the property lookup.
    final JSType substitute = parameterType.substitute();
    if (substitute != parameterType) {
      return getParameterStrings(substitute);
    }
    return ContainerUtil.emptyList();
  }

  @Override
  public void acceptChildren(JSRecursiveTypeVisitor visitor) {
    // The owner is visited before the key.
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
