package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The RUN instruction of a Dockerfile.
 */
public interface DockerFileRunCommand extends DockerPsiCommand {}
