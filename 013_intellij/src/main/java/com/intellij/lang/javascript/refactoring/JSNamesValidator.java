package com.intellij.lang.javascript.refactoring;

import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSKeywordElementType;
import com.intellij.lang.javascript.JSKeywordSets;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.refactoring.NamesValidator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Names of a JavaScript dialect. A name is one word: it reads as the keyword token it spells, or else as an identifier when
 * it is made of identifier characters only. The keyword tokens are those of {@link JSKeywordSets#KEYWORDS}, shared by the dialects.
 */
public class JSNamesValidator implements NamesValidator {
  public JSNamesValidator(@NotNull DialectOptionHolder optionHolder) {
  }

  @Override
  public boolean isKeyword(@NotNull String name, Project project) {
    return isToken(name, JSKeywordSets.KEYWORDS);
  }

  /** An identifier, or a contextual keyword that is no reserved word (such as {@code get} or {@code of}). */
  @Override
  public boolean isIdentifier(@NotNull String name, Project project) {
    return isToken(name, JSKeywordSets.TS_IDENTIFIERS_TOKENS_SET);
  }

  public boolean isToken(@NotNull String name, @NotNull TokenSet tokens) {
    IElementType token = tokenOf(name);
    return token != null && tokens.contains(token);
  }

  private static @Nullable IElementType tokenOf(@NotNull String name) {
    if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) return null;
    for (int i = 1; i < name.length(); i++) {
      if (!Character.isJavaIdentifierPart(name.charAt(i))) return null;
    }
    for (IElementType keyword : JSKeywordSets.KEYWORDS.getTypes()) {
      if (keyword instanceof JSKeywordElementType && ((JSKeywordElementType)keyword).getKeyword().equals(name)) return keyword;
    }
    return JSTokenTypes.IDENTIFIER;
  }
}
