/*
 * Tests how RubySlimLexer presents Ruby inside Slim to the Ruby parser. The lexer wraps a Ruby
 * lexer that returns each code run as a single token, and masque() steps through all tokens,
 * keeping the text of those that have a masque token type. The expected lists show markers
 * dropped, Slim line starts turned into line breaks, a trailing comma joining the next line, and
 * deeper-indented Slim inside Ruby becoming ";".
 */
package org.jetbrains.plugins.slim;

import com.intellij.lexer.Lexer;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Ruby in Slim as the Ruby parser sees it: code markers hidden, Slim indents as line breaks, nested Slim as ";". */
class RubySlimLexerTest {
  /**
   * The only token type the inner lexer returns.
   */
  private static final IElementType RUBY = new IElementType("RUBY", null);

  /** A Ruby lexer that gives each code run as one token. */
  private static class OneTokenRubyLexer extends Lexer {
    private CharSequence myBuffer;
    private int myStart;
    private int myEnd;
    private boolean myDone;

    @Override
    public void start(@NotNull CharSequence buffer, int startOffset, int endOffset, int initialState) {
      myBuffer = buffer;
      myStart = startOffset;
      myEnd = endOffset;
      // An empty range is done at once, so getTokenType returns null straight away.
      myDone = startOffset >= endOffset;
    }

    @Override
    public IElementType getTokenType() {
      return myDone ? null : RUBY;
    }

    @Override
    public int getTokenStart() {
      return myStart;
    }

    @Override
    public int getTokenEnd() {
      return myEnd;
    }

    @Override
    public void advance() {
      // One advance ends the run, because the whole range is a single token.
      myDone = true;
    }

    @Override
    public @NotNull CharSequence getBufferSequence() {
      return myBuffer;
    }

    @Override
    public int getBufferEnd() {
      return myEnd;
    }
  }

  /** The texts the Ruby parser is shown, hidden tokens left out. */
  private static List<String> masque(String slim) {
    RubySlimLexer lexer = new RubySlimLexer(new OneTokenRubyLexer());
    lexer.start(slim, 0, slim.length(), 0);
    List<String> result = new ArrayList<>();
    // The guard stops after 100 tokens, so a lexer that never ends fails the assertions rather
    // than hanging.
    for (int guard = 0; lexer.getTokenType() != null && guard < 100; guard++, lexer.advance()) {
      // Tokens with no masque type are hidden from the Ruby parser and left out of the list.
      if (lexer.getMasqueTokenType() != null) result.add(lexer.getMasqueTokenText());
    }
    return result;
  }

  @Test
  void markersAreHiddenAndIndentsBecomeLineBreaks() {
    // Each Slim line start gives "\n", and "- " and "= " are dropped, leaving "foo" and "bar" as
    // separate runs.
    assertEquals(List.of("\n", "foo", "\n", "\n", "bar"), masque("- foo\n= bar"));
    // The "='<>" and "==" markers are also dropped whole.
    assertEquals(List.of("\n", "x"), masque("='<> x"));
    assertEquals(List.of("\n", "x"), masque("== x"));
  }

  @Test
  void aTrailingCommaContinuesTheRubyLine() {
    // Because of the trailing comma, the next line and its indent stay inside the same Ruby run.
    assertEquals(List.of("\n", "f a,\n  b"), masque("= f a,\n  b"));
    assertEquals(List.of("\n", "f a", "\n", "b"), masque("= f a\nb"));
  }

  @Test
  void deeperIndentedSlimInsideRubyIsASemicolon() {
    // The "p Hi" line, indented under "- x", shows up only as ";", with line breaks around it.
    assertEquals(List.of("\n", "x", "\n", ";", "\n", "\n", "y"), masque("- x\n  p Hi\n- y"));
  }
}
