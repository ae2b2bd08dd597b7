/*
 * Supplies shared default behavior for index signatures built from a parameter type, a member type
 * and a member source. Copying transforms both types, printing renders them in bracketed index
 * form and visiting walks both. Equivalence and hashing look only at the two types and never at
 * the source.
 */
package com.intellij.lang.javascript.psi.types.recordImpl;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.util.Function;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public interface IndexSignatureCommonImpl extends JSRecordType.IndexSignature {
  @Override
  default @NotNull JSRecordType.IndexSignature copyTypeHierarchy(@NotNull Function<JSType, JSType> transform) {
    var memberParameterInitial = getMemberParameterType();
    var memberParameterResult = JSTypeUtils.transformTypeHierarchySafe(memberParameterInitial, transform);
    var memberTypeInitial = getMemberType();
    var memberTypeResult = JSTypeUtils.transformTypeHierarchySafe(memberTypeInitial, transform);
    // The original is returned only when neither transform produced a new object; if either one
    // changed, a new signature is built from both results.
    if (memberParameterInitial == memberParameterResult && memberTypeInitial == memberTypeResult) {
      return this;
    }
    var memberSource = getMemberSource();
    // The member source is carried over unchanged, because transforms act only on the types.
    return new JSRecordTypeImpl.IndexSignatureImpl(memberParameterResult, memberTypeResult, memberSource);
  }

  @Override
  default void appendMemberPresentation(
    @NotNull JSType.TypeTextFormat format,
    @NotNull StringBuilder builder,
    @NotNull String typeSeparator,
    char quote) {
    builder.append("[");
    // A fixed placeholder name stands for the parameter: with separator ": ", parameter type
    // string and member type number, the output is "[p: string]: number".
    builder.append("p");
    builder.append(typeSeparator);
    builder.append(getMemberParameterType().getTypeText(format));
    builder.append("]");
    builder.append(typeSeparator);
    builder.append(getMemberType().getTypeText(format));
  }

  @Override
  default void acceptChildren(@NotNull JSRecursiveTypeVisitor typeVisitor) {
    // The parameter type is visited before the member type.
    getMemberParameterType().accept(typeVisitor);
    getMemberType().accept(typeVisitor);
  }

  @Override
  default boolean isEquivalentTo(JSRecordType.TypeMember object, boolean allowResolve) {
    if (object == this) return true;
    // A null argument fails this check and yields false.
    if (!(object instanceof JSRecordType.IndexSignature)) return false;
    var otherIndexSignature = ((JSRecordType.IndexSignature)object);
    return (getMemberParameterType().isEquivalentTo(otherIndexSignature.getMemberParameterType(), null, allowResolve) &&
            getMemberType().isEquivalentTo(otherIndexSignature.getMemberType(), null, allowResolve));
  }

  @Override
  default int resolvedHashCode() {
    // Hashes only the resolved hashes of the parameter and member types, matching isEquivalentTo.
    return Objects.hash(getMemberParameterType().resolvedHashCode(), getMemberType().resolvedHashCode());
  }
}
