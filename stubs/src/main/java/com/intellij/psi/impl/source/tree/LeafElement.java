// Stand-in for the host: a leaf of the syntax tree (a token with its text).
package com.intellij.psi.impl.source.tree;

import com.intellij.lang.ASTNode;
import com.intellij.lang.ParserDefinition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LeafElement extends TreeElement {
  private final CharSequence myText;
  private PsiElement myPsi;

  public LeafElement(IElementType type, CharSequence text) {
    super(type);
    myText = text;
  }

  @Override
  public @NotNull String getText() {
    return myText.toString();
  }

  @Override
  public int getTextLength() {
    return myText.length();
  }

  @Override
  public @NotNull TreeElement copyElement() {
    return new LeafElement(getElementType(), myText);
  }

  /** The token's element: white space, a comment or a plain leaf, as the parser definition of the type's language tells. */
  @Override
  public PsiElement getPsi() {
    if (myPsi == null) myPsi = createPsi(com.intellij.lang.LanguageParserDefinitions.INSTANCE.forLanguage(getElementType().getLanguage()));
    return myPsi;
  }

  /** White space, a comment or a plain leaf over this node, by the definition's token sets. */
  protected final @NotNull PsiElement createPsi(@Nullable ParserDefinition definition) {
    IElementType type = getElementType();
    if (type == TokenType.WHITE_SPACE || definition != null && definition.getWhitespaceTokens().contains(type)) return new WhiteSpace(this);
    if (definition != null && definition.getCommentTokens().contains(type)) return new Comment(this);
    if (XML_TOKENS.contains(type)) return new XmlTokenLeaf(this);
    return new LeafPsiElement(this);
  }

  /** The host's XML lexer's token types: their leaves are XML tokens, wherever they stand. */
  private static final java.util.Set<Object> XML_TOKENS = new java.util.HashSet<>();
  static {
    for (java.lang.reflect.Field field : com.intellij.psi.xml.XmlTokenType.class.getFields()) {
      try {
        XML_TOKENS.add(field.get(null));
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  private static final class XmlTokenLeaf extends LeafPsiElement implements com.intellij.psi.xml.XmlToken {
    XmlTokenLeaf(@NotNull ASTNode node) { super(node); }
  }

  private static final class WhiteSpace extends LeafPsiElement implements com.intellij.psi.PsiWhiteSpace {
    WhiteSpace(@NotNull ASTNode node) { super(node); }
  }

  private static final class Comment extends LeafPsiElement implements com.intellij.psi.PsiComment {
    Comment(@NotNull ASTNode node) { super(node); }
  }
}
