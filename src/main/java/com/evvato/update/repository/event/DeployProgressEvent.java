package com.evvato.update.repository.event;

import org.eclipse.aether.deployment.DeployRequest;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferResource;

/**
 * The Class DeployProgressEvent.
 */
public class DeployProgressEvent implements RepositoryEvent {
	
	/** The percent. */
	protected final int percent;
	
	/** The complete. */
	protected final long complete;
	
	/** The total. */
	protected final long total;
	
	/** The units. */
	protected final String units;
	
	/** The request. */
	protected final DeployRequest request;
	
	/** The transfer event. */
	protected final TransferEvent transferEvent;

	/**
	 * Instantiates a new deploy progress event.
	 *
	 * @param request the request
	 * @param transferEvent the transfer event
	 */
	public DeployProgressEvent(DeployRequest request, TransferEvent transferEvent) {
		// The request and the transfer event are kept by reference, and getResource reads through
		// the event.
		this.request = request;
		this.transferEvent = transferEvent;

		// Read once here, so total, complete, percent and remaining are a snapshot taken when the
		// event is built.
		this.total = transferEvent.getResource().getContentLength();
		this.complete = transferEvent.getTransferredBytes();
		
		// Divided in floating point so that Math.round rounds. For example, 1023 of 2048 bytes
		// gives 102300 / 2048 = 49.95, rounded to 50. An empty or unknown length (zero or less)
		// gives 0.
		this.percent = total > 0 ? Math.round((complete * 100f) / total) : 0;
		this.units = "bytes";
		
	}
	
	/**
	 * Gets the request.
	 *
	 * @return the request
	 */
	public DeployRequest getRequest() {
		return request;
	}

	/**
	 * Gets the transfer event.
	 *
	 * @return the transfer event
	 */
	public TransferEvent getTransferEvent() {
		return transferEvent;
	}

	
	/**
	 * Gets the resource.
	 *
	 * @return the resource
	 */
	public TransferResource getResource() {
		return transferEvent.getResource();
	}
	
	/**
	 * Gets the total.
	 *
	 * @return the total
	 */
	public long getTotal() {
		return total;
	}
	
	/**
	 * Gets the complete.
	 *
	 * @return the complete
	 */
	public long getComplete() {
		return complete;
	}
	
	/**
	 * Gets the remaining.
	 *
	 * @return the remaining
	 */
	public long getRemaining() {
		// Taken from the snapshot. For example, 2048 - 1023 = 1025.
		return total - complete;
	}

	/**
	 * Gets the units.
	 *
	 * @return the units
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * Gets the percent.
	 *
	 * @return the percent
	 */
	public int getPercent() {
		return percent;
	}
}
