// Stand-in for the host: the Spring MVC plug-in's view resolver (prefix and suffix of view files).
package com.intellij.spring.web.mvc.views;

import org.jetbrains.annotations.NotNull;

public class ViewResolver {
  private final String myId;
  private final String myPrefix;
  private final String mySuffix;

  public ViewResolver(@NotNull String id, @NotNull String prefix, @NotNull String suffix) {
    myId = id;
    myPrefix = prefix;
    mySuffix = suffix;
  }

  public @NotNull String getID() {
    return myId;
  }

  public @NotNull String getPrefix() {
    return myPrefix;
  }

  public @NotNull String getSuffix() {
    return mySuffix;
  }
}
