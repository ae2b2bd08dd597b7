// Stand-in for the host: node types of the Ruby engine that carry stubs.
package org.jetbrains.plugins.ruby.ruby.lang.parser;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;

public interface RubyStubElementTypes {
  IElementType TOP_LEVEL_CONTAINER = new IElementType("TOP_LEVEL_CONTAINER", RubyLanguage.INSTANCE);
}
