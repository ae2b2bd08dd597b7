// Stand-in for the host: the Haml lexer's token types.
package org.jetbrains.plugins.haml.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.plugins.haml.HAMLLanguage;

public interface HAMLTokenTypes {
  IElementType EOL = new IElementType("EOL", HAMLLanguage.INSTANCE);
  IElementType INDENT = new IElementType("INDENT", HAMLLanguage.INSTANCE);
  IElementType WHITESPACE = new IElementType("WHITESPACE", HAMLLanguage.INSTANCE);
  IElementType FILTER_CONTENT = new IElementType("FILTER_CONTENT", HAMLLanguage.INSTANCE);
  IElementType RUBY_CODE_MARKER = new IElementType("RUBY_CODE_MARKER", HAMLLanguage.INSTANCE);
  IElementType HAML_INJECTION_IN_RUBY = new IHAMLOuterElementType("HAML_INJECTION_IN_RUBY");
}
