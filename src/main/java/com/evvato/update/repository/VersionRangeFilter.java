package com.evvato.update.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.aether.artifact.Artifact;

public class VersionRangeFilter {
	/**
	 * DEFAULT and ALL are shared, mutable instances, so calling a setter on either changes it for
	 * every user.
	 */
	public static final VersionRangeFilter DEFAULT = new VersionRangeFilter();
	public static final VersionRangeFilter ALL = new VersionRangeFilter().includeAllLabels();
	
	/**
	 * These are not final, and the include methods read them at call time.
	 */
	public static String SNAPSHOT_LABEL = "SNAPSHOT";
	public static String BETA_LABEL = "BETA";
	public static String RELEASE_CANDIDATE_LABEL = "RC";
	
	private boolean allowAllLabels = false;
	private boolean allowDowngrade = false;
	
	private String minimumVersion = null;
	private String maximumVersion = null;
	
	private List<String> labels = new ArrayList<>();
	
	public VersionRangeFilter() {}
	
	/**
	 * Allow all labels to be used as part of the version range inference.
	 *
	 * @param allow the allow
	 */
	public void setAllowAllLabels(boolean allow) {
		this.allowAllLabels = allow;
	}

	/**
	 * Allow all labels requested for this option.
	 *
	 * @return the all labels allowed
	 */
	public boolean getAllowAllLabels() {
		return allowAllLabels;
	}

	/**
	 * Checks if is all labels allowed.
	 *
	 * @return true, if is all labels allowed
	 */
	public boolean isAllLabelsAllowed() {
		return getAllowAllLabels();
	}
	
	/**
	 * Allow all labels.
	 *
	 * @param allow the allow
	 * @return the version range filter
	 */
	public VersionRangeFilter allowAllLabels(boolean allow) {
		setAllowAllLabels(allow);
		return this;
	}
	
	/**
	 * Allow/disallow releases to be shipped that are of a lesser version.
	 *
	 * @param allow the new allow downgrade
	 */
	public void setAllowDowngrade(boolean allow) {
		this.allowDowngrade = allow;
	}

	/**
	 * Get the allow downgrade permission.
	 *
	 * @return the allow downgrade
	 */
	public boolean getAllowDowngrade() {
		return allowDowngrade;
	}
	
	/**
	 * Checks if is downgrade allowed.
	 *
	 * @return true, if is downgrade allowed
	 */
	public boolean isDowngradeAllowed() {
		return getAllowDowngrade();
	}
	
	/**
	 * Allow downgrade.
	 *
	 * @param allow the allow
	 * @return the version range filter
	 */
	public VersionRangeFilter allowDowngrade(boolean allow) {
		setAllowDowngrade(allow);
		return this;
	}
	
	/**
	 * Sets the minimum version to check.
	 *
	 * @param minimumVersion the new minimum version
	 */
	public void setMinimumVersion(String minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	/**
	 * Minimum version.
	 *
	 * @return the string
	 */
	public String getMinimumVersion() {
		return minimumVersion;
	}
	
	/**
	 * Checks for minimum version.
	 *
	 * @return true, if successful
	 */
	public boolean hasMinimumVersion() {
		return minimumVersion != null && !minimumVersion.isEmpty();
	}
	
	/**
	 * Minimum version.
	 *
	 * @param minimumVersion the minimum version
	 * @return the version range filter
	 */
	public VersionRangeFilter minimumVersion(String minimumVersion) {
		setMinimumVersion(minimumVersion);
		return this;
	}
	
	/**
	 * Sets the maximum version.
	 *
	 * @param maximumVersion the new maximum version
	 */
	public void setMaximumVersion(String maximumVersion) {
		this.maximumVersion = maximumVersion;
	}

	/**
	 * Maximum version.
	 *
	 * @return the string
	 */
	public String getMaximumVersion() {
		return maximumVersion;
	}
	
	/**
	 * Checks for maximum version.
	 *
	 * @return true, if successful
	 */
	public boolean hasMaximumVersion() {
		return maximumVersion != null && !maximumVersion.isEmpty();
	}

	/**
	 * Maximum version.
	 *
	 * @param maximumVersion the maximum version
	 * @return the version range filter
	 */
	public VersionRangeFilter maximumVersion(String maximumVersion) {
		setMaximumVersion(maximumVersion);
		return this;
	}

	/**
	 * Checks for labels.
	 *
	 * @return true, if successful
	 */
	public boolean hasLabels() {
		return labels != null && !labels.isEmpty();
	}
	
	/**
	 * Adds the label.
	 *
	 * @param label the label
	 */
	public void addLabel(String label) {
		// Labels are stored upper-cased, so "rc" and "RC" are one entry. A null label throws
		// NullPointerException.
		label = label.toUpperCase();
		
		// Keeps the list free of duplicates.
		if (!labels.contains(label)) {
			labels.add(label);
		}
	}
	
	/**
	 * Remove the label.
	 *
	 * @param label the label
	 */
	public void removeLabel(String label) {
		// Upper-cased to match how addLabel stored it.
		label = label.toUpperCase();
		
		if (labels.contains(label)) {
			labels.remove(label);
		}
	}
	
	/**
	 * Gets the labels.
	 *
	 * @return the labels
	 */
	public Collection<String> getLabels() {
		// Returns the live list, so changes made through it change this filter.
		return labels;
	}

	/**
	 * Clear all labels.
	 */
	public void clearLabels() {
		this.labels.clear();
	}

	/**
	 * Allow all labels for usage in determining upgrades.
	 *
	 * @return the version range filter
	 */
	public VersionRangeFilter includeAllLabels() {
		allowAllLabels(true);
		return this;
	}

	/**
	 * Adds the snapshots.
	 *
	 * @return the version range filter
	 */
	public VersionRangeFilter includeSnapshots() {
		addLabel(SNAPSHOT_LABEL);
		return this;
	}

	/**
	 * Adds the betas.
	 *
	 * @return the version range filter
	 */
	public VersionRangeFilter includeBetas() {
		addLabel(BETA_LABEL);
		return this;
	}

	/**
	 * Adds the release candidates.
	 *
	 * @return the version range filter
	 */
	public VersionRangeFilter includeReleaseCandidates() {
		addLabel(RELEASE_CANDIDATE_LABEL);
		return this;
	}
	
	/**
	 * Gets the version scheme.
	 *
	 * @param artifact the artifact
	 * @return the version scheme
	 */
	public String getVersionScheme(Artifact artifact) {
		// By default the range excludes the current version and has no upper bound. For example,
		// version 1.2.0 gives "(1.2.0,)".
		String floorVersion = "(" + artifact.getVersion();
		String ceilingVersion = ")";
		
		// With downgrades allowed, the floor becomes inclusive from zero: "[0,)".
		if (isDowngradeAllowed()) {
			floorVersion = "[0";
		}
		
		// Applied after the downgrade step, so a minimum wins over it. For example, minimum 1.0
		// gives "[1.0,)".
		if (hasMinimumVersion()) {
			floorVersion = "[" + getMinimumVersion();
		}
		
		// An inclusive ceiling. For example, maximum 2.0 with version 1.2.0 gives "(1.2.0,2.0]".
		// Labels do not affect this string.
		if (hasMaximumVersion()) {
			ceilingVersion = getMaximumVersion() + "]";
		}
		
		return floorVersion + "," + ceilingVersion;
	}
}
