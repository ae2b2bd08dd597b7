package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The CMD instruction of a Dockerfile.
 */
public interface DockerFileCmdCommand extends DockerPsiCommand {}
