// Stand-in for the host: icons of the Java EE support (blank here).
package com.intellij.util;

import javax.swing.Icon;
import com.intellij.openapi.util.IconLoader;

public final class JavaeeIcons {
  public static final Icon EJB_MODULE_SMALL = IconLoader.getIcon("/javaee/ejbModule.svg");
}
