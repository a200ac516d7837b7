/*
 * Realm model for one scanned code, keyed by its contents so each distinct scan value is stored
 * only once. The format, creation and update times, and the number of reads are stored alongside
 * it; the history list displays contents, format and readTimes.
 */
package com.cybevex.barcodr.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Barcode extends RealmObject {

    @PrimaryKey
    private String contents;

    private String format;
    private Date createdAt;
    private Date updatedAt;

    private int readTimes;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getReadTimes() {
        return readTimes;
    }

    public void setReadTimes(int readTimes) {
        this.readTimes = readTimes;
    }
}
