/*
 * Models the string primitive type: it decides which other types can be assigned to a string, and
 * it picks the spelling of its own name. The assignability check handles resolvable types first.
 * It accepts types named XML or XMLList, enum members with a string constant, and enums whose
 * literal union is itself assignable. After that it accepts any JSStringType and otherwise defers
 * to the JSPrimitiveType rules.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import java.text.CharacterIterator;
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

public class JSStringType extends JSPrimitiveType {
  protected JSStringType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  public JSStringType(boolean isPrimitive, @NotNull final JSTypeSource source, @NotNull final JSTypeContext staticOrInstance) {
    super(isPrimitive, source, staticOrInstance);
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable final ProcessingContext processingContext) {
    if (elementType instanceof JSResolvableType) {
      // The name test runs before resolving, so XML and XMLList are accepted without calling
      // resolveType.
      if ("XML".equals(elementType.getTypeText()) || "XMLList".equals(elementType.getTypeText())) return true;
      final JSResolvedTypeInfo info = ((JSResolvableType)elementType).resolveType();
      if (info != null) {
        if (info.isEnumLiteral()) {
          final TypeScriptEnumField enumField =
            info.getDeclarationOfType(TypeScriptEnumField.class);
          // An enum member with no TypeScriptEnumField declaration is rejected here at once; it
          // never reaches the JSStringType test or the parent check below.
          if (enumField == null) return false;
          final EnumConstantValue value = enumField.getConstantValue();
          // Only members whose constant value has a string form count; a member whose
          // getStringValue is null gives false.
          return value.getStringValue() != null;
        }
        else if (info.isEnum()) {
          // Rewrites the enum as the union of its member literal types, then simplifies that union
          // if it is composite.
          final JSType stringLiteralsUnionType =
            JSCompositeTypeImpl.optimizeTypeIfComposite(TypeScriptTypeRelations.getAsUnionTypeIfEnumWithLiterals(elementType));
          // If the conversion returns the same object, checking it again would re-enter this
          // branch with the same input, so the result is false. Otherwise the union goes through
          // the full assignability check again, one literal at a time.
          return stringLiteralsUnionType != elementType && isDirectlyAssignableType(stringLiteralsUnionType, processingContext);
        }
      }
    }
    if (elementType instanceof JSStringType) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    final String s;
    // "String" is used for non-primitive types, ECMA types or the RESOLVED format; for example, a
    // primitive, non-ECMA type in any other format prints "string".
    s = !isPrimitive() || isEcma() || format == TypeTextFormat.RESOLVED ? "String" : "string";
    return s;
  }
}
