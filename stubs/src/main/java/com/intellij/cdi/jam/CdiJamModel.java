// Stand-in for the host: the CDI plug-in's annotation model of a module (finds nothing here).
package com.intellij.cdi.jam;

import com.intellij.cdi.jam.events.CdiObserves;
import com.intellij.cdi.jam.inject.CdiInject;
import com.intellij.cdi.jam.lifecycle.CdiDispose;
import com.intellij.cdi.jam.producers.CdiProduces;
import com.intellij.cdi.jam.specialization.CdiSpecializes;
import com.intellij.openapi.module.Module;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public class CdiJamModel {
  /**
   * Each call here makes a new, empty model, whereas the CDI plug-in keeps one model per module
   * and searches its annotations.
   */
  public static @NotNull CdiJamModel getModel(@NotNull Module module) {
    return new CdiJamModel();
  }

  public @NotNull List<CdiInject> getInjects(@NotNull GlobalSearchScope scope) {
    return Collections.emptyList();
  }

  public @NotNull List<CdiProduces> getProduces(@NotNull GlobalSearchScope scope) {
    return Collections.emptyList();
  }

  public @NotNull List<CdiObserves> getObserves(@NotNull GlobalSearchScope scope) {
    return Collections.emptyList();
  }

  public @NotNull List<CdiDispose> getDisposes(@NotNull GlobalSearchScope scope) {
    return Collections.emptyList();
  }

  public @NotNull List<CdiSpecializes> getSpecializeses() {
    return Collections.emptyList();
  }
}
