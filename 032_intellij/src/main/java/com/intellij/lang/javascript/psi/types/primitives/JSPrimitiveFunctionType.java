/*
 * Models the built-in Function type with a fixed printed name and an assignability check that
 * accepts types inheriting Function, TypeScript types whose substitution qualifies, record types
 * with a call signature, null and function types, and otherwise whatever the superclass accepts.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPrimitiveFunctionType extends JSSpecialNamedTypeImpl {
  public JSPrimitiveFunctionType(JSTypeSource source, final JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  @NotNull
  public String getTypeText(JSType.TypeTextFormat format) {
    // The format is ignored, so every format gives the same name.
    return "Function";
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType type, final @Nullable ProcessingContext context) {
    // A JSTypeImpl that neither inherits Function nor substitutes to a different type falls
    // through to the checks below.
    if (type instanceof JSTypeImpl) {
      if (((JSTypeImpl)type).inheritsFunction()) return true;

      if (isTypeScript()) {
        // in TypeScript, check the substituted type instead
        final JSType substituted = type.substitute();
        // Recursion happens only when substitution returns a different object, so a type that
        // substitutes to itself cannot loop.
        if (substituted != type) {
          return isDirectlyAssignableType(substituted, context);
        }
      }
    }

    if (type instanceof JSRecordType) {
      for (JSRecordType.TypeMember member : ((JSRecordType)type).getTypeMembers()) {
        // One call signature is enough; a record type without one is rejected here and never
        // reaches the superclass check.
        if (member instanceof JSRecordType.CallSignature) return true;
      }
      return false;
    }

    // JSNullType is accepted in every language, as is any function type; other types go to the
    // superclass rule.
    return type instanceof JSNullType || type instanceof JSFunctionTypeImpl || super.isDirectlyAssignableType(type, context);
  }
}
