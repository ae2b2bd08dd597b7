package com.intellij.docker.compose.service.commands;

/**
 * The settings of a compose service started with "docker-compose up".
 */
public class ComposeServiceUpCmd extends AbstractServiceCmd<ComposeServiceUpCmd> {
  @Override
  protected ComposeServiceUpCmd getThis() {
    return this;
  }
}
