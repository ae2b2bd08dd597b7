/*
 * Builds the highlighting lexer for Slim templates that contain Ruby, as recursive layers. The
 * outer SlimLexer tokenizes the template, and each RUBY_IN_SLIM_CODE token is lexed again by a
 * RubySlimLexer wrapped around a Ruby highlighting lexer. Any embedded Slim token inside that Ruby
 * is handed to a new RubySlimHighlightingLexer, so Slim and Ruby can nest repeatedly.
 */
package org.jetbrains.plugins.slim;

import com.intellij.embedding.LazyDelegateLexer;
import com.intellij.lexer.LayeredLexer;
import com.intellij.lexer.Lexer;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.tree.IElementType;

import org.jetbrains.plugins.ruby.ruby.lang.highlighter.RubyHighlightingLexerAdapter;
import org.jetbrains.plugins.ruby.ruby.lang.lexer.RubyLexer;
import org.jetbrains.plugins.ruby.ruby.sdk.LanguageLevel;
import org.jetbrains.plugins.slim.lexer.SlimLexer;
import org.jetbrains.plugins.slim.psi.EmbeddedSlimElementType;
import org.jetbrains.plugins.slim.psi.SlimLanguageLevel;

public class RubySlimHighlightingLexer extends LayeredLexer {

  private static class MyRecursiveDelegate extends LayeredLexer {
    public MyRecursiveDelegate(Lexer delegate, final CodeStyleSettings codeStyleSettings) {
      super(delegate);

      // The nested highlighter is created lazily, so a new RubySlimHighlightingLexer is only built
      // when an embedded Slim token actually appears in the Ruby layer.
      registerSelfStoppingLayer(new LazyDelegateLexer() {
        @Override
        protected Lexer createDelegate() {
          return new RubySlimHighlightingLexer(codeStyleSettings);
        }
      }, new IElementType[]{EmbeddedSlimElementType.INSTANCE}, IElementType.EMPTY_ARRAY);
    }
  }


  public RubySlimHighlightingLexer(CodeStyleSettings codeStyleSettings) {
    super(new SlimLexer(SlimLanguageLevel.DEFAULT, true));
    Lexer rubyHighlightingLexer = new RubyHighlightingLexerAdapter(new RubyLexer(LanguageLevel.DEFAULT));
    registerSelfStoppingLayer(new MyRecursiveDelegate(new RubySlimLexer(rubyHighlightingLexer), codeStyleSettings),
                              new IElementType[] {RubyInSlimEmbeddedElementType.RUBY_IN_SLIM_CODE}, IElementType.EMPTY_ARRAY);
  }
}
