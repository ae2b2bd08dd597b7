// Stand-in for the host: the DOM service.
package com.intellij.util.xml;

public abstract class DomService {
  public enum StructureViewMode {SHOW, SHOW_CHILDREN, SKIP}
}
