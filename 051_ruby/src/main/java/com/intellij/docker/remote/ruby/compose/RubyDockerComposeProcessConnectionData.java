/*
 * Copies the Docker account, compose file paths, compose service name and compose environment out
 * of a compose credentials holder when constructed, and hands them out through plain getters.
 */
package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;

/**
 * The Docker server, compose files, service and compose environment a docker-compose Ruby SDK runs
 * its processes with.
 */
public class RubyDockerComposeProcessConnectionData {
  private final DockerCloudConfiguration myAccount;
  private final List<String> myComposeFilePaths;
  private final String myComposeServiceName;
  private final Map<String, String> myEnvs;

  /**
   * The list and map references are stored exactly as the holder returns them, with no copy made
   * here, so this object and the holder share the same collections.
   */
  public RubyDockerComposeProcessConnectionData(@NotNull RubyRemoteSdkAdditionalData data,
                                                @NotNull DockerComposeCredentialsHolder credentials) {
    myAccount = credentials.getAccount();
    myComposeFilePaths = credentials.getComposeFilePaths();
    myComposeServiceName = credentials.getComposeServiceName();
    myEnvs = credentials.getEnvs();
  }

  /**
   * Each getter returns the stored reference directly, so a caller sees the same collection
   * instances the holder gave.
   */
  public DockerCloudConfiguration getAccount() {
    return myAccount;
  }

  public List<String> getComposeFilePaths() {
    return myComposeFilePaths;
  }

  public String getComposeServiceName() {
    return myComposeServiceName;
  }

  public Map<String, String> getEnvs() {
    return myEnvs;
  }
}
