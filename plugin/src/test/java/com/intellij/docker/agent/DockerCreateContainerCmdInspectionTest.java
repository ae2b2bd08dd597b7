/*
 * Checks that a container described by inspect-postgres.json can be turned back into a
 * CreateContainerCmd that would create it again. The JSON is parsed with docker-java's default
 * object mapper into an InspectContainerResponse. recreate wraps that response in
 * CreateContainerCmdInspection and has CreateContainerCmdTransfer copy its values onto a fresh
 * command, passing binds through an optional adjuster. The merge test puts a UI config ahead of
 * the inspection, so values the UI sets win and the rest come from the container.
 */
package com.intellij.docker.agent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import com.github.dockerjava.api.command.CreateContainerCmd;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.AccessMode;
import com.github.dockerjava.api.model.Bind;
import com.github.dockerjava.api.model.ExposedPort;
import com.github.dockerjava.api.model.HostConfig;
import com.github.dockerjava.api.model.Ports;
import com.github.dockerjava.api.model.RestartPolicy;
import com.github.dockerjava.api.model.Volume;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.command.CreateContainerCmdImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DockerCreateContainerCmdInspectionTest {
  /**
   * Each call parses the resource again and returns a new object, so a test that changes the
   * response does not affect the others.
   */
  private static InspectContainerResponse inspect() throws IOException {
    try (InputStream json = DockerCreateContainerCmdInspectionTest.class.getResourceAsStream("inspect-postgres.json")) {
      return DockerClientConfig.getDefaultObjectMapper().readValue(json, InspectContainerResponse.class);
    }
  }

  private static CreateContainerCmd recreate(InspectContainerResponse response,
                                             java.util.function.Function<Bind[], Bind[]> bindsAdjuster) {
    // The command gets an executor that returns null and a null client config, so it is only
    // filled and read, never run. The "placeholder" image is overwritten by the transfer, as the
    // postgres:16 assertion shows.
    CreateContainerCmd cmd = new CreateContainerCmdImpl(command -> null, null, "placeholder");
    // A null adjuster, as in the second test, still copies the binds unchanged.
    new CreateContainerCmdValueTransfers.CreateContainerCmdTransfer(bindsAdjuster)
      .transferFromTo(new CreateContainerCmdInspection(response), cmd);
    return cmd;
  }

  @Test
  void inspectedContainerBecomesTheCommandThatCreatesItAgain() throws IOException {
    // The adjuster prefixes each host path with /mnt, so the inspected /srv/pgdata bind becomes
    // /mnt/srv/pgdata. That shows binds pass through the adjuster instead of being copied as they
    // are.
    CreateContainerCmd cmd = recreate(inspect(), binds -> Arrays.stream(binds)
      .map(bind -> new Bind("/mnt" + bind.getPath(), bind.getVolume(), bind.getAccessMode()))
      .toArray(Bind[]::new));

    assertEquals("postgres:16", cmd.getImage());
    assertEquals("c0ffee12ab34", cmd.getHostName());
    assertArrayEquals(new String[]{"docker-entrypoint.sh"}, cmd.getEntrypoint());
    assertArrayEquals(new String[]{"postgres"}, cmd.getCmd());
    assertTrue(Arrays.asList(cmd.getEnv()).contains("POSTGRES_DB=orders"));
    assertArrayEquals(new ExposedPort[]{ExposedPort.tcp(5432)}, cmd.getExposedPorts());
    assertArrayEquals(new Volume[]{new Volume("/var/lib/postgresql/data")}, cmd.getVolumes());
    assertEquals(Map.of("app", "orders"), cmd.getLabels());

    HostConfig host = cmd.getHostConfig();
    assertArrayEquals(new Bind[]{new Bind("/mnt/srv/pgdata", new Volume("/var/lib/postgresql/data"), AccessMode.rw)},
                      host.getBinds());
    // Container port 5432/tcp is published on host port 15432.
    assertArrayEquals(new Ports.Binding[]{Ports.Binding.bindPort(15432)},
                      host.getPortBindings().getBindings().get(ExposedPort.tcp(5432)));
    assertEquals(RestartPolicy.unlessStoppedRestart(), host.getRestartPolicy());
    // 268435456 bytes is 256 × 1024 × 1024, that is 256 MiB.
    assertEquals(268435456L, host.getMemory());
    assertEquals(512, host.getCpuShares());
    assertEquals(100000L, host.getCpuPeriod());
    assertEquals("bridge", host.getNetworkMode());
  }

  @Test
  void hostConfigIsCopiedAndMissingValuesAreLeftUnset() throws IOException {
    InspectContainerResponse response = inspect();
    // Clearing the config's volumes makes the inspection report null for them. The command built
    // from it then returns an empty array rather than null.
    response.getConfig().withVolumes(null);
    CreateContainerCmd cmd = recreate(response, null);

    // The host config is a separate object, so later edits to the command do not change the
    // inspected response.
    assertNotSame(response.getHostConfig(), cmd.getHostConfig());
    assertArrayEquals(response.getHostConfig().getBinds(), cmd.getHostConfig().getBinds());
    assertNull(cmd.getHostConfig().getVolumesFrom());
    assertNull(new CreateContainerCmdInspection(response).getVolumes());
    assertEquals(0, cmd.getVolumes().length);
  }

  @Test
  void mergeTakesTheInspectedContainerAndLetsTheSetUiValuesOverrideIt() throws IOException {
    // Only getCommand is overridden, so every other UI value keeps its unset default and is taken
    // from the inspection.
    DockerAgentContainerConfigImpl ui = new DockerAgentContainerConfigImpl() {
      @Override
      public String[] getCommand() {
        return new String[]{"postgres", "-c", "fsync=off"};
      }
    };
    CreateContainerCmd cmd = new CreateContainerCmdImpl(command -> null, null, "placeholder");
    // The UI config comes before the inspection, which gives it priority wherever it sets a value.
    CreateContainerCmdValueTransfers.createMerge(null).transferFromTo(ui, new CreateContainerCmdInspection(inspect()), cmd);

    assertArrayEquals(new String[]{"postgres", "-c", "fsync=off"}, cmd.getCmd());
    assertEquals("postgres:16", cmd.getImage());
    assertArrayEquals(new String[]{"docker-entrypoint.sh"}, cmd.getEntrypoint(), "unset UI values keep the container's");
  }

  @Test
  void adapterReadsTheInspectedContainer() throws IOException {
    CreateContainerCmdInspection inspection = new CreateContainerCmdInspection(inspect());

    // The name keeps the leading slash that Docker's inspect output puts on container names.
    assertEquals("/db", inspection.getName());
    assertEquals(100000, inspection.getCpuPeriod());
    assertEquals(512, inspection.getCpuShares());
  }
}
