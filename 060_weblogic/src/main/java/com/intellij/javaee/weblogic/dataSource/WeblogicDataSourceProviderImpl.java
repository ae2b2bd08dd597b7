/*
 * Supplies WebLogic-backed data sources to the database tooling. One method makes a new local data
 * source; the other imports the data sources configured on a WebLogic server through its agent
 * extension. loadDataSourcesFromServer narrows the server instance down to the WebLogic model. It
 * then checks that import is supported and that an extension exists, and converts each descriptor
 * the agent returns into a LocalDataSource. The helper at the end turns failed argument or return
 * checks into IllegalArgumentException or IllegalStateException.
 */
package com.intellij.javaee.weblogic.dataSource;

import com.intellij.database.dataSource.DataSourceProvider;
import com.intellij.database.dataSource.LocalDataSource;
import com.intellij.database.dataSource.ServerInstance;
import com.intellij.database.model.DatabaseSystem;
import com.intellij.javaee.oss.server.JavaeeServerExtension;
import com.intellij.javaee.oss.server.JavaeeServerInstance;
import com.intellij.javaee.weblogic.agent.WebLogicAgentExtension;
import com.intellij.javaee.weblogic.agent.dataSource.WeblogicDataSourceDescriptor;
import com.intellij.javaee.weblogic.runDebug.configuration.WeblogicModel;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WeblogicDataSourceProviderImpl implements DataSourceProvider {
   private static final Logger LOG = Logger.getInstance(WeblogicDataSourceProviderImpl.class);

   @NotNull
   public DatabaseSystem createNewDataInstance(@Nullable Project project, @NotNull String name) {
      if (name == null) {
         $$$reportNull$$$0(0);
      }

      // The result is built with the no-argument constructor.
      LocalDataSource source = new LocalDataSource();
      if (source == null) {
         $$$reportNull$$$0(1);
      }

      return source;
   }

   @NotNull
   public List<LocalDataSource> loadDataSourcesFromServer(ServerInstance serverInstance) {
      // The list is created before any check, so every path that skips the import still returns an
      // empty list rather than null.
      List<LocalDataSource> dataSources = new ArrayList<>();
      if (serverInstance != null) {
         // These casts expect a JavaeeServerInstance whose server model is a WeblogicModel; any
         // other type throws ClassCastException.
         JavaeeServerInstance weblogicServerInstance = (JavaeeServerInstance)serverInstance;
         WeblogicModel weblogicModel = (WeblogicModel)weblogicServerInstance.getCommonModel().getServerModel();
         if (weblogicModel.isDatasourcesImportSupported()) {
            JavaeeServerExtension extension = weblogicModel.getExtensionForDataSourceImport();
            if (extension != null) {
               WebLogicAgentExtension agentExtension = (WebLogicAgentExtension)extension.getAgentExtension();

               // A name whose descriptor lookup returns null is skipped, so the result can be
               // shorter than the name list. For names [A, B] where B has no descriptor, one
               // source is returned.
               for (String name : agentExtension.getConfiguredDataSourceNames()) {
                  WeblogicDataSourceDescriptor descriptor = agentExtension.getDatasourceDescriptor(name);
                  if (descriptor != null) {
                     // The constructor receives name, driver class, URL, username and password in
                     // that order.
                     LocalDataSource dataSource = new LocalDataSource(descriptor.getName(), descriptor.getDriverClassname(), descriptor.getUrl(), descriptor.getUsername(), descriptor.getPassword());
                     dataSources.add(dataSource);
                  }
               }
            }
         }
      }

      if (dataSources == null) {
         $$$reportNull$$$0(2);
      }

      return dataSources;
   }

   // Throws the standard @NotNull violation for the given check index.
   private static void $$$reportNull$$$0(int i) {
      String format;
      // Index 0 is the null-argument check on name, while 1 and 2 are the non-null return checks
      // of the two public methods.
      switch (i) {
         case 1:
         case 2:
            format = "@NotNull method %s.%s must not return null";
            break;
         default:
            format = "Argument for @NotNull parameter '%s' of %s.%s must not be null";
      }

      Object[] args = new Object[3];
      switch (i) {
         case 1:
         case 2:
            args[0] = "com/intellij/javaee/weblogic/dataSource/WeblogicDataSourceProviderImpl";
            break;
         default:
            args[0] = "name";
      }

      switch (i) {
         case 1:
            args[1] = "createNewDataInstance";
            break;
         case 2:
            args[1] = "loadDataSourcesFromServer";
            break;
         default:
            args[1] = "com/intellij/javaee/weblogic/dataSource/WeblogicDataSourceProviderImpl";
      }

      // args[2] is left null for return checks, because their format has only two placeholders.
      // For i=2 the message is "@NotNull method
      // com/intellij/javaee/weblogic/dataSource/WeblogicDataSourceProviderImpl.loadDataSourcesFromServer
      // must not return null".
      switch (i) {
         case 1:
         case 2:
            break;
         default:
            args[2] = "createNewDataInstance";
      }

      String message = String.format(format, args);
      RuntimeException exception;
      // A bad argument raises IllegalArgumentException, and a null result raises
      // IllegalStateException.
      switch (i) {
         case 1:
         case 2:
            exception = new IllegalStateException(message);
            break;
         default:
            exception = new IllegalArgumentException(message);
      }

      throw exception;
   }
}
