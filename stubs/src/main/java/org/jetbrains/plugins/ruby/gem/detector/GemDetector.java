// Stand-in for the host: the Ruby plug-in's point for finding the gems a project file asks for.
package org.jetbrains.plugins.ruby.gem.detector;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.GemDependency;

import java.util.Set;

public interface GemDetector {
  ExtensionPointName<GemDetector> EP_NAME = ExtensionPointName.create("org.jetbrains.plugins.ruby.gemDetector");

  @NotNull Set<GemDependency> detect(@NotNull Project project, @Nullable Sdk sdk, @Nullable VirtualFile provider);

  boolean accepts(@NotNull VirtualFile providerCandidate);
}
