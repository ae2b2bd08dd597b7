// Stand-in for the host: the state a deployment shows in the servers view.
package com.intellij.remoteServer.runtime.deployment;

import javax.swing.Icon;

public class DeploymentStatus {
  private final Icon myIcon;
  private final String myPresentableText;
  private final boolean myTransition;

  public DeploymentStatus(Icon icon, String presentableText, boolean transition) {
    myIcon = icon;
    myPresentableText = presentableText;
    myTransition = transition;
  }

  public Icon getIcon() {
    return myIcon;
  }

  public String getPresentableText() {
    return myPresentableText;
  }
}
