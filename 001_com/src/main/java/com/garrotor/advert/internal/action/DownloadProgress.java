package com.garrotor.advert.internal.action;

/**
 * One progress report of a download: the bytes expected (-1 when unknown) and the bytes done so
 * far (-1 while unknown), with the host and the name of the file, which a progress dialog shows as
 * its title and message.
 */
public class DownloadProgress {
    private final double total;
    private final double current;
    private final String host;
    private final String fileName;

    public DownloadProgress(double total, double current, String host, String fileName) {
        this.total = total;
        this.current = current;
        this.host = host;
        this.fileName = fileName;
    }

    public double getTotal() {
        return total;
    }

    public double getCurrent() {
        return current;
    }

    public double getTotalBytes() {
        return total;
    }

    public double getDownloadedBytes() {
        return current;
    }

    public String getTitle() {
        return host;
    }

    public String getMessage() {
        return fileName;
    }

    public String getHost() {
        return host;
    }

    public String getFileName() {
        return fileName;
    }

    public double getTotalLength() {
        return total;
    }
}
