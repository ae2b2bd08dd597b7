/*
 * Configures a remote Ruby interpreter by supplying a Ruby-specific form, SDK factory and
 * duplicate check to the generic remote SDK dialog. The form turns the typed interpreter path into
 * additional data and rewrites RVM wrapper paths into a rubies executable plus a gemset name. The
 * factory picks the SDK type, runs the interpreter once to cache its version in that data, and
 * derives the SDK name from it. On init it uploads helpers, maps each remote gem directory to a
 * local stub directory named by a path hash, and then syncs the local gem copies. The form and the
 * factory share selectSdkType and the SDK types passed to the constructor.
 */
package org.jetbrains.plugins.ruby.remote;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkType;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.RemoteFile;
import com.intellij.remote.RemoteSdkException;
import com.intellij.remote.ext.CredentialsLanguageContribution;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.FilteringIterator;
import com.jetbrains.plugins.remotesdk.RemoteSdkFactoryImpl;
import com.jetbrains.plugins.remotesdk.ui.CreateRemoteSdkDialog;
import com.jetbrains.plugins.remotesdk.ui.CreateRemoteSdkForm;

import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jdom.Verifier;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.RBundle;
import org.jetbrains.plugins.ruby.gem.GemUtil;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkType;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;
import org.jetbrains.plugins.ruby.ruby.sdk.RubyVersionUtil;
import org.jetbrains.plugins.ruby.rvm.RVMSupportUtil;
import org.jetbrains.plugins.ruby.utils.VirtualFileUtil;

final class RubyCreateRemoteInterpreterDialog extends CreateRemoteSdkDialog<RubyRemoteSdkAdditionalData> {
  private static final Logger LOG = Logger.getInstance(RubyCreateRemoteInterpreterDialog.class);

  private static final String DEFAULT_RUBYMINE_HELPERS_PATH = "/opt/.rubymine_helpers";
  /**
   * Both methods resolve keys through RBundle.message in the same way.
   */
  private static final CreateRemoteSdkForm.BundleAccessor BUNDLE_ACCESSOR = new CreateRemoteSdkForm.BundleAccessor() {
      @NotNull
      @Override
      public String message(@NotNull String key, Object... params) {
        return RBundle.message(key, params);
      }

      @Nullable
      public String messageOrNull(@NotNull String key, Object... params) {
        return RBundle.message(key, params);
      }
    };

  /**
   * Candidate types, tried in array order by selectSdkType; element 0 also names the expected type
   * when a path is rejected, so the array must not be empty at that point.
   */
  private final SdkType[] mySdkTypes;

  public RubyCreateRemoteInterpreterDialog(@Nullable Project project, @NotNull Collection<Sdk> existingSdks,
                                           @NotNull SdkType[] sdkTypes) {
    super(project, existingSdks);

    // Assigned before init() so the types are set before the dialog is initialised.
    mySdkTypes = sdkTypes;
    setTitle(RBundle.message("remote.interpreter.configure.title"));
    init();
  }

  @NotNull
  protected RemoteSdkFactoryImpl<RubyRemoteSdkAdditionalData> createRemoteSdkFactory() {
    return new RubyRemoteInterpreterFactory();
  }

  @NotNull
  protected CreateRemoteSdkForm<RubyRemoteSdkAdditionalData> createRemoteSdkForm() {
    return new RubyCreateRemoteSdkForm(this);
  }

  protected void initSdk(@NotNull Sdk sdk) {
    getSdkFactory().initSdk(sdk, myProject, getContentPane());
  }

  @Override
  protected boolean isModified(@NotNull RubyRemoteSdkAdditionalData oldData, @NotNull RubyRemoteSdkAdditionalData newData) {
    // Reports no modification whatever the two data objects hold.
    return false;
  }


  private final class RubyCreateRemoteSdkForm extends CreateRemoteSdkForm<RubyRemoteSdkAdditionalData> {
    public RubyCreateRemoteSdkForm(@NotNull CreateRemoteSdkDialog<RubyRemoteSdkAdditionalData> dialog) {
      super(dialog, BUNDLE_ACCESSOR);
    }

    @NotNull
    protected List<CredentialsLanguageContribution> getContributions() {
      // Keeps only RubyCredentialsContribution extensions; when none are registered, a one-element
      // NOT_IMPLEMENTED list is returned, so the result is never empty.
      final List<CredentialsLanguageContribution> onlyMy =
        ContainerUtil.filter(CredentialsLanguageContribution.EP_NAME.getExtensions(),
                             FilteringIterator.instanceOf(RubyCredentialsContribution.class));
      return onlyMy.isEmpty()
             ? Collections.<CredentialsLanguageContribution>singletonList(CredentialsLanguageContribution.NOT_IMPLEMENTED)
             : onlyMy;
    }

    @NotNull
    @Override
    protected RubyRemoteSdkAdditionalData doCreateSdkData(@NotNull String interpreterPath) {
      File interpreterFile = new File(interpreterPath);

      String fileName = interpreterFile.getName();

      // For "/home/u/.rvm/gems/ruby-2.1.0@rails" the parent directory is "gems", so rvmHome is
      // "/home/u/.rvm". The executable becomes rvmHome/rubies/<dist>/bin/<exe>, where both parts
      // and the gemset name are derived by RVMSupportUtil from "ruby-2.1.0@rails".
      if (isRvmSdk(interpreterFile)) {
        String rvmHome = FileUtil.toSystemIndependentName(interpreterFile.getParentFile().getParent());
        String exePath = rvmHome + "/" + "rubies" + "/" + RVMSupportUtil.getDistName(fileName) + "/bin/" +
                         RVMSupportUtil.getRubyExecutableName(fileName);

        RubyRemoteSdkAdditionalData data = new RubyRemoteSdkAdditionalData(exePath);

        data.setRVMSdk(true);
        data.setRVMGemsetName(RVMSupportUtil.getGemsetName(fileName));

        return data;
      }

      // Any other path is stored unchanged as a plain, non-RVM interpreter.
      return new RubyRemoteSdkAdditionalData(interpreterPath);
    }

    @Override
    @Nullable
    public ValidationInfo validateRemoteInterpreter() {
      // The form checks the path as a non-Windows path; the factory later passes the real
      // platform.
      final SdkType type = selectSdkType(getInterpreterPath(), false);

      if (type == null) {
        return new ValidationInfo(
          BUNDLE_ACCESSOR.message("remote.interpreter.wrong.interpreter.path", mySdkTypes[0].getPresentableName()),
          myInterpreterPathField);
      }

      // JDOM returns null for legal XML character data and otherwise a reason, which becomes part
      // of the error shown at the path field.
      String reason = Verifier.checkCharacterData(getInterpreterPath());
      if (reason != null) {
        return new ValidationInfo(BUNDLE_ACCESSOR.message("remote.interpreter.invalid.chars.in.interpreter.path", reason),
                                  myInterpreterPathField);
      }

      // The generic checks run only after both Ruby-specific checks pass.
      return super.validateRemoteInterpreter();
    }
  }

  private class RubyRemoteInterpreterFactory extends RemoteSdkFactoryImpl<RubyRemoteSdkAdditionalData> {
    @NotNull
    @Override
    protected SdkType getSdkType(@NotNull RubyRemoteSdkAdditionalData data) {
      // Unlike form validation, this uses the platform stored in the data, and it throws rather
      // than return null because the result is declared non-null.
      final SdkType type = selectSdkType(data.getInterpreterPath(), RubySdkUtil.isWindows(data.getPlatform()));

      if (type != null) {
        return type;
      }

      throw new IllegalArgumentException("unrecognized sdk type for " + data);
    }

    @NotNull
    @Override
    protected String getInterpreterName(@NotNull final RubyRemoteSdkAdditionalData data, @Nullable final String version)
      throws RemoteSdkException {
      // The name comes from the version cached in the data by getInterpreterVersion, not from the
      // version argument, so that method must have run first.
      final String normalizedVersionString = data.getNormalizedVersionString();
      if (normalizedVersionString == null) {
        throw new RemoteSdkException("Can't find ruby by provided interpreter path");
      }

      final String patchLevel = RubyVersionUtil.getPatchLevel(normalizedVersionString);
      final String shortVersion = RubyVersionUtil.getShortVersion(normalizedVersionString);
      String suggestedSdkName = ((RubySdkType)getSdkType(data)).createSuggestedSdkName(shortVersion, patchLevel);
      String gemsetName = data.getRVMGemsetName();

      // Gives "Remote:<suggested>" for a plain interpreter, or "Remote-rvm:<suggested>" followed
      // by the gemset suffix when the data is RVM and the gemset name is non-empty.
      return "Remote" + (data.isRVMSdk() ? "-rvm:" : ":") + suggestedSdkName +
             (data.isRVMSdk() && StringUtil.isNotEmpty(gemsetName) ? RVMSupportUtil.getGemsetSuffix(gemsetName) : "");
    }

    @Nullable
    @Override
    protected String getInterpreterVersion(final Project project, @NotNull RubyRemoteSdkAdditionalData data) throws RemoteSdkException {
      // The interpreter is run remotely only while no version is cached; the result is stored so
      // later calls reuse it.
      if (data.getNormalizedVersionString() == null) {
        final String result;
        try {
          result = RubyVersionUtil.getFullVersion(data.getRunner(null), data.getInterpreterPath(), true);
        }
        catch (ExecutionException e) {
          // Wrapped so the failure reaches callers as the RemoteSdkException this method declares.
          throw new RemoteSdkException(e.getMessage(), e);
        }
        data.setNormalizedVersionString(result);
      }

      return data.getNormalizedVersionString();
    }

    public boolean canSaveUnfinished() {
      return false;
    }

    @NotNull
    public String sdkName() {
      return "Ruby";
    }

    @Override
    public void initSdk(@NotNull final Sdk sdk, @Nullable Project project, @Nullable Component ownerComponent) {
      try {
        LOG.info("initializing " + sdk);
        // The SDK being initialised must carry RubyRemoteSdkAdditionalData.
        RubyRemoteSdkAdditionalData remoteSdkData = (RubyRemoteSdkAdditionalData)sdk.getSdkAdditionalData();
        assert remoteSdkData != null;

        RubyRemoteInterpreterManager manager = RubyRemoteInterpreterManager.getInstance();
        RubyRemoteTransfer bkgTransferer = ((RubyRemoteInterpreterManagerImpl)manager).getRemoteTransfer(project, remoteSdkData);
        // Helpers are uploaded before any gem paths are worked out or mapped.
        bkgTransferer.uploadHelpers();

        String localGemsRootPath = getLocalGemsRootPath(sdk);

        final PathMappingSettings mappingSettings = new PathMappingSettings();

        String remoteGemsBinPath = remoteSdkData.getGemsBinDirectory();
        String localGemsBinPath = getLocalGemPath(localGemsRootPath, remoteGemsBinPath);
        LOG.info("localGemsBinPath=" + localGemsBinPath + ", remoteGemsBinPath=" + remoteGemsBinPath);
        // The gem bin directory is mapped first, on its own, before the per-root mappings below.
        mappingSettings.addMapping(localGemsBinPath, remoteGemsBinPath);

        // The local bin path and this first mapping are stored in the data before setupSdkPaths
        // runs, so the data already holds them during that call.
        remoteSdkData.setGemsBinDirectory(localGemsBinPath);
        remoteSdkData.setGemsMappings(mappingSettings);
        ((RubySdkType)sdk.getSdkType()).setupSdkPaths(sdk);

        List<String> gemUrls = Lists.newArrayList();
        // The linked set drops duplicate roots while keeping their order, so each root is mapped
        // once.
        Set<String> remoteRootPaths = Sets.newLinkedHashSet();

        if (remoteSdkData.isRVMSdk()) {
          remoteRootPaths.addAll(RVMSupportUtil.determineSdkRootsPaths(sdk));
        }
        else {
          remoteRootPaths.addAll(GemUtil.getGemPaths(sdk));
        }

        // Each remote root, such as "/usr/lib/ruby/gems/1.9.1", gets a local directory under the
        // stub root, named by the hash of that root. Its gems and bundler/gems directories become
        // gem URLs, and bin, gems, specifications and bundler are each mapped between the local
        // and remote root.
        for (String remoteRootPath : remoteRootPaths) {
          final String localRootPath = getLocalGemPath(localGemsRootPath, remoteRootPath);

          gemUrls.add(VirtualFileUtil.constructLocalUrl(localRootPath + "/" + "gems"));

          addMapping(mappingSettings, remoteRootPath, localRootPath, "bin");
          addMapping(mappingSettings, remoteRootPath, localRootPath, "gems");
          addMapping(mappingSettings, remoteRootPath, localRootPath, "specifications");

          gemUrls.add(VirtualFileUtil.constructLocalUrl(localRootPath + '/' + "bundler" + "/gems"));
          addMapping(mappingSettings, remoteRootPath, localRootPath, "bundler");
        }

        // The same mappingSettings object, now holding every mapping, is stored again with the
        // full URL list.
        remoteSdkData.setGemsBinDirectory(localGemsBinPath);
        remoteSdkData.setGemsRootUrls(gemUrls);
        remoteSdkData.setGemsMappings(mappingSettings);

        // Local gem copies are updated last, once the mapping list is complete.
        bkgTransferer.updateLocalGemsCopy(mappingSettings.getPathMappings());

        LOG.info(sdk + " initialized");
      }
      catch (InterruptedException e) {
        // Checked failures are rethrown unchecked because this override declares no checked
        // exceptions.
        throw new IllegalStateException(e);
      }
      catch (ExecutionException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @NotNull
  protected String getDefaultHelpersPath() {
    return DEFAULT_RUBYMINE_HELPERS_PATH;
  }

  private static boolean isRvmSdk(@NotNull File interpreterFile) {
    final File parentFile = interpreterFile.getParentFile();
    if (parentFile == null) return false;
    return "gems".equals(parentFile.getName());
  }

  private static void addMapping(@NotNull PathMappingSettings mappingSettings,
                                 @NotNull String remoteRootPath,
                                 @NotNull String localRootPath,
                                 @NotNull String subDir) {
    // The local side is an absolute path with platform separators, while the remote side is built
    // through RemoteFile for the remote host.
    String localPath = new File(localRootPath, subDir).getAbsolutePath();
    String remotePath = RemoteFile.createRemoteFile(remoteRootPath, subDir).getPath();
    LOG.info("localPath=" + localPath + ", remotePath=" + remotePath);
    mappingSettings.addMapping(localPath, remotePath);
  }

   @NotNull
   private static String getLocalGemPath(@NotNull String rootPath, @NotNull String remotePath) {
    final String systemIndependentRemotePath = FileUtil.toSystemIndependentName(remotePath);
    // Normalising separators first means "C:\gems" and "C:/gems" give the same hash, and thus the
    // same flat directory such as "<root>/-12345" (String.hashCode can be negative).
    final String result = rootPath + File.separator + systemIndependentRemotePath.hashCode();
    return result;
  }

  @Override
  protected boolean validateRemoteSdkData(RubyRemoteSdkAdditionalData data) {
    // An existing Ruby remote SDK with equal data rejects the new one: the clash is reported
    // through validationFailed and false is returned.
    for (Sdk sdk : myExistingSdks) {

      if (sdk.getSdkAdditionalData() instanceof RubyRemoteSdkAdditionalData) {
        if (data.equals(sdk.getSdkAdditionalData())) {
          validationFailed("There is already the same interpreter:\n" + sdk.getName(), false);
          return false;
        }
      }
    }
    return true;
  }

  @Nullable
  private SdkType selectSdkType(@NotNull String interpreterPath, final boolean isWindows) {
    final File interpreterFile = new File(interpreterPath);

    // For an RVM wrapper path the type is chosen from the file name alone, without consulting
    // mySdkTypes or the platform.
    if (isRvmSdk(interpreterFile)) {
      return RVMSupportUtil.getRubySdkType(interpreterFile.getName());
    }

    // The first RubySdkType that accepts the file wins; other SDK types are skipped, and null
    // means no type matched.
    for (SdkType sdkType : mySdkTypes) {
      if (sdkType instanceof RubySdkType) {
        if (((RubySdkType)sdkType).isValidInterpreter(interpreterFile, isWindows)) {
          return sdkType;
        }
      }
    }

    return null;
  }

  @NotNull
  private static String getLocalGemsRootPath(@NotNull Sdk sdk) {
    String sdkHome = sdk.getHomePath();
    assert sdkHome != null;
    // Gives <system path>/ruby_stubs/<hash of the independent home path>, canonicalised; the SDK
    // must have a home path.
    String path = FileUtil.toCanonicalPath(
      PathManager.getSystemPath() + File.separator + "ruby_stubs" + File.separator + FileUtil.toSystemIndependentName(sdkHome).hashCode());
    assert path != null;
    return path;
  }
}
