// Stand-in for the host: the group a kind of inlay hints is listed under on the settings page.
package com.intellij.codeInsight.hints;

public enum InlayGroup {
  VALUES_GROUP,
  TYPES_GROUP
}
