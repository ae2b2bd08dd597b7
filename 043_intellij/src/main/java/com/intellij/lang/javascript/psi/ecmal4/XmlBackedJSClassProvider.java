package com.intellij.lang.javascript.psi.ecmal4;

/**
 * The base of the providers that tell which XML files back a JavaScript class.
 */
public abstract class XmlBackedJSClassProvider {
}
