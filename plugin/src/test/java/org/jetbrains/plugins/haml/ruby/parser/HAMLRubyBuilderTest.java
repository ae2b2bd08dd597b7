/*
 * Drives HAMLRubyBuilder over a scripted token stream so that Ruby scopes can be checked against
 * Haml line indentation. It also checks which parser errors the builder forwards and how it marks
 * them. Tokens replaces the real builder and lexer: the current offset is simply the token index,
 * so the lexer's getIndent reads the indent of token i from indents[i]. A last test checks that a
 * Haml view provider hands out one Ruby PSI file, and that parsing empty text yields the Haml Ruby
 * root element type.
 */
package org.jetbrains.plugins.haml.ruby.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.impl.PsiBuilderImpl;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import org.jetbrains.plugins.haml.psi.HAMLFileViewProvider;
import org.jetbrains.plugins.haml.psi.HAMLTokenTypes;
import org.jetbrains.plugins.haml.ruby.HAMLRubyElementTypes;
import org.jetbrains.plugins.haml.ruby.HAMLRubyLexer;
import org.jetbrains.plugins.haml.ruby.psi.impl.HAMLRubyFileImpl;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;
import org.jetbrains.plugins.ruby.ruby.lang.lexer.RubyTokenTypes;
import org.jetbrains.plugins.ruby.ruby.lang.parser.parsingUtils.ErrorMsg;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Ruby code in Haml: a Ruby scope ends where the Haml indentation falls back. */
class HAMLRubyBuilderTest {
  /**
   * A Ruby-language token type used for every plain word in the scripted streams.
   */
  private static final IElementType IDENTIFIER = new IElementType("identifier", RubyLanguage.INSTANCE);

  /** One token per index; texts give INDENT lengths; indents are the Haml line indents of the tokens. */
  private static final class Tokens extends PsiBuilderImpl {
    /**
     * types and texts are parallel lists filled by add. index is the current position, moved only
     * by advanceLexer.
     */
    final List<IElementType> types = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    /**
     * Messages passed to error are collected here instead of being marked in a tree.
     */
    final List<String> errors = new ArrayList<>();
    int index;

    /**
     * Offsets beyond the array count as indent 0.
     */
    Tokens(int[] indents) {
      super(new HAMLRubyLexer() {
        @Override
        public int getIndent(int offset) {
          return offset < indents.length ? indents[offset] : 0;
        }
      });
    }

    Tokens add(IElementType type, String text) {
      types.add(type);
      texts.add(text);
      return this;
    }

    @Override
    public IElementType getTokenType() {
      // Past the last token, null signals end of input, just as getTokenText and lookAhead do.
      return index < types.size() ? types.get(index) : null;
    }

    @Override
    public String getTokenText() {
      return index < texts.size() ? texts.get(index) : null;
    }

    @Override
    public IElementType lookAhead(int steps) {
      return index + steps < types.size() ? types.get(index + steps) : null;
    }

    @Override
    public void advanceLexer() {
      index++;
    }

    @Override
    public int getCurrentOffset() {
      // Returning the token index as the offset ties each getIndent call to the indent listed for
      // that token.
      return index;
    }

    @Override
    public void error(String message) {
      errors.add(message);
    }
  }

  /**
   * - if a            (indent 0)
   *   - b             (indent 2, a nested scope)
   * - c               (indent 0)
   */
  private static Tokens ifBlock() {
    // Indents per token: a 0, EOL 0, INDENT 2, b 2, EOL 2, c 0. The INDENT token's text "  " has
    // the same length as b's indent.
    return new Tokens(new int[]{0, 0, 2, 2, 2, 0})
      .add(IDENTIFIER, "a").add(HAMLTokenTypes.EOL, "\n").add(HAMLTokenTypes.INDENT, "  ").add(IDENTIFIER, "b")
      .add(HAMLTokenTypes.EOL, "\n").add(IDENTIFIER, "c");
  }

  @Test
  void aDeeperLineStaysInTheScopeAndAShallowerOneEndsIt() {
    Tokens tokens = ifBlock();
    HAMLRubyBuilder builder = new HAMLRubyBuilder(tokens, null);
    // The outer scope opens on token a at indent 0.
    builder.startScope(TokenSet.EMPTY);
    assertSame(IDENTIFIER, builder.getTokenType());
    builder.advanceLexer();
    assertSame(HAMLTokenTypes.EOL, builder.getTokenType());
    // One advance from the EOL passes the INDENT token at index 2 as well, landing on b at index
    // 3.
    builder.advanceLexer();
    assertSame(IDENTIFIER, builder.getTokenType(), "the indent is skipped inside the scope");
    assertEquals(3, tokens.index);

    // The inner scope opens on b at indent 2. After its EOL, c at indent 0 is below that scope, so
    // the builder reports no token.
    builder.startScope(TokenSet.EMPTY);
    builder.advanceLexer();
    assertSame(HAMLTokenTypes.EOL, builder.getTokenType());
    builder.advanceLexer();
    assertNull(builder.getTokenType(), "c is less indented than the inner scope");
    // After finishScope the test calls invalidateNextTokens before asking again, and c is then
    // judged against the outer scope's indent 0.
    builder.finishScope();
    builder.invalidateNextTokens();
    assertSame(IDENTIFIER, builder.getTokenType(), "c is as indented as the outer scope");
  }

  @Test
  void hashArrowsAreNoErrorAndOtherRubyErrorsAreMarked() {
    Tokens tokens = ifBlock();
    HAMLRubyBuilder builder = new HAMLRubyBuilder(tokens, null);
    // The error about an expected tASSOC (hash arrow) does not reach the underlying builder. The
    // other error does, prefixed with "[RUBY] ".
    builder.error(ErrorMsg.expected(RubyTokenTypes.tASSOC));
    builder.error("end expected");
    assertEquals(List.of("[RUBY] end expected"), tokens.errors);
    assertTrue(builder.isAcceptableErrorToken(HAMLTokenTypes.HAML_INJECTION_IN_RUBY));
    assertFalse(builder.isAcceptableErrorToken(IDENTIFIER));
  }

  @Test
  void theRubyViewOfAHamlFileComesFromTheParserDefinition() {
    // The provider returns the same HAMLRubyFileImpl on a second request, and the file points back
    // to that provider.
    HAMLFileViewProvider provider = new HAMLFileViewProvider();
    HAMLRubyFileImpl file = assertInstanceOf(HAMLRubyFileImpl.class, provider.getPsi(RubyLanguage.INSTANCE));
    assertSame(provider, file.getViewProvider());
    assertSame(file, provider.getPsi(RubyLanguage.INSTANCE));

    HAMLRubyParserDefinition definition = new HAMLRubyParserDefinition();
    // Empty text, parsed with the definition's own lexer and parser, still produces a root of
    // RUBY_DECLARATIONS_IN_HAML_ROOT.
    ASTNode root = definition.createParser(null).parse(definition.getFileNodeType(),
                                                        new PsiBuilderImpl(null, definition, definition.createLexer(null), null, ""));
    assertSame(HAMLRubyElementTypes.RUBY_DECLARATIONS_IN_HAML_ROOT, root.getElementType());
  }
}
