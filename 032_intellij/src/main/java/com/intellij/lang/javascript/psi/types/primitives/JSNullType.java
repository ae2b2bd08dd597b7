/*
 * Models the null type: it renders its text, decides assignability and equivalence against another
 * type, and makes copies under a new source, falling back to the shared helpers in JSTypeCastUtil.
 */
package com.intellij.lang.javascript.psi.types.primitives;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.types.JSDecoratedTypeImpl;
import com.intellij.lang.javascript.psi.types.JSSimpleTypeBaseImpl;
import com.intellij.lang.javascript.psi.types.JSTypeCastUtil;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JSNullType extends JSSimpleTypeBaseImpl {
  public JSNullType(final JSTypeSource source) {
    super(source);
  }

  @Override
  @NotNull
  public String getTypeText(JSType.TypeTextFormat format) {
    // Only CODE format in TypeScript yields "any"; every other format, or any non-TypeScript
    // source, prints "null".
    return format == JSType.TypeTextFormat.CODE && isTypeScript() ? "any" : "null";
  }

  @Override
  public boolean isDirectlyAssignableType(@Nullable JSType type, final @Nullable ProcessingContext context) {
    if (type instanceof JSDecoratedTypeImpl) {
      // A type decorated NULLABLE is accepted at once, before the language check or the common
      // helper runs.
      if (((JSDecoratedTypeImpl)type).getDecorations().contains(JSDecoratedTypeImpl.TypeDecoration.NULLABLE)) return true;
    }

    // With a TypeScript source every type is accepted, so the common helper is consulted only for
    // other languages.
    if (getSource().getLanguage() == JSTypeSource.SourceLanguage.TS) return true;
    return JSTypeCastUtil.isDirectlyAssignableTypeCommon(this, type, context).isAssignable();
  }

  @Override
  public boolean isEquivalentTo(@Nullable JSType someType, final @Nullable ProcessingContext context) {
    // Any other JSNullType is equivalent whatever its source; otherwise the common check decides.
    return someType instanceof JSNullType || JSTypeCastUtil.isEquivalentCommon(this, someType, context);
  }

  @Override
  @NotNull
  public JSType copyWithNewSource(@NotNull final JSTypeSource newSource) {
    return new JSNullType(newSource);
  }
}
