package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The USER instruction of a Dockerfile.
 */
public interface DockerFileUserCommand extends DockerPsiCommand {}
