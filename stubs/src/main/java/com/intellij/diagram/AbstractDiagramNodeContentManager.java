// Stand-in for the host: the usual base of a node content manager.
package com.intellij.diagram;

public abstract class AbstractDiagramNodeContentManager implements DiagramNodeContentManager {
}
