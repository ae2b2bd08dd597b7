/*
 * A marker type for the global scope: its text is always "--global-type--" in every format, and it
 * resolves to no class. It is assignable from, and equivalent to, only other JSGlobalTypeImpl
 * instances, whatever the source or context.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSGlobalTypeImpl extends JSTypeBaseImpl {

  public static final String GLOBAL_TYPE_TEXT = "--global-type--";

  public JSGlobalTypeImpl(final JSTypeSource source) {
    super(source);
  }

  @NotNull
  @Override
  public String getTypeText(final TypeTextFormat format) {
    return GLOBAL_TYPE_TEXT;
  }

  @Override
  @Nullable
  public JSClass resolveClass() {
    return null;
  }

  @Override
  public boolean isDirectlyAssignableType(final JSType type, @Nullable final ProcessingContext context) {
    return type instanceof JSGlobalTypeImpl;
  }

  @Override
  public boolean isEquivalentTo(@Nullable final JSType otherType, @Nullable final ProcessingContext context) {
    return otherType instanceof JSGlobalTypeImpl;
  }
}
