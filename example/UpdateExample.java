/*
 * Runs one update through a RepositoryManager from the command line. It installs the update folder
 * locally and deploys the same folder to the single remote. It then resolves the first listed
 * device at the release version, lists versions newer than 0.9.0, uninstalls the release and shuts
 * the manager down. The class itself is the manager's RepositoryContext, supplying the local
 * folder path and a one-element remote list.
 */
import com.evvato.update.descriptor.Device;
import com.evvato.update.descriptor.Release;
import com.evvato.update.repository.DeployResult;
import com.evvato.update.repository.InstallResult;
import com.evvato.update.repository.RepositoryContext;
import com.evvato.update.repository.RepositoryManager;
import com.evvato.update.repository.VersionRangeFilter;
import com.evvato.update.repository.event.DeployCompleteEvent;
import com.evvato.update.repository.event.RepositoryListener;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.VersionRangeResult;

/**
 * Installs, deploys, resolves, version-checks and uninstalls one update, as a caller of the library.
 *
 * Arguments: local repository folder, remote repository URL, update folder, update file name.
 */
public class UpdateExample implements RepositoryContext {

    private final String localRepositoryPath;
    /**
     * Built once in the constructor; main passes this same instance to deploy, so the upload goes
     * to the repository the context reports.
     */
    private final RemoteRepository remoteRepository;

    public UpdateExample(String localRepositoryPath, String remoteUrl) {
        this.localRepositoryPath = localRepositoryPath;
        this.remoteRepository = new RemoteRepository.Builder("remote", "default", remoteUrl).build();
    }

    @Override
    public String getLocalRepositoryPath() {
        return localRepositoryPath;
    }

    @Override
    public List<RemoteRepository> getRemoteRepositories() {
        return Collections.singletonList(remoteRepository);
    }

    public static void main(String[] args) throws Exception {
        // args[0] is the local repository folder and args[1] the remote URL; fewer than four
        // arguments end in ArrayIndexOutOfBoundsException here or at args[2] and args[3].
        UpdateExample context = new UpdateExample(args[0], args[1]);
        Path updateFolder = Paths.get(args[2]);
        RepositoryManager manager = new RepositoryManager(context);
        // Registered before deploy so that the deploy below reaches it; the type argument picks
        // which events it receives.
        manager.addListener(new RepositoryListener<DeployCompleteEvent>() {
            @Override
            public void onEvent(DeployCompleteEvent event) {
                System.out.println("Event: deploy complete, " + event.getResult().getArtifacts().size() + " artifacts");
            }
        });

        // args[3] names the update file inside the folder; the release coordinates used by every
        // later step come from the descriptor that install returns.
        InstallResult installed = manager.install(updateFolder, args[3]);
        Release release = installed.descriptor().release();
        System.out.println("Installed: " + installed.getArtifacts());

        DeployResult deployed = manager.deploy(context.remoteRepository, updateFolder, args[3]);
        System.out.println("Deployed to " + args[1] + ": " + deployed.getArtifacts().size() + " artifacts");

        // get(0) throws when the descriptor lists no device. With group com.example.devices,
        // artifact controller-a and extension zip, device becomes
        // com.example.devices:controller-a:zip, and the version is appended below.
        Device first = installed.descriptor().getDevices().get(0);
        String device = first.groupId() + ":" + first.artifactId() + ":" + release.extension();
        ArtifactResult resolved = manager.resolve(device + ":" + release.version());
        System.out.println("Resolved " + device + ":" + release.version() + " to " + resolved.getArtifact()
                + ", file " + resolved.getArtifact().getFile());

        // 0.9.0 plays the running version, so with the default filter only versions above it come
        // back.
        VersionRangeResult newer = manager.resolveVersionRange(new DefaultArtifact(device + ":0.9.0"), new VersionRangeFilter());
        System.out.println("Versions newer than 0.9.0: " + newer.getVersions());

        // Uses the release's own coordinates, not the device's, and needs the manager still open,
        // so it runs before shutdown.
        manager.uninstall(release.groupId(), release.artifactId(), release.extension(), release.version());
        System.out.println("Uninstalled " + release.groupId() + ":" + release.artifactId() + ":" + release.version()
                + " from " + args[0]);

        manager.shutdown();
    }
}
