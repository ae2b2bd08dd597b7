/*
 * Holds the settings of a Ruby interpreter reached over a remote connection: interpreter path,
 * helpers path and sudo flag in a properties holder, connection credentials in a wrapper,
 * local-to-remote gem path mappings, and a flag for new projects. loadRemote rebuilds an instance
 * from an XML element and save writes the same data back. The SDK id is the credentials id
 * followed by the interpreter path; it becomes the SDK home path and is hashed to name a local gem
 * cache folder. Credential requests go to a producer from RubyRemoteInterpreterManager, which
 * builds credentials by copying the connection data and properties into a fresh holder.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.impl.ProjectJdkImpl;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.CredentialsType;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsBuilder;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.remote.RemoteSdkPropertiesHolder;
import com.intellij.remote.ext.CredentialsCase;
import com.intellij.remote.ext.CredentialsManager;
import com.intellij.util.Consumer;
import com.intellij.util.PathMappingSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.RubyRunner;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkAdditionalData;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkSystemAccessor;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkType;
import org.jetbrains.plugins.ruby.ruby.sdk.implementation.RubyImplementationHandler;
import org.jetbrains.plugins.ruby.ruby.sdk.jruby.JRubySdkUtil;
import org.jetbrains.plugins.ruby.utils.VirtualFileUtil;
import org.jetbrains.plugins.ruby.version.management.rvm.RVMSupportUtil;
import org.jetbrains.plugins.ruby.version.management.rvm.RvmSettings;

public final class RubyRemoteSdkAdditionalData extends RubySdkAdditionalData implements RemoteSdkAdditionalData<RemoteSdkCredentials> {
  private static final Logger LOG = Logger.getInstance(RubyRemoteSdkAdditionalData.class);
  /**
   * Written by save as the DATA-VERSION attribute of the root element, next to the superclass
   * data.
   */
  private static final int CURRENT_VERSION = 2;
  @NonNls
  private static final String DATA_VERSION = "DATA-VERSION";
  private static final String AVAILABLE_FOR_NEW_PROJECTS_ATTRIBUTE_NAME = "AVAILABLE_FOR_NEW_PROJECTS";
  @NonNls
  private static final String RUBYMINE_HELPERS = ".rubymine_helpers";

  @NotNull
  private final RemoteConnectionCredentialsWrapper myRemoteConnectionCredentialsWrapper = new RemoteConnectionCredentialsWrapper();
  private final RemoteSdkPropertiesHolder myRemoteSdkProperties = new RemoteSdkPropertiesHolder(RUBYMINE_HELPERS);
  private boolean myIsAvailableForNewProjects = false;
  @NotNull
  private PathMappingSettings myGemsMappings = new PathMappingSettings();

  public RubyRemoteSdkAdditionalData(@NotNull String path) {
    setInterpreterPath(path);
  }

  @Override
  @NotNull
  public RemoteConnectionCredentialsWrapper connectionCredentials() {
    return myRemoteConnectionCredentialsWrapper;
  }

  public String getInterpreterDir() {
    return computeInterpreterDir(getInterpreterPath());
  }

  public String getInterpreterPath() {
    return myRemoteSdkProperties.getInterpreterPath();
  }

  public void setInterpreterPath(String interpreterPath) {
    myRemoteSdkProperties.setInterpreterPath(interpreterPath);
  }

  @Override
  @NotNull
  public String getInterpreterPath(@NotNull Sdk sdk) {
    // Uses this class's equals, so a distinct but equal data object on the SDK is accepted; any
    // other data object, or none, raises IllegalArgumentException.
    if (!this.equals(sdk.getSdkAdditionalData())) {
      throw new IllegalArgumentException("Wrong sdk - " + sdk);
    }
    return getInterpreterPath();
  }

  public String getSdkId() {
    return constructSdkID(myRemoteConnectionCredentialsWrapper, myRemoteSdkProperties);
  }

  public void setSdkId(String sdkId) {
    myRemoteSdkProperties.setSdkId(sdkId);
  }

  @Override
  public String getHelpersPath() {
    return myRemoteSdkProperties.getHelpersPath();
  }

  public void setHelpersPath(String helpersPath) {
    myRemoteSdkProperties.setHelpersPath(helpersPath);
  }

  public String getDefaultHelpersName() {
    return myRemoteSdkProperties.getDefaultHelpersName();
  }

  public boolean isRunAsRootViaSudo() {
    return myRemoteSdkProperties.isRunAsRootViaSudo();
  }

  public void setRunAsRootViaSudo(final boolean runAsRootViaSudo) {
    myRemoteSdkProperties.setRunAsRootViaSudo(runAsRootViaSudo);
  }

  @NotNull
  public PathMappingSettings getPathMappings() {
    // Copying first means whatever customizePathMappings adds stays out of the stored gem
    // mappings.
    PathMappingSettings pathMappingsCopy = new PathMappingSettings();
    pathMappingsCopy.addAll(myGemsMappings);
    // No module is passed, so the runner is looked up for the SDK data alone.
    return getRunner(null).customizePathMappings(pathMappingsCopy);
  }

  public void addPathMapping(@NotNull String localPath, @NotNull String remotePath) {
    myGemsMappings.addMappingCheckUnique(localPath, remotePath);
  }

  @Override
  protected void doAddLoadPathMappings(@NotNull Sdk sdk) {
    // Keeps only the outermost load-path roots, by plain string prefix. For ["/a/lib", "/a",
    // "/b"], "/a/lib" is added, then "/a" removes it as a prefix of it and is added, then "/b" is
    // added, giving ["/a", "/b"]. Because the test is textual, "/ab" also counts as lying under
    // "/a".
    final List<String> mergedLoadPaths = new ArrayList<>();

    RubyImplementationHandler.notNullFrom(sdk).getLoadPath().forEach(newPath -> {
      final Iterator<String> it = mergedLoadPaths.iterator();

      while (it.hasNext()) {
        final String mergedPath = it.next();

        if (StringUtil.startsWith(newPath, mergedPath)) {
          // Returns from the lambda only, skipping this path because an already kept root covers
          // it.
          return;
        }
        else if (StringUtil.startsWith(mergedPath, newPath)) {
          // Removing through the iterator is needed to drop an entry during the loop without a
          // ConcurrentModificationException.
          it.remove();
        }
      }

      mergedLoadPaths.add(newPath);
    });

    final String sdkCacheRoot = getLocalGemsRootPath(sdk);

    // Each root maps to the same path nested under this SDK's cache folder; for example, cache
    // root "/sys/ruby_stubs/123" and remote "/usr/lib/ruby" give local
    // "/sys/ruby_stubs/123/usr/lib/ruby". addMappingCheckUnique is used so that adding the same
    // pairs again does not create duplicates.
    mergedLoadPaths.forEach(it -> addPathMapping(new File(sdkCacheRoot, it).toString(), it));
  }

  @Override
  public Set<String> buildSdkLoadPath(@NotNull Sdk sdk) {
    // A LinkedHashSet keeps the gem root URLs first, keeps insertion order and drops repeated
    // URLs.
    final Set<String> urls = new LinkedHashSet<>(getGemsRootUrls());
    // Default runner mappings translate each remote load-path entry into a local path before it is
    // turned into a local URL.
    final PathMappingSettings mappings = RubyRunner.notNullFrom(sdk).addDefaultMappings(null);

    RubyImplementationHandler.notNullFrom(sdk).getLoadPath().forEach(it -> {
      urls.add(VirtualFileUtil.constructLocalUrl(mappings.convertToLocal(it)));
    });

    if (JRubySdkUtil.isJRubySDK(sdk)) {
      // JRuby also needs the sources inside its jar, located through the same mappings.
      urls.add(JRubySdkUtil.getSourcesPathInJRubyJarFile(sdk, mappings));
    }

    RubySdkType.addRubyStubsUrls(urls, sdk);

    return urls;
  }

  public void setPathMappings(@Nullable PathMappingSettings pathMappings) {
    // A fresh instance is made so that later changes to the argument do not reach this object;
    // null leaves the mappings empty.
    myGemsMappings = new PathMappingSettings();

    if(pathMappings != null) {
      myGemsMappings.addAll(pathMappings);
    }
  }

  public boolean isHelpersVersionChecked() {
    return myRemoteSdkProperties.isHelpersVersionChecked();
  }

  public void setHelpersVersionChecked(boolean helpersVersionChecked) {
    myRemoteSdkProperties.setHelpersVersionChecked(helpersVersionChecked);
  }

  public boolean isValid() {
    return myRemoteSdkProperties.isValid();
  }

  public void setValid(boolean valid) {
    myRemoteSdkProperties.setValid(valid);
  }

  @Override
  public void save(@NotNull Element rootElement) {
    super.save(rootElement);

    // Saved in the order that loadRemote reads them: properties, the new-projects flag, the
    // mappings, then the credentials.
    rootElement.setAttribute(DATA_VERSION, Integer.toString(CURRENT_VERSION));
    myRemoteSdkProperties.save(rootElement);
    rootElement.setAttribute(AVAILABLE_FOR_NEW_PROJECTS_ATTRIBUTE_NAME, Boolean.toString(isAvailableForNewProjects()));
    PathMappingSettings.writeExternal(rootElement, myGemsMappings);
    myRemoteConnectionCredentialsWrapper.save(rootElement);
  }

  public static RubyRemoteSdkAdditionalData create(@NotNull String interpreterPath) {
    return new RubyRemoteSdkAdditionalData(interpreterPath);
  }


  @Override
  public String toString() {
    return "RubyRemoteSdkAdditionalData{" +
           "myRemoteConnectionCredentialsWrapper=" + myRemoteConnectionCredentialsWrapper +
           ", myRemoteSdkProperties=" + myRemoteSdkProperties +
           ", myIsAvailableForNewProjects=" + myIsAvailableForNewProjects +
           ", myGemsMappings=" + myGemsMappings +
           ", myPlatform=" + getPlatform() +
           '}';
  }

  @Override
  @NotNull
  public RubyRunner getRunner(@Nullable com.intellij.openapi.module.Module module) {
    return RubyRemoteInterpreterManager.getInstance().getRunner(this, module);
  }

  @Override
  @NotNull
  public RubySdkSystemAccessor getSdkSystemAccessor() {
    return RubyRemoteInterpreterManager.getInstance().getRubySdkSystemAccessor(this);
  }

  @NotNull
  @Override
  public RvmSettings getRvmSettings() {
    return new RvmSettings() {
      @Override
      public boolean isRvmSupportEnabled() {
        // RVM support depends only on whether the version-manager data marks the interpreter as an
        // RVM one.
        return RVMSupportUtil.isRVMInterpreter(getVersionManagerSdkAdditionalData());
      }

      @Override
      public @NotNull String getRvmHomePath() {
        assert isRvmSupportEnabled();
        // Goes four levels up from the interpreter file; for example,
        // "/home/u/.rvm/rubies/ruby-3.0/bin/ruby" passes bin, ruby-3.0 and rubies, giving
        // "/home/u/.rvm".
        return FileUtilRt.toSystemIndependentName(new File(getInterpreterPath()).getParentFile().getParentFile().getParentFile().getParent());
      }
    };
  }

  public <C> void setCredentials(Key<C> type, C data) {
    myRemoteConnectionCredentialsWrapper.setCredentials(type, data);
  }

  public CredentialsType getRemoteConnectionType() {
    return myRemoteConnectionCredentialsWrapper.getRemoteConnectionType();
  }

  public void switchOnConnectionType(CredentialsCase... choices) {
    myRemoteConnectionCredentialsWrapper.switchType(choices);
  }

  public RemoteSdkCredentials getRemoteSdkCredentials() throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials();
  }

  public RemoteSdkCredentials getRemoteSdkCredentials(boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException {
    return getProducer().getRemoteSdkCredentials(allowSynchronousInteraction);
  }

  @Override
  public RemoteSdkCredentials getRemoteSdkCredentials(@Nullable Project project, boolean allowSynchronousInteraction) throws InterruptedException, ExecutionException {
    // The project is ignored, so this behaves exactly like the overload without it.
    return getProducer().getRemoteSdkCredentials(allowSynchronousInteraction);
  }

  public void produceRemoteSdkCredentials(boolean allowSynchronousInteraction, Consumer<? super RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(allowSynchronousInteraction, remoteSdkCredentialsConsumer);
  }

  public void produceRemoteSdkCredentials(@Nullable Project project, boolean allowSynchronousInteraction, Consumer<? super RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    // The project is ignored here as well.
    getProducer().produceRemoteSdkCredentials(allowSynchronousInteraction, remoteSdkCredentialsConsumer);
  }

  public void produceRemoteSdkCredentials(Consumer<? super RemoteSdkCredentials> remoteSdkCredentialsConsumer) {
    getProducer().produceRemoteSdkCredentials(remoteSdkCredentialsConsumer);
  }

  public Object getRemoteSdkDataKey() {
    return getProducer().getRemoteSdkDataKey();
  }

  private RemoteSdkCredentials createRemoteSdkCredentials(@NotNull RemoteCredentials credentials) {
    // Builds a new holder on each call: connection data first, then interpreter and helpers
    // properties, then validity, which is copied separately from the properties holder.
    final RemoteSdkCredentialsHolder res = new RemoteSdkCredentialsHolder(RUBYMINE_HELPERS);

    RemoteSdkCredentialsBuilder.copyCredentials(credentials, res);
    myRemoteSdkProperties.copyTo(res);
    res.setValid(isValid());

    return res;
  }

  @NotNull
  private RemoteSdkCredentialsProducer<RemoteSdkCredentials> getProducer() {
    final RubyRemoteInterpreterManager manager = RubyRemoteInterpreterManager.getInstance();
    // The manager gets this object's credentials builder and connection wrapper; a null producer
    // raises IllegalStateException, so every credential method above can throw it.
    final RemoteSdkCredentialsProducer<RemoteSdkCredentials> producer =
      manager.getRemoteSdkCredentialsProducer(this::createRemoteSdkCredentials, myRemoteConnectionCredentialsWrapper);

    if (producer != null) {
      return producer;
    }

    throw new IllegalStateException("No plugin");
  }

  @Override
  @NotNull
  public String getConnectionCredentialId() {
    return myRemoteConnectionCredentialsWrapper.getId();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    final RubyRemoteSdkAdditionalData data = (RubyRemoteSdkAdditionalData) o;

    // Equality covers the superclass fields and the connection credentials only; gem mappings and
    // the new-projects flag do not take part, and hashCode is built from the same two parts.
    if (!fieldsEqual(data)) return false;
    if (!myRemoteConnectionCredentialsWrapper.equals(data.myRemoteConnectionCredentialsWrapper)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combined with the usual 31 multiplier so that equal objects, as defined by equals, hash
    // alike.
    int result = super.fieldsHashCode();

    result = 31 * result + myRemoteConnectionCredentialsWrapper.hashCode();

    return result;
  }

  public boolean isAvailableForNewProjects() {
    return myIsAvailableForNewProjects;
  }

  public void setAvailableForNewProjects(boolean availableForNewProjects) {
    myIsAvailableForNewProjects = availableForNewProjects;
  }


  @NotNull
  public static RubyRemoteSdkAdditionalData loadRemote(@NotNull String interpreterPath,
                                                       @NotNull Sdk sdk,
                                                       @NotNull Element element) {
    // The constructor sets the interpreter path first; the properties load that follows may then
    // set fields from the element.
    final RubyRemoteSdkAdditionalData data = new RubyRemoteSdkAdditionalData(interpreterPath);

    data.myRemoteSdkProperties.load(element);
    data.setPathMappings(PathMappingSettings.readExternal(element));

    final Attribute availableAttribute = element.getAttribute(AVAILABLE_FOR_NEW_PROJECTS_ATTRIBUTE_NAME);

    if (availableAttribute != null) {
      try {
        // A value that cannot be read as a boolean is only logged, and the flag keeps its default
        // of false.
        data.setAvailableForNewProjects(availableAttribute.getBooleanValue());
      }
      catch (DataConversionException e) {
        LOG.warn(e);
      }
    }

    // Loads the superclass data into the instance built here.
    load(data, interpreterPath, sdk, element);

    final CredentialsManager credentialsManager = CredentialsManager.getInstance();

    // Credentials are read from the element keyed by the interpreter path; after that the data is
    // upgraded if outdated (with no project) and the manager finishes loading the credentials.
    credentialsManager.loadCredentials(interpreterPath, element, data);
    CredentialsManager.updateOutdatedSdk(data, null);

    final RubyRemoteInterpreterManager interpreterManager = RubyRemoteInterpreterManager.getInstance();

    interpreterManager.fullyLoadCredentials(data);
    // The SDK home path is set to the SDK id, so it changes whenever the credentials id or the
    // interpreter path changes.
    if (sdk instanceof ProjectJdkImpl) {
      ((ProjectJdkImpl)sdk).setHomePath(data.getSdkId());
    }

    return data;
  }

  @Contract("null -> null")
  @Nullable
  public static RubyRemoteSdkAdditionalData from(@Nullable Sdk sdk) {
    // Yields null both for a null SDK and for SDK data of any other type.
    return RubySdkAdditionalData.from(sdk) instanceof RubyRemoteSdkAdditionalData remoteData ? remoteData : null;
  }

  @NotNull
  public static RubyRemoteSdkAdditionalData notNullFrom(@NotNull Sdk sdk) {
    // Throws NullPointerException, with the SDK in its message, when no remote data is found.
    return Objects.requireNonNull(from(sdk), () -> "Failed to extract remote sdk data from " + sdk);
  }

  private static String constructSdkID(@NotNull RemoteConnectionCredentialsWrapper remoteConnectionCredentialsWrapper,
                                       @NotNull RemoteSdkPropertiesHolder properties) {
    return remoteConnectionCredentialsWrapper.getId() + properties.getInterpreterPath();
  }

  @NotNull
  public static String getLocalGemsRootPath(@NotNull Sdk sdk) {
    return getLocalGemsRootPath(notNullFrom(sdk));
  }

  @NotNull
  public static String getLocalGemsRootPath(@NotNull RubyRemoteSdkAdditionalData data) {
    // Folder name is the decimal String.hashCode of the id with separators normalized first, so
    // the name can begin with a minus sign.
    final String sdkIdHash = String.valueOf(FileUtil.toSystemIndependentName(data.getSdkId()).hashCode());

    return FileUtil.toCanonicalPath(FileUtil.join(getLocalCacheRoot(), sdkIdHash));
  }

  @NotNull
  public static String getLocalCacheRoot() {
    // Every remote SDK's cache folder sits under "ruby_stubs" in the IDE system directory.
    return FileUtil.join(PathManager.getSystemPath(), "ruby_stubs");
  }
}
