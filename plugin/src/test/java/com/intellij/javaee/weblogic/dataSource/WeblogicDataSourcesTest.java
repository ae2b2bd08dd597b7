/*
 * Tests the WebLogic data source support. It covers importing data sources from a server through
 * the agent extension, the cases where nothing is imported, the registered detector's null check,
 * and the default deployment method. The server helper wraps a WeblogicModel stub in a
 * JavaeeServerInstance; the stub reports whether import is supported and hands out the agent
 * extension. The descriptor helper returns fixed connection details under a given name, which the
 * import test compares field by field.
 */
package com.intellij.javaee.weblogic.dataSource;

import com.intellij.database.autoconfig.DataSourceDetector;
import com.intellij.database.dataSource.DataSourceProvider;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.javaee.deployment.DeploymentSettings;
import com.intellij.javaee.oss.server.JavaeeServerExtension;
import com.intellij.javaee.oss.server.JavaeeServerInstance;
import com.intellij.javaee.run.configuration.CommonModel;
import com.intellij.javaee.run.configuration.ServerModel;
import com.intellij.javaee.weblogic.agent.WebLogicAgentExtension;
import com.intellij.javaee.weblogic.agent.dataSource.WeblogicDataSourceDescriptor;
import com.intellij.javaee.weblogic.runDebug.configuration.WeblogicModel;
import com.intellij.javaee.weblogic.runDebug.deployment.WLDeploymentModel;
import com.intellij.javaee.weblogic.runDebug.deployment.WeblogicDeploymentProvider;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class WeblogicDataSourcesTest {
  private static JavaeeServerInstance server(boolean importSupported, WebLogicAgentExtension agent) {
    // The two overrides decide which import path the provider takes: whether import is supported,
    // and whether an extension is returned.
    WeblogicModel model = new WeblogicModel() {
      @Override public boolean isDatasourcesImportSupported() { return importSupported; }
      // A null agent makes the model return no extension at all, rather than an extension that
      // wraps null.
      @Override public JavaeeServerExtension getExtensionForDataSourceImport() { return agent == null ? null : () -> agent; }
    };
    CommonModel common = new CommonModel() {
      @Override public Project getProject() { return null; }
      @Override public ServerModel getServerModel() { return model; }
      @Override public DeploymentSettings getDeploymentSettings() { return null; }
    };
    return () -> common;
  }

  private static WeblogicDataSourceDescriptor descriptor(String name) {
    return new WeblogicDataSourceDescriptor() {
      @Override public String getName() { return name; }
      @Override public String getDriverClassname() { return "oracle.jdbc.OracleDriver"; }
      @Override public String getUrl() { return "jdbc:oracle:thin:@localhost:1521:XE"; }
      @Override public String getUsername() { return "scott"; }
      @Override public String getPassword() { return "tiger"; }
    };
  }

  @Test
  void serverDataSourcesAreImportedAndUndescribedNamesSkipped() {
    DataSourceProvider provider =
      ExtensionPointName.<DataSourceProvider>create("com.intellij.database.dataSourceProvider").findExtensionOrFail(WeblogicDataSourceProviderImpl.class);
    WebLogicAgentExtension agent = new WebLogicAgentExtension() {
      @Override public String[] getConfiguredDataSourceNames() { return new String[]{"orders", "gone"}; }
      // The agent lists two names but describes only "orders"; for "gone" it returns null.
      @Override public WeblogicDataSourceDescriptor getDatasourceDescriptor(String name) { return name.equals("gone") ? null : descriptor(name); }
    };
    List<LocalDataSource> sources = provider.loadDataSourcesFromServer(server(true, agent));
    // Only one source is loaded, so a name without a descriptor is skipped rather than turned into
    // an empty source or an error.
    assertEquals(1, sources.size());
    LocalDataSource source = sources.get(0);
    // Each descriptor field is copied onto the matching LocalDataSource property, and all five are
    // checked in a single list comparison.
    assertEquals(List.of("orders", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@localhost:1521:XE", "scott", "tiger"),
                 List.of(source.getName(), source.getDriverClass(), source.getUrl(), source.getUsername(), source.getPassword()));
  }

  @Test
  void nothingIsImportedWithoutServerSupportOrExtension() {
    WeblogicDataSourceProviderImpl provider = new WeblogicDataSourceProviderImpl();
    // A null server, a model without import support, and a supported model without an extension
    // each give an empty list, not null.
    assertEquals(List.of(), provider.loadDataSourcesFromServer(null));
    assertEquals(List.of(), provider.loadDataSourcesFromServer(server(false, null)));
    assertEquals(List.of(), provider.loadDataSourcesFromServer(server(true, null)));
    // Each call creates a new instance, even for the same name, while a null name throws
    // IllegalArgumentException.
    assertNotSame(provider.createNewDataInstance(null, "a"), provider.createNewDataInstance(null, "a"));
    assertThrows(IllegalArgumentException.class, () -> provider.createNewDataInstance(null, null));
  }

  @Test
  void detectorIsRegisteredAndRejectsNullArguments() {
    DataSourceDetector detector = ExtensionPointName.<DataSourceDetector>create("com.intellij.database.dataSourceDetector")
      .findExtensionOrFail(WebLogicDataSourceDetector.class);
    // A null project is rejected with an IllegalArgumentException whose message names the
    // 'project' parameter.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> detector.collectDataSources(null, null));
    assertTrue(e.getMessage().contains("'project'"), e.getMessage());
  }

  @Test
  void deploymentMethodDefaultsToDeployer() {
    WLDeploymentModel model = new WLDeploymentModel(null, null);
    // A fresh deployment model built with null arguments uses the DEPLOYER method and has
    // CHECK_EJB_CMP_DATASOURCES switched on.
    assertSame(WeblogicDeploymentProvider.DEPLOYER, model.getDeploymentMethod());
    assertTrue(model.CHECK_EJB_CMP_DATASOURCES);
  }
}
