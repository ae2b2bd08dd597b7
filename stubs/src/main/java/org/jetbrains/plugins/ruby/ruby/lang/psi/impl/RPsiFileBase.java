// Stand-in for the host: the Ruby plug-in's base of Ruby file PSI.
package org.jetbrains.plugins.ruby.ruby.lang.psi.impl;

import com.intellij.psi.FileViewProvider;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.ruby.lang.psi.RFile;

/**
 * Keeps the two element types and the view provider it is built with; only the view provider is
 * read back.
 */
public abstract class RPsiFileBase implements RFile {
  private final IElementType myElementType;
  private final IElementType myContentElementType;
  private final FileViewProvider myViewProvider;

  protected RPsiFileBase(@NotNull IElementType elementType, @NotNull IElementType contentElementType, @NotNull FileViewProvider viewProvider) {
    myElementType = elementType;
    myContentElementType = contentElementType;
    myViewProvider = viewProvider;
  }

  @Override
  public @NotNull FileViewProvider getViewProvider() {
    return myViewProvider;
  }
}
