// Stand-in for the host: supplies the context-param names a framework knows, with their converters and defaults.
package com.intellij.javaee.model.xml.converters;

import com.intellij.javaee.model.xml.ParamValue;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Set;

public abstract class ContextParamsProvider {
  public static final ExtensionPointName<ContextParamsProvider> EP_NAME = ExtensionPointName.create("com.intellij.contextParamsProvider");

  public abstract @NotNull Set<String> getContextParamNames(@NotNull Module module, ConvertContext convertContext);

  public abstract @Nullable Converter getContextParamValueConverter(@Nullable Module module, ParamValue paramValue, String paramName);

  public abstract @Nullable String getContextParamDefaultValue(@NotNull String paramName, @Nullable Module module);
}
