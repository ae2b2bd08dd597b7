// Stand-in for the host: the Ruby lexer's token types.
package org.jetbrains.plugins.ruby.ruby.lang.lexer;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;

/**
 * Each constant is a new IElementType, never identical to the Ruby plug-in's own token type.
 */
public interface RubyTokenTypes {
  IElementType tASSOC = new IElementType("=>", RubyLanguage.INSTANCE);
  IElementType tRBRACE = new IElementType("}", RubyLanguage.INSTANCE);
  IElementType kEND = new IElementType("end", RubyLanguage.INSTANCE);
  IElementType kELSE = new IElementType("else", RubyLanguage.INSTANCE);
  IElementType kELSIF = new IElementType("elsif", RubyLanguage.INSTANCE);
  IElementType kWHEN = new IElementType("when", RubyLanguage.INSTANCE);
  IElementType tEOL = new IElementType("end of line", RubyLanguage.INSTANCE);
  IElementType tCOMMA = new IElementType(",", RubyLanguage.INSTANCE);
  IElementType tRPAREN = new IElementType(")", RubyLanguage.INSTANCE);
  IElementType tfLPAREN = new IElementType("(", RubyLanguage.INSTANCE);
  IElementType tSEMICOLON = new IElementType(";", RubyLanguage.INSTANCE);
}
