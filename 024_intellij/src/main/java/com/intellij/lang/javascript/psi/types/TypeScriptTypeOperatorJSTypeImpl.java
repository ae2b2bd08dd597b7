/*
 * Models a TypeScript `keyof` type over one referenced type, which it serializes, prints after the
 * word "keyof ", hashes and compares by. Substitution turns it into the keys of the referenced
 * type's record form. Unknown gives never, and any gives the keyof constraint type. Otherwise no
 * keys give never, one key gives that key type and several give a composite type. When the
 * referenced type is not a record and still has significant generic parameters, substituteImpl
 * returns this type unchanged, and substituteCompletely computes the result once and caches it
 * under SUBSTITUTE_COMPLETE.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeSubstitutionContext;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSTypeWithIncompleteSubstitution;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.util.Function;
import com.intellij.util.ProcessingContext;

import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TypeScriptTypeOperatorJSTypeImpl extends JSTypeBaseImpl implements
                                                                          JSType.CompositeStructure, JSTypeWithIncompleteSubstitution, JSKeyofType, JSEvaluableType {
  private final @NotNull JSType myReferencedType;

  @ApiStatus.Internal
  public TypeScriptTypeOperatorJSTypeImpl(@NotNull JSType referencedType, @NotNull JSTypeSource source) {
    super(source);
    myReferencedType = referencedType;
  }

  public TypeScriptTypeOperatorJSTypeImpl(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source);
    // Reads the referenced type with the same serializer that serialize uses to write it.
    myReferencedType = JSTypeSerializer.TYPE_SERIALIZER.read(source, inputStream);
  }

  @Override
  public void serialize(@NotNull StringBuilder outputStream) {
    super.serialize(outputStream);
    JSTypeSerializer.TYPE_SERIALIZER.write(myReferencedType, outputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    builder.append("keyof ");
    myReferencedType.buildTypeText(format, builder);
  }

  @Override
  protected int hashCodeImpl() {
    // Hashes only the referenced type, matching isEquivalentToWithSameClass, which compares only
    // the referenced types.
    return getReferencedType().hashCode();
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType,
                                                 @NotNull ProcessingContext processingContext) {
    // Checks assignability against the substituted key type first. The identity test skips that
    // path when substitution left this type unchanged, since it would only repeat the same check.
    JSType substitute = substituteCompletely();
    if (substitute != this &&
        substitute.isDirectlyAssignableType(elementType, processingContext)) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    return copyTypeHierarchy(childTransform, getSource());
  }

  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<? super JSType, ? extends JSType> childTransform,
                                              @NotNull JSTypeSource newSource) {
    JSType newType = JSTypeUtils.transformTypeHierarchySafe(myReferencedType, childTransform);
    // Returning this when the transform left the child untouched avoids allocating an equal copy.
    if (myReferencedType == newType) {
      return this;
    }
    return JSCompositeTypeFactory.createKeyOfType(newType, newSource);
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    return JSCompositeTypeFactory.createKeyOfType(myReferencedType, source);
  }

  @Override
  protected boolean isEquivalentToWithSameClass(@NotNull JSType type, ProcessingContext context, boolean allowResolve) {
    return myReferencedType.isEquivalentTo(((TypeScriptTypeOperatorJSTypeImpl)type).getReferencedType(), context, allowResolve);
  }

  @Override
  public @Nullable JSType substituteImpl(@NotNull JSTypeSubstitutionContext context) {
    // Deferred cases keep the operator unevaluated here and are only resolved by
    // substituteCompletely.
    if (shouldDeferSubstitution()) {
      return this;
    }

    return substituteInternal(context);
  }

  @Override
  public @NotNull JSType substituteCompletely() {
    if (shouldDeferSubstitution()) {
      // Uses a fresh substitution context, and the result is cached on this instance, so later
      // calls reuse it.
      return getLocalCachedType(
        () -> substituteInternal(new JSTypeSubstitutionContextImpl()),
        SUBSTITUTE_COMPLETE);
    }

    return substitute();
  }

  // Non-record types that still depend on generic parameters are substituted lazily.
  private boolean shouldDeferSubstitution() {
    final JSType referencedType = getReferencedType();
    return !(referencedType instanceof JSRecordType) &&
           JSTypeUtils.hasSignificantGenericParameter(referencedType, Collections.emptySet());
  }

  private @Nullable JSType substituteInternal(@NotNull JSTypeSubstitutionContext context) {
    final JSType type = getReferencedType();
    // `keyof unknown` is never, and the identity test runs before any nested substitution.
    if (type == JSUnknownType.TS_INSTANCE) {
      return new TypeScriptNeverJSTypeImpl(getSource());
    }
    final JSTypeSource typeSource = getSource();
    final JSType valuableType = context.substituteNested(type);
    if (valuableType == null) {
      // A failed nested substitution propagates as null rather than producing a key type.
      return null;
    }
    if (valuableType instanceof JSAnyType) {
      // For `keyof any` the result comes from the constraint type derived from this type's source
      // element, not from members.
      return TypeScriptTypeRelations.getKeyOfConstraintType(getSourceElement());
    }

    // Any other substituted type is viewed as a record so its members can supply key types.
    final JSRecordType recordType = valuableType.asRecordType();
    return substituteRecordTypeNoResolve(recordType, typeSource);
  }

  public static @NotNull JSType substituteRecordTypeNoResolve(@NotNull JSRecordType recordType, @NotNull JSTypeSource typeSource) {
    final List<JSType> resultTypes = new ArrayList<>();
    // Property signatures that are not PUBLIC are skipped, as are members without a key type, and
    // duplicates are kept. For example, a record with public `a` and private `b` yields only a's
    // key type, which createTypeForKeys then returns directly.
    for (JSRecordType.TypeMember member : recordType.getTypeMembers()) {
      if (member instanceof JSRecordType.PropertySignature propertySignature) {
        if (!isAccessible(propertySignature)) {
          continue;
        }
      }

      final JSType type = member.getKeyType();
      if (type == null) {
        continue;
      }

      resultTypes.add(type);
    }

    return createTypeForKeys(resultTypes, typeSource);
  }

  private static @NotNull JSType createTypeForKeys(@NotNull Collection<? extends JSType> types, @NotNull JSTypeSource source) {
    // Zero keys give never, exactly one is returned as is, and two or more are wrapped in a
    // composite type built from the collection.
    if (types.isEmpty()) {
      return new TypeScriptNeverJSTypeImpl(source);
    }
    if (types.size() == 1) {
      return types.iterator().next();
    }
    return new JSCompositeTypeImpl(source, types);
  }

  private static boolean isAccessible(@NotNull JSRecordType.PropertySignature propertySignature) {
    return propertySignature.getAccessType() == JSAttributeList.AccessType.PUBLIC;
  }

  @Override
  public @NotNull JSType getReferencedType() {
    return myReferencedType;
  }

  @Override
  public void acceptChildren(@NotNull JSRecursiveTypeVisitor visitor) {
    // Only the referenced type is visited, as it is the single child of this type.
    myReferencedType.accept(visitor);
  }
}
