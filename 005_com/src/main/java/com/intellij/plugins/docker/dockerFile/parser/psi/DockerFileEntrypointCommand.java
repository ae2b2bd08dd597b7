package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The ENTRYPOINT instruction of a Dockerfile.
 */
public interface DockerFileEntrypointCommand extends DockerPsiCommand {}
