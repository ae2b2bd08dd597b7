// Stand-in for the host: the layout of a run window's tabs.
package com.intellij.execution.ui;

import com.intellij.execution.ui.layout.PlaceInGrid;
import com.intellij.ui.content.Content;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Declares the run-window tab layout; the one-argument addContent here only returns its content,
 * adding nothing to any layout.
 */
public interface RunnerLayoutUi {
  @NotNull Content createContent(@NotNull String contentId, @NotNull JComponent component, @NotNull String displayName, @Nullable Icon icon,
                                 @Nullable JComponent toFocus);

  @NotNull Content addContent(@NotNull Content content, int defaultTabId, @NotNull PlaceInGrid defaultPlace, boolean defaultIsMinimized);

  default @NotNull Content addContent(@NotNull Content content) {
    return content;
  }

  abstract class Factory {
    public static Factory getInstance(@NotNull com.intellij.openapi.project.Project project) {
      return project.getService(Factory.class);
    }

    public abstract @NotNull RunnerLayoutUi create(@NotNull String runnerId, @NotNull String runnerTitle, @NotNull String sessionName,
                                                   @NotNull com.intellij.openapi.Disposable parent);
  }
}
