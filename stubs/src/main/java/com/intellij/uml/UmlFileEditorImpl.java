// Stand-in for the host: the editor of a diagram file.
package com.intellij.uml;

import com.intellij.diagram.DiagramBuilder;

public class UmlFileEditorImpl {
  public static Object getData(String dataId, DiagramBuilder builder) {
    return null;
  }
}
