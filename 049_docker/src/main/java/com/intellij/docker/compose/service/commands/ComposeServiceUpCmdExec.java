/*
 * Starts one docker-compose service and returns a handle to its running container. exec checks the
 * command and builds an override configuration for that service, covering entrypoint, command,
 * working dir, environment, volumes, ports, user, restart policy and an open stdin. It writes that
 * override to a temp file and creates an "up" runtime over the found configuration files plus the
 * override. up runs a cancellable modal task that reads docker-compose stdout line by line and
 * starts each container it reports. It attaches to the first container of the requested service
 * and completes a shared future with its process; exec then waits on that future. If the output
 * ends before the target starts, the task completes the future from the cancel state, from
 * already-running containers named in the output, or from stderr.
 */
package com.intellij.docker.compose.service.commands;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.SettableFuture;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import com.intellij.docker.compose.DockerComposeClient;
import com.intellij.docker.compose.DockerComposeProjectService;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationSerializer;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfigurationBuilder;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeServiceBuilder;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.DockerExecProcess;
import com.intellij.docker.remote.run.runtime.DockerUtil;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.WrappedNotModifiedException;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.progress.util.AbstractProgressIndicatorExBase;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class ComposeServiceUpCmdExec extends AbstractServiceCmdExec {
  private static final String DOCKER_COMPOSE_UP_CMD_TITLE = "docker-compose up";

  private static final Logger LOG = Logger.getInstance(ComposeServiceUpCmdExec.class);

  public ComposeServiceUpCmdExec(@NotNull DockerComposeClient client) {
    super(client);
  }

  @NotNull
  public ComposeServiceUpCmdResult exec(@NotNull ComposeServiceUpCmd cmd) throws IOException, InterruptedException, ServerRuntimeException {
    // Both checks run before any file is searched for or written, so bad input leaves no temp file
    // behind.
    if (ContainerUtil.isEmpty(cmd.getConfigurationPaths())) {
      throw new IllegalArgumentException("Compose configuration path must be defined");
    }
    if (StringUtil.isEmpty(cmd.getServiceName())) {
      throw new IllegalArgumentException("Compose service name must be defined");
    }

    List<Path> paths = DockerComposeConfigurationUtil.findConfigurationFiles(cmd.getConfigurationPaths());
    // The first path found is the main configuration: it seeds the override builder and is passed
    // to up, which hands it to DockerComposeProjectService when running the containers.
    Path mainConfigurationPath = paths.iterator().next();

    Set<String> namedVolumes = ServiceCmdExecUtils.collectNamedVolumes(cmd.getVolumesBinding());

    DockerComposeConfigurationBuilder<?, ?, ?> configurationBuilder =
      ServiceCmdExecUtils.createConfigurationBuilder(mainConfigurationPath, namedVolumes);

    DockerComposeServiceBuilder<?, ?> serviceBuilder = configurationBuilder.addService(cmd.getServiceName());

    // When no entrypoint is given, none is added to the override.
    String[] entrypoint = cmd.getEntrypoint();
    if (entrypoint != null) {
      serviceBuilder.withEntrypoint(entrypoint);
    }
    // The same engine-mapped bindings feed both the command translation and withBindVolumes, so
    // paths rewritten in the command match the mounted volumes.
    DockerVolumeBinding[] updatedBindings = ServiceCmdExecUtils.getEnginePathBindings(getConfiguration(), cmd.getVolumesBinding());
    String[] cmdLineitems = ServiceCmdExecUtils.toDockerServiceCommand(getConfiguration(), updatedBindings, cmd.getCommand());

    serviceBuilder.withCommand(cmdLineitems)
                  .withWorkingDir(toDockerEngineNullablePath(cmd.getWorkingDir()))
                  .withEnvironment(cmd.getEnvironment())
                  .withVolumesFrom(cmd.getVolumesFrom())
                  .withBindVolumes(updatedBindings)
                  .withPorts(cmd.getPorts())
                  .withUser(cmd.getUser())
                  .withRestartPolicy(cmd.getRestartPolicy())
                  .withStdinOpen(true);

    DockerComposeConfiguration override = configurationBuilder.build();
    // The writer is closed in the finally block even if serialization throws, so the file is
    // complete before docker-compose reads it.
    File tempFile = ServiceCmdExecUtils.createTempDockerComposeOverrideYml();
    FileWriter output = new FileWriter(tempFile);

    try {
      DockerComposeConfigurationSerializer.newInstance().serialize(output, override);
    }
    finally {
      output.close();
    }

    // The override is listed after the found files, so with docker-compose's rule that later files
    // override earlier ones, its settings take precedence.
    RemoteDockerApplicationRuntime applicationRuntime = getDockerComposeClient().createUpContainer()
      .withConfigurationFiles(
        ImmutableList.<Path>builder()
          .addAll(paths)
          .add(tempFile.toPath())
          .build()
      )
      .withEnvs(cmd.getEnvs())
      .exec();

    // up returns only after its task has run, either directly or through invokeAndWait, so this
    // future is normally already complete here.
    Future<DockerExecProcess> targetServiceFuture = up(mainConfigurationPath, cmd, applicationRuntime, DOCKER_COMPOSE_UP_CMD_TITLE);

    DockerExecProcess targetServiceProcess;
    try {
      targetServiceProcess = targetServiceFuture.get();
    }
    catch (ExecutionException e) {
      // The cause is rethrown as is when it is a RuntimeException or Error; any other cause is
      // wrapped in a RuntimeException by Guava's Throwables.propagate.
      throw Throwables.propagate(e.getCause());
    }

    // A null result comes from the task's finally block: the target never started, no running
    // container for the service was found, and stderr was empty.
    if (targetServiceProcess == null) {
      LOG.warn("Failed to locate container name for service \"" + cmd.getServiceName() + "\" in docker-compose output");
      throw new IllegalStateException("Unable to locate container name for service \"" + cmd.getServiceName() + "\" from docker-compose output");
    }

    return new ComposeServiceUpCmdResult(targetServiceProcess);
  }

  @NotNull
  private SettableFuture<DockerExecProcess> up(
    @NotNull final Path mainConfigurationPath,
    @NotNull final AbstractServiceCmd<?> cmd,
    @NotNull final RemoteDockerApplicationRuntime applicationRuntime,
    @NotNull final String title)
  {
    // A SettableFuture keeps only its first outcome, and later set or setException calls return
    // false; the catch blocks below rely on this to tell whether the target had already been
    // delivered.
    final SettableFuture<DockerExecProcess> resultFuture = SettableFuture.create();

    // A modal, cancellable task with no project.
    final Task.Modal task = new Task.Modal(/*project*/null, title, true) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        // Records a user cancel, so the finally block can tell a cancel apart from the output
        // simply ending.
        final AtomicBoolean progressCancelled = new AtomicBoolean(false);
        ProcessOutput processOutput = new ProcessOutput();
        try {
          // The task's thread is captured so that cancel can interrupt it and break a blocking
          // read of docker-compose output.
          final Thread currentThread = Thread.currentThread();

          if (indicator instanceof ProgressIndicatorEx) {
            ((ProgressIndicatorEx)indicator).addStateDelegate(new AbstractProgressIndicatorExBase() {
              @Override
              public void cancel() {
                progressCancelled.set(true);
                currentThread.interrupt();
              }
            });
          }

          DockerComposeProjectService
            .getInstance().runDockerComposeContainer(mainConfigurationPath, () -> {
                  try {

                    DockerExecProcess process = DockerExecProcess.Factory.startProcessWithRemove(applicationRuntime);
                    try {
                      try (Scanner stdout = new Scanner(process.getInputStream());
                           PrintWriter stdin = new PrintWriter(process.getOutputStream(), true)) {

                        DockerExecProcess targetServiceProcess = null;
                        // The loop runs until docker-compose closes stdout.
                        while (stdout.hasNextLine()) {
                          String line = stdout.nextLine();
                          // Every line is kept, with its line end, so the finally block can
                          // search it for already-running containers.
                          processOutput.appendStdout(line + "\n");

                          // A null name means the line does not announce a container start; such
                          // lines only update the progress text below.
                          String currentContainerName = ServiceCmdExecUtils.parseDockerStartCmd(line);
                          RemoteDockerApplicationRuntime currentContainer =
                            (currentContainerName == null)
                            ? null
                            : applicationRuntime
                              .getDockerRuntime()
                              .findContainerByName(currentContainerName);

                          if (currentContainer != null) {

                            // Only the first container that belongs to the service becomes the
                            // target. Later matches are logged as ambiguous but are still started
                            // like any other container.
                            boolean thisIsTargetService = false;
                            if (ServiceCmdExecUtils.isServiceContainer(currentContainer, cmd.getServiceName())) {
                              if (targetServiceProcess == null) {
                                LOG.debug("Primary service container found {" + currentContainerName + "}");
                                thisIsTargetService = true;
                              }
                              else {
                                LOG.warn("Ambiguous primary service container found {" + currentContainerName + "}");
                              }
                            }

                            LOG.debug("Starting service container {" + currentContainerName + "}");
                            try {
                              // The target is attached before it is started; other containers are
                              // only started.
                              if (thisIsTargetService) {
                                currentContainer.attach();
                              }

                              currentContainer.start();

                              if (thisIsTargetService) {
                                targetServiceProcess = DockerExecProcess.Factory.newProcess(currentContainer, false);
                                resultFuture.set(targetServiceProcess);
                              }
                            }
                            catch (WrappedNotModifiedException notModified) {
                              if (thisIsTargetService) {
                                resultFuture.setException(new RemoteSdkException("Service \"" + cmd.getServiceName() + "\" already started"));
                                process.destroy();
                              }
                            }
                            finally {
                              // A newline is written to docker-compose's stdin after every
                              // recognized container, whether or not its start succeeded.
                              stdin.println();
                            }
                          }
                          else {
                            indicator.setText2(line);
                          }
                        }
                      }
                    }
                    finally {
                      try {
                        // Whatever stdout and stderr remain are drained into processOutput for the
                        // debug log and the finally checks. IO errors are swallowed so the process
                        // is still destroyed.
                        processOutput.appendStderr(IOUtils.toString(process.getErrorStream()));
                        processOutput.appendStdout(IOUtils.toString(process.getInputStream()));
                      }
                      catch (IOException ignored) {
                      }

                      if (LOG.isDebugEnabled()) {
                        LOG.debug(ServiceCmdExecUtils.getProcessOutputString(processOutput));
                      }

                      process.destroy();
                    }
                  }
                  catch (ServerRuntimeException e) {
                    /* no target service start */
                    if (!resultFuture.setException(e)) {
                      LOG.debug(e);
                      String message = ServiceCmdExecUtils.extractErrorMessage(e);
                      DockerUtil.NOTIFICATIONS.createNotification(message, MessageType.ERROR).notify(getProject());
                    }
                  }
                  catch (RemoteSdkException e) {
                    /* no target service start */
                    if (!resultFuture.setException(e)) {
                      LOG.error(e);
                    }
                  }
              });

        }
        finally {
          // The future is still open only when no target was delivered. Every branch below
          // completes it, so exec never waits forever.
          if (!resultFuture.isDone()) {
            if (progressCancelled.get()) {
              resultFuture.setException(new RuntimeException(title + " process cancelled"));
            }
            else {
              // The service's container may have been running before; the collected stdout is
              // searched for such container names.
              ServiceCmdExecUtils.ServiceContainers serviceContainers = ServiceCmdExecUtils.listServiceContainerNames(processOutput);

              Optional<String> serviceContainerName = ServiceCmdExecUtils.tryFindServiceContainerName(serviceContainers, cmd.getServiceName());
              if (serviceContainerName.isPresent()) {
                resultFuture.setException(new RuntimeException("Cannot attach to already running service \"" + cmd.getServiceName() + "\""));
              }
              else {
                String stderr = processOutput.getStderr();
                // Example: empty stderr with no cancel and no running container gives a null
                // result, which exec turns into IllegalStateException.
                if (StringUtil.isNotEmpty(stderr)) {
                  resultFuture.setException(new RuntimeException(stderr));
                }
                else {
                  resultFuture.set(null);
                }
              }
            }
          }
          else if (progressCancelled.get()) {
            LOG.debug("docker-compose process cancelled after target service " + cmd.getServiceName() + " has been started");
          }
        }
      }
    };

    // If a progress indicator already exists, the task runs on the current thread under it.
    // Otherwise ProgressManager runs it as a modal task through invokeAndWait with any modality.
    // Both paths block until the task ends.
    if (ProgressManager.getInstance().hasProgressIndicator()) {
      task.run(ProgressManager.getInstance().getProgressIndicator());
    }
    else {
      ApplicationManager.getApplication()
                        .invokeAndWait(
                          () -> ProgressManager.getInstance().run(task),
                          ModalityState.any()
                        );
    }

    return resultFuture;
  }
}
