// Stand-in for the host: what a run asks of a target environment before it is prepared: folders to upload and
// ports to bind.
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public interface TargetEnvironmentRequest {
  @NotNull TargetPlatform getTargetPlatform();

  /** The settings of the target; null for this machine. */
  @Nullable TargetEnvironmentConfiguration getConfiguration();

  @NotNull Set<TargetEnvironment.UploadRoot> getUploadVolumes();

  @NotNull Set<TargetEnvironment.TargetPortBinding> getTargetPortBindings();

  @NotNull Set<TargetEnvironment.LocalPortBinding> getLocalPortBindings();

  @NotNull TargetEnvironment prepareEnvironment(@NotNull TargetProgressIndicator progressIndicator) throws ExecutionException;
}
