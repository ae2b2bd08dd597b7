/*
 * Checks how compose YAML becomes bean objects and how compose files are found on disk. parse
 * feeds a string to DockerComposeConfigurationParser, and the version key decides between the V1
 * and V2 beans or an error. Environment sections, whether written as a list or as a map, come out
 * as a map of strings. DockerComposeConfigurationUtil is tested for finding files from a folder or
 * a list, deriving the project name, and telling named volumes from paths.
 */
package com.intellij.docker.compose.configuration.beans;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.intellij.docker.compose.configuration.beans.common.DockerComposeConfiguration;
import com.intellij.docker.compose.configuration.beans.v1.DockerComposeConfigurationV1;
import com.intellij.docker.compose.configuration.beans.v2.DockerComposeConfigurationV2;
import com.intellij.docker.compose.configuration.util.DockerComposeConfigurationUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DockerComposeFileReadingTest {
  @TempDir Path myDir;

  private static DockerComposeConfiguration parse(String yaml) throws IOException {
    // Reads from a Reader; the first test uses the overload that takes a file path instead.
    return new DockerComposeConfigurationParser().parseBean(new StringReader(yaml));
  }

  @Test
  void version2FileFromDiskGivesTheV2BeanWithEitherEnvironmentForm() throws IOException {
    Path file = Files.writeString(myDir.resolve("docker-compose.yml"),
                                  "version: \"2\"\n" +
                                  "services:\n" +
                                  "  web:\n" +
                                  "    image: ruby\n" +
                                  "    environment:\n" +
                                  "      - RAILS_ENV=development\n" +
                                  "      - DEBUG\n" +
                                  "    ports: [\"3000:3000\"]\n" +
                                  "  db:\n" +
                                  "    image: postgres\n" +
                                  "    environment: {POSTGRES_PORT: 5432, EMPTY: null}\n");
    DockerComposeConfigurationV2 bean =
      assertInstanceOf(DockerComposeConfigurationV2.class, DockerComposeConfigurationParser.newInstance().parseBean(file.toString()));
    assertEquals("ruby", bean.getServices().get("web").getImage());
    // The list form "- DEBUG" has no "=", yet it still yields a DEBUG key.
    Map<String, String> web = bean.getServices().get("web").getEnvironment().getVariables();
    assertEquals("development", web.get("RAILS_ENV"));
    assertTrue(web.containsKey("DEBUG"));
    Map<String, String> db = bean.getServices().get("db").getEnvironment().getVariables();
    // The number 5432 in map form comes back as the string "5432", because the variables map holds
    // only strings.
    assertEquals("5432", db.get("POSTGRES_PORT"));
    // A null value in map form still keeps its key.
    assertTrue(db.containsKey("EMPTY"));
  }

  @Test
  void versionDecidesTheFormat() throws IOException {
    // No version is the v1 format, whose top-level keys are services.
    DockerComposeConfigurationV1 v1 = assertInstanceOf(DockerComposeConfigurationV1.class, parse("web:\n  image: ruby\n"));
    assertEquals("ruby", v1.getServices().get("web").getImage());
    // Version '2.1' also selects the V2 bean.
    assertInstanceOf(DockerComposeConfigurationV2.class, parse("version: '2.1'\nservices: {web: {image: ruby}}\n"));

    JsonMappingException v3 = assertThrows(JsonMappingException.class, () -> parse("version: '3'\nservices: {}\n"));
    assertTrue(v3.getMessage().startsWith("Unsupported docker compose configuration version: 3"));
    // '2.1.0' is rejected even though it starts with 2, so a version is not accepted just by its
    // prefix.
    assertThrows(JsonMappingException.class, () -> parse("version: '2.1.0'\nservices: {}\n"));
    JsonMappingException environment =
      assertThrows(JsonMappingException.class, () -> parse("version: '2'\nservices: {web: {environment: FOO}}\n"));
    assertTrue(environment.getMessage().startsWith("Environment is expected to be either dictionary or list"));
  }

  @Test
  void folderGivesComposeFileAndOverrideAndTheProjectNameIsTheFolderName() throws IOException {
    Path app = Files.createDirectories(myDir.resolve("app"));
    // A folder with no compose file throws FileNotFoundException.
    assertThrows(FileNotFoundException.class, () -> DockerComposeConfigurationUtil.findConfigurationFiles(app.toString()));

    Path yaml = Files.writeString(app.resolve("docker-compose.yaml"), "web: {image: ruby}\n");
    // With only docker-compose.yaml present, that file alone is returned.
    assertEquals(List.of(yaml), DockerComposeConfigurationUtil.findConfigurationFiles(app.toString()));
    Path yml = Files.writeString(app.resolve("docker-compose.yml"), "web: {image: ruby}\n");
    Path override = Files.writeString(app.resolve("docker-compose.override.yml"), "web: {image: ruby}\n");
    // Once docker-compose.yml exists, it and the override are returned and the .yaml file is no
    // longer listed, so .yml takes precedence.
    assertEquals(List.of(yml, override), DockerComposeConfigurationUtil.findConfigurationFiles(app.toString()));

    // A folder first wins over the rest; after a file first, later missing files are dropped.
    assertEquals(List.of(yml, override), DockerComposeConfigurationUtil.findConfigurationFiles(List.of(app.toString(), yaml.toString())));
    assertEquals(List.of(yaml, yml),
                 DockerComposeConfigurationUtil.findConfigurationFiles(List.of(yaml.toString(), app.resolve("gone.yml").toString(), yml.toString())));
    // An empty list throws IllegalArgumentException; a missing folder throws
    // FileNotFoundException.
    assertThrows(IllegalArgumentException.class, () -> DockerComposeConfigurationUtil.findConfigurationFiles(List.<String>of()));
    assertThrows(FileNotFoundException.class, () -> DockerComposeConfigurationUtil.findConfigurationFiles(app.resolve("gone").toString()));

    // The project name is the name of the file's parent folder. A file at the root has no such
    // name, so "default" is used.
    assertEquals("app", DockerComposeConfigurationUtil.getDockerComposeProjectName(Paths.get("/srv/app/docker-compose.yml")));
    assertEquals("default", DockerComposeConfigurationUtil.getDockerComposeProjectName(Paths.get("/docker-compose.yml")));
  }

  @Test
  void onlyPlainNamesAreNamedVolumes() {
    // Surrounding spaces are ignored, so " data " still counts as a named volume. Absolute,
    // home-relative and relative paths do not, and neither does a blank string.
    assertTrue(DockerComposeConfigurationUtil.isNamedVolumeBind(" data "));
    for (String path : new String[]{"/data", "~/data", "./data", "../data", "  "}) {
      assertFalse(DockerComposeConfigurationUtil.isNamedVolumeBind(path), path);
    }
  }
}
