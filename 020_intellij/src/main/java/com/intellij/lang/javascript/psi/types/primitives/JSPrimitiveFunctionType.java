/*
 * Models the built-in Function type and decides which types count as callable. These are class
 * types that inherit Function, record types with a call signature, function types, null, and
 * anything else the superclass allows.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSFunctionTypeImpl;
import com.intellij.lang.javascript.psi.types.JSRecordTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSpecialNamedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSPrimitiveFunctionType extends JSSpecialNamedTypeImpl {
  public JSPrimitiveFunctionType(JSTypeSource source, JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  public @NotNull String getTypeText(TypeTextFormat format) {
    final String functionString = "Function";
    return functionString;
  }

  @Override
  public boolean isDirectlyAssignableType(final @Nullable JSType type, final @Nullable ProcessingContext context) {
    if (type instanceof JSTypeImpl) {
      if (((JSTypeImpl)type).inheritsFunction()) {
        return true;
      }

      // In TypeScript, a type whose substitution yields a different object is checked again in its
      // substituted form. An unchanged result falls through to the checks below.
      if (isTypeScript()) {
        JSType substitutedType = type.substitute();
        if (substitutedType != type) return isDirectlyAssignableType(substitutedType, context);
      }
    }

    // A record type is decided here alone. One call signature is enough to accept it; without one
    // it is rejected and never reaches the null, function or superclass checks.
    if (type instanceof JSRecordTypeImpl) {
      for (JSRecordType.TypeMember m : ((JSRecordTypeImpl)type).getTypeMembers()) {
        if (m instanceof JSRecordTypeImpl.CallSignature) {
          return true;
        }
      }
      return false;
    }

    return type instanceof JSNullType || type instanceof JSFunctionTypeImpl || super.isDirectlyAssignableType(type, context);
  }
}
