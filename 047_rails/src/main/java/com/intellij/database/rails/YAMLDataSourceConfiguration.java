/*
 * Presents one database.yml entry's map as a DataSourceConfiguration. Each getter reads one key
 * through getOption. The application root comes from the module's Rails facet.
 */
package com.intellij.database.rails;

import com.intellij.database.autoconfig.DataSourceConfiguration;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.rails.facet.RailsFacetUtil;

public class YAMLDataSourceConfiguration implements DataSourceConfiguration {
  private final Module myModule;
  private final Map myMap;

  public YAMLDataSourceConfiguration(@NotNull Module module, Map map) {
    myModule = module;
    myMap = map;
  }

  @Nullable
  @Override
  public String getDatabase() {
    return getOption("database");
  }

  @Nullable
  @Override
  public String getHost() {
    return getOption("host");
  }

  @Nullable
  @Override
  public String getPort() {
    return getOption("port");
  }

  @Nullable
  @Override
  public String getUserName() {
    return getOption("username");
  }

  @Nullable
  @Override
  public String getPassword() {
    return getOption("password");
  }

  @Nullable
  @Override
  public String getOption(String name) {
    Object value = myMap.get(name);
    // Any value is converted to text, so a YAML integer port 5432 becomes "5432". A missing key
    // gives null.
    return value == null ? null : value.toString();
  }

  @Nullable
  @Override
  public VirtualFile getApplicationRoot() {
    return RailsFacetUtil.getRailsAppHomeDir(myModule);
  }
}
