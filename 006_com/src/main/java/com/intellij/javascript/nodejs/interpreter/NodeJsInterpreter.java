package com.intellij.javascript.nodejs.interpreter;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.util.NullableConsumer;
import com.intellij.util.text.SemVer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

/**
 * A Node.js interpreter: a local file, a WSL one or a remote one. Its reference name identifies it
 * in settings (see {@link NodeJsInterpreterRef}).
 */
public abstract class NodeJsInterpreter {

  public abstract @NotNull String getReferenceName();

  public abstract @NotNull String getPresentableName();

  /** The version already known; null if it has not been fetched yet. */
  public abstract @Nullable Ref<SemVer> getCachedVersion();

  public abstract void fetchVersion(@NotNull NullableConsumer<? super SemVer> consumer);

  /** Null when the interpreter is valid, otherwise a message for the user. */
  public abstract @Nullable String validate(@Nullable Project project);

  public abstract @NotNull NodeJsInterpreterType<? extends NodeJsInterpreter> getType();

  public boolean deepEquals(@Nullable NodeJsInterpreter other) {
    return equals(other);
  }

  /** The cached version if there is one, else a promise of the fetched one. */
  public @NotNull Promise<SemVer> provideCachedVersionOrFetch() {
    AsyncPromise<SemVer> promise = new AsyncPromise<>();
    Ref<SemVer> cached = getCachedVersion();
    if (cached != null) {
      promise.setResult(cached.get());
    }
    else {
      fetchVersion(version -> promise.setResult(version));
    }
    return promise;
  }

  /** The version, waited for when it is not known yet; null if it cannot be read within ten seconds. */
  public @Nullable SemVer getVersionSync() {
    Ref<SemVer> cached = getCachedVersion();
    if (cached != null) {
      return cached.get();
    }
    try {
      return provideCachedVersionOrFetch().blockingGet(10, java.util.concurrent.TimeUnit.SECONDS);
    }
    catch (java.util.concurrent.TimeoutException | java.util.concurrent.ExecutionException e) {
      return null;
    }
  }

  public @NotNull NodeJsInterpreterRef toRef() {
    return NodeJsInterpreterRef.create(this);
  }

  /** Prepares a run on this interpreter's target; an interpreter that cannot run processes refuses. */
  public @NotNull NodeInterpreterTargetRunSetup createTargetRunSetup(@NotNull Project project, @NotNull com.intellij.javascript.nodejs.execution.NodeTargetRun.Options options)
    throws com.intellij.execution.ExecutionException {
    throw new com.intellij.execution.ExecutionException("Cannot run processes with " + getPresentableName());
  }
}
