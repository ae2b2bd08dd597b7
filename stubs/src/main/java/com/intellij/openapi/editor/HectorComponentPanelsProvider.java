// Stand-in for the host: makes a file's panel in the editor's inspection-level popup.
package com.intellij.openapi.editor;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HectorComponentPanelsProvider {
  /** The panel for the file, or null when the file gets none. */
  @Nullable HectorComponentPanel createConfigurable(@NotNull PsiFile file);
}
