/*
 * Deploys a compose file by starting each service's container itself through the Docker agent.
 * deploy parses the file, checks every service for an image, then creates, labels and starts one
 * container per service and records a ServiceRuntime child for it. pollServiceContainers later
 * refreshes each child's container ids by asking the engine for the project and service labels,
 * and it reports each service and then the end to a callback. Both calls share the project name
 * that deploy sets, so polling needs a deploy first.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerEnvVarImpl;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.compose.configuration.beans.DockerComposeConfigurationParser;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeService;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import com.intellij.docker.remote.run.runtime.DockerAgentDeploymentConfigImpl;
import com.intellij.docker.remote.run.runtime.RemoteDockerApplicationRuntime;
import com.intellij.docker.remote.run.runtime.RemoteDockerRuntime;
import com.intellij.execution.ExecutionException;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.ServerRuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The services of a compose file, run as compose runs them: one container per service, named
 * "project_service_1" and labelled with its project (the compose file's folder name) and service; the service's
 * containers are found again by those labels.
 */
public class DockerComposeDeploymentRuntime extends DockerApplicationRuntime {
  /**
   * deploy writes these two label keys on each container and pollServiceContainers filters on
   * them, so together the pair identifies a service's containers.
   */
  static final String PROJECT_LABEL = "com.docker.compose.project";
  static final String SERVICE_LABEL = "com.docker.compose.service";

  private final DeploymentTask<?> myTask;
  private final ServerTaskExecutor myTaskExecutor;
  private final AgentTaskExecutor myAgentTaskExecutor;
  private final RemoteDockerRuntime myDockerRuntime;
  /**
   * Copy-on-write because getServiceRuntimes hands out this very list: a caller iterating it sees
   * a fixed snapshot while deploy clears and refills it.
   */
  private final List<ServiceRuntime> myServiceRuntimes = new CopyOnWriteArrayList<>();
  /**
   * Written by deploy and read by pollServiceContainers, possibly on another thread; it stays null
   * until a deploy gets past reading the project name.
   */
  private volatile String myProjectName;

  public DockerComposeDeploymentRuntime(DockerAgent agent, DeploymentTask<?> task, DeploymentLogManager logManager,
                                        ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor,
                                        DockerCloudConfiguration configuration) {
    // The deployment node has no agent application of its own, so its container and image getters
    // answer null.
    super(taskExecutor, agentTaskExecutor, task.getSource().getPresentableName(), null);
    myTask = task;
    myTaskExecutor = taskExecutor;
    myAgentTaskExecutor = agentTaskExecutor;
    myDockerRuntime = RemoteDockerRuntime.create(configuration, task.getProject(), agent, agentTaskExecutor);
  }

  public void deploy(ServerRuntimeInstance.DeploymentOperationCallback callback) {
    File composeFile = myTask.getSource().getFile();
    try {
      if (composeFile == null) throw new IOException("The compose deployment names no file");
      String projectName = DockerComposeConfigurationUtil.getDockerComposeProjectName(composeFile.toPath());
      myProjectName = projectName;
      // Earlier services are dropped before parsing, so a deploy that fails leaves an empty or
      // partial list, never the previous one.
      myServiceRuntimes.clear();
      Collection<Map.Entry<String, DockerComposeService>> services = getServices(new DockerComposeConfigurationParser().parseBean(composeFile.getPath()));
      // Every service is checked for an image before any container is created, so one service
      // without an image fails the deploy with nothing started.
      for (Map.Entry<String, DockerComposeService> entry : services) {
        if (entry.getValue() == null || entry.getValue().getImage() == null) throw new ServerRuntimeException("The service " + entry.getKey() + " names no image");
      }
      for (Map.Entry<String, DockerComposeService> entry : services) {
        String serviceName = entry.getKey();
        DockerComposeService service = entry.getValue();
        if (service == null || service.getImage() == null) throw new ServerRuntimeException("The service " + serviceName + " names no image");
        // For project "shop" and service "web" this gives the container "shop_web_1", labelled
        // project=shop and service=web: the same pair that pollServiceContainers searches for.
        DockerAgentDeploymentConfigImpl config = new DockerAgentDeploymentConfigImpl(service.getImage(), null)
          .withContainerName(projectName + "_" + serviceName + "_1")
          .withLabels(new DockerLabel[]{label(PROJECT_LABEL, projectName), label(SERVICE_LABEL, serviceName)});
        if (service.getEnvironment() != null) {
          List<DockerEnvVar> envVars = new ArrayList<>();
          service.getEnvironment().getVariables().forEach((name, value) -> {
            // a variable without a value takes the host's in compose: none is passed here
            if (value != null) {
              DockerEnvVarImpl envVar = new DockerEnvVarImpl();
              envVar.setName(name);
              envVar.setValue(value);
              envVars.add(envVar);
            }
          });
          config.withEnvs(envVars.toArray(new DockerEnvVar[0]));
        }
        // The one container is started right away; its id seeds the service's list until a poll
        // replaces it with what the engine reports.
        RemoteDockerApplicationRuntime container = RemoteDockerApplicationRuntime.createWithPullImage(myDockerRuntime, config);
        container.start();
        ServiceRuntime serviceRuntime = new ServiceRuntime(myTaskExecutor, myAgentTaskExecutor, serviceName);
        serviceRuntime.setParent(this);
        serviceRuntime.myContainerIds.add(container.getContainerId());
        myServiceRuntimes.add(serviceRuntime);
      }
    }
    catch (ServerRuntimeException | IOException e) {
      // String.valueOf turns a missing message into the text "null"; no started or succeeded call
      // follows an error.
      callback.errorOccurred(String.valueOf(e.getMessage()));
      return;
    }
    // Reached only when every service's container has been started.
    callback.started(this);
    callback.succeeded(this);
  }

  private static Collection<Map.Entry<String, DockerComposeService>> getServices(DockerComposeConfiguration configuration) {
    // Any configuration that is not V2 is cast to V1; both give service names mapped to their
    // definitions.
    if (configuration instanceof DockerComposeConfigurationV2) return ((DockerComposeConfigurationV2)configuration).getServices().entrySet();
    return ((DockerComposeConfigurationV1)configuration).getServices().entrySet();
  }

  private static DockerLabel label(String name, String value) {
    return new DockerLabel() {
      @Override
      public String getName() {
        return name;
      }

      @Override
      public String getValue() {
        return value;
      }
    };
  }

  public List<ServiceRuntime> getServiceRuntimes() {
    return myServiceRuntimes;
  }

  /** Lists each service's containers on the engine (by the compose labels), service by service. */
  public void pollServiceContainers(CollectingContainerIdsCallback callback) throws ExecutionException {
    // Services are queried one at a time. A ServerRuntimeException from the agent ends the loop as
    // an ExecutionException: later services keep their old ids and allServicesProcessed is
    // skipped.
    for (ServiceRuntime runtime : myServiceRuntimes) {
      Map<String, String> labels = Map.of(PROJECT_LABEL, myProjectName, SERVICE_LABEL, runtime.getApplicationName());
      List<DockerAgentApplication> containers;
      try {
        containers = myDockerRuntime.executeAgentTask(() -> myDockerRuntime.getAgent().findContainersByLabels(labels));
      }
      catch (ServerRuntimeException e) {
        throw new ExecutionException(e.getMessage(), e);
      }
      List<String> containerIds = new ArrayList<>();
      for (DockerAgentApplication container : containers) {
        containerIds.add(container.getContainerId());
      }
      // The ids are gathered before the list is touched, so the swap happens only after a
      // successful query.
      runtime.myContainerIds.clear();
      runtime.myContainerIds.addAll(containerIds);
      callback.checkServiceContainerIds(runtime);
    }
    callback.allServicesProcessed();
  }

  /** A service of the compose file, with its containers. */
  public static class ServiceRuntime extends DockerApplicationRuntime {
    /**
     * Filled directly by the enclosing class, in deploy and in each poll; copy-on-write so readers
     * of getContainerIds see a consistent snapshot.
     */
    private final List<String> myContainerIds = new CopyOnWriteArrayList<>();

    public ServiceRuntime(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor, String serviceName) {
      super(taskExecutor, agentTaskExecutor, serviceName, null);
    }

    public Collection<String> getContainerIds() {
      return myContainerIds;
    }
  }

  public interface CollectingContainerIdsCallback {
    void checkServiceContainerIds(ServiceRuntime runtime);

    void allServicesProcessed();
  }
}
