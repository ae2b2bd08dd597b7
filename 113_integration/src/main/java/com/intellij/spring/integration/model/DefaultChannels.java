package com.intellij.spring.integration.model;

import java.util.Set;

/**
 * The channels every Spring Integration application context defines by itself.
 */
public enum DefaultChannels {
  NULL_CHANNEL("org.springframework.integration.channel.NullChannel", "nullChannel"),
  ERROR_CHANNEL("org.springframework.integration.channel.PublishSubscribeChannel", "errorChannel");

  /** Bean names of all default channels. */
  public static final Set<String> channels = Set.of(NULL_CHANNEL.name, ERROR_CHANNEL.name);

  public final String classname;
  public final String name;

  DefaultChannels(String classname, String name) {
    this.classname = classname;
    this.name = name;
  }
}
