/*
 * Uploads a video message's thumbnail and video in stages. upload asks the server for a thumbnail
 * upload slot, and its success handler then asks for the video slot. That second handler either
 * finishes at once or hands both files to the HTTP file module on a parallel executor. Each server
 * reply fills the shared VideoParcel with ids, URLs and digests, and the parcel is posted on the
 * default EventBus as the only result, whether the transfer succeeded or failed. A reply saying no
 * upload is needed marks that part FINISH with its download URL.
 */
package com.syvitec.sdk.utils.upload;

import android.text.TextUtils;

import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.impl.VideoProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyFileUpload;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DigestUtils;
import com.syvitec.utils.FileSizeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class UploadVideoUtils {

    private static String TAG = UploadVideoUtils.class.getSimpleName();

    /**
     * Starts the chain and returns at once; the outcome arrives later as the posted parcel.
     */
    public static void upload(final VideoParcel videoParcel) {
        final ApplyFileUpload applyThumbnailUrlIq = ApplyFileUpload.createVideoUploadUrl(videoParcel, true);
        applyThumbnailUrlIq.setUploadOnly(true);
        // The thumbnail request gets a fresh random file id, while the video request later sends
        // an empty one.
        applyThumbnailUrlIq.setFileid(UUID.randomUUID().toString());
        // The digest is filled from the local thumbnail only when the request has none yet and the
        // file is available; otherwise the request is sent as built.
        if (TextUtils.isEmpty(applyThumbnailUrlIq.getDigest())
                && FileSizeUtils.isFileAvailable(videoParcel.getThumbnailPath())) {
            applyThumbnailUrlIq.setDigest(DigestUtils.computeCombinedHash(videoParcel.getThumbnailPath(),
                    "SHA-256"));
        }
        GzbIMClient.getInstance().sendStanza(applyThumbnailUrlIq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                // Any reply type other than result is routed to onFailure below, which posts a
                // failed parcel. A result whose stanza is not an ApplyFileUpload posts nothing.
                if (((IQ) response).getType() == org.jivesoftware.smack.packet.IQ.Type.result) {
                    if (response instanceof ApplyFileUpload) {
                        ApplyFileUpload applyFileUpload = (ApplyFileUpload) response;
                        Logger.d(TAG, "------onSuccess thumbnailId: "
                                + applyFileUpload.getFileId());

                        // fill thumbnail data
                        videoParcel.setThumbnailId(applyFileUpload.getFileid());

                        // When no upload is needed, the reply's download URL and digest are kept
                        // and the part is marked FINISH. Otherwise the URL is the upload target,
                        // and the digest is the one this request sent.
                        if (!applyFileUpload.isNeedUpload()) {
                            videoParcel.setThumbnailUrl(applyFileUpload.getDownloadUrl());
                            videoParcel.setThumbnailTransferStatus(TransferStatus.FINISH);
                            videoParcel.setThumbnailDigest(applyFileUpload.getDigest());
                        } else {
                            Logger.d(TAG, "------onSuccess thumbnailUploadUrl: "
                                    + applyFileUpload.getUploadUrl());
                            videoParcel.setThumbnailUrl(applyFileUpload.getUploadUrl());
                            videoParcel.setThumbnailDigest(applyThumbnailUrlIq.getDigest());
                        }
                        // The video request is made only after the thumbnail reply is handled,
                        // because both replies fill the same parcel and the final check reads both
                        // statuses.
                        applyVideoUrlAndUpload(videoParcel);
                    }
                } else {
                    onFailure(new PacketException("response iq type is not result"));
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "ApplyThumbnailUpload "
                        + applyThumbnailUrlIq.getStanzaId(), exception);
                // The failure fields are set before posting, because subscribers receive only the
                // parcel. Every request error here uses 503.
                videoParcel.setFailed(true);
                videoParcel.setErrorCode(503);
                videoParcel.setMessage("request error");
                EventBus.getDefault().post(videoParcel);
            }
        });
    }
    /**
     * Repeats the request-and-fill steps of upload for the video file, then decides whether any
     * bytes must be sent.
     */
    private static void applyVideoUrlAndUpload(final VideoParcel videoParcel) {
        final ApplyFileUpload applyVideoUrlIq = ApplyFileUpload.createVideoUploadUrl(videoParcel, false);
        applyVideoUrlIq.setUploadOnly(true);
        applyVideoUrlIq.setFileid("");
        if (TextUtils.isEmpty(applyVideoUrlIq.getDigest())
                && FileSizeUtils.isFileAvailable(videoParcel.getVideoPath())) {
            applyVideoUrlIq.setDigest(DigestUtils.computeCombinedHash(videoParcel.getVideoPath(),
                    "SHA-256"));
        }
        GzbIMClient.getInstance().sendStanza(applyVideoUrlIq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza response) {
                if (((IQ) response).getType() == org.jivesoftware.smack.packet.IQ.Type.result) {
                    if (response instanceof ApplyFileUpload) {
                        ApplyFileUpload applyFileUpload = (ApplyFileUpload) response;
                        Logger.d(TAG, "------onSuccess videoId: "
                                + applyFileUpload.getFileId());

                        // fill video data
                        videoParcel.setVideoId(applyFileUpload.getFileid());

                        if (!applyFileUpload.isNeedUpload()) {
                            videoParcel.setVideoUrl(applyFileUpload.getDownloadUrl());
                            videoParcel.setVideoTransferStatus(TransferStatus.FINISH);
                            videoParcel.setVideoDigest(applyFileUpload.getDigest());
                        } else {
                            Logger.d(TAG, "------onSuccess videoUploadUrl: "
                                    + applyFileUpload.getUploadUrl());
                            videoParcel.setVideoUrl(applyFileUpload.getUploadUrl());
                            videoParcel.setVideoDigest(applyVideoUrlIq.getDigest());
                        }

                        //if not download url return from server, upload [ thumbnail and video ].
                        if (!trySendVideoMessage(videoParcel)) {
                            ExecutorHelper.executeParallel(new Runnable() {
                                @Override
                                public void run() {
                                    upLoadVideo(videoParcel);
                                }
                            });
                        } else {
                            EventBus.getDefault().post(videoParcel);
                        }
                    }
                } else {
                    onFailure(new PacketException("response iq type is not result"));
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "ApplyVideoUpload "
                        + applyVideoUrlIq.getStanzaId(), exception);
                videoParcel.setFailed(true);
                videoParcel.setErrorCode(503);
                videoParcel.setMessage("request error");
                EventBus.getDefault().post(videoParcel);
            }
        });
    }

    /**
     * Returns true only when the thumbnail and the video are each FINISH, compared by status
     * value. For example, a stored thumbnail with a new video gives false and leads to an upload.
     */
    private static boolean trySendVideoMessage(VideoParcel videoParcel) {
        return videoParcel.getThumbnailTransferStatus().getValue() == TransferStatus.FINISH.getValue()
                && videoParcel.getVideoTransferStatus().getValue() == TransferStatus.FINISH.getValue();
    }

    /**
     * Builds the upload list and passes it on with a listener whose onError or onFinish posts the
     * parcel.
     */
    private static void upLoadVideo(final VideoParcel videoParcel) {
        List<HttpCacheFile> files = new ArrayList<>();

        HttpCacheFile thumbnailFile = new HttpCacheFile();
        thumbnailFile.setCacheType(HttpCacheFile.CacheType.FILE);
        // One random id is given to both entries.
        String fileId = UUID.randomUUID().toString();
        thumbnailFile.setId(fileId);
        Logger.d(TAG, "------uploadVideoForMessage: "
                + videoParcel.getVideoUrl() + ", " + videoParcel.getThumbnailUrl());
        // A part with an empty URL is left out, so the list can hold zero, one or two entries. A
        // part that is already FINISH is still added, flagged as done.
        if (!TextUtils.isEmpty(videoParcel.getThumbnailUrl())) {
            thumbnailFile.setPath(videoParcel.getThumbnailPath());
            thumbnailFile.setUrl(videoParcel.getThumbnailUrl());
            thumbnailFile.setFileSize(videoParcel.getThumbnailSize());
            thumbnailFile.setDone(videoParcel.getThumbnailTransferStatus().getValue() == TransferStatus.FINISH.getValue());
            files.add(thumbnailFile);
        }

        HttpCacheFile videoFile = new HttpCacheFile();
        videoFile.setId(fileId);
        videoFile.setCacheType(HttpCacheFile.CacheType.FILE);
        if (!TextUtils.isEmpty(videoParcel.getVideoUrl())) {
            videoFile.setPath(videoParcel.getVideoPath());
            videoFile.setUrl(videoParcel.getVideoUrl());
            videoFile.setFileSize(videoParcel.getVideoSize());
            videoFile.setDone(videoParcel.getVideoTransferStatus().getValue() == TransferStatus.FINISH.getValue());
            files.add(videoFile);
        }

        GzbIMClient.getInstance().httpFileModule()
                .uploadVideo(files, new VideoProgressListener() {
                    // Start, cancel and progress events are ignored; only error and finish reach
                    // subscribers.
                    @Override
                    public void onStart(HttpCacheFile httpCacheFile) {
                    }

                    @Override
                    public void onCancel(HttpCacheFile httpCacheFile) {
                    }

                    @Override
                    public void onProgress(double progress) {
                    }

                    @Override
                    public void onError(HttpCacheFile httpCacheFile, int errorCode) {
                        // Marks the parcel failed with code 503 and a timeout message, then posts
                        // it.
                        Logger.e("VideoProgressListener", "uploadFiles onError: "
                                + httpCacheFile.getId() + " " + httpCacheFile.getProgress()
                                + " " + errorCode);
                        videoParcel.setFailed(true);
                        videoParcel.setErrorCode(503);
                        videoParcel.setMessage("network timeout");
                        EventBus.getDefault().post(videoParcel);
                    }

                    @Override
                    public void onFinish(List<HttpCacheFile> httpCacheFiles, List<Response> responses) {
                        // File ids are copied only when exactly two files come back, reading index
                        // 0 as the thumbnail and index 1 as the video. With fewer files, the
                        // parcel is posted without them.
                        if (httpCacheFiles != null && httpCacheFiles.size() == 2) {
                            videoParcel.setThumbnailFileId(httpCacheFiles.get(0).getFileId());
                            videoParcel.setVideoFileId(httpCacheFiles.get(1).getFileId());
                        }
                        EventBus.getDefault().post(videoParcel);
                    }
                });
    }
}
