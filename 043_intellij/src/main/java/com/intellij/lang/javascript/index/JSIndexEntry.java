package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.util.indexing.FileContent;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the file index keeps for one file: its namespaces, the imports by the qualified name of the
 * import, and the namespaces exported under another name.
 */
public class JSIndexEntry {
  private final Ns myTopLevelNs = new Ns(null, "");
  private final Map<String, String> myImportReferences = new LinkedHashMap<>();
  /** Qualified name of an outer namespace to the qualified name of the inner one it exports. */
  private final Map<String, String> myExportedNamespaces = new LinkedHashMap<>();
  /** The paths the file's reference comments name, as its JSFile gives them. */
  private final Set<String> myReferencedPaths = new LinkedHashSet<>();

  public JSIndexEntry(FileContent fileContent) {
    if (fileContent != null && fileContent.getPsiFile() instanceof JSFile file) myReferencedPaths.addAll(file.getReferencedPaths());
  }

  /** Reads an entry in the form write makes. */
  public JSIndexEntry(DataInput in) throws IOException {
    readMap(in, myImportReferences);
    readMap(in, myExportedNamespaces);
    for (int i = in.readInt(); i > 0; i--) myReferencedPaths.add(in.readUTF());
  }

  public void write(DataOutput out) throws IOException {
    writeMap(out, myImportReferences);
    writeMap(out, myExportedNamespaces);
    out.writeInt(myReferencedPaths.size());
    for (String path : myReferencedPaths) out.writeUTF(path);
  }

  public JSNamespace getTopLevelNs() {
    return myTopLevelNs;
  }

  /** The namespace the given one exports, null when it exports none. */
  public JSNamespace getExportedNamespaceInnerAlias(JSNamespace namespace) {
    String inner = myExportedNamespaces.get(namespace.getQualifiedName());
    return inner == null ? null : JSSymbolVisitor.getNestedNsWithName(inner, myTopLevelNs);
  }

  /** Records that the outer namespace exports the inner one. */
  public void addExportedNamespace(JSNamespace outerNamespace, JSNamespace innerNamespace) {
    myExportedNamespaces.put(outerNamespace.getQualifiedName(), innerNamespace.getQualifiedName());
  }

  public Map<String, String> getImportReferences() {
    return myImportReferences;
  }

  public Set<String> getReferencedPaths() {
    return myReferencedPaths;
  }

  private static void writeMap(DataOutput out, Map<String, String> map) throws IOException {
    out.writeInt(map.size());
    for (Map.Entry<String, String> entry : map.entrySet()) {
      out.writeUTF(entry.getKey());
      out.writeUTF(entry.getValue());
    }
  }

  private static void readMap(DataInput in, Map<String, String> map) throws IOException {
    for (int i = in.readInt(); i > 0; i--) {
      map.put(in.readUTF(), in.readUTF());
    }
  }

  /** A namespace of this entry; children are made on first use. */
  private static final class Ns implements JSNamespace {
    private final Ns myParent;
    private final String myName;
    private final Map<String, Ns> myChildren = new HashMap<>();

    Ns(Ns parent, String name) {
      myParent = parent;
      myName = name;
    }

    @Override
    public JSNamespace getParent() {
      return myParent;
    }

    @Override
    public String getName() {
      return myName;
    }

    @Override
    public String getQualifiedName() {
      if (myParent == null) return "";
      String parentName = myParent.getQualifiedName();
      return parentName.isEmpty() ? myName : parentName + "." + myName;
    }

    @Override
    public JSNamespace getChildNamespace(String name) {
      return myChildren.computeIfAbsent(name, n -> new Ns(this, n));
    }

    @Override
    public boolean processDeclarations(JavaScriptSymbolProcessor processor) {
      // The entry records no declarations of its own, so there is nothing to pass on.
      return true;
    }
  }
}
