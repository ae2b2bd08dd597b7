// Stand-in for the host: an output filter of an external tool, a regular expression with macros and a name.
package com.intellij.tools;

import java.util.Objects;

public class FilterInfo {
  private String myRegExp;
  private String myName;
  private String myDescription;

  public FilterInfo() {
  }

  public FilterInfo(String regExp, String name, String description) {
    myRegExp = regExp;
    myName = name;
    myDescription = description;
  }

  public String getRegExp() {
    return myRegExp;
  }

  public String getName() {
    return myName;
  }

  public String getDescription() {
    return myDescription;
  }

  public FilterInfo createCopy() {
    return new FilterInfo(myRegExp, myName, myDescription);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof FilterInfo info && Objects.equals(myRegExp, info.myRegExp) && Objects.equals(myName, info.myName) &&
           Objects.equals(myDescription, info.myDescription);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myRegExp, myName, myDescription);
  }
}
