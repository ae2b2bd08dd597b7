/*
 * Models an object literal's type while it is still fresh, as a record type built from its
 * members. Removing freshness, and the uncached record view, both yield a plain simple record with
 * the same source and members. Copies made through createInstance stay fresh: they are either
 * rebuilt from the changed members or share the member tables already computed. The resolved hash
 * comes from the source alone.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;

import java.text.CharacterIterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSFreshObjectLiteralTypeImpl extends JSSimpleRecordTypeImpl implements JSFreshObjectLiteralType  {
  public JSFreshObjectLiteralTypeImpl(@NotNull final JSTypeSource source, @NotNull final List<? extends TypeMember> typeMembers) {
    super(source, typeMembers, false);
  }

  protected JSFreshObjectLiteralTypeImpl(@NotNull final JSTypeSource source, @NotNull final CharacterIterator inputStream) {
    super(source, inputStream);
  }

  /**
   * Takes the already split member collections as they are, so an unchanged copy does not sort its
   * members again.
   */
  private JSFreshObjectLiteralTypeImpl(@NotNull final JSTypeSource source,
                                       @NotNull final List<TypeMember> allTypeMembers,
                                       @NotNull final List<CallSignature> callSignatures,
                                       @Nullable final IndexSignature stringIndexer,
                                       @Nullable final IndexSignature numericIndexer,
                                       @NotNull final Map<String, PropertySignature> properties,
                                       @NotNull final List<PropertySignature> computedProperties,
                                       final boolean isWeakType) {
    super(source, allTypeMembers, callSignatures, stringIndexer, numericIndexer, properties, computedProperties, isWeakType);
  }

  @Override
  @NotNull
  public JSRecordTypeImpl removeFreshness() {
    // The result is a JSSimpleRecordTypeImpl rather than this class, which is what drops the fresh
    // marker interface.
    return new JSSimpleRecordTypeImpl(getSource(), getTypeMembers());
  }

  @Override
  protected boolean useCacheForRecordType() {
    return true;
  }

  @Override
  @NotNull
  protected JSRecordTypeImpl createInstance(@NotNull final JSTypeSource source,
                                            @NotNull final List<TypeMember> newMembers, boolean membersChanged) {
    if (membersChanged) {
      // Changed members are rebuilt into a new fresh literal, so the result stays fresh.
      return new JSFreshObjectLiteralTypeImpl(source, newMembers);
    }
    // When members are unchanged, the existing call signatures, indexers and property maps are
    // handed to the new instance, and only the source differs.
    return new JSFreshObjectLiteralTypeImpl(source, myAllTypeMembers, myCallSignatures, myStringIndexer, myNumericIndexer, myProperties, myComputedProperties,
                                            myIsWeakType);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // The hash depends only on the source, so two fresh literals with equal sources hash alike
    // whatever their members.
    return getSourceHashCode();
  }

  @Override
  @NotNull
  protected JSRecordType asRecordTypeNoCache() {
    return removeFreshness();
  }

}
