// Stand-in for the host: the Ruby plug-in's text attribute keys.
package org.jetbrains.plugins.ruby.ruby.lang.highlighter;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public final class RubyHighlighter {
  private RubyHighlighter() {
  }

  public static final TextAttributesKey IDENTIFIER = TextAttributesKey.createTextAttributesKey("RUBY_IDENTIFIER");
}
