// Stand-in for the host: the "add element" action of a diagram.
package com.intellij.diagram.actions;

public abstract class DiagramAddElementAction {
}
