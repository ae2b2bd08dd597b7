// Stand-in for the host: the code-style settings every language shares.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import org.jetbrains.annotations.Nullable;

public class CommonCodeStyleSettings {
  private final Language myLanguage;

  public boolean LINE_COMMENT_ADD_SPACE;
  public boolean LINE_COMMENT_ADD_SPACE_ON_REFORMAT;

  public CommonCodeStyleSettings(@Nullable Language language) {
    myLanguage = language;
  }

  private IndentOptions myIndentOptions;

  public IndentOptions initIndentOptions() {
    myIndentOptions = new IndentOptions();
    return myIndentOptions;
  }

  public @Nullable IndentOptions getIndentOptions() {
    return myIndentOptions;
  }

  /** Marks an int option that holds a wrapping style. */
  @java.lang.annotation.Target({java.lang.annotation.ElementType.FIELD, java.lang.annotation.ElementType.TYPE_USE})
  public @interface WrapConstant {
  }

  /** Marks an int option that holds a brace placement style. */
  @java.lang.annotation.Target({java.lang.annotation.ElementType.FIELD, java.lang.annotation.ElementType.TYPE_USE})
  public @interface BraceStyleConstant {
  }

  public static class IndentOptions {
    public int INDENT_SIZE = 4;
  }
}
