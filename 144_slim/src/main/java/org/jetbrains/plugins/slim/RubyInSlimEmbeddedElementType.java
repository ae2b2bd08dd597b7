package org.jetbrains.plugins.slim;

import com.intellij.psi.tree.IElementType;

/**
 * The type of a run of Ruby code in Slim markup, which the highlighting lexer lexes again as Ruby.
 */
public class RubyInSlimEmbeddedElementType extends IElementType {
  public static final RubyInSlimEmbeddedElementType RUBY_IN_SLIM_CODE = new RubyInSlimEmbeddedElementType("RUBY_IN_SLIM_CODE");

  private RubyInSlimEmbeddedElementType(String debugName) {
    super(debugName, SlimLanguage.INSTANCE);
  }
}
