// Stand-in for the host: the DOM model of a project; it counts DOM changes.
package com.intellij.util.xml;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ModificationTracker;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DomManager implements ModificationTracker {
  public static @NotNull DomManager getDomManager(@NotNull Project project) {
    return project.getService(DomManager.class);
  }

  @Override
  public long getModificationCount() {
    return 0;
  }

  public @Nullable <T extends DomElement> DomFileElement<T> getFileElement(@Nullable XmlFile file, @NotNull Class<T> domClass) {
    return null;
  }

  public @Nullable DomElement getDomElement(@Nullable XmlTag tag) {
    return null;
  }

  public void addDomEventListener(@NotNull DomEventListener listener, @NotNull com.intellij.openapi.Disposable parentDisposable) {
  }
}
