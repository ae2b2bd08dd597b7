// Stand-in for the host: the properties of a remote SDK (interpreter and helpers paths, flags); not persisted here.
package com.intellij.remote;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class RemoteSdkPropertiesHolder {
  private final String myHelpersDefaultDirName;
  private String myInterpreterPath;
  private String mySdkId;
  private String myHelpersPath;
  private boolean myRunAsRootViaSudo;
  private boolean myHelpersVersionChecked;
  private boolean myValid = true;

  public RemoteSdkPropertiesHolder(@NotNull String helpersDefaultDirName) {
    myHelpersDefaultDirName = helpersDefaultDirName;
  }

  public String getInterpreterPath() {
    return myInterpreterPath;
  }

  public void setInterpreterPath(String interpreterPath) {
    myInterpreterPath = interpreterPath;
  }

  public void setSdkId(String sdkId) {
    mySdkId = sdkId;
  }

  public String getHelpersPath() {
    return myHelpersPath;
  }

  public void setHelpersPath(String helpersPath) {
    myHelpersPath = helpersPath;
  }

  public String getDefaultHelpersName() {
    return myHelpersDefaultDirName;
  }

  public boolean isRunAsRootViaSudo() {
    return myRunAsRootViaSudo;
  }

  public void setRunAsRootViaSudo(boolean runAsRootViaSudo) {
    myRunAsRootViaSudo = runAsRootViaSudo;
  }

  public boolean isHelpersVersionChecked() {
    return myHelpersVersionChecked;
  }

  public void setHelpersVersionChecked(boolean helpersVersionChecked) {
    myHelpersVersionChecked = helpersVersionChecked;
  }

  public boolean isValid() {
    return myValid;
  }

  public void setValid(boolean valid) {
    myValid = valid;
  }

  /**
   * copyTo, save and load do nothing in this stub; the platform's holder copies these properties
   * to the credentials holder and writes and reads them as attributes of the XML element.
   */
  public void copyTo(@NotNull RemoteSdkCredentialsHolder to) {
  }

  public void save(@NotNull Element root) {
  }

  public void load(@NotNull Element element) {
  }
}
