// Stand-in for the host: makes the file name matcher of a pattern ("name", "*.ext").
package org.jetbrains.jps.model.fileTypes;

import com.intellij.openapi.fileTypes.ExactFileNameMatcher;
import com.intellij.openapi.fileTypes.ExtensionFileNameMatcher;
import com.intellij.openapi.fileTypes.FileNameMatcher;
import org.jetbrains.annotations.NotNull;

public class FileNameMatcherFactory {
  private static final FileNameMatcherFactory INSTANCE = new FileNameMatcherFactory();

  public static FileNameMatcherFactory getInstance() {
    return INSTANCE;
  }

  public @NotNull FileNameMatcher createMatcher(@NotNull String pattern) {
    return pattern.startsWith("*.") ? new ExtensionFileNameMatcher(pattern.substring(2)) : new ExactFileNameMatcher(pattern);
  }
}
