package com.draroto.client.matrixrestclient.struct;

import com.draroto.matrix.JobFileType;

import java.util.ArrayList;

/**
 * Where a job stands: progress 100 when done, above 101 when it failed, and the files it made.
 */
public class JobStatus {
	private int progress;
	private ArrayList<JobFileType> jobFile;

	public int getProgress() {
		return progress;
	}

	public ArrayList<JobFileType> getJobFile() {
		return jobFile;
	}
}
