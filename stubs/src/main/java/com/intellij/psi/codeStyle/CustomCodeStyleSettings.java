// Stand-in for the host: a language's own part of the code-style settings, stored under a tag of its own.
package com.intellij.psi.codeStyle;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public abstract class CustomCodeStyleSettings implements Cloneable {
  private final String myTagName;
  private final CodeStyleSettings myContainer;

  protected CustomCodeStyleSettings(@NotNull String tagName, CodeStyleSettings container) {
    myTagName = tagName;
    myContainer = container;
  }

  public @NotNull String getTagName() {
    return myTagName;
  }

  public CodeStyleSettings getContainer() {
    return myContainer;
  }

  /**
   * Reads and writes nothing here, unlike the IDE, which stores the public fields under the tag
   * name.
   */
  public void readExternal(Element parentElement) throws InvalidDataException {
  }

  public void writeExternal(Element parentElement, @NotNull CustomCodeStyleSettings parentSettings) throws WriteExternalException {
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
