// Stand-in for the host: counts PSI changes.
package com.intellij.psi.util;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ModificationTracker;
import org.jetbrains.annotations.NotNull;

public interface PsiModificationTracker {
  Key<Object> MODIFICATION_COUNT = Key.create("MODIFICATION_COUNT");
  Key<Object> OUT_OF_CODE_BLOCK_MODIFICATION_COUNT = Key.create("OUT_OF_CODE_BLOCK_MODIFICATION_COUNT");

  Key<Object> JAVA_STRUCTURE_MODIFICATION_COUNT = Key.create("JAVA_STRUCTURE_MODIFICATION_COUNT");

  /** The tracker of a project, got through the service. */
  ServiceGetter SERVICE = new ServiceGetter();

  final class ServiceGetter {
    public @NotNull PsiModificationTracker getInstance(@NotNull Project project) {
      return PsiModificationTracker.getInstance(project);
    }
  }

  /**
   * Gives a new tracker on each call, unlike IntelliJ, which returns the project's service.
   */
  static @NotNull PsiModificationTracker getInstance(@NotNull Project project) {
    return new PsiModificationTracker() {
    };
  }

  /** No PSI changes are counted here. */
  default long getModificationCount() {
    // Stays at zero, whereas IntelliJ's count grows with PSI changes.
    return 0;
  }

  default @NotNull ModificationTracker forLanguage(@NotNull Language language) {
    return ModificationTracker.NEVER_CHANGED;
  }
}
