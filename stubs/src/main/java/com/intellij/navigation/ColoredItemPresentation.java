// Stand-in for the host: an item presentation that also gives the text colours of the item.
package com.intellij.navigation;

import com.intellij.openapi.editor.colors.TextAttributesKey;
import org.jetbrains.annotations.Nullable;

public interface ColoredItemPresentation extends ItemPresentation {
  @Nullable TextAttributesKey getTextAttributesKey();
}
