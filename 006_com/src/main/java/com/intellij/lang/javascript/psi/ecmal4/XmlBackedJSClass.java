package com.intellij.lang.javascript.psi.ecmal4;

/** A class whose declaration is an XML (markup) file rather than script code. */
public interface XmlBackedJSClass extends JSClass {
}
