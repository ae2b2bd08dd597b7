/*
 * Reads Docker Compose YAML into DockerComposeConfiguration beans through a Jackson mapper built
 * on a YAML factory, with custom deserializers registered for the configuration and environment
 * types. The path-based parseBean can first flush unsaved editor text to disk, then opens the file
 * and delegates to the Reader overload. The configuration deserializer chooses the V1 or V2 bean
 * class from the top-level "version" field and re-enters the same mapper. Both inner deserializers
 * therefore rely on the enclosing instance's myMapper, which the constructor assigns.
 */
package com.intellij.docker.compose.configuration.beans;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeEnvironment;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerComposeConfigurationParser {

  /**
   * Matches a whole string of digits with at most one dot-suffix. "2" and "2.1" both give major
   * "2", while "2.1.3" or "v2" do not match at all.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("(?<major>\\d+)(\\.\\d+)?");

  @NotNull
  private final ObjectMapper myMapper;

  public DockerComposeConfigurationParser() {
    ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
    SimpleModule module = new SimpleModule();
    // Registering deserializers for these types routes readValue and treeToValue, including nested
    // occurrences, through the custom logic below.
    module.addDeserializer(DockerComposeConfiguration.class, new DockerComposeConfigurationDeserializer());
    module.addDeserializer(DockerComposeEnvironment.class, new DockerComposeEnvironmentDeserializer());
    mapper.registerModule(module);

    myMapper = mapper;
  }

  @NotNull
  DockerComposeConfiguration parseBean(@NotNull Reader reader) throws IOException {
    return myMapper.readValue(reader, DockerComposeConfiguration.class);
  }

  @NotNull
  public DockerComposeConfiguration parseBean(@NotNull String dockerComposeFilePath) throws IOException {
    return parseBean(dockerComposeFilePath, false);
  }

  @NotNull
  public DockerComposeConfiguration parseBean(@NotNull String dockerComposeFilePath, boolean ensureIsUpToDate) throws IOException {
    // Saving first lets the read see edits that are still held only in an open editor.
    if (ensureIsUpToDate) {
      saveDockerComposeFile(dockerComposeFilePath);
    }
    FileReader reader = new FileReader(dockerComposeFilePath);
    try {
      return parseBean(reader);
    }
    finally {
      // Closing in finally releases the file handle even when mapping throws.
      reader.close();
    }
  }

  /**
   * Does nothing when the local file system has no entry for the path, or when no document is
   * loaded or it has no unsaved changes. invokeAndWait blocks the caller until the save on the
   * application thread has finished.
   */
  private static void saveDockerComposeFile(@NotNull String dockerComposeFilePath) {
    VirtualFile file = LocalFileSystem.getInstance().findFileByPath(dockerComposeFilePath);
    if (file != null) {
      ApplicationManager.getApplication().invokeAndWait(() -> {
        FileDocumentManager documentManager = FileDocumentManager.getInstance();
        Document document = documentManager.getDocument(file);
        if (document != null && documentManager.isDocumentUnsaved(document)) {
          documentManager.saveDocument(document);
        }
      });
    }
  }

  @NotNull
  public static DockerComposeConfigurationParser newInstance() {
    return new DockerComposeConfigurationParser();
  }

  @Nullable
  private static String getMajorVersion(@NotNull String version) {
    Matcher matcher = VERSION_PATTERN.matcher(version);
    // Returns null instead of throwing for text the pattern does not fully match, so the caller
    // treats it as unsupported.
    return matcher.matches() ? matcher.group("major") : null;
  }

  private class DockerComposeConfigurationDeserializer extends JsonDeserializer<DockerComposeConfiguration> {

    @Override
    public DockerComposeConfiguration deserialize(JsonParser jp, DeserializationContext context) throws IOException {
      JsonNode node = jp.getCodec().readTree(jp);
      JsonNode versionField = node.get("version");
      // A missing or non-string version falls back to V1. An unquoted YAML value such as version:
      // 2 reads as a number, not text, so it also takes the V1 path.
      if (versionField == null || !versionField.isTextual()) {
        return DockerComposeConfigurationParser.this.myMapper.treeToValue(node, DockerComposeConfigurationV1.class);
      }
      String version = versionField.textValue();
      String majorVersion = DockerComposeConfigurationParser.getMajorVersion(version);
      // Only major version 2 maps to V2; "3" or an unmatched string such as "2.1.3" reaches the
      // exception below.
      if ("2".equals(majorVersion)) {
        return DockerComposeConfigurationParser.this.myMapper.treeToValue(node, DockerComposeConfigurationV2.class);
      }
      throw context.mappingException("Unsupported docker compose configuration version: %s", version);
    }
  }

  private class DockerComposeEnvironmentDeserializer extends JsonDeserializer<DockerComposeEnvironment> {

    @Override
    public DockerComposeEnvironment deserialize(JsonParser jp, DeserializationContext context) throws IOException {
      TreeNode node = jp.readValueAsTree();
      // The environment may be written as a list of entries or as a mapping. List items are
      // converted to strings, while map values stay Object, so numbers or booleans are passed to
      // fromMap unchanged.
      if (node.isArray()) {
        List<String> list = DockerComposeConfigurationParser.this.myMapper
          .convertValue(node, context.getTypeFactory().constructCollectionType(List.class, String.class));
        return DockerComposeEnvironment.fromList(list);
      }
      else {
        if (node.isObject()) {
          Map<String, Object> map = DockerComposeConfigurationParser.this.myMapper
            .convertValue(node, context.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
          return DockerComposeEnvironment.fromMap(map);
        }
        else {
          // Any other node kind, such as a plain scalar, is rejected with a mapping exception.
          throw context.mappingException("Environment is expected to be either dictionary or list");
        }
      }
    }
  }
}
