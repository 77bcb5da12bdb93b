/*
 * Pairs a file path with whether it is a file or an image. Equality and hash use only the path, so
 * entries with the same path but different types collapse into one in sets and maps.
 */
package com.renlelia.gzb.model;

public class ManagerFile {

    public enum MessageType {
        FILE,
        IMAGE;
    }

    private String path;
    private MessageType type;

    public ManagerFile(String path, MessageType type) {
        this.path = path;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public MessageType getType() {
        return type;
    }


    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;
        if(!(o instanceof ManagerFile))
            return false;
        return ((ManagerFile)o).getPath().equals(path);
    }
}
