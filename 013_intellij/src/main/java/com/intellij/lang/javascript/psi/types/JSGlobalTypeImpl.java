/*
 * Marker type for the global scope, with fixed text "--global-type--" and fixed id "#global#"
 * whatever its source. Any two instances count as equivalent and as assignable to each other
 * regardless of source; other element types fall back to the base simple-type assignability rules.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGlobalTypeImpl extends JSSimpleTypeBaseImpl {
  public static final String GLOBAL_TYPE_TEXT = "--global-type--";

  public JSGlobalTypeImpl(final JSTypeSource source) {
    super(source);
  }

  @Override
  @NotNull
  public String getTypeText(final TypeTextFormat format) {
    return GLOBAL_TYPE_TEXT;
  }

  @Override
  @NotNull
  public String getTypeId() {
    final String s = "#global#";
    return s;
  }

  @Override
  protected boolean isDirectlyAssignableTypeImpl(@NotNull final JSType elementType, @Nullable final ProcessingContext processingContext) {
    if (elementType instanceof JSGlobalTypeImpl) return true;
    return super.isDirectlyAssignableTypeImpl(elementType, processingContext);
  }

  @Override
  public boolean isEquivalentToImpl(@NotNull final JSType type, @Nullable final ProcessingContext processingContext, boolean resolveTypes) {
    // Ignores resolveTypes and the context; only the class of the other type matters.
    return type instanceof JSGlobalTypeImpl;
  }

  @Override
  @NotNull
  protected JSType copyWithNewSource(@NotNull JSTypeSource source) {
    JSGlobalTypeImpl type = new JSGlobalTypeImpl(source);

    return type;
  }
}
