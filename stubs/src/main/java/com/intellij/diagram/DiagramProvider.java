// Stand-in for the host: a kind of diagram the diagram engine can show.
package com.intellij.diagram;

import com.intellij.diagram.extras.DiagramExtras;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public abstract class DiagramProvider<T> {
  public static final ExtensionPointName<DiagramProvider<?>> DIAGRAM_PROVIDER = ExtensionPointName.create("com.intellij.diagram.Provider");

  public abstract String getID();

  public abstract DiagramElementManager<T> getElementManager();

  public abstract DiagramVfsResolver<T> getVfsResolver();

  public abstract String getPresentableName();

  public abstract DiagramDataModel<T> createDataModel(@NotNull Project project, @Nullable T element, @Nullable VirtualFile file,
                                                      DiagramPresentationModel presentationModel);

  public @NotNull DiagramExtras<T> getExtras() {
    return new DiagramExtras<>();
  }

  public @Nullable DiagramNodeContentManager getNodeContentManager() {
    return null;
  }

  public @Nullable Icon getActionIcon(boolean isPopup) {
    return null;
  }
}
