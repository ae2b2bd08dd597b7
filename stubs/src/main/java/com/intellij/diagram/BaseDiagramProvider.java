// Stand-in for the host: the usual base of a diagram provider.
package com.intellij.diagram;

public abstract class BaseDiagramProvider<T> extends DiagramProvider<T> {
}
