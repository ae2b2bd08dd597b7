// Stand-in for the host: the REST plug-in's project component holding the REST view settings.
package com.intellij.ws.rest;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RSProjectComponent {
  private final Settings mySettings = new Settings();

  public static RSProjectComponent getInstance(@NotNull Project project) {
    return project.getComponent(RSProjectComponent.class);
  }

  public @Nullable Settings getState() {
    return mySettings;
  }

  public static class Settings {
    public boolean myShowResourcesView;
    public boolean myShowAllResources;
    public boolean myShowGetResources;
    public boolean myShowPutResources;
    public boolean myShowPostResources;
    public boolean myShowDeleteResources;
  }
}
