package com.intellij.plugins.docker.dockerFile.parser.psi;

import com.intellij.docker.dockerFile.parser.psi.DockerPsiCommand;


/**
 * The LABEL instruction of a Dockerfile.
 */
public interface DockerFileLabelCommand extends DockerPsiCommand {}
