// Stand-in for the host: a user-defined type shown in the database tool's PSI.
package com.intellij.database.psi;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.DasUserDefinedType;
import com.intellij.database.model.PsiObject;
import org.jetbrains.annotations.Nullable;

public interface DbCustomType extends DbElement, DasUserDefinedType, PsiObject {
  @Nullable DasObject getSuperType();
}
