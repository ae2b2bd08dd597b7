package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The STOPSIGNAL instruction of a Dockerfile.
 */
public interface DockerFileStopSignalCommand extends DockerPsiCommand {}
