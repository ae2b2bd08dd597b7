package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The ENV instruction of a Dockerfile.
 */
public interface DockerFileEnvCommand extends DockerPsiCommand {}
