// Stand-in for the host: an annotation an annotator made.
package com.intellij.lang.annotation;

public class Annotation {
  public void setEnforcedTextAttributes(@org.jetbrains.annotations.Nullable com.intellij.openapi.editor.markup.TextAttributes enforcedAttributes) {
  }

  public void setNeedsUpdateOnTyping(boolean b) {
  }

  public void setTooltip(@org.jetbrains.annotations.Nullable String tooltip) {
  }
}
