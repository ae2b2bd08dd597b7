// Stand-in for the host: the inspection profile in force in a project; it holds the inspections switched on in it (none at first) and hands out the registered inspections by short name.
package com.intellij.profile.codeInspection;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InspectionProjectProfileManager {
  private static final java.util.Map<Project, InspectionProjectProfileManager> ourInstances = new java.util.concurrent.ConcurrentHashMap<>();
  private final java.util.Set<String> myEnabled = java.util.concurrent.ConcurrentHashMap.newKeySet();

  private final InspectionProfile myProfile = new InspectionProfile() {
    @Override
    public @Nullable com.intellij.codeInspection.ex.InspectionToolWrapper getInspectionTool(@NotNull String shortName, @Nullable Project project) {
      com.intellij.ide.plugins.PluginDescriptorRegistry registry = com.intellij.ide.plugins.PluginDescriptorRegistry.getInstance();
      for (com.intellij.ide.plugins.PluginDescriptorRegistry.Registration registration : registry.getExtensions("com.intellij.localInspection")) {
        if (shortName.equals(registration.attributes.get("shortName"))) {
          return new com.intellij.codeInspection.ex.LocalInspectionToolWrapper((com.intellij.codeInspection.LocalInspectionTool)registry.getInstance(registration));
        }
      }
      return null;
    }

    @Override
    public void setToolEnabled(@NotNull String shortName, boolean enabled) {
      if (enabled) myEnabled.add(shortName);
      else myEnabled.remove(shortName);
    }

    @Override
    public boolean isToolEnabled(@Nullable HighlightDisplayKey key, @Nullable PsiElement element) {
      return key != null && myEnabled.contains(key.getID());
    }
  };

  public static @NotNull InspectionProjectProfileManager getInstance(@NotNull Project project) {
    return ourInstances.computeIfAbsent(project, p -> new InspectionProjectProfileManager());
  }

  /** Whether the inspection of that short name is set to the information level at the element; the empty profile sets no level. */
  public static boolean isInformationLevel(@NotNull String shortName, @NotNull PsiElement element) {
    return false;
  }

  public @NotNull com.intellij.codeInsight.daemon.impl.SeverityRegistrar getSeverityRegistrar() {
    return com.intellij.codeInsight.daemon.impl.SeverityRegistrar.getSeverityRegistrar(null);
  }

  public @NotNull InspectionProfile getCurrentProfile() {
    return myProfile;
  }
}
