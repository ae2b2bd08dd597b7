// Stand-in for the host: changes how Project-view nodes show (extension point projectViewNodeDecorator).
package com.intellij.ide.projectView;

import org.jetbrains.annotations.NotNull;

public interface ProjectViewNodeDecorator {
  void decorate(@NotNull ProjectViewNode<?> node, @NotNull PresentationData data);
}
