// Stand-in for the host: the settings of a Docker server connection.
package com.intellij.docker;

import com.intellij.remoteServer.configuration.ServerConfiguration;

public class DockerCloudConfiguration extends ServerConfiguration implements com.intellij.docker.agent.DockerAgentConfig {
  private String myApiUrl;
  private String myCertificatesPath;
  private String myMachine;
  private java.util.List<com.intellij.docker.agent.settings.DockerPathMappingImpl> myPathMappings = new java.util.ArrayList<>();

  public static DockerCloudConfiguration createDefault() {
    return new DockerCloudConfiguration();
  }

  public String getApiUrl() {
    return myApiUrl;
  }

  public void setApiUrl(String apiUrl) {
    myApiUrl = apiUrl;
  }

  public String getCertificatesPath() {
    return myCertificatesPath;
  }

  public void setCertificatesPath(String certificatesPath) {
    myCertificatesPath = certificatesPath;
  }

  public String getMachine() {
    return myMachine;
  }

  public void setMachine(String machine) {
    myMachine = machine;
  }

  public java.util.List<com.intellij.docker.agent.settings.DockerPathMappingImpl> getPathMappings() {
    return myPathMappings;
  }

  public void setPathMappings(java.util.List<com.intellij.docker.agent.settings.DockerPathMappingImpl> pathMappings) {
    myPathMappings = pathMappings;
  }
}
