package org.jetbrains.plugins.slim;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

import java.util.List;

/**
 * The language that Slim markup embeds as its code: the file element type its code is parsed
 * under, and the node types that hold its statements.
 */
public abstract class SlimOuterLanguageProvider {
  public abstract IFileElementType getFileElementType();

  public abstract List<IElementType> getContainerElementTypes();
}
