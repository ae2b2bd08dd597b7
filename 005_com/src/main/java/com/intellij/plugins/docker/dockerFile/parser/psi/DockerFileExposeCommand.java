package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The EXPOSE instruction of a Dockerfile.
 */
public interface DockerFileExposeCommand extends DockerPsiCommand {}
