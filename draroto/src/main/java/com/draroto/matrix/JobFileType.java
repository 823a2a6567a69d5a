/*
 * Mutable holder for one job file's numeric id, visible name, internal path and MIME type, with
 * plain getters and setters that do no checks. The fields are protected, so subclasses and classes
 * in the same package can also set them directly.
 */
package com.draroto.matrix;

public class JobFileType {
    protected int jobFileId;
    protected String visibleName;
    protected String internalPath;
    protected String mimeType;

    public int getJobFileId() {
        return jobFileId;
    }

    public void setJobFileId(int value) {
        this.jobFileId = value;
    }

    public String getVisibleName() {
        return visibleName;
    }

    public void setVisibleName(String value) {
        this.visibleName = value;
    }

    public String getInternalPath() {
        return internalPath;
    }

    public void setInternalPath(String value) {
        this.internalPath = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }    
}
