// Stand-in for the host: something the documentation popup can show.
package com.intellij.platform.backend.documentation;

import com.intellij.model.Pointer;
import com.intellij.platform.backend.presentation.TargetPresentation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface DocumentationTarget {
  @NotNull Pointer<? extends DocumentationTarget> createPointer();

  @NotNull TargetPresentation computePresentation();

  default @Nullable DocumentationResult computeDocumentation() {
    return null;
  }
}
