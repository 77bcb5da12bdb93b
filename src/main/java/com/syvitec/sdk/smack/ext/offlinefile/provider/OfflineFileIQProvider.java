/*
 * Parses offline-file IQ results by the name of the child element: an upload or temporary-upload
 * application result, a download token, the unprocessed file list, a file count, or the offline
 * file list. Each builder reads attributes or text from nested elements and stops on its own end
 * tag, after which parse keeps scanning until the jeExtension end tag or the document end. The two
 * file-list builders share one SimpleDateFormat field and set it to UTC before turning creation
 * dates into epoch milliseconds.
 */
package com.syvitec.sdk.smack.ext.offlinefile.provider;

import android.text.TextUtils;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyDownloadTokenIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyFileUpload;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyTempFileUpload;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFilesCountIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFilesGetIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.UnProcessedOfflineFilesGetIQ;
import com.syvitec.sdk.utils.log.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.jivesoftware.smack.provider.IQProvider;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineFileIQProvider extends IQProvider<OfflineFileIQ> {
    private static final String TAG = OfflineFileIQProvider.class.getSimpleName();

    /**
     * The pattern treats Z as a literal, so the zone comes only from setTimeZone; without UTC, a
     * device eight hours ahead of UTC would shift every timestamp by 28,800,000 ms.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    @Override
    public OfflineFileIQ parse(XmlPullParser parser, int initialDepth) throws IOException, ParseException, XmlPullParserException {
        OfflineFileIQ iq = null;
        // Starts from the current event instead of calling next, so a child start tag the parser
        // is already on is dispatched rather than skipped.
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("appFileUpload")) {
                    boolean needUpload = false;
                    if (parser.getAttributeValue("", "isNeedUpload") != null) {
                        // Only the exact string true enables upload; an absent attribute or any
                        // other value, including True, leaves it false.
                        needUpload = parser.getAttributeValue("", "isNeedUpload").equals("true");
                    }
                    iq = parseQueryUploadURL(parser, needUpload);
                }

                // A separate if rather than else-if: once parseQueryUploadURL returns, the parser
                // is on the appFileUpload end tag, so none of these names match and nothing is
                // parsed twice.
                if (parser.getName().equals("applyUploadTempFile")) {
                    boolean needUpload = false;
                    if (parser.getAttributeValue("", "isNeedUpload") != null) {
                        needUpload = parser.getAttributeValue("", "isNeedUpload").equals("true");
                    }
                    iq = parseQueryTempUploadURL(parser, needUpload);
                }else if (parser.getName().equals("applyDownloadToken")) {
                    iq = processDownloadTokenIQ(parser);
                }else if (parser.getName().equals("getUnProcessedOfflineFiles"))
                {
                    iq = processGetUnprocessedOfflineFiles(parser);
                }else if (parser.getName().equals("getOfflineFilesCount"))
                {
                    iq = processGetOfflineFilesCount(parser);
                }else if (parser.getName().equals("getOfflineFiles")){
                    iq = processGetOfflineFilesIQ(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Stops at the wrapper end; iq holds the last recognized child, or null if none
                // appeared.
                if (parser.getName().equals("jeExtension")) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        return iq;
    }

    /**
     * Builds the upload result from the file element, setting each attribute only when present so
     * absent ones keep ApplyFileUpload's own values. Scanning begins at the current event and ends
     * at the appFileUpload end tag or the document end.
     */
    private ApplyFileUpload parseQueryUploadURL(XmlPullParser parser, boolean needUpload) throws IOException, XmlPullParserException {

        ApplyFileUpload upload = new ApplyFileUpload();
        upload.setNeedUpload(needUpload);

        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {

                    if (parser.getAttributeValue("", "id") != null) {
                        upload.setFileid(parser.getAttributeValue("", "id"));
                    }

                    if (parser.getAttributeValue("", "name") != null) {
                        upload.setFilename(parser.getAttributeValue("", "name"));
                    }

                    if (parser.getAttributeValue("", "size") != null) {
                        try
                        {
                            // A size that is not a decimal int, such as 3000000000 which exceeds
                            // the int range, is logged and stored as 0 instead of failing the
                            // whole IQ.
                            upload.setFilesize(Integer.valueOf(parser.getAttributeValue("", "size")));
                        }
                        catch (NumberFormatException e)
                        {
                            Logger.d(TAG, "parseQueryUploadURL " + e);
                            upload.setFilesize(0l);
                        }
                    }

                    if (parser.getAttributeValue("", "digest") != null) {
                        upload.setDigest(parser.getAttributeValue("", "digest"));
                    }

                    if (parser.getAttributeValue("", "uploadUrl") != null) {
                        upload.setUploadUrl(parser.getAttributeValue("", "uploadUrl"));
                    }

                    if (parser.getAttributeValue("", "downloadUrl") != null) {
                        upload.setDownloadUrl(parser.getAttributeValue("", "downloadUrl"));
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("appFileUpload")) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return upload;
    }

    /**
     * Mirrors parseQueryUploadURL, but reads accessableURL instead of downloadUrl and stops on the
     * applyUploadTempFile end tag.
     */
    private ApplyTempFileUpload parseQueryTempUploadURL(XmlPullParser parser, boolean needUpload) throws IOException, XmlPullParserException {

        ApplyTempFileUpload upload = new ApplyTempFileUpload();
        upload.setNeedUpload(needUpload);

        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    if (parser.getAttributeValue("", "id") != null) {
                        upload.setFileid(parser.getAttributeValue("", "id"));
                    }

                    if (parser.getAttributeValue("", "name") != null) {
                        upload.setFilename(parser.getAttributeValue("", "name"));
                    }

                    if (parser.getAttributeValue("", "size") != null) {
                        try
                        {
                            upload.setFilesize(Integer.valueOf(parser.getAttributeValue("", "size")));
                        }
                        catch (NumberFormatException e)
                        {
                            Logger.d(TAG, "parseQueryUploadURL " + e);
                            upload.setFilesize(0l);
                        }
                    }

                    if (parser.getAttributeValue("", "digest") != null) {
                        upload.setDigest(parser.getAttributeValue("", "digest"));
                    }

                    if (parser.getAttributeValue("", "uploadUrl") != null) {
                        upload.setUploadUrl(parser.getAttributeValue("", "uploadUrl"));
                    }

                    if (parser.getAttributeValue("", "accessableURL") != null) {
                        upload.setAccessableUrl(parser.getAttributeValue("", "accessableURL"));
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("applyUploadTempFile")) {
                    break;
                }
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return upload;
    }

    /**
     * Unlike the other builders it calls next first, skipping the applyDownloadToken start tag;
     * the token element's text becomes the token, and without a token element the token is never
     * set.
     */
    public ApplyDownloadTokenIQ processDownloadTokenIQ(XmlPullParser parser) throws IOException, XmlPullParserException {
        ApplyDownloadTokenIQ downloadTokenResultIQ = new ApplyDownloadTokenIQ();
        int eventType = parser.next();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("token")) {
                    // nextText leaves the parser on the token end tag, so the next iteration moves
                    // past it.
                    downloadTokenResultIQ.setToken(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("applyDownloadToken")) {
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // Exits the otherwise unbounded loop when the stream ends early.
                break;
            }
            eventType = parser.next();
        } while (true);
        return downloadTokenResultIQ;
    }

    /**
     * Turns each file element with a non-empty id into a FileMessage marked as received; file
     * elements without an id are skipped. Stops on the getUnProcessedOfflineFiles end tag.
     */
    private UnProcessedOfflineFilesGetIQ processGetUnprocessedOfflineFiles(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        UnProcessedOfflineFilesGetIQ unProcessedOfflineFilesGetIQ = new UnProcessedOfflineFilesGetIQ();
        int eventType = parser.getEventType();
        // Set on every call because mDateFormat is shared with processGetOfflineFilesIQ.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        do
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals("file")
                        && !TextUtils.isEmpty(parser.getAttributeValue("", "id")))
                {
                    FileMessage message = new FileMessage();
                    message.setDirection(BaseMessage.MessageDirection.RECEIVE);
                    message.setFileId(parser.getAttributeValue("", "id"));
                    message.setFileName(parser.getAttributeValue("", "name"));
                    try
                    {
                        // A missing or non-numeric size falls back to 0; Integer.valueOf with a
                        // null string also throws NumberFormatException, so it lands here too.
                        message.setFileSize(Integer.valueOf(parser.getAttributeValue("", "size")));
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.d(TAG, "processGetUnprocessedOfflineFiles " + e);
                        message.setFileSize(0l);
                    }
                    // parseBareJid drops any resource part after the slash, so the uploader id is
                    // the bare account id.
                    message.setUploaderId(new GzbId(XmppStringUtils.parseBareJid(parser.getAttributeValue("", "sender"))));
                    try
                    {
                        // If fromString throws EnumConstantNotPresentException for the status, the
                        // file is treated as ACTIVE instead of failing the IQ.
                        FileMessage.FileStatus fileStatus = FileMessage.FileStatus.fromString(parser.getAttributeValue("", "status"));
                        message.setFileStatus(fileStatus);
                    }
                    catch (EnumConstantNotPresentException e)
                    {
                        message.setFileStatus(FileMessage.FileStatus.ACTIVE);
                    }
                    message.setFileUrl(parser.getAttributeValue("", "accessableURL"));
                    // Unlike size and status, creationDate has no fallback: an unparseable value
                    // makes ParseException escape from parse.
                    message.setTimestamp(mDateFormat.parse(
                            parser.getAttributeValue("", "creationDate")).getTime());
                    message.setDigest(parser.getAttributeValue("", "digest"));
                    unProcessedOfflineFilesGetIQ.adBaseMessage(message);
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                if (parser.getName().equals("getUnProcessedOfflineFiles"))
                {
                    break;
                }
            }
            eventType = parser.next();
        }while (eventType != XmlPullParser.END_DOCUMENT);
        return unProcessedOfflineFilesGetIQ;
    }

    private OfflineFilesCountIQ processGetOfflineFilesCount(XmlPullParser parser) throws IOException, XmlPullParserException {
        OfflineFilesCountIQ offlineFilesCountIQ = new OfflineFilesCountIQ();
        int eventType = parser.getEventType();
        do
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals("count"))
                {
                    // nextText reads the element text; empty or absent text, or non-numeric text
                    // such as 12a, yields a count of 0.
                    String countStr = parser.nextText();
                    if (TextUtils.isEmpty(countStr))
                    {
                        offlineFilesCountIQ.setTotalCount(0);
                    }
                    else
                    {
                        try
                        {
                            offlineFilesCountIQ.setTotalCount(Integer.valueOf(countStr));
                        }
                        catch (NumberFormatException e)
                        {
                            offlineFilesCountIQ.setTotalCount(0);
                        }
                    }
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                if (parser.getName().equals("getOfflineFilesCount"))
                {
                    break;
                }
            }
            eventType = parser.next();
        }while (eventType != XmlPullParser.END_DOCUMENT);
        return offlineFilesCountIQ;
    }

    /**
     * Builds the offline file list from file elements with a non-empty id; the sender becomes
     * uploader and from, the receiver becomes receiver and to, and both are cut to bare ids.
     * Unlike the unprocessed list, no direction is set. Stops on whichever comes first, the
     * getOfflineFiles or the jeExtension end tag.
     */
    private OfflineFilesGetIQ processGetOfflineFilesIQ(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        OfflineFilesGetIQ offlineFilesGetIQ = new OfflineFilesGetIQ();
        int eventType = parser.getEventType();
        // Same reset as in processGetUnprocessedOfflineFiles, since the formatter field is shared.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Empties the list so the result holds only files from this reply.
        offlineFilesGetIQ.getOfflineFiles().clear();
        do
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                if (parser.getName().equals("file")
                        && !TextUtils.isEmpty(parser.getAttributeValue("", "id")))
                {
                    FileMessage message = new FileMessage();
                    message.setFileId(parser.getAttributeValue("", "id"));
                    message.setFileName(parser.getAttributeValue("", "name"));
                    try
                    {
                        message.setFileSize(Integer.valueOf(parser.getAttributeValue("", "size")));
                    }
                    catch (NumberFormatException e)
                    {
                        Logger.d(TAG, "processGetOfflineFilesIQ " + e);
                        message.setFileSize(0l);
                    }

                    String sender = XmppStringUtils.parseBareJid(parser.getAttributeValue("", "sender"));
                    String receiver = XmppStringUtils.parseBareJid(parser.getAttributeValue("", "receiver"));
                    message.setUploaderId(new GzbId(sender));
                    message.setReceiver(new GzbId(receiver));
                    message.setFrom(new GzbId(sender));
                    message.setTo(new GzbId(receiver));
                    message.setFileUrl(parser.getAttributeValue("", "accessableURL"));
                    String status = parser.getAttributeValue("", "status");
                    // Matched by exact lowercase string; received maps to RECV and refused to
                    // REFUSED, while an empty or unlisted value leaves the status as the new
                    // FileMessage had it.
                    if (!TextUtils.isEmpty(status))
                    {
                        if (status.equals("active"))
                        {
                            message.setFileStatus(FileMessage.FileStatus.ACTIVE);
                        }
                        else if (status.equals("dead"))
                        {
                            message.setFileStatus(FileMessage.FileStatus.DEAD);
                        }
                        else if (status.equals("received"))
                        {
                            message.setFileStatus(FileMessage.FileStatus.RECV);
                        }
                        else if (status.equals("refused"))
                        {
                            message.setFileStatus(FileMessage.FileStatus.REFUSED);
                        }
                        else if (status.equals("ignore"))
                        {
                            message.setFileStatus(FileMessage.FileStatus.IGNORE);
                        }
                    }

                    message.setTimestamp(mDateFormat.parse(
                            parser.getAttributeValue("", "creationDate")).getTime());
                    message.setDigest(parser.getAttributeValue("", "digest"));
                    offlineFilesGetIQ.adBaseMessage(message);
                }
            }
            else if (eventType == XmlPullParser.END_TAG)
            {
                if (parser.getName().equals("getOfflineFiles")
                        || parser.getName().equals("jeExtension"))
                {
                    break;
                }
            }
            eventType = parser.next();
        }while (eventType != XmlPullParser.END_DOCUMENT);
        return offlineFilesGetIQ;
    }
}
