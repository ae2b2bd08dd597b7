// Stand-in for the host: the colours and font style of a text style (no colour scheme here: none set).
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import org.jetbrains.annotations.Nullable;

public class TextAttributes {
  /** Clears the style the text had from the lexer. */
  public static final TextAttributes ERASE_MARKER = new TextAttributes();

  public @Nullable Color getForegroundColor() {
    return null;
  }

  private @Nullable EffectType myEffectType;
  private @Nullable Color myEffectColor;

  public @Nullable EffectType getEffectType() {
    return myEffectType;
  }

  public void setEffectType(@Nullable EffectType effectType) {
    myEffectType = effectType;
  }

  public @Nullable Color getEffectColor() {
    return myEffectColor;
  }

  public void setEffectColor(@Nullable Color effectColor) {
    myEffectColor = effectColor;
  }
}
