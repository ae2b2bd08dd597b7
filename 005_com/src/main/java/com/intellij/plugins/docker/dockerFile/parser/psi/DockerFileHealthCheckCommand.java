package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The HEALTHCHECK instruction of a Dockerfile.
 */
public interface DockerFileHealthCheckCommand extends DockerPsiCommand {}
