// Stand-in for the host: a range of an editor painted with text attributes.
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.RangeMarker;
import org.jetbrains.annotations.Nullable;

public interface RangeHighlighter extends RangeMarker {
  @Nullable TextAttributes getTextAttributes();
}
