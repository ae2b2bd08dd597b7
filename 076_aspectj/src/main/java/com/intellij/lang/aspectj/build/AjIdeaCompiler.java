/*
 * Runs the AspectJ compiler (ajc) in a separate JVM to build a module chunk, or hands the chunk to
 * the registered javac backend when the settings ask for delegation and the chunk's first module
 * has no AspectJ facet. On the ajc path, launchProcess builds the options under a read lock.
 * getOptions reuses javac's option building, rewrites the classpath to add the AspectJ runtime and
 * an -aspectpath, and appends the source files. The options go into a temp argument file, and ajc
 * is started with the JDK tools jar and the ajc jar on its classpath. mySubstitute records a
 * delegation so that output parsing and compileFinished go to javac, and myTempFiles collects temp
 * files until compileFinished deletes them.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.compiler.CompilerConfiguration;
import com.intellij.compiler.CompilerConfigurationImpl;
import com.intellij.compiler.OutputParser;
import com.intellij.compiler.impl.CompilerUtil;
import com.intellij.compiler.impl.javaCompiler.BackendCompiler;
import com.intellij.compiler.impl.javaCompiler.ModuleChunk;
import com.intellij.compiler.impl.javaCompiler.javac.JavacCompiler;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.lang.aspectj.AspectJFileType;
import com.intellij.lang.aspectj.build.config.AjBuildProcessParametersProvider;
import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjIdeaCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjIdeaPathEntries;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.lang.aspectj.build.config.AjPathEntries;
import com.intellij.lang.aspectj.facet.AjFacet;
import com.intellij.lang.aspectj.facet.AjFacetConfiguration;
import com.intellij.lang.aspectj.util.LibraryUtil;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.compiler.CompileScope;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.CompilerModuleExtension;
import com.intellij.openapi.roots.ContentIterator;
import com.intellij.openapi.roots.ModuleFileIndex;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.intellij.util.PathsList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.ContainerUtilRt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AjIdeaCompiler implements BackendCompiler {
    public static final Logger LOG = Logger.getInstance("#com.intellij.lang.aspectj.compiler.ajc.AjcCompiler");

    /**
     * Read once at class load: true only when the system property idea.ajc.incremental is "true"
     * in any case, false when it is absent. When true, getFilesToCompile passes just the chunk's
     * own file list instead of widening it to all module sources.
     */
    public static final boolean AJC_INCREMENTAL = Boolean.parseBoolean(System.getProperty("idea.ajc.incremental"));

    /**
     * Milliseconds that testCompiler waits for the -version run, so 30000 is 30 seconds.
     */
    private static final int AJC_TEST_TIMEOUT = 30000;

    /**
     * Java and AspectJ sources; getFilesToCompile uses this same set through isCompilable to pick
     * files from module content.
     */
    private static final Set<FileType> COMPILABLE_TYPES =
            ContainerUtil.<FileType>newTroveSet(StdFileTypes.JAVA, AspectJFileType.INSTANCE);

    /**
     * Temp files from the current compile: each argument file written by getCommand, plus whatever
     * JavacCompiler.addCommandLineOptions adds to this list; emptied in compileFinished.
     */
    private final List<File> myTempFiles = new ArrayList<>();
    private final Project myProject;
    /**
     * Holds the javac backend while a delegated compile runs and is null while ajc runs; both
     * parser factories and compileFinished forward to it when it is set.
     */
    private BackendCompiler mySubstitute = null;

    public AjIdeaCompiler(Project project) {
        myProject = project;
    }

    @NotNull
    @Override
    public Set<FileType> getCompilableFileTypes() {
        return COMPILABLE_TYPES;
    }

    @NotNull
    @Override
    public String getId() {
        return "ajc";
    }

    @NotNull
    @Override
    public String getPresentableName() {
        return AspectJBundle.message("compiler.ajc.name");
    }

    @NotNull
    @Override
    public Configurable createConfigurable() {
        return new AjCompilerConfigurable(AjIdeaCompilerSettings.getSettings(myProject), myProject);
    }

    @Override
    public OutputParser createErrorParser(@NotNull String outputDir, Process process) {
        // On the ajc path the error parser gets a null output directory, while the output parser
        // below gets the real one.
        return mySubstitute != null ? mySubstitute.createErrorParser(outputDir, process)
                                    : new AjCompilerOutputParser(null);
    }

    @Override
    public OutputParser createOutputParser(@NotNull String outputDir) {
        return mySubstitute != null ? mySubstitute.createOutputParser(outputDir)
                                    : new AjCompilerOutputParser(outputDir);
    }

    @Override
    public boolean checkCompiler(CompileScope scope) {
        // An empty scope passes without checking the ajc jar; otherwise a bad jar path shows a
        // dialog and fails, and the remaining checks are left to a new JavacCompiler for the first
        // module's project.
        final Module[] modules = scope.getAffectedModules();
        if (modules.length == 0) return true;
        final String path = AjIdeaCompilerSettings.getSettings(myProject).ajcPath;
        if (!AjBuildProcessParametersProvider.checkCompilerJar(path)) {
            Messages.showErrorDialog(AjJpsBundle.message("aj.compiler.path.incorrect", path), getPresentableName());
            return false;
        }
        return new JavacCompiler(modules[0].getProject()).checkCompiler(scope);
    }

    @NotNull
    @Override
    public Process launchProcess(@NotNull ModuleChunk chunk, @NotNull String outputDir, @NotNull CompileContext compileContext)
            throws IOException {
        final AjCompilerSettings ajcSettings = AjIdeaCompilerSettings.getSettings(myProject);
        final Module[] modules = chunk.getModules();
        assert modules.length > 0;
        // Cleared on every launch so a javac delegation from an earlier chunk does not redirect
        // parsing for this one.
        mySubstitute = null;
        // Only the first module's facet decides delegation; the first JavacCompiler among the
        // registered compilers is used and its process is returned directly.
        if (ajcSettings.delegateToJavac && AjFacet.getInstance(modules[0]) == null) {
            CompilerConfigurationImpl compilerConfig = (CompilerConfigurationImpl)CompilerConfiguration.getInstance(myProject);
            for (final BackendCompiler compiler : compilerConfig.getRegisteredJavaCompilers()) {
                if (compiler instanceof JavacCompiler) {
                    mySubstitute = compiler;
                    //noinspection ConstantConditions
                    return mySubstitute.launchProcess(chunk, outputDir, compileContext);
                }
            }
            throw new IOException("Internal error: Java compiler missing");
        }
        // With several modules the dialog lists their names, e.g. "[core, web]", but the launch
        // still goes on below with the whole chunk.
        if (modules.length > 1) {
            final String names = ContainerUtilRt.map2List(
                    modules,
                    new Function<Module, String>() {
                        @Override
                        public String fun(Module module) {
                            return module.getName();
                        }
                    }
            ).toString();
            Messages.showErrorDialog(AjJpsBundle.message("aj.too.many.modules", names), getPresentableName());
        }
        List<String> commandLine;
        // getCommand reads facet settings, module roots and the file index, so it runs under the
        // read lock; the token is finished in finally even when building the command throws.
        final AccessToken appToken = ApplicationManager.getApplication().acquireReadActionLock();
        try {
            commandLine = getCommand(chunk, outputDir, compileContext);
        }
        finally {
            appToken.finish();
        }
        compileContext.getProgressIndicator().setText(AjJpsBundle.message("aj.progress.loading"));
        return launchCompiler(myProject, ajcSettings.ajcPath, ajcSettings.heapSize, commandLine);
    }

    /**
     * Runs ajc with -version and returns its trimmed stdout. A timeout, empty output on both
     * streams or a non-zero exit code becomes an IOException; with exit code 0 and output only on
     * stderr, an empty string is returned.
     */
    public static String testCompiler(Project project, String ajToolsJarPath, String heapSize) throws IOException {
        List<String> commandLine = new ArrayList<>();
        commandLine.add("-version");
        final Process process = launchCompiler(project, ajToolsJarPath, heapSize, commandLine);
        final CapturingProcessHandler handler = new CapturingProcessHandler(process);
        final ProcessOutput output = handler.runProcess(AJC_TEST_TIMEOUT);
        if (output.isTimeout()) throw new IOException("Timeout");
        final String out = output.getStdout().trim();
        final String err = output.getStderr().trim();
        String msg;
        // Both streams are joined only for the failure message, stderr first: out "x" and err "y"
        // give "y\n\nx".
        if (out.length() > 0) {
            msg = err.length() > 0 ? err + "\n\n" + out : out;
        }
        else if (err.length() > 0) {
            msg = err;
        }
        else {
            throw new IOException("Empty output");
        }
        if (output.getExitCode() != 0) {
            throw new IOException(msg);
        }
        return out;
    }

    /**
     * Needs a project SDK of a Java SDK type with a tools jar, otherwise it throws
     * IllegalArgumentException rather than IOException. The process is "java -ea [-Xmx<heap>m]
     * -classpath <tools jar><sep><ajc jar> org.aspectj.tools.ajc.Main <commandLine>".
     */
    private static Process launchCompiler(Project project, String ajToolsJarPath, String heapSize, List<String> commandLine)
            throws IOException {
        final Sdk jdk = ProjectRootManager.getInstance(project).getProjectSdk();
        if (jdk == null || !(jdk.getSdkType() instanceof JavaSdkType)) {
            throw new IllegalArgumentException(AspectJBundle.message("compiler.ajc.no.jdk"));
        }
        final JavaSdkType javaSdkType = (JavaSdkType)jdk.getSdkType();
        final String toolsJarPath = javaSdkType.getToolsPath(jdk);
        if (toolsJarPath == null) {
            throw new IllegalArgumentException(AspectJBundle.message("compiler.ajc.no.tools.jar"));
        }
        GeneralCommandLine cl = new GeneralCommandLine();
        cl.setExePath(javaSdkType.getVMExecutablePath(jdk));
        cl.addParameter("-ea");
        // StringUtil.join here just concatenates, so a heap size of "512" gives -Xmx512m; an empty
        // or null size leaves the JVM default.
        if (!StringUtil.isEmpty(heapSize)) cl.addParameter(StringUtil.join("-Xmx", heapSize, "m"));
        cl.addParameter("-classpath");
        // File.pathSeparator is ':' on Unix-like systems and ';' on Windows.
        cl.addParameter(StringUtil.join(Arrays.asList(toolsJarPath, ajToolsJarPath), File.pathSeparator));
        cl.addParameter("org.aspectj.tools.ajc.Main");
        cl.addParameters(commandLine);
        final VirtualFile baseDir = project.getBaseDir();
        // The working directory is set only when the project base directory exists and is a
        // directory; otherwise the process inherits the default.
        if (baseDir != null && baseDir.isDirectory()) {
            cl.setWorkDirectory(baseDir.getPath());
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("call: "+cl.getCommandLineString());
        }
        try {
            return cl.createProcess();
        }
        catch (ExecutionException e) {
            // Converted so that every caller has only IOException to handle.
            throw e.toIOException();
        }
    }


    /**
     * Returns just "-verbose" and "@<temp file>"; all other options and every source path are
     * written one per line into the temp file, which keeps the process command line short however
     * many files the chunk has.
     */
    private List<String> getCommand(final ModuleChunk chunk, final String outputDir, final CompileContext context) throws IOException {
        final List<String> command = new ArrayList<>(2);
        command.add("-verbose");
        final List<String> options = getOptions(chunk, outputDir, context);
        final File tempFile = FileUtil.createTempFile("ajc", ".tmp");
        // deleteOnExit covers a JVM exit before compileFinished deletes the file from myTempFiles.
        tempFile.deleteOnExit();
        myTempFiles.add(tempFile);
        // Filled only when debug logging is on, to show in one line what went into the argument
        // file.
        StringBuilder log = new StringBuilder();
        final PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(tempFile)));
        try {
            for (String option : options) {
                writer.println(option);
                if (LOG.isDebugEnabled()) {
                    log.append(option).append(' ');
                }
            }
        }
        finally {
            // Closing in finally flushes the buffered writer; without it the argument file could
            // be incomplete when ajc reads it.
            writer.close();
        }
        command.add("@" + tempFile.getAbsolutePath());
        if (LOG.isDebugEnabled()) {
            LOG.debug("temp: " + log.toString());
        }
        return command;
    }

    private List<String> getOptions(final ModuleChunk chunk, final String outputDir, final CompileContext context) throws IOException {
        // Order of the result: filtered ajc settings, then javac-style options (output dir,
        // classpath and so on), then the quoted source paths.
        final List<String> options = new LinkedList<>();
        AjCompilerSettings.addFilteredCompilerOptions(options, AjIdeaCompilerSettings.getSettings(myProject));
        JavacCompiler.addCommandLineOptions(chunk, options, outputDir, chunk.getJdk(), false, false, myTempFiles, false, false, false);
        String aspectPath = getAspectPath(chunk);
        final ListIterator<String> iterator = options.listIterator();
        while (iterator.hasNext()) {
            final String option = iterator.next();
            // getCommand already puts -verbose on the command line, so any copy coming from the
            // settings or javac options is dropped here.
            if ("-verbose".equals(option)) {
                iterator.remove();
            }
            else if ("-classpath".equals(option)) {
                // Assumes -classpath is followed by its value; a trailing -classpath would make
                // next() throw NoSuchElementException.
                final String classPath = iterator.next();
                // The AspectJ runtime comes from the project's libraries, falling back to the ajc
                // jar from settings, and set() replaces the value just read: "a.jar" with runtime
                // "/rt.jar" becomes "a.jar:/rt.jar" on Unix.
                String ajRtPath = LibraryUtil.findAjRunTimePath(myProject);
                if (ajRtPath == null) ajRtPath = AjIdeaCompilerSettings.getSettings(myProject).ajcPath;
                iterator.set(classPath + File.pathSeparator + ajRtPath);
                // With no facet or project aspect path, the original classpath without the runtime
                // entry becomes the aspect path.
                if (aspectPath == null) aspectPath = classPath;
                if (!StringUtil.isEmpty(aspectPath)) {
                    // add() inserts after the classpath value and before the iterator's cursor, so
                    // the loop goes on past the inserted pair without examining it; an empty
                    // aspect path adds neither.
                    iterator.add("-aspectpath");
                    iterator.add(aspectPath);
                }
            }
        }
        final Collection<VirtualFile> toCompile = getFilesToCompile(chunk, context);
        for (VirtualFile file : toCompile) {
            final String path = FileUtil.toSystemDependentName(file.getPath());
            // Each path is made system-dependent and quoted with CompilerUtil.quotePath before it
            // goes into the argument file.
            options.add(CompilerUtil.quotePath(path));
        }
        return options;
    }

    @Nullable
    private String getAspectPath(final ModuleChunk chunk) {
        final Module module = chunk.getModules()[0];
        final AjModuleSettings moduleSettings = AjFacetConfiguration.getSettings(module);
        if (moduleSettings != null && moduleSettings.overrideAspectPath) {
            final PathsList pathsList = new PathsList();
            // sources filter 2: test sources only
            if (chunk.getSourcesFilter() == 2) {
                final CompilerModuleExtension extension = CompilerModuleExtension.getInstance(module);
                if (extension != null) {
                    // Puts the module's production output first, so classes compiled from its main
                    // sources are on the aspect path of a test-only compile.
                    pathsList.add(extension.getCompilerOutputPath());
                }
            }
            // Facet entries are resolved in the module's context, while the project-wide entries
            // below are resolved in the project's context.
            final Map<AjPathEntries.Entry, Object> map = AjIdeaPathEntries.mapEntries(moduleSettings.aspectPath, new AjIdeaPathEntries.Context(module));
            fillPathList(pathsList, map);
            return pathsList.getPathsString();
        }
        final AjCompilerSettings compilerSettings = AjIdeaCompilerSettings.getSettings(myProject);
        if (compilerSettings.explicitAspectPath) {
            final PathsList pathsList = new PathsList();
            final Map<AjPathEntries.Entry, Object> map = AjIdeaPathEntries.mapEntries(compilerSettings.aspectPath, new AjIdeaPathEntries.Context(myProject));
            fillPathList(pathsList, map);
            return pathsList.getPathsString();
        }
        return null;
    }

    /**
     * Libraries contribute their CLASSES roots and modules their production compiler output; other
     * mapped values are skipped, and paths are added in the map's iteration order.
     */
    private static void fillPathList(final PathsList pathsList, final Map<AjPathEntries.Entry, Object> map) {
        for (Object o : map.values()) {
            if (o instanceof Library) {
                pathsList.addVirtualFiles((((Library)o).getFiles(OrderRootType.CLASSES)));
            }
            else if (o instanceof Module) {
                final CompilerModuleExtension extension = CompilerModuleExtension.getInstance((Module)o);
                if (extension != null) {
                    pathsList.add(extension.getCompilerOutputPath());
                }
            }
        }
    }

    /**
     * For an incremental or rebuild compile the chunk's list is returned as is. Otherwise every
     * Java or AspectJ file in each module's content whose test status matches the chunk and that
     * is not excluded from compilation is collected, so ajc gets the full source set on each run;
     * the set drops duplicates with the chunk's list.
     */
    private static Collection<VirtualFile> getFilesToCompile(ModuleChunk chunk, final CompileContext context) {
        final List<VirtualFile> original = chunk.getFilesToCompile();
        if (AJC_INCREMENTAL || context.isRebuild()) return original;
        final Set<VirtualFile> allFiles = ContainerUtil.newHashSet();
        final CompilerConfiguration configuration = CompilerConfiguration.getInstance(context.getProject());
        // sources filter 2: test sources only
        final boolean tests = chunk.getSourcesFilter() == 2;
        for (Module module : chunk.getModules()) {
            final ModuleFileIndex fileIndex = ModuleRootManager.getInstance(module).getFileIndex();
            fileIndex.iterateContent(new ContentIterator() {
                public boolean processFile(final VirtualFile fileOrDir) {
                    if (!fileOrDir.isDirectory() && isCompilable(fileOrDir)) {
                        if (tests == fileIndex.isInTestSourceContent(fileOrDir) && !configuration.isExcludedFromCompilation(fileOrDir)) {
                            allFiles.add(fileOrDir);
                        }
                    }
                    // Returning true keeps the iteration going over the whole module content.
                    return true;
                }
            });
        }
        allFiles.addAll(original);
        return allFiles;
    }

    private static boolean isCompilable(final VirtualFile file) {
        return COMPILABLE_TYPES.contains(file.getFileType());
    }

    @Override
    public void compileFinished() {
        // The temp files are deleted asynchronously and the list is cleared, so the next compile
        // starts with an empty list.
        FileUtil.asyncDelete(myTempFiles);
        myTempFiles.clear();
        // A javac delegation gets its own cleanup and is then forgotten, so the parser factories
        // go back to ajc's parsers.
        if (mySubstitute != null) {
            mySubstitute.compileFinished();
            mySubstitute = null;
        }
    }
}
