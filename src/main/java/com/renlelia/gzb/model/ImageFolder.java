package com.renlelia.gzb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One folder of the image picker: its name, its path, the picture used as its cover and its
 * pictures. Pictures are GroupMember rows as the media grid uses them (jid holds the file path,
 * name the file name and time the date taken).
 */
public class ImageFolder {

    /**
     * The folder's name as shown in the folder list.
     */
    public String id;

    /**
     * The folder's path.
     */
    public String path;

    /**
     * The folder's cover, usually its newest picture.
     */
    public Cover owner;

    /**
     * The folder's pictures.
     */
    public List<GroupMember> members = new ArrayList<GroupMember>();

    public ImageFolder() {
    }

    public ImageFolder(String id, String path) {
        this.id = id;
        this.path = path;
    }

    /**
     * Adds a picture; the first one added becomes the cover when there is none yet.
     */
    public void addImage(GroupMember image) {
        members.add(image);
        if (owner == null && image != null) {
            owner = new Cover(image.jid);
        }
    }

    /**
     * Folders are the same when their paths are (ignoring case).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageFolder)) {
            return false;
        }
        ImageFolder other = (ImageFolder) o;
        return path != null && other.path != null && path.equalsIgnoreCase(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.toLowerCase().hashCode();
    }

    /**
     * The picture shown for a folder.
     */
    public static class Cover {
        public String path;

        public Cover(String path) {
            this.path = path;
        }
    }
}
