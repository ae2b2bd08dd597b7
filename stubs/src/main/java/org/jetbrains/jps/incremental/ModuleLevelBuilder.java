// Stand-in for the host: a build-process builder that runs per chunk of modules.
package org.jetbrains.jps.incremental;

import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public abstract class ModuleLevelBuilder {
  private final BuilderCategory myCategory;

  protected ModuleLevelBuilder(@NotNull BuilderCategory category) {
    myCategory = category;
  }

  public final @NotNull BuilderCategory getCategory() {
    return myCategory;
  }

  public abstract @NotNull String getPresentableName();

  public abstract ExitCode build(@NotNull CompileContext context, @NotNull ModuleChunk chunk,
                                 @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> dirtyFilesHolder,
                                 @NotNull OutputConsumer outputConsumer) throws ProjectBuildException, IOException;

  /** In the order of their weight: a chunk's result is the heaviest of its targets'. */
  public enum ExitCode {
    /**
     * The JPS enum also has ADDITIONAL_PASS_REQUIRED and CHUNK_REBUILD_REQUIRED, which this stub
     * lacks.
     */
    NOTHING_DONE, OK, ABORT
  }

  public interface OutputConsumer {
    void registerOutputFile(@NotNull ModuleBuildTarget target, @NotNull File outputFile, @NotNull Collection<String> sourcePaths)
      throws IOException;

    void registerCompiledClass(@NotNull ModuleBuildTarget target, @NotNull CompiledClass compiled) throws IOException;

    @NotNull Map<String, CompiledClass> getCompiledClasses();
  }
}
