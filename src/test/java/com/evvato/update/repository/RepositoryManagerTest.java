/*
 * Tests RepositoryManager against a local repository only. The tests cover install, prepare and
 * its input checks, resolving device coordinates through relocation POMs, version ranges and their
 * filter, uninstall and purge, listener dispatch, async calls, side-artifact coordinates and
 * progress percentages. Each test gets an empty local folder and a manager with no remotes, shut
 * down after the test. The static helpers write update folders whose descriptor lists two devices
 * plus the release's own coordinates; RemoteRepositoryTest reuses them.
 */
package com.evvato.update.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvato.update.descriptor.DescriptorReader;
import com.evvato.update.repository.event.DeployProgressEvent;
import com.evvato.update.repository.event.InstallCompleteEvent;
import com.evvato.update.repository.event.InstallStartEvent;
import com.evvato.update.repository.event.RepositoryListener;
import com.evvato.update.repository.event.ResolveArtifactCompleteEvent;
import com.evvato.update.repository.event.ResolveArtifactProgressEvent;
import com.evvato.update.repository.event.ResolveArtifactStartEvent;
import com.evvato.update.repository.event.ResolveArtifactsProgressEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.installation.InstallationException;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferResource;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryManagerTest {

    /**
     * Folder of the release com.example.firmware:controller in the default layout, relative to a
     * repository root.
     */
    static final String RELEASE = "com/example/firmware/controller/";
    /**
     * Coordinates prefix groupId:artifactId:extension: that needs a version appended. For example,
     * DEVICE_A + "1.2.0" gives com.example.devices:controller-a:zip:1.2.0.
     */
    static final String DEVICE_A = "com.example.devices:controller-a:zip:";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    File localRepository;
    RepositoryManager manager;

    /** A caller's context: one local folder and a list of remote repositories. */
    static RepositoryContext context(final File local, final RemoteRepository... remotes) {
        // With no remotes passed, Arrays.asList gives an empty list, so the manager works on the
        // local folder alone.
        return new RepositoryContext() {
            public String getLocalRepositoryPath() { return local.getPath(); }
            public List<RemoteRepository> getRemoteRepositories() { return Arrays.asList(remotes); }
        };
    }

    /** Writes an update folder: update.zip, readme.txt and a descriptor for two devices and the release itself. */
    static Path update(File parent, String version) throws Exception {
        // The folder is named after the version. Writing the same version twice reuses the folder,
        // because createDirectories accepts an existing one and Files.write truncates existing
        // files.
        Path dir = new File(parent, "update-" + version).toPath();
        Files.createDirectories(dir);
        Files.write(dir.resolve("update.zip"), ("update " + version).getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("readme.txt"), ("readme " + version).getBytes(StandardCharsets.UTF_8));
        // The third device repeats the release's own coordinates; the tests expect no relocation
        // POM for it.
        Files.write(dir.resolve("descriptor.xml"), ("<descriptor>"
                + "<release groupId=\"com.example.firmware\" artifactId=\"controller\" version=\"" + version + "\" extension=\"zip\"/>"
                + "<devices><device groupId=\"com.example.devices\" artifactId=\"controller-a\" name=\"Controller A\"/>"
                + "<device groupId=\"com.example.devices\" artifactId=\"controller-b\" name=\"Controller B\"/>"
                + "<device groupId=\"com.example.firmware\" artifactId=\"controller\" name=\"Controller\"/></devices>"
                + "</descriptor>").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Before
    public void setUp() throws Exception {
        localRepository = temp.newFolder("local");
        manager = new RepositoryManager(context(localRepository));
    }

    @After
    public void tearDown() {
        manager.shutdown();
    }

    @Test
    public void installWritesTheUpdateAndOneRelocationPomPerOtherDevice() throws Exception {
        // The folder form of install, given the name of the update file inside the folder.
        manager.install(update(temp.getRoot(), "1.2.0"), "update.zip");

        assertEquals("update 1.2.0", read(new File(localRepository, RELEASE + "1.2.0/controller-1.2.0.zip")));
        assertEquals("readme 1.2.0", read(new File(localRepository, RELEASE + "1.2.0/controller-1.2.0-readme.txt")));
        assertTrue(new File(localRepository, RELEASE + "1.2.0/controller-1.2.0-descriptor.xml").isFile());
        for (String device : new String[] {"controller-a", "controller-b"}) {
            String pom = read(new File(localRepository, "com/example/devices/" + device + "/1.2.0/" + device + "-1.2.0.pom"));
            // Whitespace is stripped so the POM's indentation and line breaks do not matter; the
            // full POM text is the failure message.
            assertTrue(pom, pom.replaceAll("\\s", "").contains(
                    "<relocation><groupId>com.example.firmware</groupId><artifactId>controller</artifactId></relocation>"));
        }
        // The device entry equal to the release itself must not get a POM over the release's own
        // files.
        assertFalse(new File(localRepository, RELEASE + "1.2.0/controller-1.2.0.pom").exists());

        // Through the folder form, a missing readme is skipped rather than refused.
        Path noReadme = update(temp.getRoot(), "1.3.0");
        Files.delete(noReadme.resolve("readme.txt"));
        manager.install(noReadme, "update.zip");
        assertEquals("update 1.3.0", read(new File(localRepository, RELEASE + "1.3.0/controller-1.3.0.zip")));
        assertFalse(new File(localRepository, RELEASE + "1.3.0/controller-1.3.0-readme.txt").exists());

        final List<File> poms = new ArrayList<File>();
        manager.addListener(new RepositoryListener<InstallStartEvent>() {
            public void onEvent(InstallStartEvent event) {
                for (Artifact artifact : event.getRequest().getArtifacts()) {
                    if ("pom".equals(artifact.getExtension())) poms.add(artifact.getFile());
                }
            }
        });
        // Naming the readme file explicitly when it does not exist makes install fail with
        // InstallationException.
        try {
            manager.install(noReadme.resolve("update.zip").toFile(), noReadme.resolve("descriptor.xml").toFile(),
                    noReadme.resolve("readme.txt").toFile());
            fail("a missing readme was installed");
        } catch (InstallationException e) {
            // Two POMs, for controller-a and controller-b, were prepared before the failure, and
            // both temporary files must be deleted afterwards.
            assertEquals(2, poms.size());
            assertFalse(poms.get(0).exists() || poms.get(1).exists());
        }
    }

    @Test
    public void prepareRefusesBadInputBeforeAnythingIsWritten() throws Exception {
        Path dir = update(temp.getRoot(), "1.2.0");
        File update = dir.resolve("update.zip").toFile();
        File descriptor = dir.resolve("descriptor.xml").toFile();
        File readme = dir.resolve("readme.txt").toFile();
        File other = temp.newFile("update.tar");
        // Each row holds update, descriptor, readme, classifier artifact (null means call install)
        // and the expected message. Swapping readme and descriptor trips the extension checks,
        // update.tar fails even though the descriptor says zip, and an empty or an extra
        // classifier gets the same message.
        Object[][] refused = {
            {update, readme, null, null, "Invalid descriptor file extension"},
            {update, descriptor, descriptor, null, "Invalid readme file extension"},
            {other, descriptor, readme, null, "Invalid update file extension"},
            {update, descriptor, readme, new ClassifierArtifact(""), "One of the artifact extra classifiers are invalid"},
            {update, descriptor, readme, new ClassifierArtifact("extra"), "One of the artifact extra classifiers are invalid"},
        };
        for (Object[] args : refused) {
            try {
                if (args[3] == null) {
                    manager.install((File) args[0], (File) args[1], (File) args[2]);
                } else {
                    manager.prepare((File) args[0], (File) args[1], (File) args[2], (ClassifierArtifact) args[3]);
                }
                fail("accepted: " + args[4]);
            } catch (RuntimeException e) {
                assertEquals(args[4], e.getMessage());
            }
        }
        // No refused call may leave anything behind, so the local folder must still be empty.
        assertEquals(0, localRepository.list().length);

        PrepareResult prepared = manager.prepare(update, descriptor, readme);
        // Relies on the fourth artifact being a relocation POM; it exists as a temporary file
        // after prepare and until cleanup.
        File relocationPom = prepared.getArtifacts().toArray(new Artifact[0])[3].getFile();
        assertTrue(relocationPom.exists());
        prepared.cleanup();
        assertFalse(relocationPom.exists());

        File noRelease = temp.newFile("empty.xml");
        Files.write(noRelease.toPath(), "<descriptor><devices/></descriptor>".getBytes(StandardCharsets.UTF_8));
        try {
            // A descriptor with no release element makes DescriptorReader throw an IOException
            // saying so.
            DescriptorReader.read(noRelease);
            fail("a descriptor with no release was read");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no release"));
        }
    }

    @Test
    public void resolveFollowsADevicesRelocationToTheRelease() throws Exception {
        manager.install(update(temp.getRoot(), "1.2.0"), "update.zip");

        // The device's coordinates come back as the release's coordinates and its file.
        ArtifactResult result = manager.resolve(true, DEVICE_A + "1.2.0");
        assertEquals("com.example.firmware:controller:zip:1.2.0", result.getArtifact().toString());
        assertEquals("update 1.2.0", read(result.getArtifact().getFile()));

        // Results come back in request order; txt:readme is extension txt with classifier readme.
        List<ArtifactResult> results = manager.resolve(true,
                "com.example.devices:controller-b:zip:1.2.0", "com.example.firmware:controller:txt:readme:1.2.0");
        assertEquals("update 1.2.0", read(results.get(0).getArtifact().getFile()));
        assertEquals("readme 1.2.0", read(results.get(1).getArtifact().getFile()));
    }

    @Test
    public void resolveVersionRangeKeepsLabelledVersionsAsTheFilterAllows() throws Exception {
        manager.install(update(temp.getRoot(), "1.0.0"), "update.zip");
        manager.install(update(temp.getRoot(), "1.1.0-beta"), "update.zip");
        Artifact running = new DefaultArtifact(DEVICE_A + "0.9.0");

        // 1.1.0-beta lies above 0.9.0 but carries a label, so the default filter drops it.
        assertEquals("[1.0.0]", manager.resolveVersionRange(true, running).getVersions().toString());
        assertEquals("[1.0.0, 1.1.0-beta]",
                manager.resolveVersionRange(true, running, new VersionRangeFilter().includeBetas()).getVersions().toString());
        assertEquals("[1.0.0, 1.1.0-beta]",
                manager.resolveVersionRange(true, running, new VersionRangeFilter().includeAllLabels()).getVersions().toString());
        // The range starts above 1.0.0, which excludes it, and the beta is not a release
        // candidate, so nothing is left.
        assertEquals("[]", manager.resolveVersionRange(true, new DefaultArtifact(DEVICE_A + "1.0.0"),
                new VersionRangeFilter().includeReleaseCandidates()).getVersions().toString());
    }

    @Test
    public void versionRangeFilterBuildsTheRangeFromItsRules() {
        Artifact artifact = new DefaultArtifact(DEVICE_A + "1.2.0");
        // The default is an exclusive lower bound at the artifact's version with no upper bound.
        // allowDowngrade opens the range from 0 or from the minimum, inclusive, and maximumVersion
        // closes it inclusively.
        assertEquals("(1.2.0,)", new VersionRangeFilter().getVersionScheme(artifact));
        assertEquals("[0,)", new VersionRangeFilter().allowDowngrade(true).getVersionScheme(artifact));
        assertEquals("[1.0,)", new VersionRangeFilter().allowDowngrade(true).minimumVersion("1.0").getVersionScheme(artifact));
        assertEquals("(1.2.0,2.0]", new VersionRangeFilter().maximumVersion("2.0").getVersionScheme(artifact));
    }

    @Test
    public void uninstallRemovesOneReleaseWithItsRelocationPomsAndPurgeEmptiesTheRepository() throws Exception {
        manager.install(update(temp.getRoot(), "1.0.0"), "update.zip");
        manager.install(update(temp.getRoot(), "1.1.0"), "update.zip");

        manager.uninstall("com.example.firmware", "controller", "zip", "1.0.0");

        // The removed release's folder and each device's 1.0.0 folder must be gone, while 1.1.0
        // still resolves.
        assertFalse(new File(localRepository, RELEASE + "1.0.0").exists());
        assertFalse(new File(localRepository, "com/example/devices/controller-a/1.0.0").exists());
        assertFalse(new File(localRepository, "com/example/devices/controller-b/1.0.0").exists());
        assertEquals("update 1.1.0", read(manager.resolve(true, DEVICE_A + "1.1.0").getArtifact().getFile()));

        manager.purgeLocalRepository();
        // list() would return null if the folder were gone, so this also checks that the folder
        // stays and only its contents are removed.
        assertEquals(0, localRepository.list().length);
    }

    @Test
    public void listenersHearTheEventsOfTheirOwnTypeOnce() throws Exception {
        final AtomicInteger installs = new AtomicInteger();
        final List<String> resolves = new ArrayList<String>();
        RepositoryListener<InstallCompleteEvent> removed = new RepositoryListener<InstallCompleteEvent>() {
            public void onEvent(InstallCompleteEvent event) { fail("a removed listener was called"); }
        };
        // The throwing listener comes first. The non-null result and the count of 1 show that its
        // failure neither aborts the install nor keeps the later listener from being called.
        manager.addListener(new RepositoryListener<InstallCompleteEvent>() {
            public void onEvent(InstallCompleteEvent event) { throw new IllegalStateException("listener failure"); }
        });
        manager.addListener(removed);
        manager.addListener(new RepositoryListener<InstallCompleteEvent>() {
            public void onEvent(InstallCompleteEvent event) { installs.incrementAndGet(); }
        });
        manager.addListener(new RepositoryListener<ResolveArtifactStartEvent>() {
            public void onEvent(ResolveArtifactStartEvent event) { resolves.add("start"); }
        });
        manager.addListener(new RepositoryListener<ResolveArtifactCompleteEvent>() {
            public void onEvent(ResolveArtifactCompleteEvent event) { resolves.add("complete"); }
        });
        // Removed before any event fires, so its fail() must never run.
        manager.removeListener(removed);

        assertNotNull(manager.install(update(temp.getRoot(), "1.2.0"), "update.zip"));
        manager.resolve(true, DEVICE_A + "1.2.0");
        assertEquals(1, installs.get());
        // One resolve fires exactly one start and then one complete event.
        assertEquals(Arrays.asList("start", "complete"), resolves);

        manager.removeListeners();
        // After removeListeners the resolve must add nothing, so the list keeps its two entries.
        manager.resolve(true, DEVICE_A + "1.2.0");
        assertEquals(2, resolves.size());
    }

    @Test
    public void asyncCallsReturnTheirResultsThroughFutures() throws Exception {
        // get() blocks until the install finishes, so the resolve below sees the installed files.
        InstallResult installed = manager.installAsync(update(temp.getRoot(), "1.2.0"), "update.zip").get();
        assertEquals("1.2.0", installed.descriptor().release().version());
        assertEquals("update 1.2.0", read(manager.resolveAsync(true, DEVICE_A + "1.2.0").get().getArtifact().getFile()));
    }

    @Test
    public void createsTheCoordinatesOfAnUpdatesSideArtifacts() {
        // The descriptor artifact keeps group, artifact and version but takes xml with classifier
        // descriptor, and the readme takes txt with classifier readme.
        assertEquals("g:a:xml:descriptor:1.0", manager.createUpdateDescriptorArtifact("g:a:zip:1.0").toString());
        assertEquals("g:a:txt:readme:1.0", manager.createUpdateReadmeArtifact("g", "a", "1.0").toString());
        assertEquals("g:a:pdf:manual:1.0", manager.createUpdateClassifierArtifact(
                new DefaultArtifact("g:a:zip:1.0"), "manual", "pdf").toString());
    }

    @Test
    public void progressEventsRoundThePercentage() {
        // 1023 of 2048 bytes is 49.95 %, which must read 50, so the percentage is rounded, not
        // truncated to 49.
        TransferResource resource = new TransferResource("id", "http://localhost/", "update.zip", null, null).setContentLength(2048);
        TransferEvent event = new TransferEvent.Builder(MavenRepositorySystemUtils.newSession(), resource)
                .setTransferredBytes(1023).build();
        assertEquals(50, new DeployProgressEvent(null, event).getPercent());
        assertEquals(50, new ResolveArtifactProgressEvent(null, event).getPercent());
        assertEquals(50, new ResolveArtifactsProgressEvent(null, event).getPercent());
        // An unknown length (-1) or an empty one (0) must yield 0 rather than a negative or
        // divide-by-zero result. The same resource object is changed in place, so the existing
        // event sees the new length.
        for (long unknownOrEmpty : new long[] {-1, 0}) {
            resource.setContentLength(unknownOrEmpty);
            assertEquals(0, new DeployProgressEvent(null, event).getPercent());
            assertEquals(0, new ResolveArtifactProgressEvent(null, event).getPercent());
            assertEquals(0, new ResolveArtifactsProgressEvent(null, event).getPercent());
        }
    }

    @Test
    public void buildVersionIsThePomsVersion() {
        // System.getProperty returns null when project.version is unset, so the run must set that
        // property for the test to compare a real version.
        assertEquals(System.getProperty("project.version"), Build.version());
    }
}
