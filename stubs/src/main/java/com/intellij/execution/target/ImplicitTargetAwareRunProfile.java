// Stand-in for the host: a run profile that tells which kind of target environment it runs on without a target setting.
package com.intellij.execution.target;

import org.jetbrains.annotations.Nullable;

public interface ImplicitTargetAwareRunProfile {
  @Nullable TargetEnvironmentType<?> getTargetType();
}
