/*
 * Connects the IDE's remote-server framework to Docker by driving a DockerAgent that the base
 * class loads from a separate jar. Work is queued on the server task executor, and most agent
 * calls then go through the agent task executor, with results passed to framework or Docker
 * callbacks. connect resolves docker-machine parameters before the agent connects, and deploy
 * registers a plain or compose deployment runtime before starting it. Application runtimes
 * reported for the server are cached by name and hung under the containers group, the images group
 * or a compose service. deploy, createApplicationRuntime and getApplications share the runtime
 * maps and the container-id-to-name map.
 */
package com.intellij.docker;

import com.intellij.docker.agent.DockerAgent;
import com.intellij.docker.agent.DockerAgentApplication;
import com.intellij.docker.agent.DockerAgentConfig;
import com.intellij.docker.agent.DockerAgentPathMapper;
import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerParseCliConfig;
import com.intellij.docker.agent.OngoingProcess;
import com.intellij.docker.agent.settings.DockerAgentContainerConfig;
import com.intellij.docker.cli.DockerParseCliCallback;
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSource;
import com.intellij.docker.deploymentSource.DockerDeploymentSource;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.machine.DockerConnectionInfo;
import com.intellij.docker.machine.DockerMachine;
import com.intellij.docker.machine.DockerMachineException;
import com.intellij.docker.registry.DockerAgentRepositoryConfigImpl;
import com.intellij.docker.registry.DockerRegistry;
import com.intellij.docker.registry.DockerRepositoryModel;
import com.intellij.docker.registry.RegistryAuthCallback;
import com.intellij.docker.registry.RegistryRuntimeTask;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Factory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.agent.util.CloudAgentLogger;
import com.intellij.remoteServer.agent.util.CloudRemoteApplication;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentLogManager;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentStatus;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CallbackWrapper;
import com.intellij.remoteServer.util.CloudApplicationRuntime;
import com.intellij.remoteServer.util.CloudServerRuntimeInstance;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.ParameterizedRunnable;
import com.intellij.util.ThrowableRunnable;
import com.intellij.util.concurrency.Semaphore;
import com.intellij.util.containers.ContainerUtil;

import icons.DockerIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerServerRuntimeInstance extends CloudServerRuntimeInstance<DockerDeploymentConfiguration, DockerAgent, DockerCloudConfiguration> {

  private static final Logger LOG = Logger.getInstance(DockerServerRuntimeInstance.class);

  /**
   * Plain deployments still in effect; deploy removes and marks outdated any entry whose
   * configuration object is the one being redeployed.
   */
  private List<DockerDeploymentRuntime> myDeploymentRuntimes = new ArrayList<DockerDeploymentRuntime>();
  /**
   * Compose deployments keyed by deployment name, so redeploying under the same name replaces the
   * earlier entry.
   */
  private Map<String, DockerComposeDeploymentRuntime> myComposeDeploymentRuntimes = new HashMap<String, DockerComposeDeploymentRuntime>();
  /**
   * Caches one runtime per application name, so an application that is reported again keeps its
   * runtime object.
   */
  private Map<String, DockerApplicationRuntime> myApplicationName2Runtime = new HashMap<String, DockerApplicationRuntime>();
  /**
   * Filled by createApplicationRuntime and read by plain deployment runtimes to resolve their
   * container name.
   */
  private Map<String, String> myContainerId2Name = new HashMap<String, String>();

  /**
   * Fixed parents for application runtimes that have a container id but no compose service, and
   * for those with no container id.
   */
  private final DockerApplicationRuntime myContainersGroup;
  private final DockerApplicationRuntime myImagesGroup;

  private static final String SPECIFICS_MODULE_NAME = "Docker-agent-impl-rt";
  private static final String SPECIFICS_JAR_PATH = "specifics/dockerSpecifics.jar";


  public DockerServerRuntimeInstance(@NotNull DockerCloudConfiguration configuration,
                                     @NotNull ServerTaskExecutor asyncTasksExecutor,
                                     @NotNull List<File> libraryFiles) throws Exception {
    // Gives the base class the module name, the jar path and the implementation class name under
    // which the agent is found.
    super(configuration, asyncTasksExecutor, libraryFiles, Collections.<String>emptyList(), SPECIFICS_MODULE_NAME, SPECIFICS_JAR_PATH,
          DockerAgent.class, "com.intellij.docker.agent.DockerAgentImpl");
    // The groups are built only after super returns, because they need the executors that the base
    // class provides.
    myContainersGroup = new ContainersApplicationGroupRuntime(getTaskExecutor(), getAgentTaskExecutor());
    myImagesGroup = new ImagesApplicationGroupRuntime(getTaskExecutor(), getAgentTaskExecutor());
  }

  public AgentTaskExecutor getDockerAgentTaskExecutor() {
    return super.getAgentTaskExecutor();
  }

  public DockerAgent getDockerAgent() {
    return (DockerAgent)getAgent();
  }


  public void connect(final ServerConnector.ConnectionCallback<DockerDeploymentConfiguration> callback) {

    try {
      // Runs on the caller's thread before anything is queued, and a docker-machine failure ends
      // connect with errorOccurred.
      updateDockerConnectionParameters((DockerCloudConfiguration) getConfiguration());
    }
    catch (DockerMachineException e) {
      callback.errorOccurred(e.getMessage());
      return;
    }
    getAgentTaskExecutor().execute(new Computable<Void>() {
      @Override
      public Void compute() {
        ((DockerAgent)getAgent()).connect((DockerAgentConfig)getConfiguration(), new CloudAgentLogger() {
          public void debugEx(Exception e) {
            LOG.debug(e);
          }

          public void debug(String s) {
            LOG.debug(s);
          }
        }, getAgentTaskExecutor());
        return null;
      }
    }, new CallbackWrapper<Void>() {
      @Override
      public void onSuccess(Void result) {
        // The framework gets this instance only after the agent's connect has returned without
        // error.
        callback.connected(DockerServerRuntimeInstance.this);
      }

      @Override
      public void onError(String message) {
        callback.errorOccurred(message);
      }
    });
  }


  /**
   * When a machine is named, its API URL and certificate path overwrite the ones in the
   * configuration that the agent later reads. A null or empty name leaves them as the user set
   * them.
   */
  private static void updateDockerConnectionParameters(@NotNull DockerCloudConfiguration configuration) {
    String machineName = configuration.getMachine();
    if (StringUtil.isNotEmpty(machineName)) {
      DockerConnectionInfo connectionInfo = DockerMachine.currentDockerMachine().getDockerConnectionInfo(machineName);
      configuration.setApiUrl(connectionInfo.getApiUrl());
      configuration.setCertificatesPath(connectionInfo.getCertificatesPath());
    }
  }


  public void deploy(@NotNull final DeploymentTask<DockerDeploymentConfiguration> task,
                     @NotNull final DeploymentLogManager logManager,
                     @NotNull final ServerRuntimeInstance.DeploymentOperationCallback callback) {
    // The whole registration runs on the task executor, and the callback is handed to submit as
    // well so that a failure of the runnable can reach it.
    getTaskExecutor().submit(new ThrowableRunnable<Exception>() {
      public void run() {

        // register new deployment(s) and invalidate old one
        List<DockerDeploymentRuntime> deployedRuntimes = new ArrayList<DockerDeploymentRuntime>(myDeploymentRuntimes);
        for (DockerDeploymentRuntime deploymentRuntime : deployedRuntimes) {
          // Identity comparison, so only a runtime created from this very configuration object is
          // made outdated.
          if (deploymentRuntime.getConfiguration() == task.getConfiguration()) {
            deploymentRuntime.setOutdated();
            myDeploymentRuntimes.remove(deploymentRuntime);
          }
        }
        if (task.getSource() instanceof DockerComposeDeploymentSource) {
          DockerComposeDeploymentRuntime composeDeploymentRuntime =
            new DockerComposeDeploymentRuntime((DockerAgent)getAgent(), task, logManager, getTaskExecutor(),
                                               getAgentTaskExecutor(), (DockerCloudConfiguration)getConfiguration());
          // Compose names start with "Compose:", so a later deploy of the same source and
          // configuration overwrites this map entry.
          String name = getDeploymentName(task.getSource(), (DockerDeploymentConfiguration)task.getConfiguration());
          myComposeDeploymentRuntimes.put(name, composeDeploymentRuntime);
          composeDeploymentRuntime.deploy(callback);
        }
        else {
          DockerDeploymentRuntime deploymentRuntime =
            new DockerDeploymentRuntime((DockerAgent)getAgent(), task, logManager, getTaskExecutor(), getAgentTaskExecutor(),
                                        (DockerCloudConfiguration)getConfiguration(), myContainersGroup) {
              @Override
              public String getContainerName() {
                // Looked up on each call, so it stays null until createApplicationRuntime has seen
                // this container id.
                return myContainerId2Name.get(getContainerId());
              }
            };
          myDeploymentRuntimes.add(deploymentRuntime);
          deploymentRuntime.deploy(callback);
        }
      }
    }, callback);
  }

  @Override
  public void disconnect() {
    // Only plain deployments are marked outdated, and compose runtimes stay in their map.
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
        for (DockerDeploymentRuntime deploymentRuntime : myDeploymentRuntimes) {
          deploymentRuntime.setOutdated();
        }
        ((DockerAgent)getAgent()).disconnect();
      }
    });
  }


  /**
   * Called with an application identity that must be a DockerAgentApplication, because the cast
   * below fails otherwise.
   */
  protected CloudApplicationRuntime createApplicationRuntime(CloudRemoteApplication appIdentity) {
    final String applicationName = appIdentity.getName();
    final DockerAgentApplication application = (DockerAgentApplication)appIdentity;
    // The id is recorded before the runtime is looked up, so deployment runtimes can resolve their
    // container names from the same report.
    myContainerId2Name.put(application.getContainerId(), application.getContainerName());
    DockerApplicationRuntime result = ContainerUtil.getOrCreate(myApplicationName2Runtime, applicationName,
                                                                new Factory<DockerApplicationRuntime>() {
                                                                  @Override
                                                                  public DockerApplicationRuntime create() {
                                                                    return new DockerApplicationRuntime(getTaskExecutor(),
                                                                                                        getAgentTaskExecutor(),
                                                                                                        applicationName, null);
                                                                  }
                                                                });
    // The cached runtime always gets the latest application object, even when it was created for
    // an earlier report.
    result.setApplication(application);
    DockerApplicationRuntime parent;
    String containerId = application.getContainerId();
    // No container id puts the entry under images. A container owned by a compose service goes
    // under that service, and any other container goes under the containers group.
    if (containerId == null) {
      parent = myImagesGroup;
    }
    else {
      DockerComposeDeploymentRuntime.ServiceRuntime serviceRuntime = findService(containerId);
      parent = serviceRuntime == null ? myContainersGroup : serviceRuntime;
    }
    result.setParent(parent);
    return result;
  }

  @Nullable
  private DockerComposeDeploymentRuntime.ServiceRuntime findService(String containerId) {
    // Linear scan that returns the first service listing the id, with HashMap iteration order
    // deciding among compose runtimes.
    for (DockerComposeDeploymentRuntime composeDeploymentRuntime : myComposeDeploymentRuntimes.values()) {
      for (DockerComposeDeploymentRuntime.ServiceRuntime serviceRuntime : composeDeploymentRuntime.getServiceRuntimes()) {
        if (serviceRuntime.getContainerIds().contains(containerId)) {
          return serviceRuntime;
        }
      }
    }
    return null;
  }

  @NotNull
  @Override
  public String getDeploymentName(@NotNull DeploymentSource source,
                                  DockerDeploymentConfiguration deploymentConfiguration) {
    return doGetDeploymentName(null, source, deploymentConfiguration);
  }


  @NotNull
  @Override
  public String getRuntimeDeploymentName(@NotNull DeploymentRuntime deployment,
                                         @NotNull DeploymentSource source,
                                         DockerDeploymentConfiguration configuration) {
    return doGetDeploymentName((DockerApplicationRuntime)deployment, source, configuration);
  }


  /**
   * Builds labels such as "web  Artifact: app.war" for container "web" and a non-Docker source
   * named "app.war". A compose source gives "Compose:" followed by its source name, and an empty
   * container name shows as "<unknown>".
   */
  private static String doGetDeploymentName(@Nullable DockerApplicationRuntime applicationRuntime,
                                            @NotNull DeploymentSource source,
                                            DockerDeploymentConfiguration configuration) {
    boolean hasDeploymentRuntime = applicationRuntime != null;
    StringBuilder result = new StringBuilder();

    if (source instanceof DockerComposeDeploymentSource) {
      result.append("Compose:");
    }
    else {
      // With a runtime the live container name is used, which may be null before the agent reports
      // it. Without one, the name comes from the configuration.
      String containerName = hasDeploymentRuntime ? applicationRuntime.getContainerName() : configuration.getContainerName();
      result.append(StringUtil.isEmpty(containerName) ? "<unknown>" : containerName);
    }

    String sourceName = source instanceof DockerDeploymentSource ?
                        ((DockerDeploymentSource)source).getPresentableDeploymentName(configuration, hasDeploymentRuntime) :
                        "Artifact: " + source.getPresentableName();
    // An empty source name leaves just the container part, without the two-space separator.
    if (StringUtil.isNotEmpty(sourceName)) {
      result.append("  ").append(sourceName);
    }

    return result.toString();
  }

  public void parseCliOptions(final DockerParseCliConfig parseCliConfig,
                              final DockerAgentPathMapper pathMapper,
                              final DockerParseCliCallback callback) {
    // Queued on the task executor first, then run on the agent executor. The parsed container
    // config or the error message goes straight to the caller's callback.
    getTaskExecutor().submit(new ThrowableRunnable<Exception>() {
      @Override
      public void run() {
        getAgentTaskExecutor().execute(new Computable<DockerAgentContainerConfig>() {
                                         @Override
                                         public DockerAgentContainerConfig compute() {
                                            return ((DockerAgent)getAgent()).parseCliOptions(parseCliConfig, pathMapper);
                                         }
                                       },
                                       new CallbackWrapper<DockerAgentContainerConfig>() {
                                         @Override
                                         public void onSuccess(final DockerAgentContainerConfig result) {
                                           callback.succeeded(result);
                                         }

                                         @Override
                                         public void onError(final String message) {
                                           callback.errorOccurred(message);
                                         }
                                       });
      }
    }, callback);
  }

  public void pullImage(DockerRepositoryModel repositoryModel,
                        final ParameterizedRunnable<String> onSuccess) {

    final DockerAgentRepositoryConfig repositoryConfig =
      new DockerAgentRepositoryConfigImpl(repositoryModel);
    // Computed once, and used for the progress title, the success notification and the argument to
    // onSuccess.
    final String qualifiedTag = repositoryConfig.getQualifiedTag();
    new RegistryRuntimeTask() {
      @Override
      protected OngoingProcess doPerform(DockerAgentProgressCallback progressCallback) {
        // The agent returns an ongoing process that RegistryRuntimeTask tracks, and progress is
        // reported through the callback it supplies.
        return ((DockerAgent)getAgent()).pullImage(repositoryConfig, progressCallback);
      }


      @Override
      protected void succeeded() {
        onSuccess.run(qualifiedTag);
      }
    }.performAsyncWithNotification(getTaskExecutor(), getAgentTaskExecutor(), "Pulling " + qualifiedTag, qualifiedTag + " pulled successfully");
  }

  public void imageRegistryAuth(final DockerRegistry registry, final RegistryAuthCallback resultCallback) {
    getTaskExecutor().submit(new Runnable() {
      @Override
      public void run() {
        try {
          // This execute overload takes no callback and reports agent failures as
          // ServerRuntimeException, so succeeded is reached only when the call returns normally.
          getAgentTaskExecutor().execute(new Computable<Object>() {
            @Override
            public Object compute() {
              ((DockerAgent)getAgent()).imageRegistryAuth(registry.getAuthConfig());
              return null;
            }
          });
          resultCallback.succeeded();
        }
        catch (ServerRuntimeException ex) {
          resultCallback.errorOccurred(ex.getMessage());
        }
      }
    });
  }

  /**
   * Order is containers group, images group, compose service runtimes, then the base class's
   * applications.
   */
  @Override
  protected List<CloudApplicationRuntime> getApplications() throws ServerRuntimeException {
    List<CloudApplicationRuntime> result = new ArrayList<CloudApplicationRuntime>();
    result.add(myContainersGroup);
    result.add(myImagesGroup);
    try {
      // Taken down once for each compose runtime and put up when that runtime reports all services
      // processed, so waitFor blocks until every poll has finished.
      final Semaphore semaphore = new Semaphore();
      for (DockerComposeDeploymentRuntime composeDeploymentRuntime : myComposeDeploymentRuntimes.values()) {
        semaphore.down();
        composeDeploymentRuntime.pollServiceContainers(new DockerComposeDeploymentRuntime.CollectingContainerIdsCallback() {
          @Override
          public void checkServiceContainerIds(DockerComposeDeploymentRuntime.ServiceRuntime runtime) {

          }

          @Override
          public void allServicesProcessed() {
            semaphore.up();
          }
        });
        result.addAll(composeDeploymentRuntime.getServiceRuntimes());
      }
      semaphore.waitFor();
    }
    catch (ExecutionException e) {
      // A failure to start a poll ends the whole listing with the wrapped error.
      throw new ServerRuntimeException(e);
    }
    result.addAll(super.getApplications());
    return result;
  }

  /**
   * A grouping node whose status is built once from the group's name and icon and never changes.
   */
  public static class ApplicationGroupRuntime extends DockerApplicationRuntime {

    private final DeploymentStatus myStatus;

    public ApplicationGroupRuntime(final ServerTaskExecutor taskExecutor,
                                   final AgentTaskExecutor agentTaskExecutor, String groupName, Icon groupIcon) {
      // Groups pass null where per-application runtimes pass their parent-related value.
      super(taskExecutor, agentTaskExecutor, groupName, null);
      myStatus =
        new DeploymentStatus(groupIcon, groupName, false);
    }

    @Nullable
    @Override
    public DeploymentStatus getStatus() {
      return myStatus;
    }
  }

  /**
   * Parent of container runtimes that belong to no compose service, labelled with a localized name
   * from DockerBundle.
   */
  public static class ContainersApplicationGroupRuntime extends ApplicationGroupRuntime {
    public ContainersApplicationGroupRuntime(final ServerTaskExecutor taskExecutor,
                                             final AgentTaskExecutor agentTaskExecutor) {
      super(taskExecutor, agentTaskExecutor,
            DockerBundle.getText("DockerServerRuntimeInstance.ContainersApplicationGroupRuntime.groupName"),
            DockerIcons.ContainersList_3);
    }
  }

  /**
   * Parent of runtimes whose application has no container id.
   */
  public static class ImagesApplicationGroupRuntime extends ApplicationGroupRuntime {
    public ImagesApplicationGroupRuntime(final ServerTaskExecutor taskExecutor,
                                         final AgentTaskExecutor agentTaskExecutor) {
      super(taskExecutor, agentTaskExecutor,
            DockerBundle.getText("DockerServerRuntimeInstance.ImagesApplicationGroupRuntime.groupName"),
            DockerIcons.ImagesList_2);
    }
  }
}
