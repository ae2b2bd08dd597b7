// Stand-in for the host: what a diagram does when the user edits a node.
package com.intellij.diagram.extras;

import com.intellij.diagram.DiagramNode;
import com.intellij.diagram.DiagramPresentationModel;

public interface EditNodeHandler<T> {
  void doEdit(DiagramNode<T> node, DiagramPresentationModel presentationModel);
}
