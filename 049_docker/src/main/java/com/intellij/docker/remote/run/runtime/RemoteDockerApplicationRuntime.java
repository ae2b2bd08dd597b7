/*
 * Wraps one container application reached through a Docker runtime's agent, covering creation and
 * deployment, start and attach, waiting for exit with captured output, removal, and copying a
 * container directory to local disk. Every agent operation is passed as a Computable to
 * executeAgentTask, which hands it to the runtime. The application must be set before the other
 * methods are used, either by the factory that takes an application or by the factory that deploys
 * a config. One logging handler is created per instance; it is given to attach and
 * createDeployment, and its streams back the stdout, stderr and stdin getters. Downloads first
 * write the container's archive to a temporary tar file, then extract either every entry under the
 * target or only the entries named in a path map.
 */
package com.intellij.docker.remote.run.runtime;

import com.intellij.docker.DockerAgentPathMapperImpl;
import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentDeployment;
import com.intellij.docker.agent.DockerAgentDeploymentConfig;
import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.PathUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteDockerApplicationRuntime {
  private static final Logger LOG = Logger.getInstance(RemoteDockerApplicationRuntime.class);

  private final RemoteDockerRuntime myRuntime;
  private final RemoteDockerCloudLoggingHandler myLoggingHandler;
  /**
   * Stays null until a factory supplies it. The config-based factory assigns it inside create,
   * after the constructor has run, so the field cannot be final.
   */
  private DockerAgentApplication myApplication;

  /**
   * Chains to the runtime-only constructor so both paths build a fresh logging handler before the
   * application is stored.
   */
  private RemoteDockerApplicationRuntime(RemoteDockerRuntime runtime, DockerAgentApplication application) {
    this(runtime);
    myApplication = application;
  }

  private RemoteDockerApplicationRuntime(RemoteDockerRuntime runtime) {
    myRuntime = runtime;
    myLoggingHandler = new RemoteDockerCloudLoggingHandler();
  }

  public static RemoteDockerApplicationRuntime create(RemoteDockerRuntime runtime, DockerAgentApplication application) {
    return new RemoteDockerApplicationRuntime(runtime, application);
  }

  /**
   * Creates the deployment and deploys it before returning. Any ServerRuntimeException from either
   * agent task reaches the caller, and no instance is returned in that case.
   */
  public static RemoteDockerApplicationRuntime create(RemoteDockerRuntime runtime, DockerAgentDeploymentConfig config) throws ServerRuntimeException {
    RemoteDockerApplicationRuntime result = new RemoteDockerApplicationRuntime(runtime);
    result.create(config, runtime.getProject());
    return result;
  }

  public void start() throws ServerRuntimeException {
    executeAgentTask(() -> {
      myApplication.startContainer();
      return null;
    });
  }

  public void attach() throws ServerRuntimeException {
    executeAgentTask(() -> {
      myApplication.attach(myLoggingHandler);
      return null;
    });
  }

  /**
   * Attaching comes first, so the logging handler is connected before the container begins
   * running.
   */
  public void startAndAttach() throws ServerRuntimeException {
    attach();
    start();
  }

  /**
   * A null project selects the identity mapper; otherwise paths go through
   * DockerAgentPathMapperImpl for that project.
   */
  private DockerAgentDeployment create(DockerAgentDeploymentConfig config, Project project) throws ServerRuntimeException {
    // without a project, paths are passed through unchanged
    DockerAgentPathMapper pathMapper = project == null ? new DockerAgentPathMapper() {
      @Override
      public String expandPath(String path) {
        return path;
      }

      @Override
      public String collapsePath(String path) {
        return path;
      }
    } : new DockerAgentPathMapperImpl(project);

    // Creation and deployment run as two separate agent tasks. The application field is set
    // between them, so it already refers to the deployment when deploy is called.
    final DockerAgentDeployment deployment =
      executeAgentTask(() -> getAgent().createDeployment(config, myLoggingHandler, pathMapper));
    myApplication = deployment;
    executeAgentTask(() -> {
      deployment.deploy();
      return null;
    });
    return deployment;
  }

  /**
   * The finally block removes the container and its volumes whether waiting succeeds, throws, or
   * is cancelled, so each call here leaves no container behind.
   */
  public ProcessOutput startAndGetOutput() throws ServerRuntimeException, IOException {
    try {
      startAndAttach();

      return wait4AndGetOutput();
    }
    finally {
      removeContainerWithVolumes();
    }
  }

  /**
   * Failures are logged at info level and not rethrown, so callers can run this cleanup inside
   * finally blocks without replacing an exception that is already propagating.
   */
  public void removeContainer() {
    try {
      executeAgentTask(() -> {
        myApplication.deleteContainer();
        return null;
      });
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  public void removeImage() {
    try {
      executeAgentTask(() -> {
        myApplication.deleteImage();
        return null;
      });
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  public void removeContainerWithVolumes() {
    try {
      executeAgentTask(() -> {
        myApplication.deleteContainerWithVolumes();
        return null;
      });
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  private void stopContainerImmediate() {
    try {
      executeAgentTask(() -> {
        // Messages produced while stopping are sent to the logger at info level.
        myApplication.stopContainerImmediate(LOG::info);
        return null;
      });
    }
    catch (ServerRuntimeException e) {
      LOG.info(e.getMessage());
    }
  }

  /**
   * This is the single route for agent calls; the enclosing runtime decides how the computable is
   * executed.
   */
  public <T> T executeAgentTask(Computable<T> computable) throws ServerRuntimeException {
    return myRuntime.executeAgentTask(computable);
  }

  public InputStream getStdout() {
    return myLoggingHandler.getTerminalOutput();
  }

  public InputStream getStderr() {
    return myLoggingHandler.getStderr();
  }

  public OutputStream getStdin() {
    return myLoggingHandler.getTerminalInput();
  }

  public void wait4terminal() {
    myLoggingHandler.wait4();
  }

  public int wait4Exit() throws ServerRuntimeException {
    return executeAgentTask(() -> myApplication.waitForExit());
  }

  /**
   * Starts a consumer on each output stream before blocking on exit, so output is read while the
   * container runs. It then takes the exit code and joins both consumers. With no current
   * indicator, or one that is not a ProgressIndicatorEx, no cancel hook is installed.
   */
  private ProcessOutput wait4AndGetOutput() throws IOException, ServerRuntimeException {
    final ProcessOutput result = new ProcessOutput();
    final ProgressIndicator indicator = ProgressManager.getInstance().getProgressIndicator();
    final InputStreamConsumer stdoutConsumer = InputStreamConsumer.consume(myLoggingHandler.getTerminalOutput(), indicator);
    final InputStreamConsumer stderrConsumer = InputStreamConsumer.consume(myLoggingHandler.getStderr(), indicator);

    if (indicator instanceof ProgressIndicatorEx) {
      ((ProgressIndicatorEx)indicator).addStateDelegate(new AbstractProgressIndicatorExBase() {
        @Override
        public void cancel() {
          // Runs on a pooled thread, so cancel returns without waiting for the agent call.
          ApplicationManager.getApplication().executeOnPooledThread(() -> {
            stopContainerImmediate();
          });
        }
      });
    }

    // Blocks until the container exits; only after that are the consumers' collected results read.
    int exitCode = wait4Exit();

    result.setExitCode(exitCode);
    result.appendStdout(stdoutConsumer.wait4Result());
    result.appendStderr(stderrConsumer.wait4Result());
    return result;
  }

  public DockerAgentContainerInspection inspect() throws ServerRuntimeException {
    return executeAgentTask(() -> myApplication.inspect());
  }

  public RemoteDockerRuntime getDockerRuntime() {
    return myRuntime;
  }

  public DockerAgent getAgent() {
    return myRuntime.getAgent();
  }

  public DockerAgentApplication getAgentApplication() {
    return myApplication;
  }

  /**
   * Removal happens in finally, so the container and its volumes are deleted even when the
   * download or extraction throws.
   */
  public void downloadDirectoryAndRemove(String sourceDirPath, final File targetDir,
                                         Map<String, String> remoteToLocalPathName, String machineName)
    throws IOException, ServerRuntimeException {
    try {
      downloadDirectory(sourceDirPath, targetDir, remoteToLocalPathName, machineName);
    }
    finally {
      removeContainerWithVolumes();
    }
  }

  /**
   * Reads the data of the tar stream's current entry. Entries that are neither files nor
   * directories are ignored here. On Windows, a backslash in the local name is logged, because
   * File splits on it.
   */
  private static void copyTarEntry(TarArchiveInputStream tarInputStream, TarArchiveEntry tarEntry, File targetDir, String localPathName)
    throws IOException {
    if (SystemInfo.isWindows && localPathName.contains("\\")) {
      LOG.info("Extraction path '" + localPathName + "' contains backslashes, which will be treated as path separators");
    }
    if (tarEntry.isFile()) {
      copyStreamToFile(tarInputStream, new File(targetDir, localPathName));
    }
    else if (tarEntry.isDirectory()) {
      //noinspection ResultOfMethodCallIgnored
      new File(targetDir, localPathName).mkdirs();
    }
  }

  /**
   * Downloads the directory to the local machine and unpacked it.
   * Operation path replace a source prefix path to find a path inside of the remote directory.
   * For example: <pre>
   * downloadDirectory('/usr/local/path',
   * new File('/home/root'),
   * {
   * '/usr/local/path/src/some.java' : 'some.java',
   * '/usr/local/path/lib/some.jar' : 'some.jar',
   * '/usr/local/path/lib/else.jar' : 'else.jar'
   * }, "");
   * </pre>
   * will create files: /home/root/some.java, /home/root/some.jar & /home/root/else.jar,
   * other remote items will be ignored.
   *
   * @param resourcePath         resource remote path
   * @param targetFile           target local file for storing downloaded data
   * @param remoteToLocalPathName mapping of source paths to target local paths to define which items need to be downloaded.
   *                              If it is null - all resources inside will be downloaded.
   * @param machineName          name of the docker machine
   */
  public void downloadDirectory(@NotNull final String resourcePath, @NotNull final File targetFile,
                                @Nullable final Map<String, String> remoteToLocalPathName, @Nullable String machineName)
    throws IOException, ServerRuntimeException {
    // The temporary file's name prefix is the decimal hash code of the container id.
    final File tarFile = FileUtil.createTempFile(String.valueOf(myApplication.getContainerId().hashCode()), ".download.tar");
    final FileOutputStream tarOutputStream = new FileOutputStream(tarFile);
    try {
      LOG.debug("Downloading '", resourcePath, "' resource from Docker container '", myApplication.getContainerId(), "' created at Docker machine ", "'", machineName, "' to '",
                tarFile.getAbsolutePath(), "'");
      // The archive stream is obtained inside an agent task and copied to disk in full before
      // extraction begins. The nested finally blocks close the request stream and then the file
      // stream.
      InputStream requestInputStream = executeAgentTask(() -> myApplication.copyArchiveFromContainer(resourcePath));
      try {
        long size = IOUtils.copy(requestInputStream, tarOutputStream);
        LOG.debug("Downloaded ", size, " bytes from container '", myApplication.getContainerId(), "' to '", tarFile.getAbsolutePath(), "'");
      }
      finally {
        requestInputStream.close();
      }
    }
    finally {
      tarOutputStream.close();
    }
    try {
      // The temporary tar is deleted after extraction even if extraction throws. A failed delete
      // is only logged at debug level.
      extractTar(tarFile, resourcePath, targetFile, remoteToLocalPathName);
    }
    finally {
      if (!tarFile.delete()) {
        LOG.debug("Failed to delete temporary tar file '", tarFile.getPath(), "'");
      }
    }
  }

  private static void extractTar(@NotNull final File tarFile, @NotNull final String resourcePath, @NotNull final File targetFile,
                                 @Nullable final Map<String, String> remoteToLocalPathName) throws IOException {
    LOG.debug("Extracting '", tarFile.getAbsoluteFile(), "' to '", targetFile.getPath(), "'");
    extractTar(new BufferedInputStream(new FileInputStream(tarFile)), resourcePath, targetFile, remoteToLocalPathName);
  }

  /**
   * Has two modes. With a null map, each entry's first path segment is replaced by the target's
   * name and the result is placed under the target's parent. For example, entry "path/src/a.java"
   * with target /home/out gives "out/src/a.java", written to /home/out/src/a.java. With a map, the
   * key is the canonical join of the resource's parent and the entry name. For resource
   * /usr/local/path, entry "path/lib/x.jar" becomes /usr/local/path/lib/x.jar, and the mapped name
   * is resolved under the target itself.
   */
  static void extractTar(@NotNull InputStream inputStream, @NotNull String resourcePath, @NotNull File targetFile,
                         @Nullable Map<String, String> remoteToLocalPathName) throws IOException {
    String parentSourceDirPath = PathUtil.getParentPath(resourcePath);

    TarArchiveInputStream tarInputStream = new TarArchiveInputStream(inputStream);
    try {
      for (TarArchiveEntry tarEntry = tarInputStream.getNextTarEntry();
           tarEntry != null;
           tarEntry = tarInputStream.getNextTarEntry()) {
        // Links, devices and similar entries are skipped, as are entries with an empty name.
        if ((tarEntry.isFile() || tarEntry.isDirectory()) && StringUtil.isNotEmpty(tarEntry.getName())) {
          if (remoteToLocalPathName == null) {
            String localPathName = replacePathPrefix(tarEntry.getName(), targetFile.getName());
            // Canonical resolution catches names such as "out/../../etc/x", which would land
            // outside the target's parent; such entries are logged and skipped.
            if (isInsideDirectory(targetFile.getParentFile(), localPathName)) {
              copyTarEntry(tarInputStream, tarEntry, targetFile.getParentFile(), localPathName);
            }
            else {
              LOG.warn("Remote file '" + tarEntry.getName() + "' resolves outside of '" + targetFile + "', it will be skipped");
            }
          }
          else {
            String remotePathName = FileUtil.toCanonicalPath(StringUtil.join(new String[]{parentSourceDirPath, tarEntry.getName()}, "/"),
                                                             '/');
            String localPathName = remoteToLocalPathName.get(remotePathName);
            if (localPathName != null) {
              copyTarEntry(tarInputStream, tarEntry, targetFile, localPathName);
            }
            else {
              // Remote items without a mapping are not extracted.
              LOG.debug("Remote file '" + remotePathName + "' skipped");
            }
          }
        }
      }
    }
    finally {
      tarInputStream.close();
    }
  }

  /**
   * Canonical paths resolve ".." segments and symbolic links before comparing. A null base means
   * the current working directory, both for the base path and when resolving the relative path.
   */
  private static boolean isInsideDirectory(@Nullable File baseDir, @NotNull String relativePath) throws IOException {
    String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
    String path = new File(baseDir, relativePath).getCanonicalPath();
    // The trailing separator keeps a sibling such as /home/outx from matching base /home/out,
    // while equality still accepts the base itself.
    String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return path.equals(basePath) || path.startsWith(basePrefix);
  }

  /**
   * Swaps everything before the first slash, keeping that slash. For example, "path/src/a.java"
   * with "out" gives "out/src/a.java", and "path" with no slash gives "out".
   */
  @NotNull
  static String replacePathPrefix(@NotNull String path, @NotNull String newPrefix) {
    int index = path.indexOf('/');
    if (index == -1) {
      index = path.length();
    }
    return newPrefix + path.substring(index);
  }

  private static void copyStreamToFile(@NotNull InputStream inputStream, @NotNull File outputFile) throws IOException {
    // If a missing parent cannot be created, the entry is skipped without reading its data. The
    // tar stream skips the unread bytes when the next entry is requested.
    if (outputFile.getParentFile() != null && !outputFile.getParentFile().exists() && !outputFile.getParentFile().mkdirs()) {
      LOG.warn("Failed to create parent directories for file '" + outputFile + "' it will be skipped");
    }
    else {
      FileOutputStream entryOutputStream = new FileOutputStream(outputFile);
      try {
        // The copy stops at the end of the current entry, because the tar stream reports
        // end-of-stream at each entry's boundary.
        IOUtils.copy(inputStream, entryOutputStream);
      }
      finally {
        entryOutputStream.close();
      }
    }
  }

  public String getContainerId() {
    return getAgentApplication().getContainerId();
  }

  public String getContainerName() {
    return getAgentApplication().getContainerName();
  }

  /**
   * Retries creation once, after running the initializer, but only when the not-found message
   * indicates a missing image. Any other not-found exception is rethrown unchanged, and a failure
   * on the second attempt propagates to the caller.
   */
  public static RemoteDockerApplicationRuntime createWithImageInitialization(RemoteDockerRuntime dockerRuntime,
                                                                             DockerAgentDeploymentConfigImpl config,
                                                                             ImageInitializer initializer) throws ServerRuntimeException, IOException {
    try {
      return RemoteDockerApplicationRuntime.create(dockerRuntime, config);
    }
    catch (WrappedNotFoundException e) {
      if (DockerUtil.isNoSuchImageCause(e.getMessage())) {
        LOG.debug("Image {", config.getImageTag(), "} has not been found", e);
        initializer.init();
        return RemoteDockerApplicationRuntime.create(dockerRuntime, config);
      }
      else {
        throw e;
      }
    }
  }

  public static RemoteDockerApplicationRuntime createWithPullImage(RemoteDockerRuntime dockerRuntime,
                                                                   DockerAgentDeploymentConfigImpl config)
    throws IOException, ServerRuntimeException {
    // Uses a pull of the config's image tag as the initializer, so a missing image is fetched and
    // creation is then retried.
    return createWithImageInitialization(dockerRuntime, config, () -> dockerRuntime.pullImage(config.getImageTag()));
  }


  /**
   * A callback run between the failed and the retried creation attempts; its exceptions abort the
   * retry.
   */
  public interface ImageInitializer {
    void init() throws IOException, ServerRuntimeException;
  }
}
