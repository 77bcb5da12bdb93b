/*
 * Parses an offline-file event extension into one of five OfflineFileEvent subtypes, each carrying
 * a FileMessage as its base message. parse walks the children of the wrapper until the jeEvent end
 * tag and passes the parser to a process method chosen by the child element's name. Each process
 * method steps past the element it was given, collects attributes from a nested file element (and,
 * for send, an operator element), and returns on its own end tag. The parser is left on that end
 * tag, so parse resumes from the next token.
 */
package com.syvitec.sdk.smack.ext.offlinefile.provider;

import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileCreateEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileDeleteEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileReceivedEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileRefuseEvent;
import com.syvitec.sdk.smack.ext.offlinefile.packet.OfflineFileSendEvent;
import com.syvitec.utils.DateTimeUtils;

import java.io.IOException;
import java.text.ParseException;

import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OfflineFileEventProvider extends ExtensionElementProvider<OfflineFileEvent> {

    @Override
    public OfflineFileEvent parse(XmlPullParser parser, int initialDepth) throws IOException, ParseException, XmlPullParserException {
        // Stays null when no recognized child appears; if several recognized children occur, the
        // last one parsed is returned.
        OfflineFileEvent event = null;
        boolean done = false;
        while (!done) {
            // Advances before testing, so the event current on entry is never itself dispatched.
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("createOfflineFile")) {
                    event = processOfflineFileCreate(parser);
                } else if (parser.getName().equals("sendOfflineFile")) {
                    event = processOfflineFileSend(parser);
                } else if (parser.getName().equals("delOfflineFile")) {
                    event = processOfflineFileDelete(parser);
                } else if (parser.getName().equals("receivedOfflineFile")) {
                    event = processOfflineFileReceived(parser);
                } else if (parser.getName().equals("refuseOfflineFile")) {
                    event = processOfflineFileRefuse(parser);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the wrapper's end tag ends the loop; end tags of unrecognized children are
                // passed over, and recognized children's end tags are consumed by their process
                // methods.
                if (parser.getName().equals("jeEvent")) {
                    done = true;
                }
            }
        }

        return event;
    }

    /**
     * Builds a create event from the file element: the sender becomes from, uploader and chat
     * partner, and status and creation time are read as well. The message is attached only when
     * the createOfflineFile end tag is reached; if the document ends first, the event comes back
     * without a base message.
     */
    public OfflineFileCreateEvent processOfflineFileCreate(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        OfflineFileCreateEvent event = new OfflineFileCreateEvent();
        FileMessage message = new FileMessage();
        boolean done = false;
        // Reads one token ahead so the loop starts on the first child, not on the
        // createOfflineFile start tag itself.
        int eventType = parser.next();
        while (!done) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    message.setFileId(parser.getAttributeValue("", "id"));
                    message.setFileName(parser.getAttributeValue("", "name"));
                    // Integer.parseInt throws NumberFormatException for a missing or non-numeric
                    // size, and here nothing catches it, so the whole parse fails.
                    message.setFileSize(Integer.parseInt(parser.getAttributeValue("", "size")));
                    message.setFrom(new GzbId(parser.getAttributeValue("", "sender")));
                    message.setTo(new GzbId(parser.getAttributeValue("", "receiver")));
                    // For a create event the chat partner is the sender, whereas
                    // processOfflineFileSend uses the receiver.
                    message.setChatWithId(new GzbId(parser.getAttributeValue("", "sender")));

                    message.setUploaderId(new GzbId(parser.getAttributeValue("", "sender")));
                    message.setFileUrl(parser.getAttributeValue("", "accessableURL"));
                    message.setFileStatus(FileMessage.FileStatus.fromString(parser.getAttributeValue("", "status")));
                    // creationDate is parsed by the formatter that utcIsoFormat.get() returns and
                    // stored as epoch milliseconds; an unparseable value throws ParseException to
                    // the caller.
                    message.setTimestamp(DateTimeUtils.utcIsoFormat.get().parse(
                            parser.getAttributeValue("", "creationDate")).getTime());
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("createOfflineFile")) {
                    // Attaching on the end tag rather than on the file element means the message
                    // is set once, after every child has been read.
                    event.setBaseMessage(message);
                    done = true;
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // A truncated document stops the loop instead of spinning on END_DOCUMENT; the
                // event then has no base message.
                break;
            }
            eventType = parser.next();
        }
        return event;
    }

    /**
     * Builds a send event: the operator element's text becomes the operator id, and the file
     * element supplies the same fields as a create event except status, with the receiver as chat
     * partner.
     */
    public OfflineFileSendEvent processOfflineFileSend(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
        OfflineFileSendEvent event = new OfflineFileSendEvent();
        FileMessage message = new FileMessage();
        boolean done = false;
        int eventType = parser.next();
        while (!done) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("operator")) {
                    // nextText returns the element text and leaves the parser on the operator end
                    // tag, which the loop then passes over.
                    String operatorId = parser.nextText();
                    message.setOperator(new GzbId(operatorId));
                } else if (parser.getName().equals("file")) {
                    message.setFileId(parser.getAttributeValue("", "id"));
                    message.setFileName(parser.getAttributeValue("", "name"));
                    message.setFileSize(Integer.parseInt(parser.getAttributeValue("", "size")));
                    message.setFrom(new GzbId(parser.getAttributeValue("", "sender")));
                    message.setTo(new GzbId(parser.getAttributeValue("", "receiver")));
                    message.setUploaderId(new GzbId(parser.getAttributeValue("", "sender")));
                    message.setChatWithId(new GzbId(parser.getAttributeValue("", "receiver")));
                    message.setFileUrl(parser.getAttributeValue("", "accessableURL"));
                    message.setTimestamp(DateTimeUtils.utcIsoFormat.get().parse(
                            parser.getAttributeValue("", "creationDate")).getTime());
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("sendOfflineFile")) {
                    event.setBaseMessage(message);
                    done = true;
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            eventType = parser.next();
        }
        return event;
    }

    /**
     * Keeps only the file id; other attributes and children are skipped, and the message is
     * attached only on the delOfflineFile end tag.
     */
    public  OfflineFileDeleteEvent processOfflineFileDelete(XmlPullParser parser) throws IOException, XmlPullParserException {
        OfflineFileDeleteEvent event = new OfflineFileDeleteEvent();
        FileMessage message = new FileMessage();
        boolean done = false;
        int eventType = parser.next();
        while (!done) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    message.setFileId(parser.getAttributeValue("", "id"));
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("delOfflineFile")) {
                    event.setBaseMessage(message);
                    done = true;
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            eventType = parser.next();
        }
        return event;
    }


    /**
     * Same shape as processOfflineFileDelete, ending on the receivedOfflineFile end tag; only the
     * file id is kept.
     */
    public  OfflineFileReceivedEvent processOfflineFileReceived(XmlPullParser parser) throws IOException, XmlPullParserException {
        OfflineFileReceivedEvent event = new OfflineFileReceivedEvent();
        FileMessage message = new FileMessage();
        boolean done = false;
        int eventType = parser.next();
        while (!done) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                    message.setFileId(parser.getAttributeValue("", "id"));
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("receivedOfflineFile")) {
                    event.setBaseMessage(message);
                    done = true;
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            eventType = parser.next();
        }
        return event;
    }

    /**
     * Same shape again for refuseOfflineFile; the resulting event carries only the file id.
     */
    public  OfflineFileRefuseEvent processOfflineFileRefuse(XmlPullParser parser) throws IOException, XmlPullParserException {

        OfflineFileRefuseEvent event = new OfflineFileRefuseEvent();
        FileMessage message = new FileMessage();
        boolean done = false;
        int eventType = parser.next();
        while (!done) {
            if (eventType == XmlPullParser.START_TAG) {
                if (parser.getName().equals("file")) {
                   message.setFileId(parser.getAttributeValue("", "id"));
                }

            } else if (eventType == XmlPullParser.END_TAG) {
                if (parser.getName().equals("refuseOfflineFile")) {
                    event.setBaseMessage(message);
                    done = true;
                    break;
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            eventType = parser.next();
        }
        return event;
    }

}
