// Stand-in for the host: a navigation target standing for a DOM element, named by one of its values.
package com.intellij.util.xml;

import com.intellij.pom.PomTarget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DomTarget implements PomTarget {
  private final DomElement myElement;
  private final GenericDomValue myNameDomElement;

  private DomTarget(@NotNull DomElement element, @NotNull GenericDomValue nameDomElement) {
    myElement = element;
    myNameDomElement = nameDomElement;
  }

  public static @Nullable DomTarget getTarget(@NotNull DomElement element, @NotNull GenericDomValue nameElement) {
    return new DomTarget(element, nameElement);
  }

  public @NotNull DomElement getDomElement() {
    return myElement;
  }
}
