/*
 * Runs the AspectJ compiler in-process for one module build target. build assembles a command line
 * from the filtered compiler settings, javac-style options, the output directory, classpath and
 * aspect path, and the target's source roots. It then runs ajc's Main with an
 * AjCompilerMessageHandler attached and returns ABORT if that handler saw any error. Module
 * settings are read once in the constructor, and a JVM-wide system property is set from the
 * parallel-build flag before each run.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ContainerUtilRt;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.aspectj.tools.ajc.Main;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.builders.BuildRootIndex;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.cmdline.BuildRunner;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.incremental.java.JavaBuilder;
import org.jetbrains.jps.incremental.messages.ProgressMessage;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.compiler.JpsJavaCompilerConfiguration;
import org.jetbrains.jps.model.java.compiler.ProcessorConfigProfile;
import org.jetbrains.jps.model.module.JpsModule;

public class AjJpsCompiler {
  public static final Logger LOG = Logger.getInstance(AjJpsCompiler.class);
  /**
   * Set on every build before ajc starts, to "true" when parallel builds are enabled.
   */
  private static final String AJC_MULTI_THREADED_PROPERTY = "aspectj.multithreaded";

  private final CompileContext myContext;
  private final ModuleChunk myChunk;
  private final ModuleBuildTarget myTarget;
  private final AjCompilerSettings myCompilerSettings;
  private final ModuleLevelBuilder.OutputConsumer myOutputConsumer;
  private final AjModuleSettings myModuleSettings;

  public AjJpsCompiler(@NotNull CompileContext context,
                       @NotNull ModuleChunk chunk,
                       @NotNull ModuleBuildTarget target,
                       @NotNull AjCompilerSettings settings,
                       @NotNull ModuleLevelBuilder.OutputConsumer consumer) {
    myContext = context;
    myChunk = chunk;
    myTarget = target;
    myCompilerSettings = settings;
    myOutputConsumer = consumer;

    // May be null for a module with no AspectJ settings; getPaths accepts a null module setting
    // and falls back to project settings.
    myModuleSettings = AjJpsModuleSettings.getSettings(myTarget.getModule());
  }

  public ModuleLevelBuilder.ExitCode build() throws ProjectBuildException, IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("starting ajc for target: " + myTarget);
    }

    myContext.processMessage(new ProgressMessage(AjJpsBundle.message("aj.progress.loading")));

    // ajc multi-threaded mode follows the parallel build setting
    if (LOG.isDebugEnabled()) LOG.debug("multi-threaded AJC: " + BuildRunner.PARALLEL_BUILD_ENABLED);
    // A system property is shared by the whole JVM, so the last value written applies to any ajc
    // run in this process.
    System.setProperty(AJC_MULTI_THREADED_PROPERTY, BuildRunner.PARALLEL_BUILD_ENABLED ? "true" : "");

    String[] args = getCommandLine();
    if (LOG.isDebugEnabled()) {
      LOG.debug("args: " + Arrays.toString(args));
    }

    Main compiler = new Main();
    AjCompilerMessageHandler mh = new AjCompilerMessageHandler(myContext, myOutputConsumer, myTarget);
    compiler.setHolder(mh);
    // The false argument stops ajc from calling System.exit, so the build process keeps running
    // after compilation.
    compiler.runMain(args, false);
    // Messages kept by the base handler are released; the error flag lives in its own field, so
    // hasErrors still reports correctly afterward.
    mh.clearMessages();

    return mh.hasErrors() ? ModuleLevelBuilder.ExitCode.ABORT : ModuleLevelBuilder.ExitCode.OK;
  }

  private String[] getCommandLine() throws IOException {
    // Each step may throw AjBuildException, for example for a missing output directory or no
    // source roots, which aborts before ajc is started.
    List<String> command = ContainerUtilRt.newArrayList();

    setOptions(command);
    setTargetDir(command);
    setClasspath(command);
    setFiles(command);

    if (LOG.isDebugEnabled()) {
      LOG.debug("command: " + command);
    }

    return ArrayUtilRt.toStringArray(command);
  }

  private void setOptions(List<String> command) {
    AjCompilerSettings.addFilteredCompilerOptions(command, myCompilerSettings);
    
    ProcessorConfigProfile profile = null;
    // A profile is looked up only when annotation processing options are enabled and the chunk
    // holds exactly one module; otherwise null is passed on.
    if (myCompilerSettings.aptOptionsEnabled) {
      JpsProject project = myContext.getProjectDescriptor().getProject();
      JpsJavaCompilerConfiguration compilerConfig = JpsJavaExtensionService.getInstance().getCompilerConfiguration(project);
      Set<JpsModule> modules = myChunk.getModules();
      if (compilerConfig != null && modules.size() == 1) {
        JpsModule module = modules.iterator().next();
        profile = compilerConfig.getAnnotationProcessingProfile(module);
      }
    }

    JavaBuilder.addCompilationOptions(command, myContext, myChunk, profile);

    // Verbose output makes ajc emit the "compiling" and "woven class" info lines that the message
    // handler parses for progress and output registration.
    command.add("-verbose");  // ajc specific
  }

  private void setTargetDir(List<String> command) {
    command.add("-d");
    command.add(AjBuilderBase.getTargetDir(myTarget));
  }

  private void setClasspath(List<String> command) {
    Pair<List<String>, List<String>> path = AjBuilderBase.getPaths(myChunk, myTarget, myCompilerSettings, myModuleSettings);
    // Empty lists omit the option and its value entirely rather than passing an empty path.
    if (!path.first.isEmpty()) {
      command.add("-classpath");
      command.add(StringUtil.join(path.first, File.pathSeparator));
    }
    if (!path.second.isEmpty()) {
      command.add("-aspectpath");
      command.add(StringUtil.join(path.second, File.pathSeparator));
    }
  }

  private void setFiles(List<String> command) {
    // The path hashing strategy compares paths by the file system's case rules, so on a
    // case-insensitive system "/Src" and "/src" count as one root.
    Set<String> roots = ContainerUtil.newTroveSet(FileUtil.PATH_HASHING_STRATEGY);

    BuildRootIndex index = myContext.getProjectDescriptor().getBuildRootIndex();
    for (JavaSourceRootDescriptor root : index.getTargetRoots(myTarget, myContext)) {
      // Temporary roots and roots whose directory does not exist are left out; if nothing remains,
      // the build aborts with an AjBuildException.
      if (!root.isTemp) {
        File file = root.getRootFile();
        if (file.exists()) {
          roots.add(file.getPath());
        }
      }
    }
    if (roots.isEmpty()) {
      throw new AjBuilderBase.AjBuildException("missing source roots for target '" + myTarget + "'");
    }

    command.add("-sourceroots");
    // Whole source roots are passed rather than individual dirty files, so ajc compiles every
    // source under them.
    command.add(StringUtil.join(roots, File.pathSeparator));
  }
}
