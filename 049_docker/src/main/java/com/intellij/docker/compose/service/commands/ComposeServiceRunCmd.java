package com.intellij.docker.compose.service.commands;

/**
 * The settings of a compose service started with "docker-compose run".
 */
public class ComposeServiceRunCmd extends AbstractServiceCmd<ComposeServiceRunCmd> {
  @Override
  protected ComposeServiceRunCmd getThis() {
    return this;
  }
}
