// Stand-in for the host: a PSI class of the SQL language engine (an attribute of an object type).
package com.intellij.sql.psi.impl;

import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.Nullable;

public class SqlObjectAttributeDefinitionImpl extends SqlCompositeElementImpl {
  public SqlObjectAttributeDefinitionImpl(@Nullable IElementType elementType) {
    super(elementType);
  }
}
