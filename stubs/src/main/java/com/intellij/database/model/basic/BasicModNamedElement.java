// Stand-in for the host: a named object of a modifiable database model.
package com.intellij.database.model.basic;

public interface BasicModNamedElement extends BasicNamedElement, BasicModElement {
  void setNameScripted(boolean scripted);

  void setNameQuoted(boolean quoted);

  void setName(@org.jetbrains.annotations.NotNull String name);
}
