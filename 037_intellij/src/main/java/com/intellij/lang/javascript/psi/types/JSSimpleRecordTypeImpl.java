/*
 * A record type that can treat two instances as the same type by their source element instead of
 * comparing members. When members are rebuilt, createInstance keeps this class only if the members
 * did not really change; otherwise it produces a plain JSRecordTypeImpl, which loses the
 * source-based shortcut. isEquivalentToImpl tries that shortcut first and falls back to the
 * superclass comparison. The hash uses only the class and the source, so it agrees with the
 * shortcut.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.resolve.JSGenericTypesEvaluator;
import com.intellij.psi.PsiElement;
import com.intellij.util.ProcessingContext;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class JSSimpleRecordTypeImpl extends JSRecordTypeImpl {
  public JSSimpleRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends JSRecordType.TypeMember> typeMembers) {
    super(source, typeMembers);
  }

  public JSSimpleRecordTypeImpl(@NotNull JSTypeSource source, @NotNull List<? extends JSRecordType.TypeMember> typeMembers, boolean removeFreshness) {
    super(source, typeMembers, removeFreshness);
  }

  protected JSSimpleRecordTypeImpl(@NotNull JSTypeSource source, @NotNull java.text.CharacterIterator inputStream) {
    super(source, inputStream);
  }

  /** Takes the collections as given, like the record type's matching constructor. */
  protected JSSimpleRecordTypeImpl(@NotNull JSTypeSource source,
                                   @NotNull List<TypeMember> allTypeMembers,
                                   @NotNull List<CallSignature> callSignatures,
                                   @org.jetbrains.annotations.Nullable IndexSignature stringIndexer,
                                   @org.jetbrains.annotations.Nullable IndexSignature numericIndexer,
                                   @NotNull java.util.Map<String, PropertySignature> properties,
                                   @NotNull List<PropertySignature> computedProperties,
                                   boolean isWeakType) {
    super(source, allTypeMembers, callSignatures, stringIndexer, numericIndexer, properties, computedProperties, isWeakType);
  }

  @Override
  @NotNull
  protected JSRecordTypeImpl createInstance(@NotNull JSTypeSource source,
                                      @NotNull final List<JSRecordType.TypeMember> newMembers,
                                      boolean membersChanged) {
    // The member comparison runs only when the caller reports a change. If membersChanged is
    // false, or areMembersEqual finds the lists equal, the result stays a JSSimpleRecordTypeImpl.
    // If the members really differ, a plain record type is returned, because the source element no
    // longer stands for those members.
    if (membersChanged && !areMembersEqual(newMembers, getTypeMembers(), null, false)) {
      // members really differ: fall back to a plain record type
      return new JSRecordTypeImpl(source, newMembers);
    }
    return new JSSimpleRecordTypeImpl(source, newMembers);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull JSType type, ProcessingContext processingContext, boolean allowResolve) {
    // The shortcut needs the exact same runtime class, so a subclass and its parent class never
    // match through it.
    if (type instanceof JSSimpleRecordTypeImpl && getClass().equals(type.getClass())) {
      // same class with an equivalent source element is equivalent, unless generics are being processed
      PsiElement element = type.getSource().getSourceElement();
      PsiElement currentSourceElement = getSource().getSourceElement();
      // A null source element on the other type skips the shortcut and goes to the superclass.
      // During generic processing the full comparison is always used, even for equivalent sources.
      if (element != null && element.getManager().areElementsEquivalent(element, currentSourceElement) &&
          !JSGenericTypesEvaluator.isGenericProcessingInProgress(processingContext)) {
        return true;
      }
    }
    return super.isEquivalentToImpl(type, processingContext, allowResolve);
  }

  @Override
  protected int resolvedHashCodeImpl() {
    // Members do not enter the hash. Instances that differ only in members therefore collide,
    // which keeps the hash consistent with the source-based equality.
    return Objects.hash(getClass(), getSourceHashCode());
  }
}
