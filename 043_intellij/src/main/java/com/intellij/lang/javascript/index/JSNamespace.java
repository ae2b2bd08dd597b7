package com.intellij.lang.javascript.index;

/**
 * A namespace of the file index: a node of the tree of dotted names a file declares, "a.b" being
 * the child b of the child a of the file's top-level namespace (which has no parent).
 */
public interface JSNamespace {
  /** The enclosing namespace, null for the top-level one. */
  JSNamespace getParent();

  /** The last component of the qualified name. */
  String getName();

  /** The dotted name from the top level down to this namespace, "" for the top level. */
  String getQualifiedName();

  /** The file's top-level namespace this one lies in. */
  default JSNamespace getRootNs() {
    JSNamespace namespace = this;
    while (namespace.getParent() != null) namespace = namespace.getParent();
    return namespace;
  }

  /** The child namespace of the given name. */
  JSNamespace getChildNamespace(String name);

  /**
   * Passes the symbols declared in this namespace to the processor.
   *
   * @return false when the processor stopped the walk
   */
  boolean processDeclarations(JavaScriptSymbolProcessor processor);
}
