// Stand-in for the host: an image repository and tag chosen in the pull/push dialogs.
package com.intellij.docker.registry;

public class DockerRepositoryModel {
}
