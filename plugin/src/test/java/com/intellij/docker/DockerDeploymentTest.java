/*
 * Runs deployments end to end. Each test starts a DockerTestEngine holding some images, opens a
 * temporary connection to it through the registered Docker server type, and deploys an image,
 * Dockerfile or compose source. report collects whatever the connection and deployment callbacks
 * deliver and requires exactly one item, either a runtime or an error message. deploy also
 * requires that item to be a runtime. The tests then check the engine's recorded requests, stored
 * containers and build contexts. myInstance holds the runtime instance of the latest connection,
 * so listing applications works only after a deploy.
 */
package com.intellij.docker;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSource;
import com.intellij.docker.deploymentSource.DockerImageDeploymentSourceType;
import com.intellij.docker.deploymentSource.DockerfileDeploymentSource;
import com.intellij.docker.remote.run.common.PortsBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnectionManager;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Deployments run from the registered Docker server type, through a server connection, against a test engine. */
class DockerDeploymentTest {
  /**
   * A fresh directory for each test, which holds the Dockerfiles and compose files it writes.
   */
  @TempDir Path myDir;
  /**
   * Each test creates its own engine, and it is closed after the test.
   */
  private DockerTestEngine myEngine;
  /**
   * Set in the connected callback of report. The tests cast it to DockerServerRuntimeInstance to
   * list the engine's applications.
   */
  private ServerRuntimeInstance<DockerDeploymentConfiguration> myInstance;

  @AfterEach
  void stopEngine() {
    // The engine is null when a test fails before creating one. Closing it stops its listeners and
    // empties the configured servers again.
    if (myEngine != null) myEngine.close();
  }

  /** Deploys through a connection to the engine; returns the reported runtime, or fails with the reported error. */
  private DeploymentRuntime deploy(DeploymentSource source, DockerDeploymentConfiguration configuration) {
    Object reported = report(source, configuration);
    // The reported value is the failure message, so a deployment that ends with an error string
    // shows that string.
    return assertInstanceOf(DeploymentRuntime.class, reported, String.valueOf(reported));
  }

  /** Deploys through a connection to the engine; returns the one thing reported, a runtime or an error. */
  @SuppressWarnings("unchecked")
  private Object report(DeploymentSource source, DockerDeploymentConfiguration configuration) {
    RemoteServer<DockerCloudConfiguration> server = myEngine.remoteServer();
    DeploymentTask<DockerDeploymentConfiguration> task = new DeploymentTask<>() {
      @Override public @NotNull DeploymentSource getSource() { return source; }
      @Override public @NotNull DockerDeploymentConfiguration getConfiguration() { return configuration; }
      @Override public @NotNull Project getProject() { return null; }
    };
    // Connection errors, deployment errors and started runtimes all land in this one list.
    List<Object> reported = new ArrayList<>();
    // The size check below reads the list right after this call, so the test relies on every
    // callback having run by the time connectIfNeeded returns.
    ServerConnectionManager.getInstance().createTemporaryConnection(server).connectIfNeeded(new ServerConnector.ConnectionCallback<DockerDeploymentConfiguration>() {
      @Override public void connected(@NotNull ServerRuntimeInstance<DockerDeploymentConfiguration> instance) {
        myInstance = instance;
        instance.deploy(task, new DeploymentLogManager() { }, new ServerRuntimeInstance.DeploymentOperationCallback() {
          // Only the runtime is kept. No Deployment object is handed back.
          @Override public Deployment started(@NotNull DeploymentRuntime runtime) { reported.add(runtime); return null; }
          @Override public void errorOccurred(@NotNull String errorMessage) { reported.add(errorMessage); }
        });
      }
      @Override public void errorOccurred(@NotNull String errorMessage) { reported.add(errorMessage); }
    });
    // Exactly one report is allowed. Zero means nothing was reported, and two would mean both a
    // runtime and an error, or several errors.
    assertEquals(1, reported.size(), reported.toString());
    return reported.get(0);
  }

  /**
   * A configuration that sets only the image tag and the container name. Every other setting keeps
   * its default.
   */
  private static DockerDeploymentConfiguration image(String imageTag, String containerName) {
    DockerDeploymentConfiguration configuration = new DockerDeploymentConfiguration();
    configuration.setImageTag(imageTag);
    configuration.setContainerName(containerName);
    return configuration;
  }

  @Test
  void anImageDeploymentCreatesAndStartsTheConfiguredContainer() throws Exception {
    // The engine already holds nginx:1.25, so no pull request appears in the recorded requests.
    myEngine = new DockerTestEngine("nginx:1.25");
    DockerDeploymentConfiguration configuration = image("nginx:1.25", "web");
    // Container port 80 is published on host port 8080. It shows up in the create body under
    // PortBindings "80/tcp" and in ExposedPorts.
    configuration.getPortBindings().add(new PortsBuilder.Binding(80, 8080));
    DockerEnvVarImpl mode = new DockerEnvVarImpl();
    mode.setName("MODE");
    mode.setValue("prod");
    configuration.getEnvVars().add(mode);

    DockerDeploymentRuntime runtime = assertInstanceOf(DockerDeploymentRuntime.class,
                                                       deploy(DockerImageDeploymentSourceType.getInstance().getDeploymentSource(), configuration));
    String id = runtime.getContainerId();
    ObjectNode container = myEngine.containers.get(id);
    assertEquals("web", container.get("Name").asText());
    assertEquals("nginx:1.25", container.get("Image").asText());
    // Environment variables reach the create body as "NAME=value" strings, here the single entry
    // MODE=prod.
    assertEquals("[\"MODE=prod\"]", container.get("Env").toString());
    // In JSON Pointer, "~1" escapes "/", so "80~1tcp" addresses the key "80/tcp".
    assertEquals("8080", container.at("/HostConfig/PortBindings/80~1tcp/0/HostPort").asText());
    assertTrue(container.at("/ExposedPorts").has("80/tcp"), container.toString());
    // The held image leads to a ping, a create, an inspect of the new id and a start, in that
    // order.
    assertEquals(List.of("GET /_ping", "POST /containers/create", "GET /containers/" + id + "/json", "POST /containers/" + id + "/start"),
                 myEngine.requests);
  }

  @Test
  void aDeployedContainersRuntimeReportsItsNameOnceTheConnectionListsItsApplications() throws Exception {
    myEngine = new DockerTestEngine("nginx:1.25");
    DockerDeploymentConfiguration configuration = image("nginx:1.25", "web");
    DockerDeploymentRuntime runtime = assertInstanceOf(DockerDeploymentRuntime.class,
                                                       deploy(DockerImageDeploymentSourceType.getInstance().getDeploymentSource(), configuration));
    ((DockerServerRuntimeInstance)myInstance).getApplications();
    assertEquals("web", runtime.getContainerName());
  }

  @Test
  void afterADeploymentTheConnectionListsTheEnginesImagesUnderImagesByEachTagOrTheirId() throws Exception {
    // The third image is a 64-digit hex id with no tag. The engine lists such an untagged image
    // under its id.
    myEngine = new DockerTestEngine("nginx:1.25", "nginx:latest", String.format("%064x", 0xdead));
    // Both tags name image id "1", so they share one image summary, yet each is still expected as
    // its own entry under Images.
    myEngine.imageIds.put("nginx:1.25", "1");
    myEngine.imageIds.put("nginx:latest", "1");
    deploy(DockerImageDeploymentSourceType.getInstance().getDeploymentSource(), image("nginx:1.25", "web"));
    Map<String, String> groups = new HashMap<>();
    for (CloudApplicationRuntime application : ((DockerServerRuntimeInstance)myInstance).getApplications()) {
      DockerApplicationRuntime parent = ((DockerApplicationRuntime)application).getParent();
      // Only entries with a parent are recorded, which leaves out the group nodes such as
      // "Containers" and "Images".
      if (parent != null) groups.put(((DockerApplicationRuntime)application).getApplicationName(), parent.getApplicationName());
    }
    // The deployed container falls under Containers, each tag under Images, and the untagged image
    // under "sha256:" followed by its id.
    assertEquals(Map.of("web", "Containers", "nginx:1.25", "Images", "nginx:latest", "Images",
                        "sha256:" + String.format("%064x", 0xdead), "Images"), groups);
  }

  @Test
  void aDockerfileDeploymentBuildsTheImageFromTheFilesFolderThenRunsIt() throws Exception {
    // The engine starts empty, so the image can only come from the build.
    myEngine = new DockerTestEngine();
    Path dockerfile = Files.writeString(myDir.resolve("Dockerfile"), "FROM scratch\nCOPY app.txt /\n");
    Files.writeString(myDir.resolve("app.txt"), "hello\n");
    // The source is the Dockerfile's virtual file. The build context is taken from the folder that
    // holds it.
    DeploymentSource source = new DockerfileDeploymentSource(null, LocalFileSystem.getInstance().findFileByPath(dockerfile.toString()));

    DockerDeploymentRuntime runtime = assertInstanceOf(DockerDeploymentRuntime.class, deploy(source, image("app:dev", "app")));
    // The context holds the Dockerfile and its sibling app.txt. The names are sorted so the check
    // does not depend on the order of entries in the archive.
    assertEquals(List.of("Dockerfile", "app.txt"), myEngine.buildContexts.get(0).stream().sorted().collect(Collectors.toList()));
    String id = runtime.getContainerId();
    assertEquals("app:dev", myEngine.containers.get(id).get("Image").asText());
    // The build comes after the ping and before the create. No pull happens, because the build
    // registers the tag app:dev.
    assertEquals(List.of("GET /_ping", "POST /build", "POST /containers/create", "GET /containers/" + id + "/json",
                         "POST /containers/" + id + "/start"), myEngine.requests);
  }

  @Test
  void aComposeDeploymentRunsEachServiceAndListsTheirContainers() throws Exception {
    myEngine = new DockerTestEngine("nginx:1.25", "postgres:16");
    // The compose file sits in a folder named "shop", and the expected container names begin with
    // that name, as in shop_web_1.
    Path project = Files.createDirectories(myDir.resolve("shop"));
    File compose = Files.writeString(project.resolve("docker-compose.yml"), """
      version: "2"
      services:
        web: {image: "nginx:1.25"}
        db:
          image: "postgres:16"
          environment: [POSTGRES_PASSWORD=secret]
      """).toFile();
    // another project's container of a service of the same name is not the deployment's
    myEngine.addContainer("blog_web_1", "nginx:1.25", Map.of("com.docker.compose.project", "blog", "com.docker.compose.service", "web"));
    // The source names and returns the compose file written above.
    DockerComposeDeploymentSource source = new DockerComposeDeploymentSource() {
      @Override public String getPresentableDeploymentName(DockerDeploymentConfiguration c, boolean hasRuntime) { return compose.getName(); }
      @Override public File getFile() { return compose; }
      @Override public @NotNull String getPresentableName() { return compose.getName(); }
    };

    // A compose source produces a compose runtime from a configuration with only default settings.
    DockerComposeDeploymentRuntime runtime = assertInstanceOf(DockerComposeDeploymentRuntime.class, deploy(source, new DockerDeploymentConfiguration()));
    List<String> serviceNames = new ArrayList<>();
    // The callback is called once per service in the compose file's order, then once when all
    // services are done.
    runtime.pollServiceContainers(new DockerComposeDeploymentRuntime.CollectingContainerIdsCallback() {
      @Override public void checkServiceContainerIds(DockerComposeDeploymentRuntime.ServiceRuntime service) { serviceNames.add(service.getApplicationName()); }
      @Override public void allServicesProcessed() { serviceNames.add("done"); }
    });
    assertEquals(List.of("web", "db", "done"), serviceNames);
    Map<String, String> containers = new HashMap<>();
    for (DockerComposeDeploymentRuntime.ServiceRuntime service : runtime.getServiceRuntimes()) {
      // Each service must own exactly one container. Counting the other project's blog_web_1 would
      // give web two.
      ObjectNode container = myEngine.containers.get(assertSingle(service.getContainerIds()));
      // The web service sets no environment, so its container has no Env array and is shown as
      // "[]".
      containers.put(service.getApplicationName(), container.get("Name").asText() + " " + (container.path("Env").isArray() ? container.get("Env") : "[]"));
    }
    assertEquals(Map.of("web", "shop_web_1 []", "db", "shop_db_1 [\"POSTGRES_PASSWORD=secret\"]"), containers);
  }

  @Test
  void aComposeServiceWithoutAnImageFailsTheDeploymentBeforeAnyContainerStarts() throws Exception {
    myEngine = new DockerTestEngine("nginx:1.25");
    File compose = Files.writeString(Files.createDirectories(myDir.resolve("shop")).resolve("docker-compose.yml"), """
      version: "2"
      services:
        web: {image: "nginx:1.25"}
        db: {environment: [POSTGRES_PASSWORD=secret]}
      """).toFile();
    DockerComposeDeploymentSource source = new DockerComposeDeploymentSource() {
      @Override public String getPresentableDeploymentName(DockerDeploymentConfiguration c, boolean hasRuntime) { return compose.getName(); }
      @Override public File getFile() { return compose; }
      @Override public @NotNull String getPresentableName() { return compose.getName(); }
    };

    // The error message comes back through report, not as a runtime.
    assertEquals("The service db names no image", report(source, new DockerDeploymentConfiguration()));
    // Not one container is stored, so the check for missing images runs before any container is
    // created.
    assertEquals(0, myEngine.containers.size());
  }

  /**
   * Returns the only id, after failing with the whole collection as the message when there is not
   * exactly one.
   */
  private static String assertSingle(Collection<String> ids) {
    assertEquals(1, ids.size(), ids.toString());
    return ids.iterator().next();
  }

  @Test
  void anImageTheEngineLacksIsPulledThenTheContainerCreated() throws Exception {
    // The engine holds no images, so redis:7 must be pulled.
    myEngine = new DockerTestEngine();
    DockerDeploymentRuntime runtime = assertInstanceOf(DockerDeploymentRuntime.class,
                                                       deploy(DockerImageDeploymentSourceType.getInstance().getDeploymentSource(), image("redis:7", "cache")));
    String id = runtime.getContainerId();
    // The first create is refused because the image is missing. A pull through /images/create
    // follows, then the create is repeated, the container inspected and started.
    assertEquals(List.of("GET /_ping", "POST /containers/create", "POST /images/create", "POST /containers/create",
                         "GET /containers/" + id + "/json", "POST /containers/" + id + "/start"), myEngine.requests);
    // The pulled image now counts among the engine's images.
    assertTrue(myEngine.images.contains("redis:7"));
  }
}
