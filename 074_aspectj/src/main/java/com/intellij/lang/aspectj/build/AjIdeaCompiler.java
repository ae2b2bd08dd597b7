/*
 * Registers ajc as a Java compiler backend for Java and AspectJ files, with its settings page
 * built by AjCompilerConfigurable. testCompiler runs ajc with -version through launchCompiler and
 * returns the captured standard output. It turns a timeout, empty output or a non-zero exit into
 * an IOException. launchCompiler builds a JVM command line from the project SDK. It puts the SDK
 * tools path and the given AspectJ tools jar on the classpath, runs org.aspectj.tools.ajc.Main,
 * and appends the caller's arguments.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.compiler.impl.javaCompiler.BackendCompiler;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.lang.aspectj.AspectJBundle;
import com.intellij.lang.aspectj.AspectJFileType;
import com.intellij.lang.aspectj.build.config.AjIdeaCompilerSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.JavaSdkType;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AjIdeaCompiler implements BackendCompiler {
  public static final Logger LOG = Logger.getInstance("#com.intellij.lang.aspectj.compiler.ajc.AjcCompiler");
  /**
   * Timeout in milliseconds for runProcess, so the version check waits at most 30 seconds.
   */
  private static final int AJC_TEST_TIMEOUT = 30000;
  private static final Set<FileType> COMPILABLE_TYPES = ContainerUtil.newTroveSet(new FileType[]{StdFileTypes.JAVA, AspectJFileType.INSTANCE});

  private final Project myProject;

  public AjIdeaCompiler(Project project) {
    myProject = project;
  }

  @NotNull
  public Set<FileType> getCompilableFileTypes() {
    return COMPILABLE_TYPES;
  }

  @NotNull
  public String getId() {
    return "ajc";
  }

  @NotNull
  public String getPresentableName() {
    return AspectJBundle.message("compiler.ajc.name");
  }

  @NotNull
  public Configurable createConfigurable() {
    return new AjCompilerConfigurable(AjIdeaCompilerSettings.getSettings(myProject), myProject);
  }

  /**
   * heapSize is a number of megabytes, so "512" becomes -Xmx512m. Pass null or empty to leave the
   * JVM default.
   */
  public static String testCompiler(Project project, String ajToolsJarPath, String heapSize) throws IOException {
    List<String> command = new ArrayList<String>();
    command.add("-version");
    Process process = launchCompiler(project, ajToolsJarPath, heapSize, command);
    CapturingProcessHandler handler = new CapturingProcessHandler(process);
    final ProcessOutput output = handler.runProcess(AJC_TEST_TIMEOUT);
    if (output.isTimeout()) {
      throw new IOException("Timeout");
    }
    String out = output.getStdout().trim();
    String err = output.getStderr().trim();
    String result;
    // result is used only as the exception message. When both streams have text it is stderr, a
    // blank line, then stdout, e.g. "warn\n\nAspectJ Compiler 1.x".
    if (out.length() > 0) {
      result = err.length() > 0 ? err + "\n\n" + out : out;
    } else if (err.length() > 0) {
      result = err;
    } else {
      throw new IOException("Empty output");
    }
    if (output.getExitCode() != 0) {
      throw new IOException(result);
    }
    // Even on success only stdout is returned, so any stderr text is dropped.
    return out;
  }

  private static Process launchCompiler(Project project, String ajToolsJarPath, String heapSize, List<String> command) throws IOException {
    final Sdk jdk = ProjectRootManager.getInstance(project).getProjectSdk();
    // Without a Java-type project SDK this throws the unchecked IllegalArgumentException rather
    // than IOException, so callers catching only IOException will not see it.
    if (jdk == null || !(jdk.getSdkType() instanceof JavaSdkType)) {
      throw new IllegalArgumentException(AspectJBundle.message("compiler.ajc.no.jdk"));
    }
    JavaSdkType sdkType = (JavaSdkType) jdk.getSdkType();
    final String toolsJarPath = sdkType.getToolsPath(jdk);
    if (toolsJarPath == null) {
      throw new IllegalArgumentException(AspectJBundle.message("compiler.ajc.no.tools.jar"));
    }

    final GeneralCommandLine commandLine = new GeneralCommandLine();
    commandLine.setExePath(sdkType.getVMExecutablePath(jdk));

    commandLine.addParameter("-ea");

    // The value is appended directly to -Xmx with an "m" suffix and is not checked for being
    // numeric.
    if (!StringUtil.isEmpty(heapSize)) {
      commandLine.addParameter(StringUtil.join(new String[]{"-Xmx", heapSize, "m"}));
    }

    commandLine.addParameter("-classpath");
    // The JDK tools path comes first, then the AspectJ jar. They are joined with the platform
    // separator, e.g. "tools.jar:aspectjtools.jar" on Unix.
    commandLine.addParameter(StringUtil.join(Arrays.asList(toolsJarPath, ajToolsJarPath), File.pathSeparator));
    commandLine.addParameter("org.aspectj.tools.ajc.Main");
    commandLine.addParameters(command);
    VirtualFile baseDir = project.getBaseDir();
    // The project base directory becomes the working directory only when it exists and is a
    // directory; otherwise the child process keeps the default.
    if (baseDir != null && baseDir.isDirectory()) commandLine.setWorkDirectory(baseDir.getPath());

    if (LOG.isDebugEnabled()) LOG.debug("call: " + commandLine.getCommandLineString());

    try {
      return commandLine.createProcess();
    }
    catch (ExecutionException e) {
      // Rewraps launch failures so that both callers only have to deal with IOException.
      throw e.toIOException();
    }
  }
}
