// Stand-in for the host: node types of the Ruby engine's parser.
package org.jetbrains.plugins.ruby.ruby.lang.parser;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;

public interface RubyElementTypes {
  IElementType BODY_STATEMENT = new IElementType("BODY_STATEMENT", RubyLanguage.INSTANCE);
}
