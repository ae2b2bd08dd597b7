// Stand-in for the host: the Ruby engine's base of a Ruby SDK's additional data (keeps nothing of its own here).
package org.jetbrains.plugins.ruby.ruby.sdk;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkAdditionalData;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.RubyRunner;
import org.jetbrains.plugins.ruby.version.management.rvm.RvmSettings;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class RubySdkAdditionalData implements SdkAdditionalData {
  public abstract @NotNull String getInterpreterPath(@NotNull Sdk sdk);

  public abstract @NotNull RubyRunner getRunner(@Nullable Module module);

  public abstract @NotNull RubySdkSystemAccessor getSdkSystemAccessor();

  public abstract @NotNull RvmSettings getRvmSettings();

  protected void doAddLoadPathMappings(@NotNull Sdk sdk) {
  }

  public Set<String> buildSdkLoadPath(@NotNull Sdk sdk) {
    return new LinkedHashSet<>();
  }

  protected @NotNull Collection<String> getGemsRootUrls() {
    return List.of();
  }

  public @Nullable Object getPlatform() {
    return null;
  }

  public @Nullable Object getVersionManagerSdkAdditionalData() {
    return null;
  }

  public void save(@NotNull Element rootElement) {
  }

  protected boolean fieldsEqual(@NotNull RubySdkAdditionalData other) {
    return true;
  }

  protected int fieldsHashCode() {
    return 0;
  }

  protected static void load(@NotNull RubySdkAdditionalData data, @NotNull String interpreterPath, @NotNull Sdk sdk, @NotNull Element element) {
  }

  public static @Nullable RubySdkAdditionalData from(@Nullable Sdk sdk) {
    return sdk != null && sdk.getSdkAdditionalData() instanceof RubySdkAdditionalData data ? data : null;
  }

  /** The directory of the interpreter: "/usr/bin/ruby" gives "/usr/bin". */
  protected static @Nullable String computeInterpreterDir(@Nullable String interpreterPath) {
    if (interpreterPath == null) return null;
    int slash = interpreterPath.replace('\\', '/').lastIndexOf('/');
    return slash < 0 ? "" : interpreterPath.substring(0, slash);
  }

  private com.intellij.util.PathMappingSettings myGemsMappingsSetting = new com.intellij.util.PathMappingSettings();
  private String myGemsBinDirectory;
  private List<String> myGemsRootUrlList = List.of();
  private boolean myRVMSdk;
  private String myRVMGemsetName;
  private String myNormalizedVersionString;

  public @NotNull com.intellij.util.PathMappingSettings getGemsMappings() {
    return myGemsMappingsSetting;
  }

  public void setGemsMappings(@NotNull com.intellij.util.PathMappingSettings mappings) {
    myGemsMappingsSetting = mappings;
  }

  public @Nullable String getGemsBinDirectory() {
    return myGemsBinDirectory;
  }

  public void setGemsBinDirectory(@Nullable String gemsBinDirectory) {
    myGemsBinDirectory = gemsBinDirectory;
  }

  public void setGemsRootUrls(@NotNull List<String> urls) {
    myGemsRootUrlList = urls;
  }

  public boolean isRVMSdk() {
    return myRVMSdk;
  }

  public void setRVMSdk(boolean rvmSdk) {
    myRVMSdk = rvmSdk;
  }

  public @Nullable String getRVMGemsetName() {
    return myRVMGemsetName;
  }

  public void setRVMGemsetName(@Nullable String gemsetName) {
    myRVMGemsetName = gemsetName;
  }

  public @Nullable String getNormalizedVersionString() {
    return myNormalizedVersionString;
  }

  public void setNormalizedVersionString(@Nullable String versionString) {
    myNormalizedVersionString = versionString;
  }
}
