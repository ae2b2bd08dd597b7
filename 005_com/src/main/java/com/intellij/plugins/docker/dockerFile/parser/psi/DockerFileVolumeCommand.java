package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The VOLUME instruction of a Dockerfile.
 */
public interface DockerFileVolumeCommand extends DockerPsiCommand {}
