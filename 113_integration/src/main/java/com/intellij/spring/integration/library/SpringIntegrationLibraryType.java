/*
 * Describes the downloadable Spring Integration library with its display name, ids and icon.
 */
package com.intellij.spring.integration.library;

import com.intellij.framework.library.DownloadableLibraryType;

import icons.SpringIntegrationIcons;

/**
 * The Spring Integration library, detected by its channel classes.
 */
public class SpringIntegrationLibraryType extends DownloadableLibraryType {
  public SpringIntegrationLibraryType() {
    super("Spring Integration", "spring-integration", "spring-integration", SpringIntegrationIcons.SpringIntegration);
  }

  @Override
  public String[] getDetectionClassNames() {
    // A classpath that holds this one class marks the library as present.
    return new String[]{"org.springframework.integration.channel.DirectChannel"};
  }
}
