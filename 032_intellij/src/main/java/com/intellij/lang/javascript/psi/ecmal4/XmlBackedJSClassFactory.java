package com.intellij.lang.javascript.psi.ecmal4;

import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import org.jetbrains.annotations.Nullable;

/** Finds the class that an XML file or tag declares. No class of this tree is declared by XML, so there is none to find. */
public class XmlBackedJSClassFactory {
  private static final XmlBackedJSClassFactory INSTANCE = new XmlBackedJSClassFactory();

  public static XmlBackedJSClassFactory getInstance() {
    return INSTANCE;
  }

  public @Nullable XmlBackedJSClass getXmlBackedClass(XmlTag tag) {
    return null;
  }

  public static @Nullable XmlBackedJSClass getXmlBackedClass(XmlFile file) {
    return null;
  }
}
