/*
 * Models the number type, printing as "number" or "Number", and decides which types may be
 * assigned to it. Enum types and enum literals are resolved first. An enum is rewritten through
 * the enum-literal union helper and optimised, and a changed result is checked again through the
 * public assignability entry point, while a literal is accepted only when its constant has a
 * numeric value. Int, uint and number types are accepted directly, and any other type falls back
 * to the inherited primitive rules.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecma6.EnumConstantValue;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptEnumField;
import com.intellij.lang.javascript.psi.types.JSCompositeTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvableType;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.guard.TypeScriptTypeRelations;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSNumberType extends JSPrimitiveType {

  public JSNumberType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    return isPrimitive() && !isEcma() && format != TypeTextFormat.RESOLVED ? "number" : "Number";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    if (elementType instanceof JSResolvableType) {
      final JSResolvedTypeInfo info = ((JSResolvableType)elementType).resolveType();
      if (info != null && info.isEnum()) {
        // When the conversion returns the very same object, the enum is accepted as it is;
        // otherwise the converted type goes back through isDirectlyAssignableType.
        final JSType unionType = JSCompositeTypeImpl.optimizeTypeIfComposite(TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType));
        return unionType == elementType || isDirectlyAssignableType(unionType, processingContext);
      }
      if (info != null && info.isEnumLiteral()) {
        final TypeScriptEnumField field = info.getDeclarationOfType(TypeScriptEnumField.class);
        // An enum literal whose TypeScriptEnumField declaration cannot be found is rejected here
        // rather than passed on to the later checks.
        if (field == null) return false;
        final EnumConstantValue value = field.getConstantValue();
        // When the value is text, we cannot assign
        return value.getNumericValue() != null;
      }
    }

    if (elementType instanceof JSIntType) {
      return true;
    }
    if (elementType instanceof JSUintType) {
      return true;
    }
    if (elementType instanceof JSNumberType) {
      return true;
    }
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

}
