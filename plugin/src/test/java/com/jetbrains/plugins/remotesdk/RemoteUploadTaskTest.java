/*
 * createTask builds a Task.Modal when its modal flag is true and a Task.Backgroundable otherwise;
 * once queued, each passes a progress indicator to the same given work.
 */
package com.jetbrains.plugins.remotesdk;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RemoteUploadTaskTest {
  @Test
  void modalFlagChoosesTheTaskKindAndBothRunTheSameWork() {
    List<ProgressIndicator> runs = new ArrayList<>();
    Task modal = RemoteUploadKt.createTask(null, "Uploading helpers", true, true, runs::add);
    Task background = RemoteUploadKt.createTask(null, "Uploading helpers", true, false, runs::add);
    assertInstanceOf(Task.Modal.class, modal);
    assertInstanceOf(Task.Backgroundable.class, background);

    modal.queue();
    background.queue();
    // Queuing the modal task and the background task ran the recorder once each.
    assertEquals(2, runs.size());
  }
}
