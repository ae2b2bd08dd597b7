/*
 * Represents a TypeScript keyof applied to a referenced type. Substitution turns each property
 * signature of the referenced type into a key type and returns one key or a composite of them,
 * while an any type passes through unchanged. Unless complete substitution is asked for, a
 * referenced type that still holds a generic parameter leaves the keyof unsubstituted. Text, id,
 * equivalence, hierarchy copies and visitor traversal all defer to the referenced type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeScriptTypeOperatorJSTypeImpl extends JSTypeBaseImpl implements JSType.CompositeStructure, JSTypeWithIncompleteSubstitution {
  private final @NotNull JSType myReferencedType;

  public TypeScriptTypeOperatorJSTypeImpl(final @NotNull JSType referencedType, final @NotNull JSTypeSource source) {
    super(source);
    myReferencedType = referencedType;
  }

  @Override
  public @NotNull String getTypeText(final JSType.TypeTextFormat format) {
    if (format == TypeTextFormat.SERIALIZED) {
      return "#keyof(" + myReferencedType.getTypeText(format) + ")";
    }
    return "keyof " + myReferencedType.getTypeText(format);
  }

  @Override
  public @NotNull String getTypeId() {
    return "#keyof#" + getReferencedType().getTypeId();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(final @NotNull JSType elementType, final @Nullable ProcessingContext processingContext) {
    JSType substitution = substitute();
    // The substituted keys are checked first, skipped when substitution returned this so the check
    // does not recurse into itself, and then the base check decides.
    if (substitution != this && substitution.isDirectlyAssignableType(elementType, processingContext)) return true;

    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(final @NotNull Function<JSType, JSType> childTransform) {
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(myReferencedType, childTransform);
    // The same instance is returned when the transform leaves the referenced type unchanged,
    // avoiding a needless copy.
    if (myReferencedType == newType) return this;

    return new TypeScriptTypeOperatorJSTypeImpl(newType, getSource());
  }

  @Override
  protected @NotNull JSType copyWithNewSource(final @NotNull JSTypeSource source) {
    return new TypeScriptTypeOperatorJSTypeImpl(myReferencedType, source);
  }

  @Override
  protected boolean isEquivalentToImpl(final @NotNull JSType type, final ProcessingContext context, final boolean allowResolve) {
    if (type instanceof TypeScriptTypeOperatorJSTypeImpl) {
      // Only another keyof can be equivalent, and only when the two referenced types are
      // equivalent.
      return myReferencedType.isEquivalentTo(((TypeScriptTypeOperatorJSTypeImpl)type).getReferencedType(), context, allowResolve);
    }
    return false;
  }

  @Override
  public @NotNull JSType substitute() {
    return substituteImpl(false);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    return substituteImpl(true);
  }

  private JSType substituteImpl(boolean complete) {
    JSType referencedType = getReferencedType();
    // A generic parameter may still change the key set, so plain substitution keeps keyof T
    // deferred; substituteCompletely goes ahead regardless.
    if (!complete && JSTypeUtils.hasGenericParameter(referencedType)) return this;

    JSType valuableType = JSTypeUtils.getValuableType(referencedType);

    if (valuableType instanceof JSAnyType) {
      return valuableType;
    } else {
      JSRecordType recordType = valuableType.asRecordType();
      List<JSType> resultTypes = ContainerUtil.newArrayList();
      JSTypeSource typeSource = getSource();
      for (JSRecordType.TypeMember member: recordType.getTypeMembers()) {
        if (member instanceof JSRecordType.PropertySignature) {
          JSRecordType.MemberSource memberSource = member.getMemberSource();
          // Each key uses its member's single source element when there is one, keeping this
          // type's strictness; otherwise it reuses this type's source.
          JSTypeSource source = memberSource.isEmpty() || memberSource.getSingleElement() == null ? typeSource :
                                JSTypeSourceFactory.createTypeSource(memberSource.getSingleElement(), typeSource.isStrict());
          // Members that are not property signatures contribute no key.
          resultTypes.add(new JSTypeKeyTypeImpl(((JSRecordType.PropertySignature)member).getMemberName(), referencedType, source));
        }
      }

      // A single key is returned bare; none or several form a composite, e.g. keys a and b become
      // one composite of two key types.
      return resultTypes.size() == 1? resultTypes.get(0) : new JSCompositeTypeImpl(typeSource, resultTypes);
    }
  }

  public @NotNull JSType getReferencedType() {
    return myReferencedType;
  }

  @Override
  public void acceptChildren(final JSRecursiveTypeVisitor visitor) {
    myReferencedType.accept(visitor);
  }
}
