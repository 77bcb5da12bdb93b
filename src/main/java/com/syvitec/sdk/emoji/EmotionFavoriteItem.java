/*
 * Models one favorited emotion image as a database row: file id, type, name, size, digest,
 * download URL, MIME type, quality flag and sort order. createFromCursor builds an instance from
 * the cursor's current row, including the inherited row id and count. toCompleteContentValues
 * turns the fields back into column values for writing. Both use the same column names, so a
 * column renamed in one must be renamed in the other. Items compare by order.
 */
package com.syvitec.sdk.emoji;

import android.content.ContentValues;
import android.database.Cursor;

import com.syvitec.sdk.dba.BaseEntity;

/**
 * @TODO : 表情收藏项 存储数据库
 */
public class EmotionFavoriteItem extends BaseEntity implements Comparable<EmotionFavoriteItem> {

    /**
     * 文件ID
     */
    private String mFileId;
    /**
     * 文件类型
     */
    private String mFileType = "chatImg";
    /**
     * 文件名称
     */
    private String mName;
    /**
     * 文件大小
     */
    private long mSize = 0L;
    /**
     * 文件散列值
     */
    private String mDigest;
    /**
     * 文件下载URL
     */
    private String mDownloadURL;
    /**
     * 文件MIME类型
     */
    private String mMimeType;
    /**
     * 是否为高质量
     */
    private boolean mIsHighQuality = false;
    /**
     * EmotionItem排序字段
     */
    private long mOrder = Long.MAX_VALUE;

    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String fileId) {
        this.mFileId = fileId;
    }

    public String getFileType() {
        return mFileType;
    }

    public void setFileType(String fileType) {
        this.mFileType = fileType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public String getDigest() {
        return mDigest;
    }

    public void setDigest(String digest) {
        this.mDigest = digest;
    }

    public String getDownloadURL() {
        return mDownloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.mDownloadURL = downloadURL;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }

    public boolean isHighQuality() {
        return mIsHighQuality;
    }

    public void setHighQuality(boolean isHighQuality) {
        this.mIsHighQuality = isHighQuality;
    }

    public long getOrder() {
        return mOrder;
    }

    public void setOrder(long order) {
        this.mOrder = order;
    }

    /**
     * Reads the cursor's current row, so the caller must first move the cursor onto a valid row.
     * getColumnIndexOrThrow throws IllegalArgumentException when a named column, _count included,
     * is missing from the projection.
     */
    public static EmotionFavoriteItem createFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        long rowCount = cursor.getLong(cursor.getColumnIndexOrThrow("_count"));

        String fileId = cursor.getString(cursor.getColumnIndexOrThrow("file_id"));
        String fileType = cursor.getString(cursor.getColumnIndexOrThrow("file_type"));
        String name = cursor.getString(cursor.getColumnIndexOrThrow("file_name"));
        long size = cursor.getLong(cursor.getColumnIndexOrThrow("size"));
        String digest = cursor.getString(cursor.getColumnIndexOrThrow("digest"));
        String downloadURL = cursor.getString(cursor.getColumnIndexOrThrow("download_url"));
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
        // The flag is held as an integer column: any non-zero value such as 1 becomes true, and 0
        // becomes false.
        boolean isHighQuality = (cursor.getInt(cursor.getColumnIndexOrThrow("is_highquality")) != 0);
        long order = cursor.getLong(cursor.getColumnIndexOrThrow("file_order"));

        EmotionFavoriteItem emotionFavoriteItem = new EmotionFavoriteItem();
        emotionFavoriteItem.setRowId(id);
        emotionFavoriteItem.setRowCount(rowCount);
        emotionFavoriteItem.setFileId(fileId);
        emotionFavoriteItem.setFileType(fileType);
        emotionFavoriteItem.setName(name);
        emotionFavoriteItem.setSize(size);
        emotionFavoriteItem.setDigest(digest);
        emotionFavoriteItem.setDownloadURL(downloadURL);
        emotionFavoriteItem.setMimeType(mimeType);
        emotionFavoriteItem.setHighQuality(isHighQuality);
        emotionFavoriteItem.setOrder(order);

        return emotionFavoriteItem;
    }

    /**
     * Writes every data column but not _id or _count, so the row id is never taken from this
     * object. The 5 passed to ContentValues is only an initial capacity; the map grows to hold all
     * nine entries.
     */
    public ContentValues toCompleteContentValues() {
        ContentValues values = new ContentValues(5);
        values.put("file_id", this.mFileId);
        values.put("file_type", this.mFileType);
        values.put("file_name", this.mName);
        values.put("size", this.mSize);
        values.put("digest", this.mDigest);
        values.put("download_url", this.mDownloadURL);
        values.put("mime_type", this.mMimeType);
        // The boolean goes in as a Boolean, and createFromCursor reads it back as an int.
        values.put("is_highquality", this.mIsHighQuality);
        values.put("file_order", this.mOrder);
        return values;
    }


    @Override
    public int compareTo(EmotionFavoriteItem emotionItem) {
        // A null argument gives -1, so null sorts last; otherwise Long.compareTo is applied to the
        // orders. Because mOrder starts at Long.MAX_VALUE, an item whose order was never set sorts
        // after every item with a smaller order.
        return (emotionItem == null) ? -1 : Long.valueOf(this.mOrder).compareTo(emotionItem.mOrder);
    }
}
