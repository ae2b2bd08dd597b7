package com.intellij.lang.javascript.formatter;

/**
 * Shows the constants of an option enum of the code-style settings by their presentable text.
 */
public final class PresentableEnumCellRenderer {
  private PresentableEnumCellRenderer() {
  }

  /** An enum constant with a text to show for it. */
  public interface PresentableEnum {
    String getPresentableText();
  }
}
