/*
 * Colour scheme keys for Dockerfile tokens, each created once under its own external name.
 * createTextAttributesKey identifies keys by that name, so each name must stay unique, and
 * renaming one detaches it from colours already stored under the old name.
 */
package com.intellij.docker.dockerFile.highlighting.highlight;

import com.intellij.openapi.editor.colors.TextAttributesKey;

/**
 * The colour scheme keys of Dockerfile tokens.
 */
public interface DockerSyntaxHighlighterColors {
  TextAttributesKey KEYWORD = TextAttributesKey.createTextAttributesKey("DOCKER_KEYWORD");
  TextAttributesKey COMMENTS = TextAttributesKey.createTextAttributesKey("DOCKER_COMMENTS");
  TextAttributesKey DOT = TextAttributesKey.createTextAttributesKey("DOCKER_DOT");
  TextAttributesKey COMMA = TextAttributesKey.createTextAttributesKey("DOCKER_COMMA");
  TextAttributesKey NUMBER = TextAttributesKey.createTextAttributesKey("DOCKER_NUMBER");
  TextAttributesKey STRING = TextAttributesKey.createTextAttributesKey("DOCKER_STRING");
  TextAttributesKey PARENTHS = TextAttributesKey.createTextAttributesKey("DOCKER_PARENTHS");
  TextAttributesKey BRACKETS = TextAttributesKey.createTextAttributesKey("DOCKER_BRACKETS");
}
