/*
 * Packages, publishes, fetches and removes update releases in Maven repositories through the
 * Aether repository system. An update is a release archive plus its descriptor, an optional readme
 * and optional extra classifier files. prepare reads the descriptor, turns these into artifacts
 * and writes one temporary relocation POM per device that points at the release; install or deploy
 * then hands that list to the local or a remote repository. resolve reads an artifact's POM first
 * so device coordinates follow their relocation to the release, and uninstall walks the same
 * device list to delete the files again. All operations share one session and one listener list
 * and report their stages as events through publishEvent, while the Async variants queue them as
 * tasks on a single worker thread.
 */
package com.evvato.update.repository;

import com.evvato.update.descriptor.Descriptor;
import com.evvato.update.descriptor.DescriptorReader;
import com.evvato.update.descriptor.Device;
import com.evvato.update.descriptor.util.FileUtil;
import com.evvato.update.repository.event.DeployCompleteEvent;
import com.evvato.update.repository.event.DeployProgressEvent;
import com.evvato.update.repository.event.DeployStartEvent;
import com.evvato.update.repository.event.InstallCompleteEvent;
import com.evvato.update.repository.event.InstallStartEvent;
import com.evvato.update.repository.event.RepositoryEvent;
import com.evvato.update.repository.event.RepositoryListener;
import com.evvato.update.repository.event.ResolveArtifactCompleteEvent;
import com.evvato.update.repository.event.ResolveArtifactProgressEvent;
import com.evvato.update.repository.event.ResolveArtifactStartEvent;
import com.evvato.update.repository.event.ResolveArtifactsCompleteEvent;
import com.evvato.update.repository.event.ResolveArtifactsProgressEvent;
import com.evvato.update.repository.event.ResolveArtifactsStartEvent;
import com.evvato.update.repository.event.ResolveVersionRangeCompleteEvent;
import com.evvato.update.repository.event.ResolveVersionRangeStartEvent;
import com.evvato.update.repository.event.UninstallCompleteEvent;
import com.evvato.update.repository.event.UninstallStartEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.maven.model.DistributionManagement;
import org.apache.maven.model.Model;
import org.apache.maven.model.Relocation;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.connector.basic.BasicRepositoryConnectorFactory;
import org.eclipse.aether.deployment.DeployRequest;
import org.eclipse.aether.impl.DefaultServiceLocator;
import org.eclipse.aether.installation.InstallRequest;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.resolution.ArtifactDescriptorException;
import org.eclipse.aether.resolution.ArtifactDescriptorRequest;
import org.eclipse.aether.resolution.ArtifactDescriptorResult;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.VersionRangeRequest;
import org.eclipse.aether.resolution.VersionRangeResolutionException;
import org.eclipse.aether.resolution.VersionRangeResult;
import org.eclipse.aether.spi.connector.RepositoryConnectorFactory;
import org.eclipse.aether.spi.connector.transport.TransporterFactory;
import org.eclipse.aether.transfer.TransferCancelledException;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferListener;
import org.eclipse.aether.transport.http.HttpTransporterFactory;
import org.eclipse.aether.util.artifact.SubArtifact;
import org.eclipse.aether.version.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one Aether session and repository system built at construction. Every method below reuses
 * them, so session settings such as the transfer listener set by one call stay visible to the next
 * until they are reset.
 */
public class RepositoryManager {
	
	/**
	 * Each classifier and extension pair names a sub-artifact stored next to the release archive
	 * under the same coordinates. For example, release grp:upd:zip:1.0 gets its readme as
	 * upd-1.0-readme.txt.
	 */
	public static final String README_CLASSIFIER = "readme";
	public static final String README_FILE_NAME = "readme";
	public static final String README_FILE_EXTENSION = "txt";

	/**
	 * The xml extension is also the only extension prepare accepts for a descriptor file, compared
	 * without regard to case.
	 */
	public static final String DESCRIPTOR_CLASSIFIER = "descriptor";
	public static final String DESCRIPTOR_FILE_NAME = "descriptor";
	public static final String DESCRIPTOR_FILE_EXTENSION = "xml";
	
	/**
	 * Supplies the local repository path at construction and the remote repository list read on
	 * every lookup that is not local-only.
	 */
	protected RepositoryContext context;
	/**
	 * Shared by every operation. deploy and the resolve methods set its transfer listener for
	 * their own call and clear it again afterwards.
	 */
	protected DefaultRepositorySystemSession session;
	protected RepositorySystem system;
	/**
	 * A single worker thread runs every task submitted by the Async methods. Queued operations on
	 * this executor therefore execute one at a time, in submission order.
	 */
	protected ExecutorService executor = Executors.newSingleThreadExecutor();
	protected Logger log = LoggerFactory.getLogger(RepositoryManager.class);
	/**
	 * Registered listeners. Reads and changes go through blocks synchronized on this list, and
	 * publishEvent holds that lock while handlers run.
	 */
	protected List<RepositoryListener<? extends RepositoryEvent>> listeners = new ArrayList<RepositoryListener<? extends RepositoryEvent>>();
	
	/**
	 * Keeps the session's default configuration properties.
	 */
	public RepositoryManager(RepositoryContext context) {
		this(context, null);
	}
	
	/**
	 * Builds the session and a service locator with the HTTP transporter and the basic connector,
	 * so remote repositories are reached through http and https URLs.
	 */
	public RepositoryManager(RepositoryContext context, Map<String, Object> configProperties) {
		this.context = context;
		session = MavenRepositorySystemUtils.newSession();
		DefaultServiceLocator locator = MavenRepositorySystemUtils.newServiceLocator();
	    locator.addService( TransporterFactory.class, HttpTransporterFactory.class );
	    locator.addService( RepositoryConnectorFactory.class, BasicRepositoryConnectorFactory.class );
	    system = locator.getService( RepositorySystem.class );
		// The local repository location comes from the context once; changing the context's path
		// later does not move this session's local repository.
		LocalRepository localRepo = new LocalRepository(context.getLocalRepositoryPath());
		session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, localRepo));
		// A null map keeps the defaults from newSession. A non-null map replaces the session's
		// configuration properties rather than merging with them.
		if(configProperties != null) {
			session.setConfigProperties(configProperties);
		}
	}
	
	public RepositoryContext getContext() {
		return this.context;
	}
	
	/**
	 * Locates the update file, descriptor file and readme file within the given
	 * directory path, then installs them to the local repository. */
	public InstallResult install(Path path, String updateFileName) throws Exception {
		// The descriptor and readme names are fixed, so the directory must hold descriptor.xml
		// beside the update file. Only the readme's existence is checked here; a missing readme
		// becomes null so that prepare skips it.
		Path updatePath =  path.resolve(updateFileName);
		File updateFile = updatePath.toFile();
		Path descriptorPath =  path.resolve("descriptor.xml");
		File descriptorFile = descriptorPath.toFile();
		Path readmePath =  path.resolve("readme.txt");
		File readmeFile = readmePath.toFile();
		if(!readmeFile.exists()) {
			readmeFile = null;
		}
		return install(updateFile, descriptorFile, readmeFile);
	}
	
	/**
	 * Installs an update archive to the local repository, using the full
	 * update descriptor file information for mapping the updates to devices
	 * that can be updated through relocation POMs. */
	public InstallResult install(Path updateFilePath, Path descriptorFilePath) throws Exception {
		// Installs without a readme.
		File updateFile = updateFilePath.toFile();
		File descriptorFile = descriptorFilePath.toFile();
		return install(updateFile, descriptorFile);
	}
	
	/**
	 * Installs an update archive to the local repository, using the full
	 * update descriptor file information for mapping the updates to devices
	 * that can be updated through relocation POMs. */
	public InstallResult install(Path updateFilePath, Path descriptorFilePath, Path readmeFilePath) throws Exception {
		// readmeFilePath must not be null, because toFile is called on it. Use the two-path form
		// when there is no readme.
		File updateFile = updateFilePath.toFile();
		File descriptorFile = descriptorFilePath.toFile();
		File readmeFile = readmeFilePath.toFile();
		return install(updateFile, descriptorFile, readmeFile);
	}
	
	/**
	 * Installs an update archive to the local repository, using the full
	 * update descriptor file information for mapping the updates to devices
	 * that can be updated through relocation POMs. */
	public InstallResult install(File updateFile, File descriptorFile) throws Exception {
		// With a null readme, prepare adds only the archive, the descriptor and any relocation
		// POMs.
		return install(updateFile, descriptorFile, null);
	}
	
	/**
	 * Installs an update archive to the local repository, using the full
	 * update descriptor file information for mapping the updates to devices
	 * that can be updated through relocation POMs. */
	public InstallResult install(File updateFile, File descriptorFile, File readmeFile) throws Exception {
		// prepare validates the files and writes the relocation POMs to temporary files before
		// anything is installed, so a wrong extension fails here without touching the repository.
		PrepareResult prepareResult = prepare(updateFile, descriptorFile, readmeFile);
		InstallRequest installRequest = 
			new InstallRequest()
				.setArtifacts(prepareResult.getArtifacts());
		// The start event carries the request holding every prepared artifact, so listeners see
		// the full list before installation begins.
		publishEvent(new InstallStartEvent(installRequest));
		InstallResult result;
		try {
			// Pairs the system's install result with the parsed descriptor, so callers get release
			// and device data without reading the file again.
			result = new InstallResult(
				system.install( session, installRequest ), 
				prepareResult.descriptor());
		} finally {
			// Deleting the temporary POMs in finally runs whether or not the install throws. The
			// installer copies files into the local repository, so the temporaries are no longer
			// needed.
			prepareResult.cleanup();
		}
		// Published only on success. A failing install propagates its exception and publishes no
		// complete event.
		publishEvent(new InstallCompleteEvent(result));
		return result;
	}
	
	/**
	 * Each Async method wraps the matching synchronous call in a Callable and queues it on the
	 * single worker. Exceptions reach the caller from Future.get, wrapped in an
	 * ExecutionException.
	 */
	public Future<InstallResult> installAsync(final Path path, final String updateFileName) {
		Callable<InstallResult> worker = new Callable<InstallResult>(){
			@Override public InstallResult call() throws Exception {
				return install(path, updateFileName);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the two-path install, which adds no readme.
	 */
	public Future<InstallResult> installAsync(final Path updateFilePath, final Path descriptorFilePath) {
		Callable<InstallResult> worker = new Callable<InstallResult>(){
			@Override public InstallResult call() throws Exception {
				return install(updateFilePath, descriptorFilePath);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * A null readme path fails inside the task, and the failure is reported through the Future.
	 */
	public Future<InstallResult> installAsync(final Path updateFilePath, final Path descriptorFilePath, final Path readmeFilePath) {
		Callable<InstallResult> worker = new Callable<InstallResult>(){
			@Override public InstallResult call() throws Exception {
				return install(updateFilePath, descriptorFilePath, readmeFilePath);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the File install without a readme.
	 */
	public Future<InstallResult> installAsync(final File updateFile, final File descriptorFile) {
		Callable<InstallResult> worker = new Callable<InstallResult>(){
			@Override public InstallResult call() throws Exception {
				return install(updateFile, descriptorFile);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the full File install. The files are only read when the task runs, not when it is
	 * queued.
	 */
	public Future<InstallResult> installAsync(final File updateFile, final File descriptorFile, final File readmeFile) {
		Callable<InstallResult> worker = new Callable<InstallResult>(){
			@Override public InstallResult call() throws Exception {
				return install(updateFile, descriptorFile, readmeFile);
			}
		};
		return executor.submit(worker);
	}
	
	// ---------------------------------------------------------------------------
	// Deploy (With extra classifier artifacts for pushing multiple related artifacts)
	
	public DeployResult deploy(RemoteRepository repository, Path path, String updateFileName) throws Exception {
		// The null fills the extraArtifacts varargs as a null array, which prepare treats the same
		// as no extras.
		return deploy(repository, path, updateFileName, null);
	}
	
	public DeployResult deploy(RemoteRepository repository, Path path, String updateFileName, ClassifierArtifact... extraArtifacts) throws Exception {
		// Uses the same fixed descriptor.xml and readme.txt lookup as the directory form of
		// install.
		Path updatePath =  path.resolve(updateFileName);
		File updateFile = updatePath.toFile();
		Path descriptorPath =  path.resolve("descriptor.xml");
		File descriptorFile = descriptorPath.toFile();
		Path readmePath =  path.resolve("readme.txt");
		File readmeFile = readmePath.toFile();
		if(!readmeFile.exists()) {
			readmeFile = null;
		}
		return deploy(repository, updateFile, descriptorFile, readmeFile, extraArtifacts);
	}
	
	/**
	 * Leads to the File overload with no readme and no extras.
	 */
	public DeployResult deploy(RemoteRepository repository, Path updateFilePath, Path descriptorFilePath) throws Exception {
		File updateFile = updateFilePath.toFile();
		File descriptorFile = descriptorFilePath.toFile();
		return deploy(repository, updateFile, descriptorFile);
	}
	
	/**
	 * Extras are kept; the readme is left out.
	 */
	public DeployResult deploy(RemoteRepository repository, Path updateFilePath, Path descriptorFilePath, ClassifierArtifact... extraArtifacts) throws Exception {
		File updateFile = updateFilePath.toFile();
		File descriptorFile = descriptorFilePath.toFile();
		return deploy(repository, updateFile, descriptorFile, extraArtifacts);
	}
	
	/**
	 * As with install, a null readme path throws here, because toFile is called on it.
	 */
	public DeployResult deploy(RemoteRepository repository, Path updateFilePath, Path descriptorFilePath, Path readmeFilePath) throws Exception {
		File updateFile = updateFilePath.toFile();
		File descriptorFile = descriptorFilePath.toFile();
		File readmeFile = readmeFilePath.toFile();
		return deploy(repository, updateFile, descriptorFile, readmeFile);
	}
	
	/**
	 * Converts the paths and passes the extras through unchanged.
	 */
	public DeployResult deploy(RemoteRepository repository, Path updateFilePath, Path descriptorFilePath, Path readmeFilePath, ClassifierArtifact... extraArtifacts) throws Exception {
		File updateFile = updateFilePath.toFile();
		File descriptorFile = descriptorFilePath.toFile();
		File readmeFile = readmeFilePath.toFile();
		return deploy(repository, updateFile, descriptorFile, readmeFile, extraArtifacts);
	}
	
	public DeployResult deploy(RemoteRepository repository, File updateFile, File descriptorFile) throws Exception {
		// The (File) cast selects the readme overload. A bare null would match both it and the
		// ClassifierArtifact varargs overload, and the call would not compile because it is
		// ambiguous.
		return deploy(repository, updateFile, descriptorFile, (File) null);
	}
	
	public DeployResult deploy(RemoteRepository repository, File updateFile, File descriptorFile, ClassifierArtifact... extraArtifacts) throws Exception {
		// Routes to the final deploy with no readme.
		return deploy(repository, updateFile, descriptorFile, null, extraArtifacts);
	}
	
	public DeployResult deploy(RemoteRepository repository, File updateFile, File descriptorFile, File readmeFile) throws Exception {
		// The trailing null is a null extras array, which prepare accepts.
		return deploy(repository, updateFile, descriptorFile, readmeFile, null);
	}
	
	// ---------------------------------------------------------------------------
	// Final Deploy Method during single artifact update transfer
	
	public DeployResult deploy(RemoteRepository repository, File updateFile, File descriptorFile, File readmeFile, ClassifierArtifact... extraArtifacts) throws Exception {
		// prepare runs before the request is built, so extras are validated and POMs written
		// first. An invalid extra classifier throws before any upload begins.
		final PrepareResult prepareResult = prepare(updateFile, descriptorFile, readmeFile, extraArtifacts);
		final DeployRequest deployRequest = 
				new DeployRequest()
					.setArtifacts(prepareResult.getArtifacts())
					.setRepository(repository);
		publishEvent(new DeployStartEvent(deployRequest));
		// Forwards only the progress callbacks, each as an event tied to this request. The other
		// transfer callbacks are ignored, so a failure shows up as the exception from deploy
		// rather than as an event.
		session.setTransferListener(new TransferListener(){
			@Override
			public void transferInitiated(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferStarted(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferProgressed(TransferEvent event)
					throws TransferCancelledException {
				publishEvent(new DeployProgressEvent(deployRequest, event));
			}
			@Override
			public void transferCorrupted(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferSucceeded(TransferEvent event) { }
			@Override
			public void transferFailed(TransferEvent event) { }
		});
		DeployResult result;
		try {
			// Pairs the deploy result with the parsed descriptor, as install does.
			result = new DeployResult(
				system.deploy( session, deployRequest ), 
				prepareResult.descriptor());
		} finally {
			// Clearing the listener in finally stops later operations on the shared session from
			// reporting their transfers as this deploy's progress.
			session.setTransferListener(null);
			prepareResult.cleanup();
		}
		// As with install, the complete event follows only a successful deploy.
		publishEvent(new DeployCompleteEvent(result));
		return result;
	}
	
	/**
	 * Queues the directory-form deploy with no extras.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final Path path, final String updateFileName) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, path, updateFileName);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * The extras array is captured as passed. Changing its elements before the task runs changes
	 * what gets deployed.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository,  final Path path, final String updateFileName, final ClassifierArtifact... extraArtifacts) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, path, updateFileName, extraArtifacts);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the two-path deploy without readme or extras.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final Path updateFilePath, final Path descriptorFilePath) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, updateFilePath, descriptorFilePath);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the two-path deploy with extras.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final Path updateFilePath, final Path descriptorFilePath, final ClassifierArtifact... extraArtifacts) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, updateFilePath, descriptorFilePath, extraArtifacts);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the path deploy with a readme, which must not be null.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final  Path updateFilePath, final Path descriptorFilePath, final Path readmeFilePath) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, updateFilePath, descriptorFilePath, readmeFilePath);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the path deploy with readme and extras.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final Path updateFilePath, final Path descriptorFilePath, final Path readmeFilePath, final ClassifierArtifact... extraArtifacts) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, updateFilePath, descriptorFilePath, readmeFilePath, extraArtifacts);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the File deploy without readme or extras.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final File updateFile, final File descriptorFile) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, updateFile, descriptorFile);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the File deploy with extras only.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final File updateFile, final File descriptorFile, final ClassifierArtifact... extraArtifacts) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, updateFile, descriptorFile, extraArtifacts);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the File deploy with a readme.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final File updateFile, final File descriptorFile, final File readmeFile) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, updateFile, descriptorFile, readmeFile);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the final deploy method directly.
	 */
	public Future<DeployResult> deployAsync(final RemoteRepository repository, final File updateFile, final File descriptorFile, final File readmeFile, final ClassifierArtifact... extraArtifacts) {
		Callable<DeployResult> worker = new Callable<DeployResult>(){
			@Override public DeployResult call() throws Exception {
				return deploy(repository, updateFile, descriptorFile, readmeFile, extraArtifacts);
			}
		};
		return executor.submit(worker);
	}
	
	// ---------------------------------------------------------------------------
	// Helper / Prepare Methods
	
	public PrepareResult prepare(File updateFile, File descriptorFile, File readmeFile) throws Exception {
		// Delegates with no extra artifacts.
		return prepare(updateFile, descriptorFile, readmeFile, null);
	}

	/**
	 * Checks run in this order: the descriptor extension, the readme extension, then reading the
	 * descriptor so the update file can be checked against the release extension it declares. Each
	 * failure throws a RuntimeException before any temporary file exists.
	 */
	public PrepareResult prepare(File updateFile, File descriptorFile, File readmeFile, ClassifierArtifact... extraArtifacts) throws Exception {
		if(!FileUtil.getFileExtension(descriptorFile).equalsIgnoreCase(DESCRIPTOR_FILE_EXTENSION)) {
			throw new RuntimeException("Invalid descriptor file extension");
		}
		if(readmeFile != null && !FileUtil.getFileExtension(readmeFile).equalsIgnoreCase(README_FILE_EXTENSION)) {
			throw new RuntimeException("Invalid readme file extension");
		}
		List<Artifact> artifacts = new ArrayList<Artifact>();
		Descriptor descriptor = DescriptorReader.read(descriptorFile);
		// For example, a release declaring extension zip accepts firmware.ZIP, because case is
		// ignored, but rejects firmware.tar.
		if(!FileUtil.getFileExtension(updateFile).equalsIgnoreCase(descriptor.release().extension())) {
			throw new RuntimeException("Invalid update file extension");
		}
		// The coordinates come only from the descriptor's release, not from the update file name.
		// The file can be named freely as long as its extension matches.
		Artifact updateArtifact = 
			new DefaultArtifact(
					descriptor.release().groupId(),
					descriptor.release().artifactId(),
					descriptor.release().extension(),
					descriptor.release().version()
			)
			.setFile(updateFile);
		artifacts.add(updateArtifact);
		// The descriptor and readme become sub-artifacts that share the release coordinates with
		// their own classifier and extension, so they are stored beside the archive.
		Artifact descriptorArtifact = createUpdateDescriptorArtifact(updateArtifact, descriptorFile);
		artifacts.add(descriptorArtifact);
		if(readmeFile != null) {
			Artifact readmeArtifact = createUpdateReadmeArtifact(updateArtifact, readmeFile);
			artifacts.add(readmeArtifact);
		}
		// Each extra must pass isValid. The first invalid one throws before any temporary POM is
		// written.
		if(extraArtifacts != null && extraArtifacts.length > 0) {
			for(ClassifierArtifact extraClassifier : extraArtifacts) {
				if(!extraClassifier.isValid()) {
					throw new RuntimeException("One of the artifact extra classifiers are invalid");
				}
				Artifact extraArtifact = createUpdateClassifierArtifact(updateArtifact, extraClassifier.classifier(), extraClassifier.extension(), extraClassifier.file());
				artifacts.add(extraArtifact);
			}
		}
		// Map the update release artifact to all devices in the descriptor, using relocation POMs.
		List<File> tempFiles = new ArrayList<File>();
		// Example: release grp:upd at version 1.0 with devices grp:upd and grp:dev yields no POM
		// for grp:upd and one POM grp:dev:1.0, packaged as pom, whose relocation names grp:upd.
		// The match ignores case, so a device GRP:UPD also counts as the release itself.
		for(Device device : descriptor.getDevices()) {
			String relocationGroupId = device.groupId();
			String relocationArtifactId = device.artifactId();
			if(updateArtifact.getGroupId().equalsIgnoreCase(relocationGroupId) 
					&& updateArtifact.getArtifactId().equalsIgnoreCase(relocationArtifactId)) {
				// no need to do a relocation POM if the device is equal the update release artifact itself
			} else {
				// Only the group and artifact id are set on the relocation. The version is left to
				// the POM, which carries the release version.
				Relocation relocation = new Relocation();
				relocation.setArtifactId(updateArtifact.getArtifactId());
				relocation.setGroupId(updateArtifact.getGroupId());
				// Each temporary file is recorded at once, so PrepareResult.cleanup can delete it
				// after install or deploy.
				File pomFile = File.createTempFile("pom-", ".xml");
				tempFiles.add(pomFile);
				Model pom = new Model();
				// 4.0.0 is the Maven POM model version, which the written file needs in order to
				// be read back as a POM.
				pom.setModelVersion("4.0.0");
				pom.setModelEncoding("UTF-8");
				pom.setGroupId(relocationGroupId);
				pom.setArtifactId(relocationArtifactId);
				pom.setVersion(descriptor.release().version());
				pom.setName(device.name());
				pom.setPackaging("pom");
				pom.setDistributionManagement(new DistributionManagement());
				pom.getDistributionManagement().setRelocation(relocation);
				pom.setPomFile(pomFile);
				// The model is serialized by the Maven XPP3 writer through a UTF-8 encoder,
				// matching the encoding set on the model.
				FileOutputStream stream = new FileOutputStream(pomFile);
				OutputStreamWriter writer = new OutputStreamWriter(stream, Charset.forName("UTF-8").newEncoder());
				try {
					new MavenXpp3Writer().write(writer, pom);
				} finally {
					try {
						if (stream != null) {
							stream.close();
						}
					} catch (Exception e) { }
				}
				// The classifier is empty and the extension is pom, so the file is stored as the
				// device coordinate's own POM at the release version, where resolve later reads it
				// as that coordinate's descriptor.
				Artifact relocationArtifact = new DefaultArtifact( pom.getGroupId(), pom.getArtifactId(), "", pom.getPackaging(), pom.getVersion());
				relocationArtifact = relocationArtifact.setFile( pomFile );
				artifacts.add(relocationArtifact);
			}
		}
		// The artifacts are in build order: archive, descriptor, optional readme, extras, then
		// relocation POMs.
		return new PrepareResult(artifacts, descriptor, tempFiles);
	}
	
	// ---------------------------------------------------------------------------
	// Resolve Methods
	
	/**
	 * Attempts to resolve an artifact matching the given coordinates. */
	public ArtifactResult resolve(String coordinates) throws ArtifactResolutionException, ArtifactDescriptorException {
		// The coordinates use DefaultArtifact's
		// groupId:artifactId[:extension[:classifier]]:version form and are looked up in the remote
		// repositories as well.
		return resolve(new DefaultArtifact(coordinates));
	}

	/**
	 * Attempts to resolve an artifact matching the given coordinates. */
	public ArtifactResult resolve(boolean useLocalRepoOnly, String coordinates) throws ArtifactResolutionException {
		// The flag decides whether the context's remote repositories are added to the lookups.
		return resolve(useLocalRepoOnly, new DefaultArtifact(coordinates));
	}
	
	/**
	 * Attempts to resolve an artifact matching the given coordinates. */
	public ArtifactResult resolve(String groupId, String artifactId, String classifier, String extension, String version) throws ArtifactResolutionException {
		// The classifier comes before the extension in this argument list, matching
		// DefaultArtifact's five-argument constructor.
		return resolve(new DefaultArtifact(groupId, artifactId, classifier, extension, version));
	}
	
	/**
	 * Attempts to resolve an artifact matching the given coordinates. */
	public ArtifactResult resolve(boolean useLocalRepoOnly, String groupId, String artifactId, String classifier, String extension, String version) throws ArtifactResolutionException {
		return resolve(useLocalRepoOnly, new DefaultArtifact(groupId, artifactId, classifier, extension, version));
	}
	
	/**
	 * Attempts to resolve an artifact matching the given coordinates. */
	public ArtifactResult resolve(String groupId, String artifactId, String extension, String version) throws ArtifactResolutionException {
		// No classifier, which names the main artifact of that coordinate.
		return resolve(new DefaultArtifact(groupId, artifactId, extension, version));
	}
	
	/**
	 * Attempts to resolve an artifact matching the given coordinates. */
	public ArtifactResult resolve(boolean useLocalRepoOnly, String groupId, String artifactId, String extension, String version) throws ArtifactResolutionException {
		return resolve(useLocalRepoOnly, new DefaultArtifact(groupId, artifactId, extension, version));
	}
	
	public ArtifactResult resolve(Artifact artifact) throws ArtifactResolutionException {
		// By default the context's remote repositories are consulted as well as the local one.
		return resolve(false, artifact);
	}
	
	/**
	 * Works in two steps: it reads the artifact's POM to pick up any relocation, then resolves the
	 * resulting coordinates. The start event fires before either step.
	 */
	public ArtifactResult resolve(boolean useLocalRepoOnly, Artifact artifact) throws ArtifactResolutionException {
		publishEvent(new ResolveArtifactStartEvent(artifact));
		Artifact targetArtifact = artifact;
		try {
			ArtifactDescriptorRequest artifactDescriptorRequest = new ArtifactDescriptorRequest();
			artifactDescriptorRequest.setArtifact(artifact);
			// Local-only mode sets no remote repositories, so only the local repository is
			// consulted.
			if(!useLocalRepoOnly) {
				artifactDescriptorRequest.setRepositories(this.context.getRemoteRepositories());
			}
			ArtifactDescriptorResult artifactDescriptorResult = system.readArtifactDescriptor(session, artifactDescriptorRequest);
			// The descriptor result's artifact reflects any relocation in the POM. A device
			// coordinate mapped by prepare, such as grp:dev:zip:1.0, therefore comes back as
			// grp:upd:zip:1.0.
			targetArtifact = artifactDescriptorResult.getArtifact();
		} catch (ArtifactDescriptorException e) {
			// If an artifact descriptor cannot be found, try to just resolve the artifact directly.
		}
		// If the POM read failed, targetArtifact still holds the original request, so an artifact
		// without a POM is resolved as asked.
		final ArtifactRequest artifactRequest = new ArtifactRequest();
		artifactRequest.setArtifact(targetArtifact);
		if(!useLocalRepoOnly) {
			artifactRequest.setRepositories(this.context.getRemoteRepositories());
		}
		// The listener is set only after the POM read, so progress events describe the artifact
		// download and not the descriptor lookup.
		session.setTransferListener(new TransferListener(){
			@Override
			public void transferInitiated(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferStarted(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferProgressed(TransferEvent event)
					throws TransferCancelledException {
				publishEvent(new ResolveArtifactProgressEvent(artifactRequest, event));
			}
			@Override
			public void transferCorrupted(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferSucceeded(TransferEvent event) { }
			@Override
			public void transferFailed(TransferEvent event) { }
		});
		ArtifactResult artifactResult;
		try {
			artifactResult = system.resolveArtifact(session, artifactRequest);
		} finally {
			// Reset in finally so that a failed resolve does not leave this request's listener on
			// the shared session.
			session.setTransferListener(null);
		}
		// A failed resolution throws ArtifactResolutionException, so no complete event is
		// published for it.
		publishEvent(new ResolveArtifactCompleteEvent(artifactResult));
		return artifactResult;
	}
	
	/**
	 * Queues a coordinate resolve that also consults the remote repositories.
	 */
	public Future<ArtifactResult> resolveAsync(final String coordinates) {
		Callable<ArtifactResult> worker = new Callable<ArtifactResult>(){
			@Override public ArtifactResult call() throws Exception {
				return resolve(coordinates);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues a coordinate resolve with the repository scope chosen by the flag.
	 */
	public Future<ArtifactResult> resolveAsync(final boolean useLocalRepoOnly, final String coordinates) {
		Callable<ArtifactResult> worker = new Callable<ArtifactResult>(){
			@Override public ArtifactResult call() throws Exception {
				return resolve(useLocalRepoOnly, coordinates);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues an artifact resolve with remote lookup.
	 */
	public Future<ArtifactResult> resolveAsync(final Artifact artifact) {
		Callable<ArtifactResult> worker = new Callable<ArtifactResult>(){
			@Override public ArtifactResult call() throws Exception {
				return resolve(artifact);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues an artifact resolve with the chosen scope.
	 */
	public Future<ArtifactResult> resolveAsync(final boolean useLocalRepoOnly, final Artifact artifact) {
		Callable<ArtifactResult> worker = new Callable<ArtifactResult>(){
			@Override public ArtifactResult call() throws Exception {
				return resolve(useLocalRepoOnly, artifact);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Batch form that defaults to remote lookup.
	 */
	public List<ArtifactResult> resolve(String... coordinates) throws ArtifactResolutionException, ArtifactDescriptorException {
		return resolve(false, coordinates);
	}
	
	/**
	 * All coordinates are parsed before the start event. A malformed one throws
	 * IllegalArgumentException from DefaultArtifact before anything is resolved.
	 */
	public List<ArtifactResult> resolve(boolean useLocalRepoOnly, String... coordinates) throws ArtifactResolutionException {
		List<Artifact> artifacts = new ArrayList<Artifact>();
		for(String coordinate : coordinates) {
			artifacts.add(new DefaultArtifact(coordinate));
		}
		return resolve(useLocalRepoOnly, artifacts);
	}
	
	public List<ArtifactResult> resolve(Artifact... artifacts) throws ArtifactResolutionException, ArtifactDescriptorException {
		return resolve(false, artifacts);
	}
	
	public List<ArtifactResult> resolve(boolean useLocalRepoOnly, Artifact... artifacts) throws ArtifactResolutionException {
		// Arrays.asList wraps the array as a fixed-size list for the collection form.
		return resolve(useLocalRepoOnly, Arrays.asList(artifacts));
	}
	
	public List<ArtifactResult> resolve(Collection<Artifact> artifacts) throws ArtifactResolutionException, ArtifactDescriptorException {
		return resolve(false, artifacts);
	}
	
	/**
	 * Relocations are followed per artifact as in the single form, but all requests go to the
	 * system in one resolveArtifacts call. Progress events therefore refer to the whole request
	 * list rather than to one artifact.
	 */
	public List<ArtifactResult> resolve(boolean useLocalRepoOnly, Collection<Artifact> artifacts) throws ArtifactResolutionException {
		publishEvent(new ResolveArtifactsStartEvent(artifacts));
		final List<ArtifactRequest> requests = new ArrayList<ArtifactRequest>();
		for(Artifact artifact : artifacts) {
			Artifact targetArtifact = artifact;
			try {
				ArtifactDescriptorRequest artifactDescriptorRequest = new ArtifactDescriptorRequest();
				artifactDescriptorRequest.setArtifact(artifact);
				if(!useLocalRepoOnly) {
					artifactDescriptorRequest.setRepositories(this.context.getRemoteRepositories());
				}
				ArtifactDescriptorResult artifactDescriptorResult = system.readArtifactDescriptor(session, artifactDescriptorRequest);
				targetArtifact = artifactDescriptorResult.getArtifact();
			} catch (ArtifactDescriptorException e) {
				// If an artifact descriptor cannot be found, try to just resolve the artifact directly.
			}
			// A failed POM read falls back to the original coordinates for that artifact only, and
			// the loop carries on with the rest.
			ArtifactRequest request = new ArtifactRequest().setArtifact(targetArtifact);
			if(!useLocalRepoOnly) {
				request.setRepositories(this.context.getRemoteRepositories());
			}
			requests.add(request);
		}
		session.setTransferListener(new TransferListener(){
			@Override
			public void transferInitiated(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferStarted(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferProgressed(TransferEvent event)
					throws TransferCancelledException {
				publishEvent(new ResolveArtifactsProgressEvent(requests, event));
			}
			@Override
			public void transferCorrupted(TransferEvent event)
					throws TransferCancelledException { }
			@Override
			public void transferSucceeded(TransferEvent event) { }
			@Override
			public void transferFailed(TransferEvent event) { }
		});
		List<ArtifactResult> results;
		try {
			// resolveArtifacts throws when any request cannot be resolved, and in that case the
			// complete event is skipped.
			results = system.resolveArtifacts(session, requests);
		} finally {
			session.setTransferListener(null);
		}
		publishEvent(new ResolveArtifactsCompleteEvent(results));
		return results;
	}
	
	// ---------------------------------------------------------------------------
	// Version Range Methods
	
	public Future<VersionRangeResult> resolveVersionRangeAsync(final Artifact artifact) {
		Callable<VersionRangeResult> worker = new Callable<VersionRangeResult>(){
			@Override public VersionRangeResult call() throws Exception {
				return resolveVersionRange(artifact, VersionRangeFilter.DEFAULT);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues a remote lookup filtered by the given filter.
	 */
	public Future<VersionRangeResult> resolveVersionRangeAsync(final Artifact artifact, final VersionRangeFilter filter) {
		Callable<VersionRangeResult> worker = new Callable<VersionRangeResult>(){
			@Override public VersionRangeResult call() throws Exception {
				return resolveVersionRange(artifact, filter);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues a lookup in the chosen scope with the default filter.
	 */
	public Future<VersionRangeResult> resolveVersionRangeAsync(final boolean useLocalRepoOnly, final Artifact artifact) {
		Callable<VersionRangeResult> worker = new Callable<VersionRangeResult>(){
			@Override public VersionRangeResult call() throws Exception {
				return resolveVersionRange(useLocalRepoOnly, artifact, VersionRangeFilter.DEFAULT);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the full version-range lookup.
	 */
	public Future<VersionRangeResult> resolveVersionRangeAsync(final boolean useLocalRepoOnly, final Artifact artifact, final VersionRangeFilter filter) {
		Callable<VersionRangeResult> worker = new Callable<VersionRangeResult>(){
			@Override public VersionRangeResult call() throws Exception {
				return resolveVersionRange(useLocalRepoOnly, artifact, filter);
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Uses the default filter and remote lookup.
	 */
	public VersionRangeResult resolveVersionRange(Artifact artifact) throws VersionRangeResolutionException {
		return resolveVersionRange(artifact, VersionRangeFilter.DEFAULT);
	}
	
	/**
	 * Uses remote lookup.
	 */
	public VersionRangeResult resolveVersionRange(Artifact artifact, VersionRangeFilter filter) throws VersionRangeResolutionException {
		return resolveVersionRange(false, artifact, filter);
	}
	
	/**
	 * Uses the default filter.
	 */
	public VersionRangeResult resolveVersionRange(boolean useLocalRepoOnly, Artifact artifact) throws VersionRangeResolutionException {
		return resolveVersionRange(useLocalRepoOnly, artifact, VersionRangeFilter.DEFAULT);
	}
	
	/**
	 * Builds a range query from the artifact's coordinates and the filter's version scheme, asks
	 * the repository system for every matching version, then drops the labelled versions the
	 * filter does not allow. The artifact's own version plays no part in the query.
	 */
	public VersionRangeResult resolveVersionRange(boolean useLocalRepoOnly, Artifact artifact, VersionRangeFilter filter) throws VersionRangeResolutionException {
		publishEvent(new ResolveVersionRangeStartEvent(artifact));
		// Example: grp:upd with extension zip, no classifier and a scheme of [1.0,) gives
		// grp:upd:zip:[1.0,). With classifier descriptor it gives grp:upd:zip:descriptor:[1.0,),
		// following DefaultArtifact's extension-before-classifier order.
		String artifactQueryCoordinate = artifact.getGroupId()+":"+artifact.getArtifactId()+":"+artifact.getExtension()+":"+
										 (artifact.getClassifier().isEmpty() ? "" : artifact.getClassifier()+":")+filter.getVersionScheme(artifact);
		Artifact target = new DefaultArtifact(artifactQueryCoordinate);
		VersionRangeRequest rangeRequest = new VersionRangeRequest();
		rangeRequest.setArtifact(target);
		if(!useLocalRepoOnly) { rangeRequest.setRepositories(this.context.getRemoteRepositories()); }
		// Throws VersionRangeResolutionException before any filtering, in which case no complete
		// event is published.
		VersionRangeResult result = system.resolveVersionRange(session, rangeRequest);
		List<Version> filteredVersions = new ArrayList<Version>();
		for(Version v : result.getVersions()) {
			// A version with no hyphen counts as unlabelled and is always kept. Every version is
			// kept when the filter allows all labels.
			if(filter.isAllLabelsAllowed() || !v.toString().contains("-")) {
				filteredVersions.add(v);
			} else {
				// A labelled version is kept only through a label suffix. 1.2-rc1 upper-cases to
				// 1.2-RC1 and passes with label RC1, but a label written as rc1 cannot match it,
				// because only the version side is upper-cased.
				if(filter.hasLabels()) {
					for(String label : filter.getLabels()) {
						if(v.toString().toUpperCase().endsWith(label)) {
							filteredVersions.add(v);
						}
					}
				}
			}
		}
		// The filtered list replaces the versions on the same result object, which is what both
		// the complete event and the caller see.
		result.setVersions(filteredVersions);
		publishEvent(new ResolveVersionRangeCompleteEvent(artifact, result));
		return result;
	}
	
	// ---------------------------------------------------------------------------
	// Uninstall / misc. Methods
	
	public Future<Void> uninstallAsync(final String groupId, final String artifactId, final String extension, final String version) {
		Callable<Void> worker = new Callable<Void>(){
			@Override public Void call() throws Exception {
				uninstall(groupId, artifactId, extension, version);
				return null;
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * Queues the protected artifact form.
	 */
	public Future<Void> uninstallAsync(final Artifact artifact) {
		Callable<Void> worker = new Callable<Void>(){
			@Override public Void call() throws Exception {
				uninstall(artifact);
				return null;
			}
		};
		return executor.submit(worker);
	}
	
	/**
	 * The coordinates have no classifier, so they name the release archive itself.
	 */
	public void uninstall(String groupId, String artifactId, String extension, String version) throws Exception {
		uninstall(new DefaultArtifact(groupId, artifactId, extension, version));
	}
	
	/**
	 * Everything is looked up in the local repository only: first the archive, then its descriptor
	 * sub-artifact, whose devices name the relocation POMs that prepare wrote. A missing archive
	 * or descriptor throws before anything is deleted.
	 */
	protected void uninstall(Artifact artifact) throws Exception {
		publishEvent(new UninstallStartEvent(artifact));
		List<Artifact> artifactsToUninstall = new ArrayList<Artifact>();
		ArtifactResult result = resolve(true, artifact);
		Artifact resolvedArtifact = result.getArtifact();
		artifactsToUninstall.add(resolvedArtifact);
		// The descriptor is found by its classifier beside the resolved archive, so it must have
		// been installed together with it.
		Artifact descriptorArtifact = new SubArtifact(resolvedArtifact, DESCRIPTOR_CLASSIFIER, DESCRIPTOR_FILE_EXTENSION);
		ArtifactResult descriptorResult = resolve(true, descriptorArtifact);
		Descriptor descriptor = DescriptorReader.read(descriptorResult.getArtifact().getFile());
		// Collect the relocation POMs of all devices in the descriptor.
		for(Device device : descriptor.getDevices()) {
			String relocationGroupId = device.groupId();
			String relocationArtifactId = device.artifactId();
			// This is the same case-insensitive test that prepare uses to decide which devices get
			// a POM.
			if(resolvedArtifact.getGroupId().equalsIgnoreCase(relocationGroupId)
					&& resolvedArtifact.getArtifactId().equalsIgnoreCase(relocationArtifactId)) {
				// no relocation POM exists if the device is equal the update release artifact itself
			} else {
				Artifact relocationArtifact = 
					new DefaultArtifact(
							relocationGroupId, 
							relocationArtifactId, 
							"", 
							"pom", 
							descriptor.release().getVersion());
				// The request sets no repositories, so the relocation POM is looked up locally. A
				// missing one throws and stops the uninstall before any deletion.
				ArtifactRequest relocationArtifactRequest = new ArtifactRequest().setArtifact(relocationArtifact);
				ArtifactResult relocationArtifactResult = system.resolveArtifact(session, relocationArtifactRequest);
				artifactsToUninstall.add(relocationArtifactResult.getArtifact());
			}
		}
		// Deletion works per directory. In the local layout the parent of each file is its version
		// directory, so clearing it also removes the descriptor, readme and extra classifier files
		// stored beside the archive.
		for(Artifact artifactToUninstall : artifactsToUninstall) {
			// A file that is already gone is skipped rather than causing a failure.
			if(artifactToUninstall.getFile().exists()) {
				File parentDirectory = artifactToUninstall.getFile().getParentFile();
				FileUtil.deleteDirectoryContents(parentDirectory.getPath(), true);
				// After clearing, empty directories are removed one level at a time towards the
				// base directory.
				recursiveDeleteEmptyDirectory(parentDirectory);
			}
		} 
		// The complete event carries the coordinates as requested, not the resolved artifact.
		publishEvent(new UninstallCompleteEvent(artifact));
	}
	
	/**
	 * Each empty deepest directory is deleted, while traversing the local 
	 * repository hierarchy backwards into the basedir. */
	private void recursiveDeleteEmptyDirectory(File directory) {
		// A directory with more than one entry is left alone and ends the walk. Example after
		// uninstalling grp:upd:1.0: the emptied 1.0 folder is deleted; upd, holding only
		// maven-metadata-local.xml, loses that file and is deleted; then grp goes if it is empty,
		// and the walk stops at the base directory.
		if(directory.exists() && directory.list().length <= 1) {
			// Reaching the repository base directory ends the walk, so the base itself is kept.
			if(this.session.getLocalRepository().getBasedir() == directory) {
				return;
			} else {
				// A single remaining entry is removed only if it is the local metadata file. Any
				// other file keeps the directory.
				if(directory.list().length == 1) {
					File metadataFile = new File(directory, "maven-metadata-local.xml");
					if(metadataFile.exists()) {
						metadataFile.delete();
					}
				}
				// check again to see if deleting the metadata file made the directory empty
				if(directory.list().length == 0 
						&& directory.getPath().startsWith(session.getLocalRepository().getBasedir().getPath()+File.separator)) {
					// The prefix test requires the path to sit strictly inside the base directory.
					// The separator is appended so that a sibling whose name merely starts with
					// the base name does not match.
					directory.delete();
					// Recursing on the parent continues the climb one level at a time.
					recursiveDeleteEmptyDirectory(directory.getParentFile());
				}
			}
		}
	}
	
	// ---------------------------------------------------------------------------
	
	/**
	 * Adds a listener if it does not exist. */
	@SuppressWarnings("unchecked")
	public RepositoryListener<? extends RepositoryEvent> addListener(RepositoryListener<? extends RepositoryEvent> listener) {
		synchronized (listeners) {
			// contains uses equals, so an equal listener counts as already registered. The method
			// returns the listener when it is added and null when it was already present.
			if(!listeners.contains(listener)) {
				listeners.add(listener);
			} else {
				return null;
			}
			return listener;
		}
    }
	
	/**
	 * Removes an existing listener if it exists. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void removeListener(RepositoryListener listener) {
		synchronized (listeners) {
			// Removing a listener that is not registered does nothing.
			if(listeners.contains(listener)) { 
				listeners.remove(listener); 
			}
		}
    }
	
	/**
	 * Removes existing listeners if they exist. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void removeListeners(Collection<RepositoryListener> listeners) {
		// Each listener is removed through removeListener, which takes the lock on the registered
		// list.
		synchronized (listeners) {
			for(RepositoryListener listener : listeners) {
				removeListener(listener);
			}
		}
    }
	
	/**
	 * Removes all listeners. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void removeListeners() {
		synchronized (listeners) {
			// Iterates over a copy, because removeListener changes the list being emptied.
			for(RepositoryListener listener : new ArrayList<RepositoryListener>(listeners)) {
				removeListener(listener);
			}
		}
    }
	
	/**
	 * Notifies the listeners whose generic event type matches the given event's class. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected <EVENT_TYPE extends RepositoryEvent> void publishEvent(EVENT_TYPE event) {
		// Dispatch is by exact event class. For each listener, the type arguments of the
		// interfaces declared directly on its own class are compared with the event's class. A
		// listener typed on RepositoryEvent itself, or one inheriting its interface through a
		// superclass, therefore receives none of the events published here.
		synchronized (listeners) {
			// Handlers run on the publishing thread, which is the worker thread for Async calls,
			// and they run while the listener lock is held.
			for(RepositoryListener listener : listeners) {
				for(Type typ : listener.getClass().getGenericInterfaces()) {
					if(typ instanceof ParameterizedType) {
						for(Type t : ((ParameterizedType)typ).getActualTypeArguments()) {
							if(event.getClass().equals(t)) {
								// Handler exceptions are logged and swallowed, so one failing
								// listener neither blocks the others nor fails the operation that
								// published the event.
								try { listener.onEvent(event); } catch(Exception ex) {
									log.error("ERROR encountered in event handler.", ex);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Shuts down the executor thread pool of this repository manager. */
	public void shutdown() {
		log.trace("shutdown executor thread pool");
		// Tasks already queued still run. Async calls made afterwards are rejected by the executor
		// with RejectedExecutionException.
		executor.shutdown();
	}
	
	public void purgeLocalRepository() {
		// A null base directory leaves nothing to purge.
		File localRepoDirectory = session.getLocalRepository().getBasedir();
		if(localRepoDirectory == null) { return; }
		if(localRepoDirectory.exists()) {
			log.trace("purging local repository content: {}", localRepoDirectory.getPath());
			FileUtil.deleteDirectoryContents(localRepoDirectory.getPath(), true);
		}
		// mkdirs recreates the base directory, including when it did not exist before, so the
		// session's local repository can be used afterwards.
		localRepoDirectory.mkdirs();
	}
	
	// ---------------------------------------------------------------------------
	// Utility Artifact Coordinate methods
	
	public Artifact createUpdateDescriptorArtifact(String updateArtifactCoordinates) {
		// The coordinate string is parsed by DefaultArtifact and then given the descriptor
		// classifier and xml extension. For example, grp:upd:zip:1.0 becomes
		// grp:upd:xml:descriptor:1.0.
		return createUpdateClassifierArtifact(updateArtifactCoordinates, DESCRIPTOR_CLASSIFIER, DESCRIPTOR_FILE_EXTENSION);
	}
	
	/**
	 * Builds the descriptor coordinate directly from group, artifact and version, with no file
	 * attached.
	 */
	public Artifact createUpdateDescriptorArtifact(String groupId, String artifactId, String version) {
		return createUpdateClassifierArtifact(groupId, artifactId, version, DESCRIPTOR_CLASSIFIER, DESCRIPTOR_FILE_EXTENSION);
	}
	
	public Artifact createUpdateDescriptorArtifact(String groupId, String artifactId, String version, File descriptorFile) {
		// Attaches the given file, as needed when the coordinate is to be installed or deployed.
		return createUpdateClassifierArtifact(groupId, artifactId, version, DESCRIPTOR_CLASSIFIER, DESCRIPTOR_FILE_EXTENSION, descriptorFile);
	}
	
	public Artifact createUpdateDescriptorArtifact(Artifact updateArtifact) {
		// Derives the descriptor coordinate from an existing update artifact, with no file.
		return createUpdateClassifierArtifact(updateArtifact, DESCRIPTOR_CLASSIFIER, DESCRIPTOR_FILE_EXTENSION);
	}
	
	public Artifact createUpdateDescriptorArtifact(Artifact updateArtifact, File descriptorFile) {
		// This is the form prepare uses to pair the descriptor file with the release artifact.
		return createUpdateClassifierArtifact(updateArtifact, DESCRIPTOR_CLASSIFIER, DESCRIPTOR_FILE_EXTENSION, descriptorFile);
	}
	
	// ---------------------------------------------------------------------------
	
	public Artifact createUpdateReadmeArtifact(String updateArtifactCoordinates) {
		// For example, grp:upd:zip:1.0 becomes grp:upd:txt:readme:1.0.
		return createUpdateClassifierArtifact(updateArtifactCoordinates, README_CLASSIFIER, README_FILE_EXTENSION);
	}
	
	public Artifact createUpdateReadmeArtifact(String groupId, String artifactId, String version) {
		// Builds the readme coordinate directly, with no file.
		return createUpdateClassifierArtifact(groupId, artifactId, version, README_CLASSIFIER, README_FILE_EXTENSION);
	}
	
	public Artifact createUpdateReadmeArtifact(String groupId, String artifactId, String version, File readmeFile) {
		// Attaches the readme file to the directly built coordinate.
		return createUpdateClassifierArtifact(groupId, artifactId, version, README_CLASSIFIER, README_FILE_EXTENSION, readmeFile);
	}
	
	public Artifact createUpdateReadmeArtifact(Artifact updateArtifact) {
		// Derives the readme coordinate from an update artifact, with no file.
		return createUpdateClassifierArtifact(updateArtifact, README_CLASSIFIER, README_FILE_EXTENSION);
	}
	
	public Artifact createUpdateReadmeArtifact(Artifact updateArtifact, File readmeFile) {
		// This is the form prepare uses to pair the readme file with the release artifact.
		return createUpdateClassifierArtifact(updateArtifact, README_CLASSIFIER, README_FILE_EXTENSION, readmeFile);
	}
	
	// ---------------------------------------------------------------------------
	
	public Artifact createUpdateClassifierArtifact(Artifact updateArtifact, String classifier, String extension) {
		// SubArtifact takes the group, artifact id and version from the update artifact and
		// substitutes the given classifier and extension.
		return new SubArtifact(updateArtifact, classifier, extension);
	}
	
	public Artifact createUpdateClassifierArtifact(Artifact updateArtifact, String classifier, String extension, File file) {
		// Same as above, with the file attached to the new coordinate, as prepare does for extras.
		return new SubArtifact(updateArtifact, classifier, extension, file);
	}
	
	// ---------------------------------------------------------------------------
	
	public Artifact createUpdateClassifierArtifact(String groupId, String artifactId, String version, String classifier, String extension) {
		// The argument order differs from DefaultArtifact's: version comes third here but last in
		// the constructor call.
		return new DefaultArtifact(groupId, artifactId, classifier, extension, version);
	}
	
	public Artifact createUpdateClassifierArtifact(String groupId, String artifactId, String version, String classifier, String extension, File file) {
		// Passes null properties and attaches the file.
		return new DefaultArtifact(groupId, artifactId, classifier, extension, version, null, file);
	}
	
	// ---------------------------------------------------------------------------
	
	public Artifact createUpdateClassifierArtifact(String updateArtifactCoordinates, String classifier, String extension) {
		// The coordinates are parsed as groupId:artifactId[:extension[:classifier]]:version before
		// classifier and extension are replaced.
		return new SubArtifact(new DefaultArtifact(updateArtifactCoordinates), classifier, extension);
	}
	
	public Artifact createUpdateClassifierArtifact(String updateArtifactCoordinates, String classifier, String extension, File file) {
		// Same parsing, with the file attached to the resulting sub-artifact.
		return new SubArtifact(new DefaultArtifact(updateArtifactCoordinates), classifier, extension, file);
	}
	
	// ---------------------------------------------------------------------------
	
}
