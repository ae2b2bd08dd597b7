// Stand-in for the host: the runtime of generated parsers (token matching by type or by text without case, sections that keep their element type, recovery by skipping tokens).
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
    return position != current_position_(builder);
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

  /** A token matched by its text, without case (the keywords the generated parsers match by text are of case-insensitive languages). */
  public static boolean consumeToken(PsiBuilder builder, String text) {
    if (!text.equalsIgnoreCase(builder.getTokenText())) return false;
    builder.advanceLexer();
    return true;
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

  /** The modifiers and element type of each open section, by its marker. */
  private static final java.util.Map<PsiBuilder.Marker, Object[]> ourFrames =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers) {
    return enter_section_(builder, level, modifiers, null, null);
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, String frameName) {
    return enter_section_(builder, level, modifiers, null, frameName);
  }

  public static PsiBuilder.Marker enter_section_(PsiBuilder builder, int level, int modifiers, IElementType elementType,
                                                 String frameName) {
    PsiBuilder.Marker marker = builder.mark();
    ourFrames.put(marker, new Object[]{modifiers, elementType});
    return marker;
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
    Object[] frame = ourFrames.remove(marker);
    if (frame != null && ((Integer)frame[0] & _NOT_) != 0) {
      // A lookahead: whatever it matched is given back.
      marker.rollbackTo();
      return;
    }
    IElementType type = elementType != null ? elementType : frame == null ? null : (IElementType)frame[1];
    if (!result && !pinned) marker.rollbackTo();
    // A pinned section that did not match to its end is kept, with an error where it stopped.
    if (!result && pinned) builder.error("unexpected");
    if (eatMore != null && !builder.eof() && eatMore.parse(builder, level)) {
      // Tokens the section left are skipped, up to where the recovery predicate fails.
      builder.error("unexpected");
      while (!builder.eof() && eatMore.parse(builder, level)) builder.advanceLexer();
    }
    if (type != null && (result || pinned)) marker.done(type);
    else if (result || pinned) marker.drop();
  }

  public static boolean consumeTokens(PsiBuilder builder, int pin, IElementType... tokens) {
    for (IElementType token : tokens) {
      if (!consumeToken(builder, token)) return false;
    }
    return true;
  }
}
