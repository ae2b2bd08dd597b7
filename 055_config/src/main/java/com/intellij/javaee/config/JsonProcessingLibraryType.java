/*
 * Declares JSON processing as a downloadable library type. Its versions are listed in a bundled
 * XML resource, and the library is detected through the central Json factory class.
 */
package com.intellij.javaee.config;

import com.intellij.framework.library.DownloadableLibraryType;
import com.intellij.util.JavaeeIcons;

import java.net.URL;

public class JsonProcessingLibraryType extends DownloadableLibraryType {
  public JsonProcessingLibraryType() {
    // The third string differs from the first two only in its leading lowercase letter.
    super("JsonProcessing", "JsonProcessing", "jsonProcessing", JavaeeIcons.EJB_MODULE_SMALL,
          new URL[]{JsonProcessingLibraryType.class.getResource("/resources/versions/json_processing.xml")});
  }

  @Override
  public String[] getDetectionClassNames() {
    // Returns a newly built one-element array.
    return new String[]{"javax.json.Json"};
  }
}
