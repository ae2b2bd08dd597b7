/*
 * Lexes Ruby embedded in Slim so that it can be masqueraded as a plain Ruby token stream.
 * MySlimRubyLexer splits the text into four kinds of token: Ruby code runs (lexed by a delegate
 * Ruby lexer), code-start markers such as - or =, whitespace, and deeper-indented embedded Slim
 * blocks. The outer class then maps whitespace to a Ruby end of line and embedded Slim to a
 * semicolon, and gives markers no masque token. The base indent is 0 for a bare lexer or is
 * computed from the AST node.
 */
package org.jetbrains.plugins.slim;

import com.intellij.embedding.EmbeddingUtil;
import com.intellij.embedding.TemplateMasqueradingLexer;
import com.intellij.lang.ASTNode;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.tree.IElementType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.lang.lexer.RubyLexer;
import org.jetbrains.plugins.ruby.ruby.lang.lexer.RubyTokenTypes;
import org.jetbrains.plugins.ruby.ruby.sdk.LanguageLevel;
import org.jetbrains.plugins.slim.psi.EmbeddedSlimElementType;
import org.jetbrains.plugins.slim.psi.SlimTokenTypes;

public class RubySlimLexer extends TemplateMasqueradingLexer {

  /**
   * Group 1 is the marker: a - sign, or = optionally followed by = or ', then an optional < and an
   * optional >; for example "==> x" yields "==>".
   */
  private static Pattern CODE_START_MARKER_PREFIX =
    Pattern.compile("((-)|(=[=']?<?>?)).*", Pattern.DOTALL);

  public RubySlimLexer(final Lexer rubyLexer) {
    super(new MySlimRubyLexer(0, rubyLexer));
  }

  public RubySlimLexer(final ASTNode node) {
    super(new MySlimRubyLexer(EmbeddingUtil.calcBaseIndent(node), new RubyLexer(LanguageLevel.DEFAULT)));
  }

  @Nullable
  @Override
  public IElementType getMasqueTokenType() {
    IElementType type = getTokenType();
    // Markers have no Ruby counterpart, so both masque methods return null for them.
    if (type == MINUS_TYPE) {
      return null;
    }
    if (type == SlimTokenTypes.WHITESPACE) {
      return RubyTokenTypes.tEOL;
    }
    if (type == EmbeddedSlimElementType.INSTANCE) {
      return RubyTokenTypes.tSEMICOLON;
    }
    else
      return type;
  }

  @Nullable
  @Override
  public String getMasqueTokenText() {
    IElementType type = getTokenType();
    if (type == MINUS_TYPE) {
      return null;
    }
    if (type == SlimTokenTypes.WHITESPACE) {
      return "\n";
    }
    if (type == EmbeddedSlimElementType.INSTANCE) {
      return ";";
    }
    else
      return myDelegate.getTokenText();
  }

  private static class MySlimRubyLexer extends MyLexer {

    public MySlimRubyLexer(int indent, Lexer delegateLexer) {
      super(indent, delegateLexer);
    }

    @Override
    protected int getDelegateState(int state) {
      return 0;
    }

    @Override
    protected IElementType getIndentTokenType() {
      return SlimTokenTypes.WHITESPACE;
    }

    @Override
    protected IElementType getEmbeddedContentTokenType() {
      return EmbeddedSlimElementType.INSTANCE;
    }

    @Override
    protected int getEmbeddedCodeStartMarkerLength() {
      // The window is as long as the pattern source (20 chars) and clipped to the buffer, which is
      // more than enough for the longest marker, 4 chars.
      int prefixLength = Math.min(myBuffer.length(), myTokenStart + CODE_START_MARKER_PREFIX.pattern().length());
      String prefix = myBuffer.subSequence(myTokenStart, prefixLength).toString();
      Matcher m = CODE_START_MARKER_PREFIX.matcher(prefix);
      if (m.matches()) {
        return m.group(1).length();
      }
      else {
        return 0;
      }
    }

    private static boolean isWhitespace(char c) {
      return c == ' ' || c == '\t';
    }


    /**
     * True at a line start whose spaces or tabs go deeper than the base indent and do not reach
     * the buffer end; for example, with base indent 0 the line "  p" has indent 2 and so opens an
     * embedded Slim block.
     */
    private boolean isIndentBeforeEmbeddedCode() {
      if (myTokenStart > 0 && myBuffer.charAt(myTokenStart - 1) == '\n') {
        // We are at the beginning of line

        int i;
        for (i = myTokenStart; i < myBuffer.length(); i++) {
          char c = myBuffer.charAt(i);
          if (!isWhitespace(c)) {
            break;
          }
        }

        if (i > myTokenStart && i < myBuffer.length()) {
          // We have at least minimal indent and not at the end
          int indent = i - myTokenStart;
          if (indent > myIndent) {
            return true;
          }
        }
      }
      return false;
    }

    // States: 0 - inside a line, 1 - inside embedded Ruby code, 3 - end of input
    @Override
    public void advance() {
      // Inside Ruby code, tokens come from the delegate; when it runs out, lexing resumes at the
      // end of the run, and the recursive call yields the next outer token.
      if (myState == 1) {
        myDelegate.advance();
        if (myDelegate.getTokenType() == null) {
          myState = 0;
          myTokenEnd = myDelegate.getBufferEnd();
          advance();
        }
      }
      else {
        if (myTokenEnd == myEndOffset) {
          myState = 3;
          return;
        }

        myTokenStart = myTokenEnd;

        // The indent test must come before the whitespace branch, or a deeper-indented line would
        // be lexed as a plain indent token.
        if (isIndentBeforeEmbeddedCode()) {
          myTokenType = getEmbeddedContentTokenType();
          myTokenEnd = findEndByIndent(myTokenStart + 1);
        }
        else if (StringUtil.isWhiteSpace(myBuffer.charAt(myTokenStart))) {
          myTokenType = getIndentTokenType();
          myTokenEnd = findNonWhitespace(myTokenStart);
        }
        else {
          int embeddedCodeStartMarkerLength = getEmbeddedCodeStartMarkerLength();
          if (embeddedCodeStartMarkerLength > 0) {
            myTokenType = MINUS_TYPE;
            myTokenEnd = myTokenStart + embeddedCodeStartMarkerLength;
          }
          else {
            // Code that is neither a marker nor whitespace is Ruby up to the end of its logical
            // line, and that run becomes the delegate's whole buffer range.
            myTokenEnd = findEolForRubyCode(myTokenStart);
            myDelegate.start(myBuffer, myTokenStart, myTokenEnd, getDelegateState(myDelegate.getState()));
            myState = 1;
          }
        }
      }
    }

    @Override
    protected int findNonWhitespace(int offset) {
      int initialOffset = offset;

      while (offset < myEndOffset && StringUtil.isWhiteSpace(myBuffer.charAt(offset))) {
        offset++;
      }

      // The whitespace token ends just after the last line break it crosses, leaving the next
      // line's indentation for isIndentBeforeEmbeddedCode. For example, "\n  x" scanned from 0
      // skips to 3, finds '\n' at 0 and returns 1. At end of input it takes all trailing
      // whitespace.
      if (offset < myEndOffset) {
        int i = offset - 1;
        while (i >= initialOffset && myBuffer.charAt(i) != '\n') {
          i--;
        }

        if (i >= initialOffset) {
          offset = i + 1;
        }
      }

      return offset;
    }

    // A line break ends the Ruby code unless escaped with '\' or preceded by a trailing comma
    @Override
    protected int findEolForRubyCode(int offset) {
      int i;
      while (offset < myEndOffset) {
        char c = myBuffer.charAt(offset);
        if (c == '\n') {
          // The backward scan skips all whitespace, including earlier line breaks, before it
          // checks for the comma; for example, "f(a,\n b)\n" runs to the second newline. The
          // returned offset is the terminating newline, which stays out of the run, or the end
          // offset.
          if (offset > 0 && myBuffer.charAt(offset - 1) != '\\') {
            for (i = offset - 1; i >= 0 && StringUtil.isWhiteSpace(myBuffer.charAt(i)); i--) {

            }
            if (myBuffer.charAt(i) != ',') {
              break;
            }
          }
        }
        offset++;
      }
      return offset;
    }
  }
}
