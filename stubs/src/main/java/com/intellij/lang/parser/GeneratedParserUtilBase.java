// Stand-in for the host: the runtime of generated parsers (plain token matching, no error recovery here).
package com.intellij.lang.parser;

import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiParser;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public class GeneratedParserUtilBase {
  public static final int _NONE_ = 0x0;
  public static final int _COLLAPSE_ = 0x1;
  public static final int _NOT_ = 0x10;

  public static final Parser TRUE_CONDITION = (builder, level) -> true;

  public interface Parser {
    boolean parse(PsiBuilder builder, int level);
  }

  public static PsiBuilder adapt_builder_(IElementType root, PsiBuilder builder, PsiParser parser, TokenSet[] extendsSets) {
    return builder;
  }

  public static boolean recursion_guard_(PsiBuilder builder, int level, String funcName) {
    return true;
  }

  public static boolean empty_element_parsed_guard_(PsiBuilder builder, String funcName, int position) {
    return position == current_position_(builder);
  }

  public static int current_position_(PsiBuilder builder) {
    return builder.getCurrentOffset();
  }

  public static boolean report_error_(PsiBuilder builder, boolean result) {
    return result;
  }

  public static boolean consumeToken(PsiBuilder builder, IElementType token) {
    if (builder.getTokenType() != token) return false;
    builder.advanceLexer();
    return true;
  }

  public static boolean consumeToken(PsiBuilder builder, String text) {
    return false;
  }

  public static boolean nextTokenIs(PsiBuilder builder, IElementType token) {
    return builder.getTokenType() == token;
  }

  public static boolean nextTokenIs(PsiBuilder builder, String frameName, IElementType... tokens) {
    IElementType type = builder.getTokenType();
    for (IElementType token : tokens) {
      if (token == type) return true;
    }
    return false;
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder) {
    return builder.mark();
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers) {
    return builder.mark();
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, String frameName) {
    return builder.mark();
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, IElementType elementType,
                                                 String frameName) {
    return builder.mark();
  }

  public static void exit_section_(PsiBuilder builder, PsiBuilder.Marker marker, IElementType elementType, boolean result) {
    if (result && elementType != null) marker.done(elementType);
    else if (result) marker.drop();
    else marker.rollbackTo();
  }

  public static void exit_section_(PsiBuilder builder, int level, PsiBuilder.Marker marker, boolean result, boolean pinned,
                                   Parser eatMore) {
    exit_section_(builder, level, marker, null, result, pinned, eatMore);
  }

  public static void exit_section_(PsiBuilder builder, int level, PsiBuilder.Marker marker, IElementType elementType, boolean result,
                                   boolean pinned, Parser eatMore) {
    if (elementType != null && (result || pinned)) marker.done(elementType);
    else if (result || pinned) marker.drop();
    else marker.rollbackTo();
  }

  public static boolean consumeTokens(PsiBuilder builder, int pin, IElementType... tokens) {
    for (IElementType token : tokens) {
      if (!consumeToken(builder, token)) return false;
    }
    return true;
  }
}
