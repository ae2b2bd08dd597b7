// Stand-in for the host: the titles of a usage view.
package com.intellij.usages;

public class UsageViewPresentation {
  private String myTabText;

  public String getTabText() {
    return myTabText;
  }

  public void setTabText(String tabText) {
    myTabText = tabText;
  }
}
