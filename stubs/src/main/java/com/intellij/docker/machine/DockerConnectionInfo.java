// Stand-in for the host: how to reach the engine of a docker machine.
package com.intellij.docker.machine;

public class DockerConnectionInfo {
  private final String myApiUrl;
  private final String myCertificatesPath;

  public DockerConnectionInfo(String apiUrl, String certificatesPath) {
    myApiUrl = apiUrl;
    myCertificatesPath = certificatesPath;
  }

  public String getApiUrl() {
    return myApiUrl;
  }

  public String getCertificatesPath() {
    return myCertificatesPath;
  }
}
