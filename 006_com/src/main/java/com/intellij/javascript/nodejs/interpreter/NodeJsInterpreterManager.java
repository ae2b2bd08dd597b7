package com.intellij.javascript.nodejs.interpreter;

import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The project's Node.js interpreter setting. */
public final class NodeJsInterpreterManager {
  private final Project myProject;
  private final List<NodeJsInterpreterChangeListener> myListeners = new CopyOnWriteArrayList<>();
  private volatile NodeJsInterpreterRef myInterpreterRef = NodeJsLocalInterpreterType.createNodeFromPathRef();

  public NodeJsInterpreterManager(@NotNull Project project) {
    myProject = project;
  }

  public static @NotNull NodeJsInterpreterManager getInstance(@NotNull Project project) {
    return project.getService(NodeJsInterpreterManager.class);
  }

  public @NotNull NodeJsInterpreterRef getInterpreterRef() {
    return myInterpreterRef;
  }

  /** The project reference cannot name the project's own interpreter; it is not kept. */
  public void setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
    if (interpreterRef.isProjectRef() || interpreterRef.equals(myInterpreterRef)) {
      return;
    }
    myInterpreterRef = interpreterRef;
    NodeJsInterpreter interpreter = getInterpreter();
    for (NodeJsInterpreterChangeListener listener : myListeners) {
      listener.interpreterChanged(interpreter);
    }
  }

  /** Whether the setting was copied from the default project's when the project was made; this manager keeps no saved state to copy, so never. */
  public boolean isClonedFromDefaultProject() {
    return false;
  }

  public @Nullable NodeJsInterpreter getInterpreter() {
    return myInterpreterRef.resolve(myProject);
  }

  public boolean isInterpreterAvailable() {
    return getInterpreter() != null;
  }

  public void addChangeListener(@NotNull NodeJsInterpreterChangeListener listener) {
    myListeners.add(listener);
  }
}
