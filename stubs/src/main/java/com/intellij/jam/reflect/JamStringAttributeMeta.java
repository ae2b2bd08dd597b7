// Stand-in for the host: describes a string attribute of an annotation and its converter.
package com.intellij.jam.reflect;

import com.intellij.jam.JamConverter;
import com.intellij.jam.JamStringAttributeElement;
import org.jetbrains.annotations.NotNull;

public abstract class JamStringAttributeMeta<T, JamType> extends JamAttributeMeta<JamType> {
  private final JamConverter<T> myConverter;

  protected JamStringAttributeMeta(@NotNull String attrName, @NotNull JamConverter<T> converter) {
    super(attrName);
    myConverter = converter;
  }

  public @NotNull JamConverter<T> getConverter() {
    return myConverter;
  }

  public static class Single<T> extends JamStringAttributeMeta<T, JamStringAttributeElement<T>> {
    public Single(@NotNull String attrName, @NotNull JamConverter<T> converter) {
      super(attrName, converter);
    }
  }
}
