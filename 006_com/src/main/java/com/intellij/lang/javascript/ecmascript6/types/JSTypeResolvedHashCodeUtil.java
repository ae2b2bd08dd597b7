/*
 * Folds resolved hash codes of types or record members, or plain hash codes of objects, into one
 * int. Each method starts at 1, then multiplies by 31 and adds each element's code, so equal
 * elements in the same order give equal codes and a null element counts as 0.
 */
package com.intellij.lang.javascript.ecmascript6.types;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Resolved hash codes of types and of lists of types: the same resolved types in the same order give the same code.
 */
public final class JSTypeResolvedHashCodeUtil {
  private JSTypeResolvedHashCodeUtil() {
  }

  public static int getResolvedHashCodeSafe(@Nullable JSType type) {
    return type == null ? 0 : type.resolvedHashCode();
  }

  public static int getResolvedHashCode(@Nullable Iterable<? extends JSType> types) {
    int result = 1;
    if (types != null) {
      // Example: codes 5 then 7 give 31*(31*1+5)+7 = 1123; a null or empty list gives 1.
      for (JSType type : types) result = 31 * result + getResolvedHashCodeSafe(type);
    }
    return result;
  }

  public static int getResolvedHashCodeForMembers(@Nullable Iterable<? extends JSRecordType.TypeMember> members) {
    int result = 1;
    if (members != null) {
      for (JSRecordType.TypeMember member : members) result = 31 * result + (member == null ? 0 : member.resolvedHashCode());
    }
    return result;
  }

  public static int getHashCode(@Nullable Iterable<?> values) {
    int result = 1;
    if (values != null) {
      for (Object value : values) result = 31 * result + Objects.hashCode(value);
    }
    return result;
  }
}
