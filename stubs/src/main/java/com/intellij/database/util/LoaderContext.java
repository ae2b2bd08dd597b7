// Stand-in for the host: what a database refresh covers.
package com.intellij.database.util;

import com.intellij.database.psi.DbElement;
import org.jetbrains.annotations.NotNull;

public class LoaderContext {
  public void include(@NotNull DbElement element) {
  }
}
