/*
 * Turns a stored interpreter setting into an actual interpreter. resolve sends the project
 * reference back to NodeJsInterpreterManager and the node-from-PATH alias to a PATH lookup. Any
 * other reference goes to resolveWithoutAliases, which returns the interpreter it was built with
 * or parses the name, first as a WSL name and then as a local one. Equality and hashing use only
 * the reference name, so a reference built from an interpreter equals one built from that
 * interpreter's name.
 */
package com.intellij.javascript.nodejs.interpreter;

import com.intellij.execution.ExecutionException;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreter;
import com.intellij.javascript.nodejs.interpreter.local.NodeJsLocalInterpreterType;
import com.intellij.javascript.nodejs.interpreter.wsl.WslNodeInterpreter;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference to a Node.js interpreter as settings keep it: either the project's interpreter
 * (whatever the project settings name at the time), an alias such as 'node' from PATH, or one
 * interpreter by its reference name.
 */
public final class NodeJsInterpreterRef {
  private static final String PROJECT_REF_NAME = "project";
  /**
   * isProjectRef compares identity with this single instance, so every project reference must be
   * this object.
   */
  private static final NodeJsInterpreterRef PROJECT_REF = new NodeJsInterpreterRef(PROJECT_REF_NAME, null);

  private final String myReferenceName;
  private final @Nullable NodeJsInterpreter myInterpreter;

  private NodeJsInterpreterRef(@NotNull String referenceName, @Nullable NodeJsInterpreter interpreter) {
    myReferenceName = referenceName;
    myInterpreter = interpreter;
  }

  public static @NotNull NodeJsInterpreterRef createProjectRef() {
    return PROJECT_REF;
  }

  public static @NotNull NodeJsInterpreterRef create(@NotNull String referenceName) {
    // Maps the stored name "project" to the singleton, so a reference read back from settings
    // still passes the identity check in isProjectRef.
    return PROJECT_REF_NAME.equals(referenceName) ? PROJECT_REF : new NodeJsInterpreterRef(referenceName, null);
  }

  public static @NotNull NodeJsInterpreterRef create(@NotNull NodeJsInterpreter interpreter) {
    return new NodeJsInterpreterRef(interpreter.getReferenceName(), interpreter);
  }

  public @NotNull String getReferenceName() {
    return myReferenceName;
  }

  public boolean isProjectRef() {
    return this == PROJECT_REF;
  }

  /** Every reference but the project one names the same interpreter whatever the project settings say. */
  public boolean isConstantRef() {
    return !isProjectRef();
  }

  public @Nullable NodeJsInterpreter resolve(@NotNull Project project) {
    if (isProjectRef()) {
      // The manager's setInterpreterRef refuses project references, which keeps this from
      // resolving back into itself.
      return NodeJsInterpreterManager.getInstance(project).getInterpreter();
    }
    if (NodeJsLocalInterpreterType.isNodeFromPathRef(this)) {
      return NodeJsLocalInterpreterType.getInstance().findNodeInPath();
    }
    return resolveWithoutAliases(project);
  }

  /** The interpreter this reference names itself; null for the project reference and for aliases. */
  public @Nullable NodeJsInterpreter resolveWithoutAliases(@NotNull Project project) {
    if (isProjectRef() || NodeJsLocalInterpreterType.isNodeFromPathRef(this)) {
      return null;
    }
    // An interpreter given at creation wins, so no name parsing happens for it.
    if (myInterpreter != null) {
      return myInterpreter;
    }
    WslNodeInterpreter wsl = WslNodeInterpreter.TYPE.createInterpreter(myReferenceName);
    if (wsl != null) {
      return wsl;
    }
    return NodeJsLocalInterpreterType.getInstance().createInterpreter(myReferenceName);
  }

  public @NotNull NodeJsInterpreter resolveNotNull(@NotNull Project project) throws ExecutionException {
    NodeJsInterpreter interpreter = resolve(project);
    if (interpreter == null) {
      throw new ExecutionException("Please specify Node.js interpreter");
    }
    return interpreter;
  }

  public @NotNull NodeJsLocalInterpreter resolveAsLocal(@NotNull Project project) throws ExecutionException {
    return NodeJsLocalInterpreter.castAndValidate(resolve(project));
  }

  @Override
  public boolean equals(Object o) {
    // The wrapped interpreter is ignored, which keeps equals consistent with hashCode.
    return this == o || o instanceof NodeJsInterpreterRef && myReferenceName.equals(((NodeJsInterpreterRef)o).myReferenceName);
  }

  @Override
  public int hashCode() {
    return myReferenceName.hashCode();
  }

  @Override
  public String toString() {
    return myReferenceName;
  }
}
