/*
 * Models the named "Function" type. It accepts as directly assignable null, function types, named
 * types that inherit a function, and record types with at least one call signature, and falls back
 * to the superclass otherwise.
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
  public JSPrimitiveFunctionType(@NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  public @NotNull String getTypeText(JSType.TypeTextFormat format) {
    return "Function";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext context) {
    if (elementType instanceof JSNullType) return true;
    if (elementType instanceof JSFunctionTypeImpl) return true;
    if (elementType instanceof JSTypeImpl) {
      if (((JSTypeImpl)elementType).inheritsFunction()) {
        return true;
      }

      // In TypeScript, a named type whose substitute() yields a different object is checked again
      // through isDirectlyAssignableType. An unchanged result falls through to the checks below.
      if (isTypeScript()) {
        JSType resolvedType = elementType.substitute();
        if (resolvedType != elementType) {
          return isDirectlyAssignableType(resolvedType, context);
        }
      }
    }
    
    if (elementType instanceof JSRecordType) {
      // A record type's answer is final: an object type with no call signatures is rejected
      // without the superclass check.
      return !((JSRecordType)elementType).getCallSignatures().isEmpty();
    }
    
    return super.isDirectlyAssignableTypeImpl(elementType, context);
  }
}
