package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The SHELL instruction of a Dockerfile.
 */
public interface DockerFileShellCommand extends DockerPsiCommand {}
