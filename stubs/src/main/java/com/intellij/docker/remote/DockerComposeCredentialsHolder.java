// Stand-in for the host: the Docker server, compose files and service of a docker-compose remote interpreter.
package com.intellij.docker.remote;

import com.intellij.docker.DockerCloudConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DockerComposeCredentialsHolder {
  private DockerCloudConfiguration myAccount;
  private List<String> myComposeFilePaths = new ArrayList<>();
  private String myComposeServiceName;
  private Map<String, String> myEnvs = new LinkedHashMap<>();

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
