/*
 * Maps Dockerfile token types to editor colour keys, using the Docker lexer to split the text into
 * tokens. The constructor fills keys1, either set by set through fillMap or one token at a time
 * through putTokenType. A later put for the same token replaces the earlier key.
 * getTokenHighlights looks a token up in both keys2 and keys1 and returns whatever keys it finds.
 */
package com.intellij.docker.dockerFile.highlighting.highlight;

import com.intellij.docker.dockerFile.lexer.DockerLexer;
import com.intellij.docker.dockerFile.lexer.DockerTokenTypeSets;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.SyntaxHighlighterBase;
import com.intellij.plugins.docker.dockerFile.lexer.DockerTokenTypes;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DockerSyntaxHighlighter extends SyntaxHighlighterBase {
  protected final Map<IElementType, TextAttributesKey> keys1 = new HashMap<>();
  /**
   * Consulted before keys1 in getTokenHighlights; the constructor puts nothing in it.
   */
  protected final Map<IElementType, TextAttributesKey> keys2 = new HashMap<>();

  public DockerSyntaxHighlighter() {
    // Every command token in the set gets the keyword colour, as do the two operator types below.
    fillMap(DockerTokenTypeSets.COMMANDS, DockerSyntaxHighlighterColors.KEYWORD);

    putTokenType(DockerTokenTypes.SIMPLE_OPERATOR, DockerSyntaxHighlighterColors.KEYWORD);
    putTokenType(DockerTokenTypes.COMPOSITE_OPERATOR, DockerSyntaxHighlighterColors.KEYWORD);

    putTokenType(DockerTokenTypeSets.SINGLE_LINE_COMMENT, DockerSyntaxHighlighterColors.COMMENTS);

    putTokenType(DockerTokenTypes.DOT, DockerSyntaxHighlighterColors.DOT);

    putTokenType(DockerTokenTypes.COMMA, DockerSyntaxHighlighterColors.COMMA);

    putTokenType(DockerTokenTypes.INTEGER_LITERAL, DockerSyntaxHighlighterColors.NUMBER);
    putTokenType(DockerTokenTypes.FLOATING_POINT_LITERAL, DockerSyntaxHighlighterColors.NUMBER);
    putTokenType(DockerTokenTypes.VERSION_LITERAL, DockerSyntaxHighlighterColors.NUMBER);

    fillMap(DockerTokenTypeSets.STRING_PARTS, DockerSyntaxHighlighterColors.STRING);

    putTokenType(DockerTokenTypes.LPAREN, DockerSyntaxHighlighterColors.PARENTHS);
    putTokenType(DockerTokenTypes.RPAREN, DockerSyntaxHighlighterColors.PARENTHS);

    putTokenType(DockerTokenTypes.LBRACKET, DockerSyntaxHighlighterColors.BRACKETS);
    putTokenType(DockerTokenTypes.RBRACKET, DockerSyntaxHighlighterColors.BRACKETS);

    putTokenType(DockerTokenTypes.LBRACKET, DockerSyntaxHighlighterColors.BRACKETS);
    putTokenType(DockerTokenTypes.RBRACKET, DockerSyntaxHighlighterColors.BRACKETS);
  }

  protected void fillMap(TokenSet tokenSet, TextAttributesKey key) {
    // Delegates to the static base helper, which assigns the same key to each token type in the
    // set.
    SyntaxHighlighterBase.fillMap(keys1, tokenSet, key);
  }

  protected void putTokenType(IElementType elementType, TextAttributesKey key) {
    keys1.put(elementType, key);
  }

  @NotNull
  @Override
  public TextAttributesKey[] getTokenHighlights(IElementType tokenType) {
    // pack drops nulls, so a token in neither map gets an empty array, and one in both gets the
    // keys2 entry followed by the keys1 entry.
    return pack(keys2.get(tokenType), keys1.get(tokenType));
  }

  @NotNull
  @Override
  public Lexer getHighlightingLexer() {
    // A new lexer on each call keeps callers from sharing lexing state.
    return new DockerLexer();
  }
}
