// Stand-in for the host: the tabs of the Run tool window (shows nothing here: keeps the descriptors shown, per project).
package com.intellij.execution.ui;

import com.intellij.execution.Executor;
import org.jetbrains.annotations.NotNull;

/**
 * Each project's manager only records shown descriptors in a list, opening no Run tool window
 * tabs; toFrontRunContent does nothing.
 */
public class RunContentManager {
  private static final java.util.Map<com.intellij.openapi.project.Project, RunContentManager> ourManagers = new java.util.concurrent.ConcurrentHashMap<>();
  private final java.util.List<RunContentDescriptor> myDescriptors = new java.util.concurrent.CopyOnWriteArrayList<>();

  public static @NotNull RunContentManager getInstance(@NotNull com.intellij.openapi.project.Project project) {
    return ourManagers.computeIfAbsent(project, p -> new RunContentManager());
  }

  public void showRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    myDescriptors.add(descriptor);
  }

  public void toFrontRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
  }

  public boolean removeRunContent(@NotNull Executor executor, @NotNull RunContentDescriptor descriptor) {
    return myDescriptors.remove(descriptor);
  }

  public @NotNull java.util.List<RunContentDescriptor> getAllDescriptors() {
    return java.util.List.copyOf(myDescriptors);
  }
}
