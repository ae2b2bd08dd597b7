package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The ADD or COPY instruction of a Dockerfile.
 */
public interface DockerFileAddOrCopyCommand extends DockerPsiCommand {}
