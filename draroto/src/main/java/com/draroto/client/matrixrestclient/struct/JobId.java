package com.draroto.client.matrixrestclient.struct;

/**
 * The id of a job that the server started.
 */
public class JobId {
	private int jobId;

	public int getJobId() {
		return jobId;
	}
}
