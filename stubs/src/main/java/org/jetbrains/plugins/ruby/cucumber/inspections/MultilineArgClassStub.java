// Stand-in for the host: the Cucumber-for-Ruby snippet engine's description of a step's table or doc string.
package org.jetbrains.plugins.ruby.cucumber.inspections;

import org.jetbrains.annotations.NotNull;

public class MultilineArgClassStub {
  public enum Type { TEXT, TABLE }

  final Type myType;
  final String myText;

  public MultilineArgClassStub(@NotNull Type type, String text) {
    myType = type;
    myText = text;
  }

  @Override
  public String toString() {
    return myType + ": " + myText;
  }
}
