// Stand-in for the host: the type of Haml markup seen from the Ruby code inside a Haml file.
package org.jetbrains.plugins.haml.psi;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.haml.HAMLLanguage;

public class IHAMLOuterElementType extends IElementType {
  public IHAMLOuterElementType(@NotNull String debugName) {
    super(debugName, HAMLLanguage.INSTANCE);
  }
}
