package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The WORKDIR instruction of a Dockerfile.
 */
public interface DockerFileWorkdirCommand extends DockerPsiCommand {}
