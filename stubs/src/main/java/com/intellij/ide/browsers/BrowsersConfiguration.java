// Stand-in for the host: the configured web browsers; only the browser families are called.
package com.intellij.ide.browsers;

import javax.swing.Icon;

public class BrowsersConfiguration {
  public enum BrowserFamily {
    EXPLORER, CHROME, FIREFOX, OPERA, SAFARI;

    public String getName() {
      return name();
    }

    /** No icons in this host. */
    public Icon getIcon() {
      return null;
    }
  }
}
