/*
 * Translating builder that compiles .java and .aj sources with the AspectJ compiler, one module
 * build target at a time. It returns early with NOTHING_DONE when no dirty file has one of those
 * extensions. When the compiler settings ask for delegation to javac and no module in the chunk
 * needs real AspectJ compilation, it hands the whole chunk to the registered JavaBuilder;
 * AjWeavingBuilder can then weave the produced classes. Otherwise it refuses chunks with several
 * modules and runs an AjJpsCompiler for each target.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtilRt;

import gnu.trove.THashSet;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.FileProcessor;
import org.jetbrains.jps.builders.impl.java.JavacCompilerTool;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.BuilderRegistry;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.incremental.java.JavaBuilder;
import org.jetbrains.jps.model.module.JpsModule;

public class AjTranslatingBuilder extends AjBuilderBase {

    public static final String AJC_MAIN_CLASS = "org.aspectj.tools.ajc.Main";

    private static final List<String> COMPILABLE_FILE_EXTENSIONS = Arrays.asList("java", "aj");

    /**
     * Extensions are compared with the file-system path hashing strategy, so letter case matters
     * only where paths are case-sensitive.
     */
    private static final Set<String> SOURCE_EXTENSIONS = new THashSet<String>(COMPILABLE_FILE_EXTENSIONS, FileUtil.PATH_HASHING_STRATEGY);

    public AjTranslatingBuilder() {
        super(BuilderCategory.TRANSLATOR, AJC_MAIN_CLASS);
    }

    /**
     * When no target aborts, the result is the combination of all per-target exit codes. Any ABORT
     * is returned at once, and the remaining targets are not built.
     */
    @Override
    public ModuleLevelBuilder.ExitCode doBuild(@NotNull CompileContext context,
                                               @NotNull final ModuleChunk chunk,
                                               @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                                               @NotNull ModuleLevelBuilder.OutputConsumer consumer,
                                               @NotNull AjCompilerSettings settings) throws ProjectBuildException, IOException,
                                                                                            AjBuildException {
        if (!hasFilesToProcess(holder)) {
            LOG.debug("no files");
            return ModuleLevelBuilder.ExitCode.NOTHING_DONE;
        }

        final Set<JpsModule> modules = chunk.getModules();

        // Delegation needs both the global flag and a chunk in which every module either has no
        // AspectJ settings or is marked weave-only.
        if (settings.delegateToJavac && canDelegate(modules)) {
            // Hands over to the first JavaBuilder found among the translator builders, with a
            // fresh javac tool, and returns its exit code unchanged.
            final List<ModuleLevelBuilder> builders = BuilderRegistry.getInstance().getBuilders(BuilderCategory.TRANSLATOR);
            for (ModuleLevelBuilder builder : builders) {
                if (builder instanceof JavaBuilder) {
                    LOG.info("delegating to Java builder");
                    return ((JavaBuilder)builder).doBuild(context, chunk, holder, consumer, new JavacCompilerTool());
                }
            }
            LOG.error("no Java builder among " + builders);
            context.processMessage(error("Internal error: Java builder missing"));
            return ModuleLevelBuilder.ExitCode.ABORT;
        }

        // Reached only when not delegating; the error lists the chunk's module names as a
        // bracketed list such as "[a, b]".
        if (modules.size() > 1) {
            // a chunk with several modules is reported as an error
            String names = ContainerUtilRt.map2List(modules, new Function<JpsModule, String>() {
                @Override
                public String fun(JpsModule module) {
                    return module.getName();
                }
            }).toString();
            context.processMessage(error(AjJpsBundle.message("aj.too.many.modules", names)));
            return ModuleLevelBuilder.ExitCode.ABORT;
        }

        ModuleLevelBuilder.ExitCode result = ModuleLevelBuilder.ExitCode.NOTHING_DONE;
        for (ModuleBuildTarget target : chunk.getTargets()) {
            final AjJpsCompiler compiler = new AjJpsCompiler(context, chunk, target, settings, consumer);
            final ModuleLevelBuilder.ExitCode targetResult = compiler.build();
            if (targetResult == ModuleLevelBuilder.ExitCode.ABORT) {
                return targetResult;
            }
            // Keeps whichever code is declared later in the ExitCode enum. For example, two
            // targets returning NOTHING_DONE and then OK leave OK, provided OK is declared after
            // NOTHING_DONE.
            if (targetResult.compareTo(result) > 0) {
                result = targetResult;
            }
        }
        return result;
    }

    /**
     * Walks the dirty files and stops at the first one with a compilable extension. An empty
     * holder, or one holding only other files, gives false.
     */
    private static boolean hasFilesToProcess(DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder) throws IOException {
        final Ref<Boolean> hasFiles = Ref.create(Boolean.FALSE);
        holder.processDirtyFiles(new FileProcessor<JavaSourceRootDescriptor, ModuleBuildTarget>() {
            @Override
            public boolean apply(ModuleBuildTarget target, File file, JavaSourceRootDescriptor root) throws IOException {
                if (SOURCE_EXTENSIONS.contains(FileUtilRt.getExtension(file.getName()))) {
                    hasFiles.set(Boolean.TRUE);
                    // Returning false ends the dirty-file walk, since one match is enough.
                    return false;
                }
                return true;
            }
        });
        return hasFiles.get();
    }

    /**
     * Returns false at the first module that has AspectJ settings without weave-only. Modules
     * without settings do not block delegation, and an empty set gives true.
     */
    private static boolean canDelegate(Set<JpsModule> modules) {
        for (JpsModule module : modules) {
            final AjModuleSettings settings = AjJpsModuleSettings.getSettings(module);
            if (settings != null && !settings.weaveOnly) {
                return false;
            }
        }
        return true;
    }

    public List<String> getCompilableFileExtensions() {
        return COMPILABLE_FILE_EXTENSIONS;
    }
}
