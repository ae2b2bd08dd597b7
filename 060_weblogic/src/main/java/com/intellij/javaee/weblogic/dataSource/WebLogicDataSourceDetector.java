/*
 * Finds WebLogic JDBC data source definitions in the project's XML files and reports each one to
 * the database auto-configuration builder. While indexes are being built (dumb mode),
 * collectDataSources reports nothing. Otherwise it asks the PSI search helper for every element
 * containing the word "jdbc-data-source" across all XML files in the project's full scope. A
 * callback keeps only tags with that local name, reads their driver parameters and user/password
 * properties, and commits one builder entry per tag.
 */
package com.intellij.javaee.weblogic.dataSource;

import com.intellij.database.autoconfig.DataSourceDetector;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.PsiSearchHelper;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class WebLogicDataSourceDetector extends DataSourceDetector {
   private static final String WEBLOGIC_RESOURCE_TYPE = "weblogic.resource";
   private static final String JDBC_DATA_SOURCE_TAG = "jdbc-data-source";
   private static final String JDBC_DRIVER_PARAMS_TAG = "jdbc-driver-params";
   private static final String PROPERTIES_TAG = "properties";
   private static final String DRIVER_NAME_TAG = "driver-name";
   private static final String NAME_TAG = "name";
   private static final String PROPERTY_TAG = "property";
   private static final String VALUE_TAG = "value";
   private static final String URL_TAG = "url";
   private static final String USER_TAG = "user";
   private static final String PASSWORD_TAG = "password";

   public void collectDataSources(@NotNull Project project, @NotNull Builder builder) {
      if (project == null) {
         $$$reportNull$$$0(0);
      }

      if (builder == null) {
         $$$reportNull$$$0(1);
      }

      // Word search depends on indexes, so during indexing the method returns at once with nothing
      // collected instead of waiting.
      if (!DumbService.isDumb(project)) {
         // The callback returns true on every branch, so one incomplete tag is skipped and the
         // search goes on over the remaining matches.
         PsiSearchHelper.SERVICE.getInstance(project).processElementsWithWord((element, offsetInElement) -> {
            if (builder == null) {
               $$$reportNull$$$0(2);
            }

            // Elements that are not tags, such as text containing the word, cast to null and fall
            // through to the final branch.
            XmlTag dataSourceTag = (XmlTag)ObjectUtils.tryCast(element, XmlTag.class);
            if (dataSourceTag != null && "jdbc-data-source".equals(dataSourceTag.getLocalName())) {
               // Only the first jdbc-driver-params sub-tag is read; a data source without one is
               // not reported.
               XmlTag driverParamsTag = dataSourceTag.findFirstSubTag("jdbc-driver-params");
               if (driverParamsTag == null) {
                  return true;
               } else {
                  XmlTag propertiesTag = driverParamsTag.findFirstSubTag("properties");
                  if (propertiesTag == null) {
                     return true;
                  } else {
                     // User and password stay empty strings when no matching property exists. If a
                     // name repeats, the last one wins: two "user" properties with values a then b
                     // leave user as "b".
                     String user = "";
                     String password = "";
                     XmlTag[] propertyTags = propertiesTag.findSubTags("property");
                     int count = propertyTags.length;

                     for(int i = 0; i < count; ++i) {
                        XmlTag tag = propertyTags[i];
                        String value = tag.getSubTagText("name");
                        if ("user".equals(value)) {
                           user = tag.getSubTagText("value");
                        } else if ("password".equals(value)) {
                           password = tag.getSubTagText("value");
                        }
                     }

                     // Name comes from the data source tag, while driver class and URL come from
                     // jdbc-driver-params. The commit ties the entry to the "weblogic.resource"
                     // type and to the source tag itself.
                     builder.withName(dataSourceTag.getSubTagText("name")).withDriverClass(driverParamsTag.getSubTagText("driver-name")).withUrl(driverParamsTag.getSubTagText("url")).withUser(user).withPassword(password).commit("weblogic.resource", dataSourceTag);
                     return true;
                  }
               }
            } else {
               return true;
            }
         }, GlobalSearchScope.getScopeRestrictedByFileTypes(GlobalSearchScope.allScope(project), new FileType[]{StdFileTypes.XML}), "jdbc-data-source", (short)8, true);
      }
   }

   // Throws the standard @NotNull violation for the given check index.
   private static void $$$reportNull$$$0(int i) {
      Object[] args = new Object[3];
      // Index 0 refers to project, and indexes 1 and 2 refer to builder. Index 2 is raised inside
      // the search callback, so the message names the lambda. For example, i=2 gives "Argument for
      // @NotNull parameter 'builder' of
      // com/intellij/javaee/weblogic/dataSource/WebLogicDataSourceDetector.lambda$collectDataSources$0
      // must not be null".
      switch (i) {
         case 1:
         case 2:
            args[0] = "builder";
            break;
         default:
            args[0] = "project";
      }

      args[1] = "com/intellij/javaee/weblogic/dataSource/WebLogicDataSourceDetector";
      switch (i) {
         case 2:
            args[2] = "lambda$collectDataSources$0";
            break;
         default:
            args[2] = "collectDataSources";
      }

      String message = String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", args);
      throw new IllegalArgumentException(message);
   }
}
