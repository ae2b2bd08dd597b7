/*
 * Extension point through which plugins supply the runner and the file transfer for particular
 * kinds of remote SDK data. The manager asks each registered implementation in turn and uses the
 * first one that accepts the data.
 */
package org.jetbrains.plugins.ruby.remote;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.ruby.ruby.run.AbstractRunner;

public interface RubyRemoteSdkConfigurator {
    ExtensionPointName<RubyRemoteSdkConfigurator> EP_NAME =
            ExtensionPointName.create("org.jetbrains.plugins.ruby.rubyRemoteSdkConfigurator");

    /**
     * Guards both build methods, which the manager calls only after this returns true.
     */
    boolean supports(@NotNull RemoteSdkAdditionalData data);

    AbstractRunner buildRunner(@NotNull RubyRemoteSdkAdditionalData additionalData, @Nullable Module module);

    RubyRemoteTransfer buildRemoteTransfer(@Nullable Project project, @NotNull RubyRemoteSdkAdditionalData sdkAdditionalData) throws ExecutionException, InterruptedException;
}
