// Stand-in for the host: finds the parts of XML elements by their role.
package com.intellij.psi.xml;

import com.intellij.lang.ASTNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlChildRole {
  public static final RoleFinder ATTRIBUTE_NAME_FINDER = new RoleFinder();
  public static final RoleFinder START_TAG_END_FINDER = new RoleFinder();

  /** Finds one kind of child node (none here). */
  public static class RoleFinder {
    public @Nullable ASTNode findChild(@Nullable ASTNode parent) {
      return null;
    }
  }
}
