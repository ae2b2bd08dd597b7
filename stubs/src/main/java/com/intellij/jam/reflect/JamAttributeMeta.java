// Stand-in for the host: describes one attribute of an annotation.
package com.intellij.jam.reflect;

import com.intellij.jam.JamConverter;
import org.jetbrains.annotations.NotNull;

public abstract class JamAttributeMeta<JamType> {
  private final String myAttributeName;

  protected JamAttributeMeta(@NotNull String attributeName) {
    myAttributeName = attributeName;
  }

  public @NotNull String getAttributeLink() {
    return myAttributeName;
  }

  public static JamStringAttributeMeta.Single<String> singleString(@NotNull String attrName) {
    return new JamStringAttributeMeta.Single<>(attrName, JamConverter.DUMMY_CONVERTER);
  }

  public static <T> JamStringAttributeMeta.Single<T> singleString(@NotNull String attrName, @NotNull JamConverter<T> converter) {
    return new JamStringAttributeMeta.Single<>(attrName, converter);
  }

  public static JamClassAttributeMeta.Single singleClass(@NotNull String attrName) {
    return new JamClassAttributeMeta.Single(attrName);
  }
}
