/*
 * Class-instrumenting builder that runs AspectJ weaving over classes already compiled by the Java
 * builder. It acts only when the compiler settings delegate to javac and the consumer holds
 * compiled classes. For each target whose module is marked weave-only it runs AjJpsWeaver, stops
 * on the first ABORT, and otherwise keeps the latest-declared exit code. Targets of modules
 * without AspectJ settings, or not marked weave-only, are left unwoven.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.model.module.JpsModule;

/**
 * Only weave
 */
public class AjWeavingBuilder extends AjBuilderBase {

    private static final String AJ_WEAVER_CLASS = "org.aspectj.weaver.tools.WeavingAdaptor";

    public AjWeavingBuilder() {
        // The CLASS_INSTRUMENTER category places this builder among those that process class
        // output already produced by translators.
        super(BuilderCategory.CLASS_INSTRUMENTER, AJ_WEAVER_CLASS);
    }

    @Override
    public ModuleLevelBuilder.ExitCode doBuild(@NotNull final CompileContext context,
                                               @NotNull ModuleChunk chunk,
                                               @NotNull final DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                                               @NotNull final ModuleLevelBuilder.OutputConsumer consumer,
                                               @NotNull AjCompilerSettings settings) throws ProjectBuildException, IOException,
                                                                                            AjBuildException {
        // Without delegation, classes are built by the AspectJ compiler in AjTranslatingBuilder,
        // so there is nothing left to weave here.
        if (!settings.delegateToJavac) {
            return ModuleLevelBuilder.ExitCode.NOTHING_DONE;
        }

        // Checks the whole consumer rather than each target, so a target can still reach
        // AjJpsWeaver while holding none of the compiled classes.
        if (consumer.getCompiledClasses().isEmpty()) {
            LOG.debug("no files");
            return ModuleLevelBuilder.ExitCode.NOTHING_DONE;
        }

        ModuleLevelBuilder.ExitCode result = ModuleLevelBuilder.ExitCode.NOTHING_DONE;
        for (ModuleBuildTarget target : chunk.getTargets()) {
            final JpsModule module = target.getModule();
            final AjModuleSettings moduleSettings = AjJpsModuleSettings.getSettings(module);

            // A module with null settings is skipped, even though AjTranslatingBuilder allowed
            // delegation for it.
            if (moduleSettings != null && moduleSettings.weaveOnly) {
                final AjJpsWeaver weaver = new AjJpsWeaver(context, chunk, consumer, target, settings);
                final ModuleLevelBuilder.ExitCode targetResult = weaver.build();
                if (targetResult == ModuleLevelBuilder.ExitCode.ABORT) {
                    return targetResult;
                }
                if (targetResult.compareTo(result) > 0) {
                    result = targetResult;
                }
            }
        }

        return result;
    }

    /**
     * Empty because this builder works only on class files and claims no source extensions.
     */
    public List<String> getCompilableFileExtensions() {
        return Collections.emptyList();
    }
}
