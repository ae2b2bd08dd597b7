/*
 * Creates remote Ruby SDKs through a dialog, loads their saved settings, and keeps helper scripts
 * and local gem copies in sync with the remote host. Runners and file transfers both come from the
 * first registered configurator extension whose supports() accepts the SDK data; otherwise the
 * default remote runner or an SSH transfer is used. updateGemsCopy and updateHelpers act only on
 * remote SDKs and log failures instead of throwing them, interruption at error level and execution
 * failures as warnings.
 */
package org.jetbrains.plugins.ruby.remote;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.Sdk;
import com.intellij.openapi.projectRoots.SdkType;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.remote.RemoteConnectionCredentialsWrapper;
import com.intellij.remote.RemoteCredentials;
import com.intellij.remote.RemoteSdkCredentials;
import com.intellij.remote.RemoteSdkCredentialsHolder;
import com.intellij.remote.RemoteSdkCredentialsProducer;
import com.intellij.util.PathMappingSettings;
import com.jetbrains.plugins.remotesdk.RemoteSdkCredentialsProducerImpl;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.gem.util.BundlerUtil;
import org.jetbrains.plugins.ruby.ruby.run.AbstractRunner;
import org.jetbrains.plugins.ruby.ruby.run.Runner;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkAdditionalData;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkSystemAccessor;
import org.jetbrains.plugins.ruby.ruby.sdk.RubySdkUtil;

public final class RubyRemoteInterpreterManagerImpl extends RubyRemoteInterpreterManager {
    private static final Logger LOG = Logger.getInstance(RubyRemoteInterpreterManagerImpl.class);

    @Override
    public Sdk addRemoteSdk(@Nullable Project project, @NotNull Collection<Sdk> existingSdks, @NotNull SdkType[] allSdkTypes) {
        RubyCreateRemoteInterpreterDialog dialog = new RubyCreateRemoteInterpreterDialog(project, existingSdks, allSdkTypes);
        // Returns null when the user cancels the dialog.
        return dialog.showAndGet() ? dialog.getSdk() : null;
    }

    @Override
    @NotNull
    public RubySdkAdditionalData loadRemote(@NotNull String path,
                                            @Nullable Sdk sdk,
                                            @Nullable Element additionalDataElement) {
        return RubyRemoteSdkAdditionalData.loadRemote(path, sdk, additionalDataElement);
    }

    @Override
    public boolean isEnabled() {
        // Always reports the remote feature as available.
        return true;
    }

    @Override
    public boolean isRemoteSdk(@Nullable String path) {
        return RemoteSdkCredentialsHolder.isRemoteSdk(path);
    }

    @Override
    public void updateGemsCopy(@NotNull Sdk sdk, @Nullable Module module) {
        // Local SDKs are skipped silently. The cast below relies on every remote SDK carrying
        // RubyRemoteSdkAdditionalData, which only the assert checks.
        if (!isRemoteSdk(sdk)) {
            return;
        }
        final RubySdkAdditionalData data = RubySdkUtil.getRubySdkAdditionalData(sdk);
        assert data instanceof RubyRemoteSdkAdditionalData;
        final RubyRemoteSdkAdditionalData remoteSdkAdditionalData = (RubyRemoteSdkAdditionalData)data;
        LOG.info("Updating gems for " + sdk);
        try {
            // No project is passed, so the transfer comes from the configurator lookup in
            // getRemoteTransfer with a null project.
            final RubyRemoteTransfer remoteTransfer = getRemoteTransfer(null, remoteSdkAdditionalData);
            remoteTransfer.updateLocalGemsCopy(getMappingsToCopy(remoteSdkAdditionalData, module));
            LOG.info("Gems for " + sdk + " updated");
        }
        catch (InterruptedException e) {
            // Neither failure reaches the caller, so a caller cannot tell whether the gem copy was
            // refreshed.
            LOG.error(e);
        }
        catch (ExecutionException e) {
            LOG.warn(e);
        }
    }

    // Gem mappings, plus the module's Gemfile.lock when it lies inside the project mappings
    private static List<? extends PathMappingSettings.PathMapping> getMappingsToCopy(@NotNull RubyRemoteSdkAdditionalData remoteSdkAdditionalData, @Nullable Module module) {
        // With no module, the SDK's gem mappings are returned unchanged.
        List<? extends PathMappingSettings.PathMapping> mappingSettings = remoteSdkAdditionalData.getGemsMappings().getPathMappings();
        if (module == null) {
            return mappingSettings;
        }
        String bundlerPath = getLockFilePath(module);
        // The module runner's default project mappings decide whether the lock file sits under a
        // mapped local root and where it lands remotely.
        PathMappingSettings settings = remoteSdkAdditionalData.getRunner(module).addDefaultMappings(null);
        // For example, if /home/u/app maps to /vagrant, then /home/u/app/Gemfile.lock gains the
        // mapping /home/u/app/Gemfile.lock -> /vagrant/Gemfile.lock. Paths outside every mapping
        // are not added.
        if (bundlerPath != null && settings.canReplaceLocal(bundlerPath)) {
            // Copies into a new list so the SDK's own gem mapping list is not modified by the add
            // below.
            final List<PathMappingSettings.PathMapping> mappings = Lists.newArrayList(mappingSettings);
            mappings.add(new PathMappingSettings.PathMapping(bundlerPath, settings.convertToRemote(bundlerPath)));
            return mappings;
        }
        else {
            return mappingSettings;
        }
    }

    @Nullable
    private static String getLockFilePath(@NotNull Module module) {
        // An existing lock file takes priority over the Gemfile location.
        VirtualFile bundlerLockFile = BundlerUtil.getBundlerLockFile(module);
        if (bundlerLockFile != null) {
            return bundlerLockFile.getPath();
        }

        // No lock file yet: expect it next to the Gemfile
        VirtualFile bundlerFile = BundlerUtil.getBundlerFile(module);
        if (bundlerFile != null) {
            // java.io.File resolves this to an absolute path in the Gemfile's directory, whether
            // or not the lock file exists yet.
            return new File(bundlerFile.getParent().getPath(), "Gemfile.lock").getAbsolutePath();
        }

        // Null when the module has neither file, and getMappingsToCopy then returns only the gem
        // mappings.
        return null;
    }

    @Override
    public void updateHelpers(@NotNull Sdk sdk) {
        if (!isRemoteSdk(sdk)) {
            return;
        }
        final RubySdkAdditionalData data = RubySdkUtil.getRubySdkAdditionalData(sdk);
        assert data instanceof RubyRemoteSdkAdditionalData;
        RubyRemoteSdkAdditionalData sdkAdditionalData = (RubyRemoteSdkAdditionalData)data;
        try {
            LOG.info("Uploading helpers for " + sdk + " at " + Thread.currentThread());
            RubyRemoteTransfer remoteTransfer = getRemoteTransfer(null, sdkAdditionalData);
            remoteTransfer.uploadHelpers();
            LOG.info("Helpers uploaded for " + sdk + " at " + Thread.currentThread());
        }
        catch (InterruptedException e) {
            LOG.error(e);
        }
        catch (ExecutionException e) {
            LOG.warn(e);
        }
    }

    @Nullable
    @Override
    public RemoteSdkCredentialsProducer<RemoteSdkCredentials> getRemoteSdkCredentialsProducer(@NotNull Function<RemoteCredentials, RemoteSdkCredentials> transformer,
                                                              @NotNull RemoteConnectionCredentialsWrapper connectionCredentialsWrapper) {
        // The third argument is read from a registry key and is true when the key is not set.
        return new RemoteSdkCredentialsProducerImpl(transformer, connectionCredentialsWrapper, Registry.is("rubymine.use.vagrant.credential.cache", true));
    }

    @NotNull
    @Override
    public Runner getRunner(@NotNull RubyRemoteSdkAdditionalData additionalData, @Nullable final Module module) {
        // Extension order decides. When several configurators support the same data, only the
        // first one builds the runner.
        RubyRemoteSdkConfigurator[] configurators = RubyRemoteSdkConfigurator.EP_NAME.getExtensions();
        for (RubyRemoteSdkConfigurator c : configurators) {
            if (c.supports(additionalData)) {
                AbstractRunner runner = c.buildRunner(additionalData, module);
                return runner;
            }
        }
        // Fallback when no configurator claims the data.
        RemoteRunner remoteRunner = RemoteRunner.getRunner(additionalData, module);
        return remoteRunner;
    }

    @NotNull
    @Override
    public RubyRemoteTransfer getRemoteTransfer(@Nullable Project project, @NotNull RubyRemoteSdkAdditionalData sdkAdditionalData) throws ExecutionException,
                                                                                                                 InterruptedException {
        RubyRemoteSdkConfigurator[] configurators = RubyRemoteSdkConfigurator.EP_NAME.getExtensions();
        for (RubyRemoteSdkConfigurator c : configurators) {
            if (c.supports(sdkAdditionalData)) {
                RubyRemoteTransfer transfer = c.buildRemoteTransfer(project, sdkAdditionalData);
                return transfer;
            }
        }
        // Fallback transfer over SSH, built from the SDK's stored credentials.
        RubyRemoteTransfer transfer = new RubySshRemoteTransfer(project, sdkAdditionalData.getRemoteSdkCredentials());
        return transfer;
    }

    @NotNull
    @Override
    public RubySdkSystemAccessor getRubySdkSystemAccessor(@NotNull RubyRemoteSdkAdditionalData myData) {
        // Builds a new accessor on each call around the given data.
        RemoteRubySdkSystemAccessor accessor = new RemoteRubySdkSystemAccessor(myData);
        return accessor;
    }
}
