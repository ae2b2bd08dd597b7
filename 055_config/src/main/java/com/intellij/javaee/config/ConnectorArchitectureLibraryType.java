/*
 * Defines a downloadable library type for the connector architecture API. It is configured like
 * its sibling types: three name strings, the shared module icon, a bundled versions XML and one
 * detection class.
 */
package com.intellij.javaee.config;

import com.intellij.framework.library.DownloadableLibraryType;
import com.intellij.util.JavaeeIcons;

import java.net.URL;

public class ConnectorArchitectureLibraryType extends DownloadableLibraryType {
  public ConnectorArchitectureLibraryType() {
    // The one-element URL array points at the connector versions descriptor resource.
    super("ConnectorArchitecture", "ConnectorArchitecture", "connectorArchitecture", JavaeeIcons.EJB_MODULE_SMALL,
          new URL[]{ConnectorArchitectureLibraryType.class.getResource("/resources/versions/connector_architecture.xml")});
  }

  @Override
  public String[] getDetectionClassNames() {
    // This connection-factory annotation type serves as the marker for detection.
    return new String[]{"javax.resource.ConnectionFactoryDefinition"};
  }
}
