// Stand-in for the host: describes an annotation attribute whose value is a class.
package com.intellij.jam.reflect;

import com.intellij.jam.JamClassAttributeElement;
import org.jetbrains.annotations.NotNull;

public abstract class JamClassAttributeMeta<JamType> extends JamAttributeMeta<JamType> {
  protected JamClassAttributeMeta(@NotNull String attributeName) {
    super(attributeName);
  }

  public static class Single extends JamClassAttributeMeta<JamClassAttributeElement> {
    public Single(@NotNull String attributeName) {
      super(attributeName);
    }
  }
}
