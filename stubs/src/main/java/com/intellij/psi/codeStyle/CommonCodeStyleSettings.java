// Stand-in for the host: the code-style settings every language shares.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import org.jetbrains.annotations.Nullable;

public class CommonCodeStyleSettings {
  private final Language myLanguage;

  public boolean LINE_COMMENT_ADD_SPACE;
  public boolean BINARY_OPERATION_SIGN_ON_NEXT_LINE;
  public boolean LINE_COMMENT_ADD_SPACE_ON_REFORMAT;
  public boolean LINE_COMMENT_AT_FIRST_COLUMN = true;
  public boolean INDENT_CASE_FROM_SWITCH = true;
  public boolean SPACE_BEFORE_COMMA = false;
  public boolean SPACE_AFTER_COMMA = true;
  public boolean KEEP_LINE_BREAKS = true;
  public int KEEP_BLANK_LINES_IN_CODE = 2;
  public boolean SPACE_BEFORE_METHOD_PARENTHESES = false;
  public boolean SPACE_BEFORE_IF_PARENTHESES = true;
  public boolean SPACE_BEFORE_WHILE_PARENTHESES = true;
  public boolean SPACE_BEFORE_FOR_PARENTHESES = true;
  public boolean SPACE_BEFORE_CATCH_PARENTHESES = true;
  public boolean SPACE_BEFORE_SWITCH_PARENTHESES = true;
  public boolean SPACE_BEFORE_ELSE_LBRACE = true;
  public boolean SPACE_BEFORE_DO_LBRACE = true;
  public boolean SPACE_BEFORE_TRY_LBRACE = true;
  public boolean SPACE_BEFORE_FINALLY_LBRACE = true;

  /** Wrapping styles of the int options marked {@link WrapConstant}; "chop down if long" is WRAP_AS_NEEDED | WRAP_ON_EVERY_ITEM. */
  public static final int DO_NOT_WRAP = 0x00;
  public static final int WRAP_AS_NEEDED = 0x01;
  public static final int WRAP_ALWAYS = 0x02;
  public static final int WRAP_ON_EVERY_ITEM = 0x04;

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
    public int CONTINUATION_INDENT_SIZE = 8;
  }
}
