package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentProgressCallback;
import com.intellij.docker.agent.OngoingProcess;
import com.intellij.openapi.ui.MessageType;
import com.intellij.remoteServer.runtime.ServerTaskExecutor;
import com.intellij.remoteServer.util.AgentTaskExecutor;
import com.intellij.remoteServer.util.CallbackWrapper;
import com.intellij.remoteServer.util.CloudNotifier;

/** A registry operation (a pull, a push) that the Docker agent performs in the background, ending in a notification. */
public abstract class RegistryRuntimeTask {
  private static final CloudNotifier NOTIFIER = new CloudNotifier("Docker");

  protected abstract OngoingProcess doPerform(DockerAgentProgressCallback progressCallback);

  /** Called once the agent has performed the operation, before the success message is shown. */
  protected abstract void succeeded();

  /**
   * Performs the operation through the agent on the server's task executor; on success calls {@link #succeeded()} and
   * notifies the success message, else notifies the title with the agent's error.
   */
  public void performAsyncWithNotification(ServerTaskExecutor taskExecutor, AgentTaskExecutor agentTaskExecutor, String title,
                                           String successMessage) {
    taskExecutor.submit(() -> agentTaskExecutor.execute(() -> doPerform(new DockerAgentProgressCallback() { }),
                                                        new CallbackWrapper<OngoingProcess>() {
                                                          @Override
                                                          public void onSuccess(OngoingProcess result) {
                                                            succeeded();
                                                            NOTIFIER.showMessage(successMessage, MessageType.INFO, null);
                                                          }

                                                          @Override
                                                          public void onError(String message) {
                                                            NOTIFIER.showMessage(title + " failed: " + message, MessageType.ERROR, null);
                                                          }
                                                        }));
  }
}
