// Stand-in for the host: how an effect (line, box, wave) is drawn over text.
package com.intellij.openapi.editor.markup;

public enum EffectType {
  BOXED, STRIKEOUT
}
