/*
 * Models the built-in Function type, printed as "Function", and decides which types may be
 * assigned to it. Null, JSFunctionTypeImpl types, named types that inherit from Function, and
 * record types with at least one call signature are accepted. In TypeScript a named type is first
 * substituted and checked again, and any other case goes to the inherited rules.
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
  public JSPrimitiveFunctionType(JSTypeSource source, JSTypeContext staticOrInstance) {
    super(source, staticOrInstance);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (elementType instanceof JSNullType) {
      return true;
    }
    else if (elementType instanceof JSFunctionTypeImpl) {
      return true;
    }
    else if (elementType instanceof JSTypeImpl) {
      if (((JSTypeImpl)elementType).inheritsFunction()) return true;
      if (isTypeScript()) {
        final JSType substitutedType = elementType.substitute();
        // The check runs again only when substitution yields a different object, so a type that
        // substitutes to itself cannot recurse; a named type that neither inherits Function nor
        // changes continues to the checks below.
        if (substitutedType != elementType) {
          return isDirectlyAssignableType(substitutedType, processingContext);
        }
      }
    }
    if (elementType instanceof JSRecordType) {
      return !((JSRecordType)elementType).getCallSignatures().isEmpty();
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    return "Function";
  }
}
