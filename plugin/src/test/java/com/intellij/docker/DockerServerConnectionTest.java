/*
 * Covers the Docker server type's registration and deployment ordering, how
 * DockerServerRuntimeInstance names deployments, and the validation done by
 * DockerCloudConfigurable. The ordering test uses fake deployments keyed by name. A name starting
 * with "none" has no runtime. Any other name wraps a DockerApplicationRuntime whose container and
 * image getters return the given values.
 */
package com.intellij.docker;

import com.intellij.docker.deploymentSource.DockerComposeDeploymentSource;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class DockerServerConnectionTest {
  private static Deployment deployment(String name, String containerId, String containerName, String imageId, Set<String> tags) {
    // A deployment without a runtime lets the comparator meet runtimes that are null.
    DockerApplicationRuntime runtime = name.startsWith("none") ? null : new DockerApplicationRuntime(null, null, name, null) {
      @Override public String getContainerId() { return containerId; }
      @Override public String getContainerName() { return containerName; }
      @Override public String getImageId() { return imageId; }
      @Override public Set<String> getImageRepoTags() { return tags; }
    };
    return new Deployment() {
      @Override public @NotNull String getName() { return name; }
      @Override public DeploymentRuntime getRuntime() { return runtime; }
    };
  }

  @Test
  void dockerServerTypeIsRegisteredAndSortsContainersThenImagesThenTheRest() {
    DockerCloudType type = DockerCloudType.getInstance();
    // getInstance returns the same object that the extension point registers.
    assertSame(type, ServerType.EP_NAME.findExtension(DockerCloudType.class));
    assertEquals("docker", type.getId());
    assertInstanceOf(DockerCloudConfigurable.class, type.createServerConfigurable(new DockerCloudConfiguration()));

    // Containers, images and deployments without a runtime are mixed out of order in one list.
    List<Deployment> deployments = new ArrayList<>(List.of(
      deployment("none-b", null, null, null, null),
      deployment("image-untagged", null, null, "sha256:2", Set.of(DockerCloudType.EMPTY_IMAGE_NAME)),
      deployment("image-ruby", null, null, "sha256:9", Set.of("ruby:2.7", "alpine:3")),
      deployment("container-web", "c2", "web", null, null),
      deployment("container-unnamed", "c1", null, null, null),
      deployment("container-db", "c3", "db", null, null),
      deployment("none-a", null, null, null, null)));
    deployments.sort(type.getDeploymentComparator());
    // Containers come first, ordered by container name with the nameless one after the named ones.
    // The tagged image comes before the one whose only tag is EMPTY_IMAGE_NAME. Deployments
    // without a runtime come last, ordered by name.
    assertEquals(List.of("container-db", "container-web", "container-unnamed", "image-ruby", "image-untagged", "none-a", "none-b"),
                 deployments.stream().map(Deployment::getName).collect(Collectors.toList()));
  }

  @Test
  void deploymentNameShowsContainerAndSource() throws Exception {
    // Every method does nothing, because naming a deployment runs no server task.
    ServerTaskExecutor executor = new ServerTaskExecutor() {
      @Override public void submit(Runnable command) { }
      @Override public void submit(ThrowableRunnable<?> command, ServerRuntimeInstance.RemoteOperationCallback callback) { }
      @Override public void execute(@NotNull Runnable command) { }
    };
    DockerServerRuntimeInstance instance = new DockerServerRuntimeInstance(new DockerCloudConfiguration(), executor, Collections.emptyList());
    DeploymentSource artifact = new DeploymentSource() {
      @Override public File getFile() { return null; }
      @Override public @NotNull String getPresentableName() { return "app.war"; }
    };
    DockerDeploymentConfiguration configuration = new DockerDeploymentConfiguration();
    // With no container name, "<unknown>" is used, followed by two spaces and the source's
    // presentable name.
    assertEquals("<unknown>  Artifact: app.war", instance.getDeploymentName(artifact, configuration));
    configuration.setContainerName("web");
    // Once set, the container name replaces "<unknown>".
    assertEquals("web  Artifact: app.war", instance.getDeploymentName(artifact, configuration));

    DockerComposeDeploymentSource compose = new DockerComposeDeploymentSource() {
      @Override public String getPresentableDeploymentName(DockerDeploymentConfiguration c, boolean hasRuntime) { return "docker-compose.yml"; }
      @Override public File getFile() { return null; }
      @Override public @NotNull String getPresentableName() { return "compose"; }
    };
    // A compose source gets a "Compose:" prefix before its presentable deployment name, and the
    // container name "web" is not used.
    assertEquals("Compose:  docker-compose.yml", instance.getDeploymentName(compose, configuration));
  }

  @Test
  void tcpConnectionNeedsAnApiUrlAndAnExistingCertificatesFolder() throws ConfigurationException {
    DockerCloudConfiguration configuration = new DockerCloudConfiguration();
    configuration.setApiUrl("tcp://localhost:2376");
    // getPath keeps the platform's separators, so the expected message below matches on any
    // system.
    configuration.setCertificatesPath(new File("/no/such/certs").getPath());
    DockerCloudConfigurable page = new DockerCloudConfigurable(configuration);
    // The component is created before reset and apply, which read from and write to it.
    assertNotNull(page.createComponent());
    page.reset();
    // apply rejects a certificates folder that does not exist.
    ConfigurationException missing = assertThrows(ConfigurationException.class, page::apply);
    assertEquals("Certificates folder " + new File("/no/such/certs").getPath() + " does not exist", missing.getMessage());

    // With an empty certificates path, the folder check does not fail.
    configuration.setCertificatesPath("");
    page.reset();
    page.apply();
    assertEquals("tcp://localhost:2376", configuration.getApiUrl());
    // A tcp API URL leaves the machine setting null.
    assertNull(configuration.getMachine());
  }
}
