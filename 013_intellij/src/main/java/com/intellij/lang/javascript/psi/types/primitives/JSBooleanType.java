/*
 * Models the boolean type: it chooses between a lowercase and a capitalised name when printed and
 * decides which types may be assigned to it. Checks not matched here fall through to the inherited
 * rules in JSPrimitiveType, which also admit null when the type is not primitive.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import java.text.CharacterIterator;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSTypeContext;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptTypePredicateTypeImpl;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSBooleanType extends JSPrimitiveType {

  protected JSBooleanType(@NotNull JSTypeSource source, @NotNull CharacterIterator inputStream) {
    super(source, inputStream);
  }

  public JSBooleanType(boolean primitive, @NotNull JSTypeSource source, @NotNull JSTypeContext staticOrInstance) {
    super(primitive, source, staticOrInstance);
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    // Only a primitive, non-Ecma type printed in a format other than RESOLVED reads "boolean", so
    // a primitive type printed as RESOLVED still gives "Boolean".
    return isPrimitive() && !isEcma() && format != TypeTextFormat.RESOLVED ? "boolean" : "Boolean";
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull JSType elementType, @Nullable ProcessingContext processingContext) {
    // when Ecma generic type is prevalent - allow anything
    if (isEcma() && !(elementType instanceof JSVoidType)) return true;

    if (elementType instanceof JSBooleanType) {
      return true;
    }
    if (elementType instanceof TypeScriptTypePredicateTypeImpl) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

}
