// Stand-in for the host: a dotted version number such as 3.1.2.
package com.intellij.javaee.oss.util;

public class Version {
  private final int[] myParts = new int[3];

  public Version(String version) {
    String[] parts = version.split("\\.");
    for (int i = 0; i < myParts.length && i < parts.length; i++) {
      String digits = parts[i].replaceAll("\\D.*", "");
      myParts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
  }

  public int getMajor() {
    return myParts[0];
  }

  public int compare(int major, int minor, int micro) {
    int[] other = {major, minor, micro};
    for (int i = 0; i < myParts.length; i++) {
      if (myParts[i] != other[i]) return Integer.compare(myParts[i], other[i]);
    }
    return 0;
  }
}
