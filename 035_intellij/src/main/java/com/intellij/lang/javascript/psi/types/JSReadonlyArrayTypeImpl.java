/*
 * A readonly array type that writes itself with a "readonly " prefix in TypeScript text and stays
 * readonly through both copy paths overridden here: a transform of its component type and a change
 * of source each build a new JSReadonlyArrayTypeImpl, not a plain array type.
 */
package com.intellij.lang.javascript.psi.types;

import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeTextBuilder;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.util.Function;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.text.CharacterIterator;

/**
 * A TypeScript readonly array, {@code readonly T[]}: an array type whose copies stay readonly.
 */
public class JSReadonlyArrayTypeImpl extends JSArrayTypeImpl {
  public JSReadonlyArrayTypeImpl(@Nullable JSType type, @NotNull JSTypeSource typeSource) {
    super(type, typeSource);
  }

  protected JSReadonlyArrayTypeImpl(@NotNull JSTypeSource typeSource, @NotNull CharacterIterator inputStream) {
    super(typeSource, inputStream);
  }

  @Override
  protected void buildTypeTextImpl(@NotNull TypeTextFormat format, @NotNull JSTypeTextBuilder builder) {
    // The prefix goes in only when isTypeScript() is true; otherwise the text is the parent's
    // array text alone, so a string component gives "readonly " followed by the parent's text in
    // TypeScript.
    if (isTypeScript()) builder.append("readonly ");
    super.buildTypeTextImpl(format, builder);
  }

  @Override
  protected @NotNull JSType copyTypeHierarchy(@NotNull Function<JSType, JSType> childTransform) {
    final JSType oldComponentType = getType();
    final JSType newComponentType = JSTypeUtils.transformTypeHierarchySafe(oldComponentType, childTransform);
    // The identity check returns this same instance when the transform leaves the component type
    // unchanged; only a changed component costs a new readonly array, which keeps the old source.
    return oldComponentType == newComponentType ? this : new JSReadonlyArrayTypeImpl(newComponentType, getSource());
  }

  @Override
  protected @NotNull JSType copyWithNewSource(@NotNull JSTypeSource source) {
    // The copy keeps the component type and takes only the new source, and it stays readonly.
    return new JSReadonlyArrayTypeImpl(getType(), source);
  }
}
