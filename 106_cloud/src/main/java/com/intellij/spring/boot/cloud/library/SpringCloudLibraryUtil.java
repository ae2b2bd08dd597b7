/*
 * Reports whether a module can see Spring Cloud Commons, using the presence of one library class
 * from it as the test.
 */
package com.intellij.spring.boot.cloud.library;

import com.intellij.openapi.module.Module;
import com.intellij.spring.model.utils.SpringCommonUtils;

import org.jetbrains.annotations.Nullable;

public class SpringCloudLibraryUtil {
  public static boolean hasSpringCloudCommons(@Nullable Module module) {
    return SpringCommonUtils.findLibraryClass(module, "org.springframework.cloud.bootstrap.BootstrapApplicationListener") != null;
  }

}
