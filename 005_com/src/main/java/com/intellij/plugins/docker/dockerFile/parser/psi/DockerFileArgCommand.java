package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The ARG instruction of a Dockerfile.
 */
public interface DockerFileArgCommand extends DockerPsiCommand {}
