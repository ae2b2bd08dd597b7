// Stand-in for the host: the kind of a difference between two texts.
package com.intellij.openapi.diff.impl.util;

public enum TextDiffTypeEnum {
  INSERT, CHANGED, DELETED
}
