// Stand-in for the host: the source roots of build targets.
package org.jetbrains.jps.builders;

import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface BuildRootIndex {
  @NotNull List<JavaSourceRootDescriptor> getTargetRoots(@NotNull ModuleBuildTarget target, @NotNull CompileContext context);
}
