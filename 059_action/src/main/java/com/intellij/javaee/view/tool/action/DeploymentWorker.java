/*
 * Collects server and deployment model pairs, then deploys them after building the artifacts they
 * reference. Callers add items first and then call compileAndDeploy, which gathers the distinct
 * artifacts and hands them to the project task manager. Deployment of every item runs in the build
 * callback only if the build was neither aborted nor had errors. If no item has an artifact,
 * deployment runs at once. The item list is never cleared, so a second compileAndDeploy deploys
 * all items again.
 */
package com.intellij.javaee.view.tool.action;

import com.intellij.j2ee.openapi.ex.DeploymentManagerEx;
import com.intellij.javaee.deployment.DeploymentModel;
import com.intellij.javaee.deployment.DeploymentProvider;
import com.intellij.javaee.serverInstances.J2EEServerInstance;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.packaging.artifacts.Artifact;
import com.intellij.task.ProjectTaskManager;
import com.intellij.task.ProjectTaskNotification;
import com.intellij.task.ProjectTaskResult;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class DeploymentWorker {
  private static final Logger LOG = Logger.getInstance(DeploymentWorker.class);

  /**
   * Keeps insertion order, which deploy follows; the same pair may be added more than once.
   */
  private final List<Pair<J2EEServerInstance, DeploymentModel>> myDeploymentItems = new ArrayList<>();
  private final Project myProject;

  public DeploymentWorker(Project project) {
    myProject = project;
  }

  public void addDeploymentItem(@NotNull J2EEServerInstance server, @NotNull DeploymentModel artifact) {
    myDeploymentItems.add(Pair.create(server, artifact));
  }

  public void compileAndDeploy() {
    if (myDeploymentItems.isEmpty()) {
      return;
    }
    // LinkedHashSet drops artifacts shared by several items while keeping first-seen order, so two
    // servers deploying the same artifact trigger one build of it.
    Set<Artifact> artifacts = new LinkedHashSet<>();
    for (Pair<J2EEServerInstance, DeploymentModel> deploymentItem : myDeploymentItems) {
      Artifact artifact = deploymentItem.getSecond().getArtifact();
      if (artifact != null) {
        artifacts.add(artifact);
      }
    }
    // Items without an artifact need no build; when none has one, deployment runs synchronously on
    // the calling thread.
    if (artifacts.isEmpty()) {
      deploy();
    }
    else {
      ProjectTaskManager.getInstance(myProject).build(
        ContainerUtil.toArray(artifacts, new Artifact[artifacts.size()]),
        new ProjectTaskNotification() {
          @Override
          public void finished(@NotNull final ProjectTaskResult executionResult) {
            // One failed or aborted build cancels deployment of all items, including those that
            // had no artifact, and nothing is logged.
            if (executionResult.isAborted() || executionResult.getErrors() != 0) {
              return;
            }
            deploy();
          }
        }
      );
    }
  }

  private void deploy() {
    for (Pair<J2EEServerInstance, DeploymentModel> deploymentItem : myDeploymentItems) {
      // The provider is looked up per item from the server's common model; a missing one is logged
      // as an error and only that item is skipped.
      DeploymentProvider provider = DeploymentManagerEx.getProvider(deploymentItem.getFirst().getCommonModel());
      if (provider != null) {
        provider.doDeploy(myProject, deploymentItem.getFirst(), deploymentItem.getSecond());
      } else {
        LOG.error("DeploymentProvider is expected to exist");
      }
    }
  }
}
