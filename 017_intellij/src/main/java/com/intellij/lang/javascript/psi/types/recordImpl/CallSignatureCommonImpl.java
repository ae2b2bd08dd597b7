/*
 * Supplies shared default behavior for call signatures made of a function type and the hasNew()
 * flag. Copying, printing, visiting, equivalence and hashing all read only getFunctionType() and
 * hasNew(), so implementers supply just those two.
 */
package com.intellij.lang.javascript.psi.types.recordImpl;

import com.intellij.lang.javascript.psi.JSFunctionType;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecursiveTypeVisitor;
import com.intellij.util.Function;

import java.util.Collections;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CallSignatureCommonImpl extends JSRecordType.CallSignature {
  @Override
  default @NotNull JSRecordType.CallSignature copyTypeHierarchy(@NotNull Function<JSType, JSType> transform) {
    JSFunctionType initial = getFunctionType();
    JSType result = JSTypeUtils.transformTypeHierarchySafe(initial, transform);
    // Reference equality means the transform changed nothing, so the original signature is reused
    // and nothing is allocated.
    if (initial == result) {
      return this;
    }
    if (!(result instanceof JSFunctionType)) {
      // A transform may turn the function type into some other type. That type is wrapped in a
      // function type with its source and no parameters, so the cast below holds.
      result = new JSFunctionTypeImpl(result.getSource(), Collections.emptyList(), null);
    }
    return new JSRecordTypeImpl.CallSignatureImpl(hasNew(), (JSFunctionType) result);
  }

  @Override
  default void appendMemberPresentation(
    @NotNull JSType.TypeTextFormat format,
    @NotNull StringBuilder builder,
    @NotNull String typeSeparator,
    char quote) {
    if (hasNew()) {
      // No space is added, so the output is "new" directly followed by the function text.
      builder.append("new");
    }
    builder.append(((JSFunctionTypeImpl)getFunctionType()).getTypeText(format, false));
  }

  @Override
  default void acceptChildren(@NotNull JSRecursiveTypeVisitor typeVisitor) {
    getFunctionType().accept(typeVisitor);
  }

  @Override
  default boolean isEquivalentTo(@Nullable JSRecordType.TypeMember object, boolean allowResolve) {
    if (object == this) return true;
    if (!(object instanceof JSRecordType.CallSignature)) return false;
    JSRecordType.CallSignature otherCallSignature = (JSRecordType.CallSignature)object;
    // Both the flag and the function types must match, and the function comparison is given no
    // processing context.
    return (otherCallSignature.hasNew() == hasNew() &&
            otherCallSignature.getFunctionType().isEquivalentTo(getFunctionType(), null, allowResolve));
  }

  @Override
  default int resolvedHashCode() {
    // Combines the same two facts compared for equivalence.
    return Objects.hash(getFunctionType().resolvedHashCode(), hasNew());
  }
}
