package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The MAINTAINER instruction of a Dockerfile.
 */
public interface DockerFileMaintainerCommand extends DockerPsiCommand {}
