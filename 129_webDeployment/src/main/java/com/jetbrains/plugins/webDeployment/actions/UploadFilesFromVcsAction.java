/*
 * Acts exactly like its parent upload action, except that the message text comes from the
 * local-version upload key, filled with the server's name.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class UploadFilesFromVcsAction extends UploadFilesAction {

  @Nls
  @NotNull
  @Override
  protected String getLoadToServerMessage(Deployable server) {
    return WDBundle.message("action.title.upload.local.version.to", server.getName());
  }
}
