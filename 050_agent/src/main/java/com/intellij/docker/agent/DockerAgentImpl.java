/*
 * Carries out the agent's operations against one Docker engine with a docker-java client. connect
 * builds the client from the configured address and certificates and pings the engine. Every other
 * operation reads the shared client field, so connect has to come first and disconnect drops it.
 * Applications wrap either a listed container or a listed image. A deployment is an application
 * without a container until deploy builds the image if needed, creates the container from the
 * config and fills in its id and name. Most calls block until the engine has finished.
 */
package com.intellij.docker.agent;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.BuildImageCmd;
import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.exception.DockerClientException;
import com.github.dockerjava.api.model.AccessMode;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.Frame;
import com.github.dockerjava.api.model.Image;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.PushResponseItem;
import com.github.dockerjava.api.model.VolumesFrom;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.DockerClientImpl;
import com.github.dockerjava.zerodep.ZerodepDockerHttpClient;
import com.intellij.docker.agent.settings.DockerAgentContainerInspection;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.RemoteDockerCloudLoggingHandler;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.util.AgentTaskExecutor;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The Docker agent: the connection's calls to the Docker engine, made through docker-java. The
 * connection loads it by name; until connect, no engine is known.
 */
public class DockerAgentImpl implements DockerAgent {
  /**
   * Null before connect and after disconnect. The inner Application and Deployment objects read it
   * through the enclosing agent, so they use whichever client is current when they are called.
   */
  private DockerClient myClient;

  /** Opens the client to the configured engine (the environment's default when no address is set) and pings it. */
  @Override
  public void connect(DockerAgentConfig config, CloudAgentLogger logger, AgentTaskExecutor executor) {
    // Starts from docker-java's defaults, which come from the environment and system properties.
    // The configured values below only override them.
    DefaultDockerClientConfig.Builder builder = DefaultDockerClientConfig.createDefaultConfigBuilder();
    // A null or empty API URL keeps the default Docker host.
    if (config.getApiUrl() != null && !config.getApiUrl().isEmpty()) builder.withDockerHost(config.getApiUrl());
    // TLS verification is on exactly when a certificates path is given. For example, an empty path
    // gives plain connections with no certificate path set.
    boolean tls = config.getCertificatesPath() != null && !config.getCertificatesPath().isEmpty();
    builder.withDockerTlsVerify(tls);
    if (tls) builder.withDockerCertPath(config.getCertificatesPath());
    DockerClientConfig clientConfig = builder.build();
    logger.debug("Connecting to " + clientConfig.getDockerHost());
    // Any client from an earlier connect is closed before it is replaced, so reconnecting does not
    // keep two open clients.
    closeClient();
    myClient = DockerClientImpl.getInstance(clientConfig, new ZerodepDockerHttpClient.Builder()
      .dockerHost(clientConfig.getDockerHost()).sslConfig(clientConfig.getSSLConfig()).build());
    // The ping makes connect itself fail with the engine's error when the engine cannot be
    // reached, instead of the first later call failing.
    myClient.pingCmd().exec();
  }

  @Override
  public void disconnect() {
    closeClient();
  }

  /** Closes the client and its HTTP connection, if any; a client that fails to close is dropped all the same. */
  private void closeClient() {
    if (myClient == null) return;
    try {
      myClient.close();
    }
    catch (IOException ignored) {
    }
    finally {
      // In finally so that the field is cleared even when close throws.
      myClient = null;
    }
  }

  @Override
  public DockerAgentDeployment createDeployment(DockerAgentDeploymentConfig config, RemoteDockerCloudLoggingHandler loggingHandler,
                                                DockerAgentPathMapper pathMapper) {
    // Nothing is created on the engine here; deploy does the building and creating later.
    return new Deployment(config);
  }

  @Override
  public OngoingProcess pullImage(DockerAgentRepositoryConfig repositoryConfig, DockerAgentProgressCallback progressCallback) {
    try {
      // Blocks until the engine has finished the pull, so the process returned below has already
      // ended.
      myClient.pullImageCmd(repositoryConfig.getQualifiedTag()).start().awaitCompletion();
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag before failing, so code further up the thread still sees the
      // interruption.
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
    return new OngoingProcess() { };
  }

  @Override
  public DockerAgentApplication findContainerByName(String containerName) {
    // withShowAll includes stopped containers.
    List<Container> containers = myClient.listContainersCmd().withShowAll(true).withNameFilter(List.of(containerName)).exec();
    for (Container container : containers) {
      // The name filter matches parts of names: only the exact name ("/" + name as the engine lists it) counts.
      if (container.getNames() != null && Arrays.asList(container.getNames()).contains("/" + containerName)) {
        return new Application(container.getId(), containerName, container.getImage());
      }
    }
    return null;
  }

  /** The containers, then the images: one for each tag, an untagged image (no tag, or "<none>:<none>") by its id. */
  @Override
  public List<DockerAgentApplication> getApplications() {
    List<DockerAgentApplication> result = applications(myClient.listContainersCmd().withShowAll(true).exec());
    for (Image image : myClient.listImagesCmd().exec()) {
      List<String> tags = image.getRepoTags() == null ? List.of()
                          : Arrays.stream(image.getRepoTags()).filter(tag -> !tag.equals("<none>:<none>")).collect(Collectors.toList());
      for (String tag : tags.isEmpty() ? List.of(image.getId()) : tags) {
        // With no container id or name, getName falls back to the tag or id passed as the image.
        result.add(new Application(null, null, tag, image.getId(), new LinkedHashSet<>(tags)));
      }
    }
    return result;
  }

  @Override
  public List<DockerAgentApplication> findContainersByLabels(Map<String, String> labels) {
    // Stopped containers are included here as well.
    return applications(myClient.listContainersCmd().withShowAll(true).withLabelFilter(labels).exec());
  }

  private List<DockerAgentApplication> applications(List<Container> containers) {
    List<DockerAgentApplication> result = new ArrayList<>();
    for (Container container : containers) {
      // Only the first listed name is used, without its leading slash, so "/web" becomes "web". A
      // container with no names gets a null name and is later named by its id.
      String name = container.getNames() == null || container.getNames().length == 0 ? null : container.getNames()[0];
      result.add(new Application(container.getId(), name == null ? null : name.substring(name.startsWith("/") ? 1 : 0), container.getImage()));
    }
    return result;
  }

  private class Application implements DockerAgentApplication {
    /**
     * Not final: Deployment fills in the id and name only once deploy has created the container.
     */
    protected String myContainerId;
    protected String myContainerName;
    protected final String myImage;
    private final String myImageId;
    private final Set<String> myImageRepoTags;

    Application(String containerId, String containerName, String image) {
      this(containerId, containerName, image, null, null);
    }

    /** An image (no container) listed by one of its tags or by its id, with its id and all its tags. */
    Application(String containerId, String containerName, String image, String imageId, Set<String> imageRepoTags) {
      myContainerId = containerId;
      myContainerName = containerName;
      myImage = image;
      myImageId = imageId;
      myImageRepoTags = imageRepoTags;
    }

    /** A container is named by its name (its id when it has none), an image (no container) by its tag or id. */
    @Override
    public String getName() {
      return myContainerName != null ? myContainerName : myContainerId != null ? myContainerId : myImage;
    }

    @Override
    public String getContainerId() {
      return myContainerId;
    }

    @Override
    public String getContainerName() {
      return myContainerName;
    }

    @Override
    public String getImageId() {
      return myImageId;
    }

    @Override
    public Set<String> getImageRepoTags() {
      return myImageRepoTags;
    }

    /** Tags the image ("repository:tag" split at its last colon) and pushes that tag; an error the engine streams fails it. */
    @Override
    public OngoingProcess pushImage(DockerAgentRepositoryConfig repositoryConfig, DockerAgentProgressCallback progressCallback) {
      String qualifiedTag = repositoryConfig.getQualifiedTag();
      // The qualified tag must contain a colon, because lastIndexOf would return -1 and substring
      // would throw. For "host:5000/app:1.2" the repository is "host:5000/app" and the tag is
      // "1.2"; splitting at the last colon keeps a registry port inside the repository.
      String repository = qualifiedTag.substring(0, qualifiedTag.lastIndexOf(':'));
      String tag = qualifiedTag.substring(repository.length() + 1);
      // The image is tagged by its id, so this only works on entries that carry an image id.
      myClient.tagImageCmd(myImageId, repository, tag).exec();
      try {
        myClient.pushImageCmd(repository).withTag(tag).exec(new ResultCallback.Adapter<PushResponseItem>() {
          @Override
          public void onNext(PushResponseItem item) {
            // Progress items without an error are ignored; only an error item is passed on to
            // onError.
            if (item.isErrorIndicated()) onError(new DockerClientException(item.getError()));
          }
        }).awaitCompletion();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      }
      return new OngoingProcess() { };
    }

    @Override
    public void startContainer() {
      myClient.startContainerCmd(myContainerId).exec();
    }

    @Override
    public void attach(RemoteDockerCloudLoggingHandler loggingHandler) {
      // The container's output goes to the handler's streams as it comes; they end with the attach stream. What is written
      // to the handler's terminal input goes to the container's stdin. Returns once the stream is open (or has failed), so
      // that a start after it loses none of the output.
      CountDownLatch open = new CountDownLatch(1);
      // The attach follows the stream, so frames keep arriving until the container's output ends.
      myClient.attachContainerCmd(myContainerId).withStdIn(loggingHandler.getTerminalInputSource()).withStdOut(true).withStdErr(true)
        .withFollowStream(true).exec(new ResultCallback.Adapter<Frame>() {
          @Override
          public void onStart(Closeable stream) {
            super.onStart(stream);
            open.countDown();
          }

          @Override
          public void onNext(Frame frame) {
            try {
              // RAW frames, which the engine sends when the output is not split into stdout and
              // stderr, go to the terminal sink like stdout. Any other stream type is dropped.
              switch (frame.getStreamType()) {
                case STDERR -> loggingHandler.getStderrSink().write(frame.getPayload());
                case STDOUT, RAW -> loggingHandler.getTerminalOutputSink().write(frame.getPayload());
                default -> { }
              }
            }
            catch (IOException e) {
              // onNext cannot throw checked exceptions, so a failed write is rethrown unchecked.
              throw new UncheckedIOException(e);
            }
          }

          @Override
          public void onError(Throwable throwable) {
            // Releases the latch on failure too; otherwise attach would wait forever for a stream
            // that never opened.
            loggingHandler.terminated();
            open.countDown();
            super.onError(throwable);
          }

          @Override
          public void onComplete() {
            loggingHandler.terminated();
            super.onComplete();
          }
        });
      try {
        // Blocks only until the stream opens or fails, not until the container's output ends.
        open.await();
      }
      catch (InterruptedException e) {
        // On interruption, attach returns with the flag restored and without waiting for the
        // stream to open.
        Thread.currentThread().interrupt();
      }
    }

    @Override
    public void deleteContainer() {
      // Forced, so a running container is removed as well.
      myClient.removeContainerCmd(myContainerId).withForce(true).exec();
    }

    @Override
    public void deleteImage() {
      // Removes by myImage. For a container entry that is the container's image; for an image
      // entry it is the tag or id the entry was listed by.
      myClient.removeImageCmd(myImage).exec();
    }

    @Override
    public void deleteContainerWithVolumes() {
      // The same forced removal, but withRemoveVolumes also asks the engine to remove the
      // container's volumes.
      myClient.removeContainerCmd(myContainerId).withForce(true).withRemoveVolumes(true).exec();
    }

    @Override
    public void stopContainerImmediate(Consumer<String> logger) {
      logger.accept("Stopping container " + myContainerId);
      // A timeout of zero gives the container no grace period before the engine stops it.
      myClient.stopContainerCmd(myContainerId).withTimeout(0).exec();
    }

    @Override
    public int waitForExit() {
      // Blocks until the container has exited and returns its exit status code.
      return myClient.waitContainerCmd(myContainerId).start().awaitStatusCode();
    }

    @Override
    public DockerAgentContainerInspection inspect() {
      myClient.inspectContainerCmd(myContainerId).exec();
      return new DockerAgentContainerInspection() { };
    }

    @Override
    public InputStream copyArchiveFromContainer(String resourcePath) {
      // The engine returns the path as a tar archive stream, and closing it is left to the caller.
      return myClient.copyArchiveFromContainerCmd(myContainerId, resourcePath).exec();
    }
  }

  /** A container still to create from the deployment's settings. */
  private class Deployment extends Application implements DockerAgentDeployment {
    private final DockerAgentDeploymentConfig myConfig;

    Deployment(DockerAgentDeploymentConfig config) {
      // No container yet; myImage is the configured image tag, which may be null.
      super(null, null, config.getImageTag());
      myConfig = config;
    }

    @Override
    public void deploy() {
      String image = myImage;
      // A Dockerfile's image is built first, from the Dockerfile's folder (or from an archive of its build context).
      if (myConfig instanceof DockerAgentDeploymentConfigImpl && !((DockerAgentDeploymentConfigImpl)myConfig).isCreateContainerOnly()
          && ((DockerAgentDeploymentConfigImpl)myConfig).getFile() != null) {
        DockerAgentDeploymentConfigImpl buildConfig = (DockerAgentDeploymentConfigImpl)myConfig;
        // A null image tag gives an untagged build, and the container is then created from the
        // built image's id.
        Set<String> tags = image == null ? Set.of() : Set.of(image);
        String imageId;
        // Only an archive is opened as a stream; otherwise the file is given to docker-java as is.
        // A null resource is allowed in try-with-resources and is simply not closed.
        try (InputStream archive = buildConfig.isFileArchive() ? new FileInputStream(buildConfig.getFile()) : null) {
          BuildImageCmd build = archive != null ? myClient.buildImageCmd(archive) : myClient.buildImageCmd(buildConfig.getFile());
          // Blocks until the build ends and returns the new image's id.
          imageId = build.withTags(tags).start().awaitImageId();
        }
        catch (IOException e) {
          throw new UncheckedIOException(e);
        }
        // A tagged build keeps using the tag; an untagged one has only its id to refer to it.
        if (image == null) image = imageId;
        // Returns before any container is created, so the container id and name stay null.
        if (buildConfig.isBuildImageOnly()) return;
      }
      // Other config types create a container from the image alone; only
      // DockerAgentDeploymentConfigImpl adds the settings below.
      CreateContainerCmd command = myClient.createContainerCmd(image);
      if (myConfig instanceof DockerAgentDeploymentConfigImpl) {
        DockerAgentDeploymentConfigImpl config = (DockerAgentDeploymentConfigImpl)myConfig;
        if (config.getContainerName() != null) command.withName(config.getContainerName());
        if (config.getEntrypoint() != null) command.withEntrypoint(config.getEntrypoint());
        if (config.getCommand() != null) command.withCmd(config.getCommand());
        if (config.getWorkingDir() != null) command.withWorkingDir(config.getWorkingDir());
        if (config.getEnvVars() != null) {
          // Each variable becomes a NAME=VALUE string, e.g. name PATH and value /bin give
          // "PATH=/bin".
          command.withEnv(Arrays.stream(config.getEnvVars()).map(env -> env.getName() + "=" + env.getValue()).toArray(String[]::new));
        }
        if (config.getVolumeBindings() != null) {
          // Each binding is parsed from "host:container", e.g. "/src:/app".
          command.getHostConfig().withBinds(Arrays.stream(config.getVolumeBindings())
                                              .map(binding -> Bind.parse(binding.getHostPath() + ":" + binding.getContainerPath()))
                                              .toArray(Bind[]::new));
        }
        if (config.getVolumesFrom() != null) {
          command.getHostConfig().withVolumesFrom(Arrays.stream(config.getVolumesFrom())
                                                    .map(from -> new VolumesFrom(from.getContainerId(), from.isReadOnly() ? AccessMode.ro : AccessMode.rw))
                                                    .toArray(VolumesFrom[]::new));
        }
        // A set, so a port that is both listed as exposed and bound is exposed only once;
        // insertion order is kept.
        Set<ExposedPort> exposedPorts = new LinkedHashSet<>();
        if (config.getExposedPorts() != null) {
          // Exposed ports are all TCP.
          Arrays.stream(config.getExposedPorts()).map(ExposedPort::tcp).forEach(exposedPorts::add);
        }
        if (config.getPortBindings() != null && config.getPortBindings().length > 0) {
          Ports ports = new Ports();
          for (DockerPortBinding binding : config.getPortBindings()) {
            ExposedPort port = ExposedPort.tcp(binding.getContainerPort());
            exposedPorts.add(port);
            // Each container port is also exposed and is bound to the given host port, e.g.
            // container 8080 to host 18080.
            ports.bind(port, Ports.Binding.bindPort(binding.getHostPort()));
          }
          command.getHostConfig().withPortBindings(ports);
        }
        if (!exposedPorts.isEmpty()) command.withExposedPorts(new ArrayList<>(exposedPorts));
        // When this is null, the engine's own default applies.
        if (config.getPublishAllPorts() != null) command.getHostConfig().withPublishAllPorts(config.getPublishAllPorts());
        if (config.getLabels() != null) {
          // Collectors.toMap throws if two labels share a name.
          command.withLabels(Arrays.stream(config.getLabels()).collect(Collectors.toMap(DockerLabel::getName, DockerLabel::getValue)));
        }
        // Opens stdin for a single attach. StdinOnce makes the engine close it when that attached
        // client disconnects, which is how attach feeds the terminal input to the container.
        if (config.isStdinOpen()) command.withStdinOpen(true).withStdInOnce(true).withAttachStdin(true);
      }
      myContainerId = command.exec().getId();
      // The name is read back from the engine, because the engine generates one when none was set.
      // The leading slash is stripped as in the container listing.
      String name = myClient.inspectContainerCmd(myContainerId).exec().getName();
      myContainerName = name == null ? null : name.substring(name.startsWith("/") ? 1 : 0);
    }
  }
}
