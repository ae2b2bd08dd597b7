/*
 * Registers Docker as a server type for the IDE's remote-server deployment framework, which calls
 * its factory methods to build the default configuration, settings UI, deployment configurator and
 * connector for a Docker server. It also supplies a comparator that orders the deployments shown
 * under a Docker server, and a Java debug connector that is offered only on the IntelliJ platform.
 * The comparator ranks deployments by runtime presence, then container id, container name, image
 * tags and finally image id, with missing values placed last at each step.
 */
package com.intellij.docker;

import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.RemoteServerConfigurable;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationType;
import com.intellij.remoteServer.impl.configuration.deployment.DeployToServerConfigurationTypesRegistrar;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerConnector;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.debug.DebugConnectionDataNotAvailableException;
import com.intellij.remoteServer.runtime.deployment.debug.DebugConnector;
import com.intellij.remoteServer.runtime.deployment.debug.DebuggerLauncher;
import com.intellij.remoteServer.runtime.deployment.debug.JavaDebugConnectionData;
import com.intellij.remoteServer.runtime.deployment.debug.JavaDebuggerLauncher;
import com.intellij.remoteServer.util.ServerRuntimeException;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;

import icons.DockerIcons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerCloudType extends ServerType<DockerCloudConfiguration> {
  /**
   * A repo tag equal to this value is treated the same as having no tag when images are ordered.
   */
  public static final String EMPTY_IMAGE_NAME = "<none>:<none>";

  public static DockerCloudType getInstance() {
    // Looks up the instance registered under the inherited extension point, so this only works
    // once the extension has been registered.
    return EP_NAME.findExtension(DockerCloudType.class);
  }

  public DockerCloudType() {
    // The string passed to the base constructor is the id of this server type.
    super("docker");
  }

  @Override
  @NotNull
  public String getPresentableName() {
    return "Docker";
  }

  @Override
  @NotNull
  public Icon getIcon() {
    return DockerIcons.Docker;
  }

  @Override
  @NotNull
  public DockerCloudConfiguration createDefaultConfiguration() {
    return DockerCloudConfiguration.createDefault();
  }

  @Override
  @NotNull
  public RemoteServerConfigurable createServerConfigurable(@NotNull DockerCloudConfiguration configuration) {
    return new DockerCloudConfigurable(configuration);
  }

  @Override
  @NotNull
  public DockerDeploymentConfigurator createDeploymentConfigurator(Project project) {
    return new DockerDeploymentConfigurator(project);
  }

  @Override
  @NotNull
  public ServerConnector<?> createConnector(@NotNull DockerCloudConfiguration configuration, @NotNull ServerTaskExecutor asyncTasksExecutor) {
    return new DockerConnector(configuration, asyncTasksExecutor);
  }

  @NotNull
  @Override
  public Comparator<Deployment> getDeploymentComparator() {
    // Each level sorts entries that have a value before entries that lack it, and falls through to
    // the next level only when both have it. Both runtimes must be DockerApplicationRuntime, or
    // the casts throw.
    return (o1, o2) -> {
      DockerApplicationRuntime appRuntime1 = (DockerApplicationRuntime)o1.getRuntime();
      DockerApplicationRuntime appRuntime2 = (DockerApplicationRuntime)o2.getRuntime();
      if (appRuntime1 == null || appRuntime2 == null) {
        if (appRuntime1 != null || appRuntime2 != null) {
          return appRuntime1 == null ? 1 : -1;
        }
        // With neither runtime present, ordering is left to the base comparator.
        return super.getDeploymentComparator().compare(o1, o2);
      }

      String containerId1 = appRuntime1.getContainerId();
      String containerId2 = appRuntime2.getContainerId();
      if (containerId1 == null || containerId2 == null) {
        if (containerId1 != null || containerId2 != null) {
          return containerId1 == null ? 1 : -1;
        }
        // Deployments without containers are image entries and are ordered by compareImages.
        return compareImages(o1, o2);
      }

      String containerName1 = appRuntime1.getContainerName();
      String containerName2 = appRuntime2.getContainerName();
      if (containerName1 == null || containerName2 == null) {
        if (containerName1 != null || containerName2 != null) {
          // Named containers come before unnamed ones. Two unnamed containers are compared by id,
          // and the false argument makes the comparison case-sensitive.
          return containerName1 == null ? 1 : -1;
        }
        return StringUtil.compare(containerId1, containerId2, false);
      }

      return StringUtil.compare(containerName1, containerName2, false);
    };
  }

  private int compareImages(Deployment o1, Deployment o2) {
    // When called from the comparator, both runtimes are non-null, but the checks below also cover
    // a direct call.
    DockerApplicationRuntime appRuntime1 = (DockerApplicationRuntime)o1.getRuntime();
    DockerApplicationRuntime appRuntime2 = (DockerApplicationRuntime)o2.getRuntime();

    String imageId1 = appRuntime1 == null ? null : appRuntime1.getImageId();
    String imageId2 = appRuntime2 == null ? null : appRuntime2.getImageId();
    if (imageId1 == null || imageId2 == null) {
      if (imageId1 != null || imageId2 != null) {
        return imageId1 == null ? 1 : -1;
      }
      return super.getDeploymentComparator().compare(o1, o2);
    }

    // The tags are copied into new lists so they can be sorted, and a null tag list becomes empty.
    // Taking the first item after sorting picks the alphabetically smallest tag, so
    // ["web:2","app:1"] yields "app:1".
    List<String> imageTags1 = new ArrayList<>(ContainerUtil.notNullize(appRuntime1.getImageRepoTags()));
    List<String> imageTags2 = new ArrayList<>(ContainerUtil.notNullize(appRuntime2.getImageRepoTags()));
    Collections.sort(imageTags1);
    Collections.sort(imageTags2);
    // getFirstItem gives null for an empty list, and that null then counts as an empty tag below.
    String tag1 = ContainerUtil.getFirstItem(imageTags1);
    String tag2 = ContainerUtil.getFirstItem(imageTags2);

    boolean tagIsEmpty1 = tag1 == null || StringUtil.equals(tag1, EMPTY_IMAGE_NAME);
    boolean tagIsEmpty2 = tag2 == null || StringUtil.equals(tag2, EMPTY_IMAGE_NAME);
    if (tagIsEmpty1 || tagIsEmpty2) {
      if (tagIsEmpty1 && tagIsEmpty2) {
        return StringUtil.compare(imageId1, imageId2, false);
      }
      return tagIsEmpty1 ? 1 : -1;
    }
    return StringUtil.compare(tag1, tag2, false);
  }

  @Override
  public boolean isDebugSupported() {
    // Debugging is offered only when the running IDE is IntelliJ IDEA, as PlatformUtils reports
    // it.
    return PlatformUtils.isIntelliJ();
  }

  @Override
  @Nullable
  public DebugConnector<?, ?> createDebugConnector() {
    // Returning null here keeps the connector in step with isDebugSupported.
    if (!isDebugSupported()) {
      return null;
    }

    return new DebugConnector<JavaDebugConnectionData, DockerApplicationRuntime>() {
      @NotNull
      @Override
      public DebuggerLauncher<JavaDebugConnectionData> getLauncher() {
        return JavaDebuggerLauncher.getInstance();
      }

      @NotNull
      @Override
      public JavaDebugConnectionData getConnectionData(@NotNull DockerApplicationRuntime runtime)
        throws DebugConnectionDataNotAvailableException {
        // Only DockerDeploymentRuntime instances can give debug data. Any other runtime gets an
        // exception whose localized text names its application.
        if (runtime instanceof DockerDeploymentRuntime) {
          try {
            return ((DockerDeploymentRuntime)runtime).getDebugConnectionData();
          }
          catch (ServerRuntimeException e) {
            // The ServerRuntimeException is rewrapped in the type that the debug framework
            // expects, keeping its message and cause.
            throw new DebugConnectionDataNotAvailableException(e.getMessage(), e);
          }
        }

        throw new DebugConnectionDataNotAvailableException(DockerBundle.getText("DockerCloudType.debug.not.supported", runtime.getApplicationName()));
      }
    };
  }

  @Override
  @Nullable
  public String getCustomToolWindowId() {
    // This id names the tool window used for this server type.
    return "Docker";
  }

  @NotNull
  public static DeployToServerConfigurationType getRunConfigurationType() {
    // Returns the deploy run configuration type that the registrar created for this server type.
    return DeployToServerConfigurationTypesRegistrar.getDeployConfigurationType(getInstance());
  }

  @NotNull
  @Override
  public String getHelpTopic() {
    // This is the help topic id shown for the Docker settings.
    return "reference.settings.docker";
  }
}
