// Stand-in for the host: marks a Docker credentials contribution whose settings can be edited.
package com.intellij.docker.remote;

public interface DockerEditableCredentialsContribution {
}
