/*
 * Tests the CloudBees server runtime instance against a stub executor and a stub callback. The
 * executor records which submit overload was used and runs execute calls inline. The callback
 * collects error messages. The tests check the deployment name format, that a source without a
 * file is reported instead of submitted, and the order in which deploy and disconnect hand work to
 * the executor.
 */
package com.intellij.javaee.cloudbees.cloud;

import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.runtime.Deployment;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.runtime.deployment.DeploymentRuntime;
import com.intellij.remoteServer.runtime.deployment.DeploymentTask;
import com.intellij.remoteServer.runtime.deployment.ServerRuntimeInstance;
import com.intellij.openapi.project.Project;
import com.intellij.util.ThrowableRunnable;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CBServerRuntimeInstanceTest {
  /**
   * "deploy" is recorded for the submit that takes a callback, "plain" for the Runnable one.
   */
  private final List<String> mySubmitted = new ArrayList<>();
  private final List<String> myErrors = new ArrayList<>();

  private final ServerTaskExecutor myExecutor = new ServerTaskExecutor() {
    @Override public void submit(Runnable command) { mySubmitted.add("plain"); }
    @Override public void submit(ThrowableRunnable<?> command, ServerRuntimeInstance.RemoteOperationCallback callback) { mySubmitted.add("deploy"); }
    // execute runs the command at once on the calling thread, so work passed this way finishes
    // before the call returns.
    @Override public void execute(@NotNull Runnable command) { command.run(); }
  };

  private final ServerRuntimeInstance.DeploymentOperationCallback myCallback = new ServerRuntimeInstance.DeploymentOperationCallback() {
    @Override public Deployment started(@NotNull DeploymentRuntime deploymentRuntime) { return null; }
    @Override public void errorOccurred(@NotNull String errorMessage) { myErrors.add(errorMessage); }
  };

  private static DeploymentSource source(String name, File file) {
    return new DeploymentSource() {
      @Override public File getFile() { return file; }
      @Override public @NotNull String getPresentableName() { return name; }
    };
  }

  private static DeploymentTask<CBDeploymentConfiguration> task(DeploymentSource source) {
    return new DeploymentTask<>() {
      @Override public @NotNull DeploymentSource getSource() { return source; }
      @Override public @NotNull CBDeploymentConfiguration getConfiguration() { return new CBDeploymentConfiguration(); }
      // No project is given; the deploy paths tested here run without one.
      @Override public @NotNull Project getProject() { return null; }
    };
  }

  private CBServerRuntimeInstance instance() throws Exception {
    CBServerConfiguration configuration = new CBServerConfiguration();
    configuration.setDomainPrefix("acme");
    // The domain prefix "acme" is the first part of every deployment name.
    return new CBServerRuntimeInstance(configuration, myExecutor, Collections.emptyList());
  }

  @Test
  void deploymentNameIsDomainSlashApplicationWithHyphens() throws Exception {
    // The name is prefix, slash, then the source name with underscores turned into hyphens:
    // my_web_app becomes acme/my-web-app.
    assertEquals("acme/my-web-app", instance().getDeploymentName(source("my_web_app", null)));
  }

  @Test
  void sourceWithoutFileIsReportedAndNothingIsSubmitted() throws Exception {
    instance().deploy(task(source("app", null)), new com.intellij.remoteServer.runtime.deployment.DeploymentLogManager() {}, myCallback);
    assertEquals(1, myErrors.size());
    // The one error carries the message key text and the source's name, "app".
    assertTrue(myErrors.get(0).contains("ServerInstance.invalid.deployment.source"));
    assertTrue(myErrors.get(0).contains("app"));
    assertTrue(mySubmitted.isEmpty());
  }

  @Test
  void deployAndDisconnectRunOnTheTaskExecutor() throws Exception {
    CBServerRuntimeInstance instance = instance();
    instance.deploy(task(source("app", new File("app.war"))), new com.intellij.remoteServer.runtime.deployment.DeploymentLogManager() {}, myCallback);
    instance.disconnect();
    // deploy goes through the submit that takes a callback, and then disconnect goes through the
    // plain submit, in that order.
    assertEquals(List.of("deploy", "plain"), mySubmitted);
    assertTrue(myErrors.isEmpty());
  }
}
