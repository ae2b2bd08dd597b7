package com.intellij.javaee.config;

import com.intellij.framework.library.DownloadableLibraryType;
import com.intellij.util.JavaeeIcons;

import java.net.URL;

/**
 * Configures JSON binding as a downloadable library type. Its constructor reads versions from a
 * bundled XML resource, and the builder class signals that the library is present.
 */
public class JsonBindingLibraryType extends DownloadableLibraryType {
  public JsonBindingLibraryType() {
    // The same string is passed for all three names.
    super("JsonBinding", "JsonBinding", "JsonBinding", JavaeeIcons.EJB_MODULE_SMALL,
          new URL[]{JsonBindingLibraryType.class.getResource("/resources/versions/json_binding.xml")});
  }

  @Override
  public String[] getDetectionClassNames() {
    // This is the single detection class, in a new array each call.
    return new String[]{"javax.json.bind.JsonbBuilder"};
  }
}
