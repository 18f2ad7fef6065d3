/*
 * Jackson-mapped record of a file name and its size, written to JSON under the keys "FileName" and
 * "FileSize".
 */
package com.welvitro.virtserver.resources.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HarLogFile {

    @JsonProperty("FileName")
    private String filename;

    @JsonProperty("FileSize")
    private long filesize;

    public HarLogFile(String filename, long filesize){
        this.filename = filename;
        this.filesize = filesize;
    }

    public HarLogFile(String filename){
        this.filename = filename;
        // A size of -1 marks a file whose size is not known.
        this.filesize = -1;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }
}
