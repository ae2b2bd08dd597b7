package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;

/**
 * Tells which XML files back a JavaScript class and which of their tags hold its script.
 */
public abstract class XmlBackedJSClassProvider {
  /** Whether the file backs a JavaScript class. */
  public abstract boolean hasJSClass(XmlFile file);

  /** Whether the tag holds script of the class. */
  public abstract boolean isScriptTag(XmlTag tag);

  /** Whether every tag of the file is looked at, not only the root's direct children. */
  public abstract boolean processAllTags();
}
