// Stand-in for the host: node types of the Ruby code inside a Haml file.
package org.jetbrains.plugins.haml.ruby;

import com.intellij.psi.tree.IFileElementType;
import org.jetbrains.plugins.ruby.ruby.lang.RubyLanguage;

public interface HAMLRubyElementTypes {
  IFileElementType RUBY_DECLARATIONS_IN_HAML_ROOT = new IFileElementType("RUBY_DECLARATIONS_IN_HAML_ROOT", RubyLanguage.INSTANCE);
}
