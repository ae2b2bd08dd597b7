package com.intellij.docker.remote.ruby.compose;

import com.intellij.docker.remote.ruby.RubyDockerProcessUtil;
import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerEngineConnectionTest;
import com.intellij.docker.remote.DockerComposeCredentialsHolder;
import com.intellij.docker.remote.DockerComposeCredentialsType;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.remote.RemoteSdkException;
import com.intellij.util.PathMappingSettings;
import com.sun.net.httpserver.HttpServer;
import org.jetbrains.plugins.ruby.remote.RubyRemoteSdkAdditionalData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RubyDockerComposeProcessUtilTest {
  private static final String HELPERS = RubyDockerProcessUtil.RUBYMINE_HELPERS_IMAGE_REPOSITORY;

  @Test
  void workDirectoryIsMappedIntoTheContainerBeforeTheServiceStarts() throws Exception {
    DockerCloudConfiguration server = DockerEngineConnectionTest.unreachableServer();
    DockerComposeCredentialsHolder credentials = credentials(server, "/home/me/app/docker-compose.yml");
    RubyDockerComposeProcessConnectionData data =
      new RubyDockerComposeProcessConnectionData(new RubyRemoteSdkAdditionalData("/usr/local/bin/ruby"), credentials);
    PathMappingSettings mappings = new PathMappingSettings();
    mappings.addMapping("/home/me/app", "/opt/project");
    GeneralCommandLine commandLine = new GeneralCommandLine(List.of("ruby", "/home/me/app/bin/run.rb"));
    commandLine.setWorkDirectory("/home/me/app/lib");

    // No Docker engine listens there: the start reaches docker-java once the command is prepared and fails with its error.
    RemoteSdkException e = assertThrows(RemoteSdkException.class, () -> RubyDockerComposeProcessUtil.startDockerComposeProcess(
      null, data, commandLine, mappings, Map.of(1234, 1234)));
    assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
    assertEquals("/opt/project/lib", commandLine.getWorkDirectory().getPath());
  }

  @Test
  void aComposeSdkGivesItsCredentialsAndStartsItsCommandInTheService(@TempDir Path dir) throws Exception {
    // a Docker engine on the loopback address: no containers; it creates the helpers container and refuses the next one
    List<String> requests = new ArrayList<>();
    HttpServer engine = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    engine.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String path = exchange.getRequestURI().getPath();
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
      int creates = (int)requests.stream().filter(r -> r.contains("/containers/create")).count();
      String[] answer = path.endsWith("/_ping") ? new String[]{"200", "OK"}
        : path.endsWith("/containers/json") ? new String[]{"200", "[]"}
        : path.endsWith("/containers/create") && creates == 1 ? new String[]{"201", "{\"Id\": \"h1\"}"}
        : path.endsWith("/containers/h1/json") ? new String[]{"200", "{\"Id\": \"h1\", \"Name\": \"/" + HELPERS + "_0\"}"}
        : new String[]{"500", "{\"message\": \"no more containers\"}"};
      byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    engine.start();
    try {
      DockerCloudConfiguration server = new DockerCloudConfiguration();
      server.setApiUrl("tcp://127.0.0.1:" + engine.getAddress().getPort());
      Path compose = Files.writeString(dir.resolve("docker-compose.yml"), "services:\n  web:\n    image: ruby:3.3\n");
      DockerComposeCredentialsHolder credentials = credentials(server, compose.toString());
      RubyRemoteSdkAdditionalData sdk = RubyRemoteSdkAdditionalData.create("/usr/local/bin/ruby");
      sdk.setCredentials(DockerComposeCredentialsType.getInstance().getCredentialsKey(), credentials);
      assertSame(credentials, RubyDockerComposeProcessUtil.getDockerComposeCredentialsHolder(sdk));

      PathMappingSettings mappings = new PathMappingSettings();
      mappings.addMapping(dir.toString(), "/opt/project");
      GeneralCommandLine commandLine = new GeneralCommandLine(List.of("ruby", dir.resolve("bin/run.rb").toString()));
      RemoteSdkException e = assertThrows(RemoteSdkException.class, () -> RubyDockerComposeProcessUtil.startDockerComposeProcess(
        null, new RubyDockerComposeProcessConnectionData(sdk, credentials), commandLine, mappings, null));
      assertTrue(e.getMessage().contains("no more containers"), e.getMessage());
      // the helpers container, made with no volumes of its own, then docker-compose up over the SDK's compose file
      List<String> creates = requests.stream().filter(r -> r.startsWith("POST /containers/create")).toList();
      assertEquals(2, creates.size(), requests.toString());
      assertTrue(creates.get(0).contains("\"Image\":\"" + HELPERS + ":0\"") && creates.get(0).contains("\"Binds\":null"), creates.get(0));
      assertTrue(creates.get(1).contains("\"Cmd\":[\"-f\",\"" + compose + "\",\"-f\",\""), creates.get(1));
      assertTrue(creates.get(1).contains("\"up\",\"-d\"]") && creates.get(1).contains("\"Image\":\"docker/compose\""), creates.get(1));
    }
    finally {
      engine.stop(0);
    }
  }

  /** The SDK's Docker server and its compose file's service "web". */
  private static DockerComposeCredentialsHolder credentials(DockerCloudConfiguration server, String composeFile) {
    return new DockerComposeCredentialsHolder() {
      @Override
      public DockerCloudConfiguration getAccount() {
        return server;
      }

      @Override
      public List<String> getComposeFilePaths() {
        return List.of(composeFile);
      }

      @Override
      public String getComposeServiceName() {
        return "web";
      }
    };
  }
}
