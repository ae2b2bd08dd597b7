/*
 * Runs as a JPS module-level builder that does work only when the project's selected Java compiler
 * id equals ID. build checks that id, loads the project's AspectJ settings and confirms that the
 * class named at construction can be loaded, then hands off to the subclass's doBuild. An
 * AjBuildException thrown from doBuild becomes an error message and an ABORT exit code. The static
 * helpers compute the classpath and aspect path, resolve output directories and create error
 * messages, and they throw AjBuildException when an output location is missing or cannot be
 * created.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.lang.aspectj.build.config.AjPathEntries;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.ProjectPaths;
import org.jetbrains.jps.builders.DirtyFilesHolder;
import org.jetbrains.jps.builders.java.JavaSourceRootDescriptor;
import org.jetbrains.jps.incremental.BuilderCategory;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.incremental.messages.BuildMessage;
import org.jetbrains.jps.incremental.messages.CompilerMessage;
import org.jetbrains.jps.model.JpsProject;
import org.jetbrains.jps.model.java.JpsJavaExtensionService;
import org.jetbrains.jps.model.java.JpsJavaLibraryType;
import org.jetbrains.jps.model.java.JpsJavaModuleType;
import org.jetbrains.jps.model.library.JpsLibrary;
import org.jetbrains.jps.model.library.JpsLibraryRoot;
import org.jetbrains.jps.model.library.JpsOrderRootType;
import org.jetbrains.jps.model.module.JpsModule;
import org.jetbrains.jps.util.JpsPathUtil;

public abstract class AjBuilderBase extends ModuleLevelBuilder {
  /**
   * Serves three roles: the compiler id matched against the project configuration, the builder's
   * presentable name, and the source tag of every CompilerMessage built here and in the message
   * handler.
   */
  public static final String ID = "ajc";

  protected static final Logger LOG = Logger.getInstance(AjBuilderBase.class);

  /**
   * Fully qualified name of a class that must be loadable before any build starts; failing to load
   * it is reported as a wrong ajc path.
   */
  private final String myClassToCheck;

  public AjBuilderBase(@NotNull BuilderCategory category, @NotNull String classToCheck) {
    super(category);
    myClassToCheck = classToCheck;
  }

  @NotNull
  @Override
  public String getPresentableName() {
    return ID;
  }

  @Override
  public ModuleLevelBuilder.ExitCode build(@NotNull CompileContext context,
                                           @NotNull ModuleChunk chunk,
                                           @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                                           @NotNull ModuleLevelBuilder.OutputConsumer consumer)
    throws ProjectBuildException, IOException {

    JpsProject project = context.getProjectDescriptor().getProject();

    // The builder is consulted for every chunk, so when another compiler is selected, returning
    // NOTHING_DONE leaves the chunk to the other builders untouched.
    String compilerId = JpsJavaExtensionService.getInstance().getOrCreateCompilerConfiguration(project).getJavaCompilerId();
    if (!ID.equals(compilerId)) {
      return ModuleLevelBuilder.ExitCode.NOTHING_DONE;
    }

    AjCompilerSettings settings = AjJpsCompilerSettings.getSettings(project);
    // Missing settings are logged and reported to the build as an error, and the build aborts
    // rather than compiling with defaults.
    if (settings == null) {
      String message = "Compiler settings component not initialized for " + project;
      LOG.error(message);
      context.processMessage(error(message));
      return ModuleLevelBuilder.ExitCode.ABORT;
    }

    // make sure the compiler classes can be loaded
    try {
      // A ClassNotFoundException here means the AspectJ compiler classes are not reachable, so the
      // reported message cites settings.ajcPath.
      Class.forName(myClassToCheck);
    }
    catch (ClassNotFoundException e) {
      context.processMessage(error(AjJpsBundle.message("aj.compiler.path.incorrect", settings.ajcPath)));
      return ModuleLevelBuilder.ExitCode.ABORT;
    }

    try {
      // Only AjBuildException is converted into an error message here; ProjectBuildException and
      // IOException from doBuild propagate to the caller.
      return doBuild(context, chunk, holder, consumer,settings);
    }
    catch (AjBuildException e) {
      context.processMessage(error(e.getMessage()));
      return ModuleLevelBuilder.ExitCode.ABORT;
    }
  }

  /**
   * Called only after the compiler id matched, the settings were found and the check class loaded;
   * it may throw AjBuildException to abort with its message shown to the user.
   */
  public abstract ModuleLevelBuilder.ExitCode doBuild(@NotNull CompileContext context,
                                                      @NotNull ModuleChunk chunk,
                                                      @NotNull DirtyFilesHolder<JavaSourceRootDescriptor, ModuleBuildTarget> holder,
                                                      @NotNull ModuleLevelBuilder.OutputConsumer consumer,
                                                      @NotNull AjCompilerSettings settings)
    throws ProjectBuildException, IOException, AjBuildException;

  /**
   * The first element is the classpath and the second the aspect path. With no aspect path
   * configured, the aspect path is a copy of the classpath taken before ajcPath is appended, so
   * the ajc jar never lands on it. Example: classpath [jdk, lib.jar], no overrides, ajcPath
   * "/tools/ajc.jar" gives first [jdk, lib.jar, /tools/ajc.jar] and second [jdk, lib.jar]. Without
   * the copy, the append would also change the aspect path.
   */
  @NotNull
  public static Pair<List<String>, List<String>> getPaths(@NotNull ModuleChunk chunk,
                                                          @NotNull ModuleBuildTarget target,
                                                          @NotNull AjCompilerSettings compilerSettings,
                                                          @Nullable AjModuleSettings moduleSettings) {
    List<String> classPath = getClassPath(chunk);
    List<String> aspectPath = getAspectPath(target, compilerSettings, moduleSettings);
    if (aspectPath == null) {
      aspectPath = ContainerUtil.newArrayList(classPath);
    }

    if (!compilerSettings.ajcPath.isEmpty()) {
      classPath.add(compilerSettings.ajcPath);
    }

    return Pair.create(classPath, aspectPath);
  }

  private static List<String> getClassPath(ModuleChunk chunk) {
    List<String> path = ContainerUtil.newArrayList();

    // Platform entries are added first and the chunk's compilation classpath after them, which
    // fixes their lookup order on the ajc command line.
    for (File cpe : ProjectPaths.getPlatformCompilationClasspath(chunk, false)) {
      path.add(cpe.getPath());
    }

    for (File cpe : ProjectPaths.getCompilationClasspath(chunk, false)) {
      path.add(cpe.getPath());
    }

    return path;
  }

  /**
   * Module override wins over the project-level explicit aspect path; null means neither is set
   * and the caller falls back to the classpath. An override with no entries yields an empty list,
   * which later omits -aspectpath.
   */
  private static List<String> getAspectPath(ModuleBuildTarget target,
                                            AjCompilerSettings compilerSettings,
                                            AjModuleSettings moduleSettings) {

    if (moduleSettings != null && moduleSettings.overrideAspectPath) {
      List<String> path = ContainerUtil.newArrayList();

      // forcing output path to be first for tests
      if (target.isTests()) {
        // getModuleOutputPath throws AjBuildException if the module has no production output URL,
        // aborting the build.
        path.add(getModuleOutputPath(target.getModule()));
      }

      addPaths(path, moduleSettings.aspectPath);
      return path;
    }

    if (compilerSettings.explicitAspectPath) {
      List<String> path = ContainerUtil.newArrayList();
      addPaths(path, compilerSettings.aspectPath);
      return path;
    }

    return null;
  }

  /**
   * Entries that do not resolve, or resolve to a non-Java library or module type, are skipped
   * without any message. A library adds each of its compiled roots; a module adds its production
   * output directory.
   */
  private static void addPaths(List<String> path, List<AjPathEntries.Entry> entries) {
    for (AjPathEntries.Entry entry : entries) {
      if (entry instanceof AjPathEntries.LibraryEntry) {
        JpsLibrary library = ((AjPathEntries.LibraryEntry)entry).resolve();
        if (library != null && library.getType() instanceof JpsJavaLibraryType) {
          for (JpsLibraryRoot libraryRoot : library.getRoots(JpsOrderRootType.COMPILED)) {
            // Converts the root's URL form into a plain file-system path that ajc can take on its
            // command line.
            path.add(JpsPathUtil.urlToOsPath(libraryRoot.getUrl()));
          }
        }
      }
      else if (entry instanceof AjPathEntries.ModuleEntry) {
        JpsModule module = ((AjPathEntries.ModuleEntry)entry).resolve();
        if (module != null && module.getModuleType() instanceof JpsJavaModuleType) {
          path.add(getModuleOutputPath(module));
        }
      }
    }
  }

  private static String getModuleOutputPath(JpsModule module) {
    // The false argument asks for the production output, so a test target's aspect path still
    // points at the module's main classes.
    String url = JpsJavaExtensionService.getInstance().getOutputUrl(module, false);
    if (url == null) {
      throw new AjBuildException("missing production output dir for module '" + module + "'");
    }

    return JpsPathUtil.urlToOsPath(url);
  }

  @NotNull
  public static String getTargetDir(@NotNull ModuleBuildTarget target) {
    File dir = target.getOutputDir();
    if (dir == null) {
      throw new AjBuildException("missing output dir for target '" + target + "'");
    }

    if (!dir.isDirectory() && !dir.mkdirs()) {
      throw new AjBuildException("unable to create output directory '" + dir + "'");
    }

    return dir.getPath();
  }

  /**
   * Builds an ERROR message with no file or position, tagged with ID.
   */
  public static BuildMessage error(String text) {
    return new CompilerMessage(ID, BuildMessage.Kind.ERROR, text);
  }

  /**
   * Unchecked so it can pass through methods that declare no exceptions, up to build, which
   * reports its message and aborts.
   */
  public static class AjBuildException extends RuntimeException {
    public AjBuildException(@NotNull String message) {
      super(message);
    }
  }
}
