// Stand-in for the host: a Java language level.
package com.intellij.pom.java;

public enum LanguageLevel {
  JDK_1_8, JDK_11, JDK_17
}
