// Stand-in for the host: Spring annotation model helpers.
package com.intellij.spring.model.jam.utils;

import com.intellij.openapi.module.Module;
import com.intellij.spring.model.CommonSpringBean;
import com.intellij.spring.model.jam.stereotype.SpringJamComponentScanArchetype;
import org.jetbrains.annotations.NotNull;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SpringJamUtils {
  private static final SpringJamUtils INSTANCE = new SpringJamUtils();

  public static @NotNull SpringJamUtils getInstance() {
    return INSTANCE;
  }

  /** The beans of the list that the scan's packages and filters take in (the stand-in host keeps them all). */
  public @NotNull Set<CommonSpringBean> filterComponentScannedStereotypes(@NotNull Module module, @NotNull SpringJamComponentScanArchetype scan,
                                                                          @NotNull List<CommonSpringBean> beans) {
    return new LinkedHashSet<>(beans);
  }
}
