package com.intellij.javascript.testing;

import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.util.JDOMExternalizerUtil;
import com.intellij.openapi.util.text.StringUtil;
import java.io.File;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Reading, writing and checking the values of JavaScript test run configurations. */
public final class JsTestConfigurationUtil {
  private JsTestConfigurationUtil() {
  }

  /** The stored value, or null when the element has none. */
  public static @Nullable String readValue(@NotNull Element element, @NotNull String key) {
    return JDOMExternalizerUtil.getFirstChildValueAttribute(element, key);
  }

  /** Null values produce no element. */
  public static void writeValue(@NotNull Element element, @NotNull String tagName, @Nullable String value) {
    if (value != null) {
      JDOMExternalizerUtil.addElementWithValueAttribute(element, tagName, value);
    }
  }

  /** Blank paths are reported as unspecified; relative or missing paths as "No such". */
  public static void validatePath(boolean shouldBeDirectory, @NotNull String pathLabelName, @Nullable String path)
    throws RuntimeConfigurationException {
    if (StringUtil.isEmptyOrSpaces(path)) {
      throw new RuntimeConfigurationError("Unspecified " + pathLabelName);
    }
    File file = new File(path);
    if (!file.isAbsolute()) {
      throw new RuntimeConfigurationError("No such " + pathLabelName);
    }
    boolean exists = shouldBeDirectory ? file.isDirectory() : file.isFile();
    if (!exists) {
      throw new RuntimeConfigurationError("No such " + pathLabelName);
    }
  }
}
