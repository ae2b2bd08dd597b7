// Stand-in for the host: base of syntax highlighters.
package com.intellij.openapi.fileTypes;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.annotations.NotNull;

import java.util.Map;

public abstract class SyntaxHighlighterBase implements SyntaxHighlighter {
  public abstract @NotNull Lexer getHighlightingLexer();

  public static void fillMap(@NotNull Map<IElementType, TextAttributesKey> map, @NotNull TokenSet keys, TextAttributesKey value) {
    for (IElementType type : keys.getTypes()) {
      map.put(type, value);
    }
  }

  public static TextAttributesKey @NotNull [] pack(TextAttributesKey key1, TextAttributesKey key2) {
    if (key1 == null) return key2 == null ? new TextAttributesKey[0] : new TextAttributesKey[]{key2};
    return key2 == null ? new TextAttributesKey[]{key1} : new TextAttributesKey[]{key1, key2};
  }
}
