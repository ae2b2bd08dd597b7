// Stand-in for the host: asks for the name and folder of the new tag file (headless: cancelled).
package com.intellij.refactoring.lang.jsp.extractTag;

import com.intellij.psi.jsp.BaseJspFile;

public class ExtractJspTagDialog {
  private final String myTagName;
  private final String myLocation;

  public ExtractJspTagDialog(BaseJspFile file, String tagName, String location) {
    myTagName = tagName;
    myLocation = location;
  }

  public boolean showAndGet() {
    return false;
  }

  public String getTagName() {
    return myTagName;
  }

  public String getLocationPath() {
    return myLocation;
  }
}
