// Stand-in for the host: the settings of a Cloud Foundry server.
package com.intellij.javaee.cloudfoundry.cloud;

import com.intellij.javaee.cloudfoundry.CFProvider;
import com.intellij.javaee.cloudfoundry.CFVersion;
import com.intellij.remoteServer.configuration.ServerConfiguration;

public class CFServerConfiguration extends ServerConfiguration {
  private CFVersion myVersion = CFVersion.V2;
  private String myEmail = "";
  private String myPassword = "";
  private String myApiUrl = "";
  private boolean myTrustSelfSignedCert;
  private int myPort = 80;
  private String myDomain = "";
  private String myLocationId = CFCloudLocation.GLOBAL.getId();
  private String myOrganization = "";
  private String mySpace = "";

  public CFVersion getVersion() {
    return myVersion;
  }

  public void setVersion(CFVersion version) {
    myVersion = version;
  }

  public String getEmail() {
    return myEmail;
  }

  public void setEmail(String email) {
    myEmail = email;
  }

  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String password) {
    myPassword = password;
  }

  public String getApiUrl() {
    return myApiUrl;
  }

  public void setApiUrl(String apiUrl) {
    myApiUrl = apiUrl;
  }

  public boolean isTrustSelfSignedCert() {
    return myTrustSelfSignedCert;
  }

  public void setTrustSelfSignedCert(boolean trustSelfSignedCert) {
    myTrustSelfSignedCert = trustSelfSignedCert;
  }

  public int getPort() {
    return myPort;
  }

  public void setPort(int port) {
    myPort = port;
  }

  public String getDomain() {
    return myDomain;
  }

  public void setDomain(String domain) {
    myDomain = domain;
  }

  public String getLocationId() {
    return myLocationId;
  }

  public void setLocationId(String locationId) {
    myLocationId = locationId;
  }

  public CFCloudLocation getLocation() {
    return CFCloudLocation.findById(myLocationId);
  }

  /**
   * The known provider with this API URL, or null if the URL was typed in.
   */
  public CFProvider getProvider() {
    // CFProvider declares no constants in this stub, so this loop never runs and the method
    // returns null for every API URL.
    for (CFProvider provider : CFProvider.values()) {
      if (provider.getApiUrl().equals(myApiUrl)) {
        return provider;
      }
    }
    return null;
  }

  public String getOrganization() {
    return myOrganization;
  }

  public void setOrganization(String organization) {
    myOrganization = organization;
  }

  public String getSpace() {
    return mySpace;
  }

  public void setSpace(String space) {
    mySpace = space;
  }
}
