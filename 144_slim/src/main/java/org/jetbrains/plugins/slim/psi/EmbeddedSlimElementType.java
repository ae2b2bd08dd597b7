package org.jetbrains.plugins.slim.psi;

import com.intellij.psi.tree.IElementType;

import org.jetbrains.plugins.slim.SlimLanguage;

/**
 * The type of a block of Slim markup nested inside Ruby code of a Slim file (the Ruby side sees it as ";").
 */
public class EmbeddedSlimElementType extends IElementType {
  public static final EmbeddedSlimElementType INSTANCE = new EmbeddedSlimElementType();

  private EmbeddedSlimElementType() {
    super("EMBEDDED_SLIM", SlimLanguage.INSTANCE);
  }
}
