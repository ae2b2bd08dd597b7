// Stand-in for the host: runs data imports into tables (none running here).
package com.intellij.database.dbimport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.database.psi.DbElement;

public final class DataImporter {
  public static boolean isBusy(@Nullable DbElement element) {
    return false;
  }
}
