/*
 * Exposes the instruction nested in an ONBUILD instruction through seventeen nullable getters, one
 * for each instruction type listed. Callers find which instruction is present by checking the
 * getters in turn.
 */
package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;

import org.jetbrains.annotations.Nullable;

/**
 * The ONBUILD instruction of a Dockerfile.
 */
public interface DockerFileOnbuildCommand extends DockerPsiCommand {
  /**
   * Each getter may return null; a caller probes them one after another to learn which instruction
   * the ONBUILD wraps.
   */
  @Nullable
  DockerFileAddOrCopyCommand getAddOrCopyCommand();

  @Nullable
  DockerFileArgCommand getArgCommand();

  @Nullable
  DockerFileCmdCommand getCmdCommand();

  @Nullable
  DockerFileEntrypointCommand getEntrypointCommand();

  @Nullable
  DockerFileEnvCommand getEnvCommand();

  @Nullable
  DockerFileExposeCommand getExposeCommand();

  @Nullable
  DockerFileFromCommand getFromCommand();

  @Nullable
  DockerFileHealthCheckCommand getHealthCheckCommand();

  @Nullable
  DockerFileLabelCommand getLabelCommand();

  @Nullable
  DockerFileMaintainerCommand getMaintainerCommand();

  /**
   * An ONBUILD nested in an ONBUILD can be represented, so code that recurses through this getter
   * must expect it.
   */
  @Nullable
  DockerFileOnbuildCommand getOnbuildCommand();

  @Nullable
  DockerFileRunCommand getRunCommand();

  @Nullable
  DockerFileShellCommand getShellCommand();

  @Nullable
  DockerFileStopSignalCommand getStopSignalCommand();

  @Nullable
  DockerFileUserCommand getUserCommand();

  @Nullable
  DockerFileVolumeCommand getVolumeCommand();

  @Nullable
  DockerFileWorkdirCommand getWorkdirCommand();
}
