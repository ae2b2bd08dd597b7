/*
 * Describes JMS as a downloadable library type, with versions from a bundled XML file and
 * detection keyed on the JMS message interface.
 */
package com.intellij.javaee.config;

import com.intellij.framework.library.DownloadableLibraryType;
import com.intellij.util.JavaeeIcons;

import java.net.URL;

public class JmsLibraryType extends DownloadableLibraryType {
  public JmsLibraryType() {
    // All three strings passed here are variants of "JMS".
    super("JMS", "JMS", "jms", JavaeeIcons.EJB_MODULE_SMALL,
          new URL[]{JmsLibraryType.class.getResource("/resources/versions/jms.xml")});
  }

  @Override
  public String[] getDetectionClassNames() {
    return new String[]{"javax.jms.Message"};
  }
}
