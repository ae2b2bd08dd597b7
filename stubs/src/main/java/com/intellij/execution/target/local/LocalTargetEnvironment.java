// Stand-in for the host: the target environment that is this machine: uploads stay where they are, ports are the
// same on both sides, and processes start here.
package com.intellij.execution.target.local;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.target.HostPort;
import com.intellij.execution.target.ResolvedPortBinding;
import com.intellij.execution.target.TargetEnvironment;
import com.intellij.execution.target.TargetProgressIndicator;
import com.intellij.execution.target.TargetedCommandLine;
import com.intellij.openapi.progress.ProgressIndicator;
import org.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds its three maps once, in the constructor, from the request's sets, so bindings added to
 * the request afterwards are not seen. Each upload root gets a volume on the same local folder,
 * each target port maps to its own number, and each local port maps to localhost with the same
 * number on both sides.
 */
public class LocalTargetEnvironment extends TargetEnvironment {
  private static final String LOCALHOST = "localhost";

  private final Map<UploadRoot, UploadableVolume> myUploadVolumes = new LinkedHashMap<>();
  private final Map<TargetPortBinding, Integer> myTargetPortBindings = new LinkedHashMap<>();
  private final Map<LocalPortBinding, ResolvedPortBinding> myLocalPortBindings = new LinkedHashMap<>();

  public LocalTargetEnvironment(@NotNull LocalTargetEnvironmentRequest request) {
    super(request);
    for (UploadRoot root : request.getUploadVolumes()) {
      myUploadVolumes.put(root, new LocalVolume(root.getLocalRootPath()));
    }
    for (TargetPortBinding binding : request.getTargetPortBindings()) {
      myTargetPortBindings.put(binding, binding.getTarget());
    }
    for (LocalPortBinding binding : request.getLocalPortBindings()) {
      HostPort local = new HostPort(LOCALHOST, binding.getLocal());
      myLocalPortBindings.put(binding, new ResolvedPortBinding(local, local));
    }
  }

  @Override
  public @NotNull Map<UploadRoot, UploadableVolume> getUploadVolumes() {
    return myUploadVolumes;
  }

  @Override
  public @NotNull Map<TargetPortBinding, Integer> getTargetPortBindings() {
    return myTargetPortBindings;
  }

  @Override
  public @NotNull Map<LocalPortBinding, ResolvedPortBinding> getLocalPortBindings() {
    return myLocalPortBindings;
  }

  /** The command line as it would run here. */
  public @NotNull GeneralCommandLine createGeneralCommandLine(@NotNull TargetedCommandLine commandLine) throws ExecutionException {
    GeneralCommandLine result = new GeneralCommandLine(commandLine.collectCommandsSynchronously());
    result.setCharset(commandLine.getCharset());
    String workingDirectory = commandLine.getWorkingDirectory();
    if (workingDirectory != null) result.setWorkDirectory(workingDirectory);
    result.getEnvironment().putAll(commandLine.getEnvironmentVariables());
    return result;
  }

  /** Starts the process here; no pseudo-terminal is made, so the process is always a plain one. */
  @Override
  public @NotNull Process createProcess(@NotNull TargetedCommandLine commandLine, @NotNull ProgressIndicator indicator)
    throws ExecutionException {
    return createGeneralCommandLine(commandLine).createProcess();
  }

  private static final class LocalVolume implements UploadableVolume {
    private final Path myRoot;

    private LocalVolume(@NotNull Path root) {
      myRoot = root;
    }

    @Override
    public @NotNull Path getLocalRoot() {
      return myRoot;
    }

    @Override
    public @NotNull String getTargetRoot() {
      return myRoot.toString();
    }

    @Override
    public @NotNull String resolveTargetPath(@NotNull String relativePath) {
      return ".".equals(relativePath) ? myRoot.toString() : myRoot.resolve(relativePath).normalize().toString();
    }

    @Override
    public void upload(@NotNull String relativePath, @NotNull TargetProgressIndicator targetProgressIndicator) {
    }
  }
}
