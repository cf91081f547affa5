/*
 * Tests deploying to and resolving from a remote repository that HttpMavenRepository serves over
 * HTTP from a temporary folder. Each test gets a fresh server and a manager whose local folder is
 * separate from the served one, so a file found in the served folder can only have arrived by
 * upload. tearDown shuts the manager down before stopping the server. The update, read and context
 * helpers and DEVICE_A come from RepositoryManagerTest.
 */
package com.evvato.update.repository;

import static com.evvato.update.repository.RepositoryManagerTest.DEVICE_A;
import static com.evvato.update.repository.RepositoryManagerTest.context;
import static com.evvato.update.repository.RepositoryManagerTest.read;
import static com.evvato.update.repository.RepositoryManagerTest.update;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvato.update.repository.event.DeployProgressEvent;
import com.evvato.update.repository.event.DeployStartEvent;
import com.evvato.update.repository.event.RepositoryListener;
import com.evvato.update.repository.event.ResolveArtifactProgressEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.deployment.DeploymentException;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.HttpMavenRepository;

public class RemoteRepositoryTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    HttpMavenRepository server;
    File served;
    RemoteRepository remote;
    RepositoryManager manager;

    @Before
    public void setUp() throws Exception {
        served = temp.newFolder("remote");
        server = new HttpMavenRepository(0, served.toPath());
        // The URL points at whatever port server.port() reports, so the test does not depend on a
        // fixed port.
        remote = new RemoteRepository.Builder("stand-in", "default", "http://127.0.0.1:" + server.port() + "/").build();
        manager = new RepositoryManager(context(temp.newFolder("deployer"), remote));
    }

    @After
    public void tearDown() {
        manager.shutdown();
        server.stop();
    }

    /**
     * Uses the actual file's path as the failure message, so a mismatch names the uploaded file
     * that differs.
     */
    static void assertSameBytes(Path expected, File actual) throws Exception {
        assertArrayEquals(actual.getPath(), Files.readAllBytes(expected), Files.readAllBytes(actual.toPath()));
    }

    @Test
    public void deployUploadsTheUpdateItsSideArtifactsAndRelocationPoms() throws Exception {
        final AtomicInteger progress = new AtomicInteger();
        manager.addListener(new RepositoryListener<DeployProgressEvent>() {
            public void onEvent(DeployProgressEvent event) { progress.incrementAndGet(); }
        });
        Path dir = update(temp.getRoot(), "1.2.0");
        Path manual = dir.resolve("manual.pdf");
        Files.write(manual, "manual".getBytes(StandardCharsets.UTF_8));

        manager.deploy(remote, dir, "update.zip", new ClassifierArtifact("manual", manual.toFile()));

        // Default Maven layout: the group's dots become folders, then the artifact and version
        // folders, then artifactId-version[-classifier].extension.
        String release = "com/example/firmware/controller/";
        assertSameBytes(dir.resolve("update.zip"), new File(served, release + "1.2.0/controller-1.2.0.zip"));
        assertSameBytes(dir.resolve("descriptor.xml"), new File(served, release + "1.2.0/controller-1.2.0-descriptor.xml"));
        assertSameBytes(dir.resolve("readme.txt"), new File(served, release + "1.2.0/controller-1.2.0-readme.txt"));
        assertSameBytes(manual, new File(served, release + "1.2.0/controller-1.2.0-manual.pdf"));
        assertTrue(new File(served, release + "maven-metadata.xml").isFile());
        // Only the two other devices are checked; the descriptor's third device has the release's
        // own coordinates and gets no relocation POM.
        for (String device : new String[] {"controller-a", "controller-b"}) {
            String devicePath = "com/example/devices/" + device + "/";
            assertTrue(read(new File(served, devicePath + "1.2.0/" + device + "-1.2.0.pom")).contains("<relocation>"));
            assertTrue(new File(served, devicePath + "maven-metadata.xml").isFile());
        }
        assertTrue(progress.get() > 0);

        final List<File> poms = new ArrayList<File>();
        // Added after the first deploy, so only the failing deploy below fills the list.
        manager.addListener(new RepositoryListener<DeployStartEvent>() {
            public void onEvent(DeployStartEvent event) {
                for (Artifact artifact : event.getRequest().getArtifacts()) {
                    if ("pom".equals(artifact.getExtension())) poms.add(artifact.getFile());
                }
            }
        });
        // Stopping the server right after it starts leaves a port with nothing listening, so the
        // deploy to it has to fail with DeploymentException.
        HttpMavenRepository stopped = new HttpMavenRepository(0, temp.newFolder("stopped").toPath());
        stopped.stop();
        try {
            manager.deploy(new RemoteRepository.Builder("down", "default", "http://127.0.0.1:" + stopped.port() + "/").build(),
                    update(temp.getRoot(), "1.3.0"), "update.zip");
            fail("deployed to a stopped repository");
        } catch (DeploymentException e) {
            // Two POMs, one per other device, were in the request, and the test expects both
            // temporary files to be gone even though the deploy failed.
            assertEquals(2, poms.size());
            assertFalse(poms.get(0).exists() || poms.get(1).exists());
        }
        // The resolve may transfer files, but it must not reach a listener typed for deploy
        // progress, so the count stays 0.
        progress.set(0);
        manager.resolve(DEVICE_A + "1.2.0");
        assertEquals(0, progress.get());
    }

    @Test
    public void anEmptyLocalRepositoryResolvesDeployedUpdatesThroughTheRemote() throws Exception {
        manager.deploy(remote, update(temp.getRoot(), "1.0.0"), "update.zip");
        manager.deploy(remote, update(temp.getRoot(), "1.1.0"), "update.zip");
        File emptyLocal = temp.newFolder("empty");
        // A manager on an empty local folder can only find these releases through the remote.
        RepositoryManager fresh = new RepositoryManager(context(emptyLocal, remote));

        // Device coordinates go in and the release's coordinates come out, so the relocation POM
        // was followed through the remote.
        ArtifactResult result = fresh.resolve(DEVICE_A + "1.1.0");
        assertEquals("com.example.firmware:controller:zip:1.1.0", result.getArtifact().toString());
        assertEquals("update 1.1.0", read(result.getArtifact().getFile()));
        final AtomicInteger progress = new AtomicInteger();
        fresh.addListener(new RepositoryListener<ResolveArtifactProgressEvent>() {
            public void onEvent(ResolveArtifactProgressEvent event) { progress.incrementAndGet(); }
        });
        try {
            fresh.resolve(DEVICE_A + "9.9.9");
            fail("resolved a version that was never deployed");
        } catch (ArtifactResolutionException expected) {
            // the version range below must not report through this failed resolve's listener
        }
        // Both deployed versions lie above 0.9.0, and the default filter keeps unlabelled
        // versions.
        assertEquals("[1.0.0, 1.1.0]",
                fresh.resolveVersionRange(new DefaultArtifact(DEVICE_A + "0.9.0")).getVersions().toString());
        assertEquals(0, progress.get());
        fresh.shutdown();
    }
}
