// Stand-in for the host: a prepared place to run processes (this machine, a container, a remote host), with its
// uploaded folders and bound ports.
package com.intellij.execution.target;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

public abstract class TargetEnvironment {
  private final TargetEnvironmentRequest myRequest;

  protected TargetEnvironment(@NotNull TargetEnvironmentRequest request) {
    myRequest = request;
  }

  public @NotNull TargetEnvironmentRequest getRequest() {
    return myRequest;
  }

  public @NotNull TargetPlatform getTargetPlatform() {
    return myRequest.getTargetPlatform();
  }

  /** The volume prepared for each upload root of the request. */
  public abstract @NotNull Map<UploadRoot, UploadableVolume> getUploadVolumes();

  /** The local port each target port of the request is reachable at. */
  public abstract @NotNull Map<TargetPortBinding, Integer> getTargetPortBindings();

  /** Where each local port of the request is reachable from the target. */
  public abstract @NotNull Map<LocalPortBinding, ResolvedPortBinding> getLocalPortBindings();

  public abstract @NotNull Process createProcess(@NotNull TargetedCommandLine commandLine, @NotNull ProgressIndicator indicator)
    throws ExecutionException;

  /** A local folder to be made available on the target at the target path. */
  public static final class UploadRoot {
    private final Path myLocalRootPath;
    private final TargetPath myTargetRootPath;

    public UploadRoot(@NotNull Path localRootPath, @NotNull TargetPath targetRootPath) {
      myLocalRootPath = localRootPath;
      myTargetRootPath = targetRootPath;
    }

    public @NotNull Path getLocalRootPath() {
      return myLocalRootPath;
    }

    public @NotNull TargetPath getTargetRootPath() {
      return myTargetRootPath;
    }

    @Override
    public String toString() {
      return "UploadRoot(" + myLocalRootPath + " -> " + myTargetRootPath + ")";
    }
  }

  /** A path on the target: a fresh temporary one, or a fixed one. */
  public abstract static class TargetPath {
    public static final class Temporary extends TargetPath {
      public Temporary() {
      }
    }

    public static final class Persistent extends TargetPath {
      private final String myAbsolutePath;

      public Persistent(@NotNull String absolutePath) {
        myAbsolutePath = absolutePath;
      }

      public @NotNull String getAbsolutePath() {
        return myAbsolutePath;
      }
    }
  }

  /** A port of this machine to be reachable from the target (at the target port, if one is given). */
  public record LocalPortBinding(int local, @Nullable Integer target) {
    public int getLocal() {
      return local;
    }

    public @Nullable Integer getTarget() {
      return target;
    }
  }

  /** A port of the target to be reachable from this machine (at the local port, if one is given). */
  public record TargetPortBinding(@Nullable Integer local, int target) {
    public @Nullable Integer getLocal() {
      return local;
    }

    public int getTarget() {
      return target;
    }
  }

  /** An upload root as prepared on the target. */
  public interface UploadableVolume {
    @NotNull Path getLocalRoot();

    @NotNull String getTargetRoot();

    /** The target path of a path below the root ("." is the root). */
    @NotNull String resolveTargetPath(@NotNull String relativePath) throws IOException;

    /** Copies the path below the root to the target. */
    void upload(@NotNull String relativePath, @NotNull TargetProgressIndicator targetProgressIndicator) throws IOException;
  }
}
