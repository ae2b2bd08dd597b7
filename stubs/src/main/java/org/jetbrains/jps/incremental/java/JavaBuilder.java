// Stand-in for the host: the build process's Java builder; it compiles nothing here and adds no options.
package org.jetbrains.jps.incremental.java;

import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.impl.java.JavacCompilerTool;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.model.java.compiler.ProcessorConfigProfile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class JavaBuilder extends ModuleLevelBuilder {
  public JavaBuilder() {
    super(BuilderCategory.TRANSLATOR);
  }

  @Override
  public @NotNull String getPresentableName() {
    return "java";
  }

  @Override
  public ExitCode build(@NotNull CompileContext context, @NotNull ModuleChunk chunk,
                        @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> dirtyFilesHolder,
                        @NotNull OutputConsumer outputConsumer) {
    // This stub compiles nothing, unlike the JPS builder, which runs javac over the chunk's dirty
    // sources.
    return ExitCode.NOTHING_DONE;
  }

  public ExitCode doBuild(@NotNull CompileContext context, @NotNull ModuleChunk chunk,
                          @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> dirtyFilesHolder,
                          @NotNull OutputConsumer outputConsumer, @NotNull JavacCompilerTool compilingTool) {
    return ExitCode.NOTHING_DONE;
  }

  /**
   * The options are left unchanged here, while JPS adds javac options from the project's compiler
   * settings.
   */
  public static void addCompilationOptions(@NotNull List<String> options, @NotNull CompileContext context, @NotNull ModuleChunk chunk,
                                           @Nullable ProcessorConfigProfile profile) {
  }
}
