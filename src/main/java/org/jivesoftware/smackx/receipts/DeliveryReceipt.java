package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.List;
import java.util.Map;

/**
 * Project copy of Smack 4.2.0-beta1's delivery receipt extension (XEP-0184 "received"), with the
 * same public API plus the unread count the server adds to the receipts it sends for chat
 * messages: {@code <received xmlns='urn:xmpp:receipts' id='…' unReadNum='N'/>}.
 * Being on the application's own class path, it takes the place of the class in
 * smack-extensions, whose provider registration names this class's Provider.
 */
public class DeliveryReceipt implements ExtensionElement {
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "received";

    /**
     * Attribute carrying the unread count; the read-state pushes name it "unRead", which is
     * accepted too.
     */
    private static final String ATTR_UNREAD_NUM = "unReadNum";
    private static final String ATTR_UNREAD = "unRead";

    private final String id;

    /**
     * -1 when the receipt carries no count.
     */
    private final int unReadNum;

    public DeliveryReceipt(String id) {
        this(id, -1);
    }

    private DeliveryReceipt(String id, int unReadNum) {
        this.id = id;
        this.unReadNum = unReadNum;
    }

    /**
     * The stanza id of the message this receipt is for.
     */
    public String getId() {
        return id;
    }

    /**
     * How many receivers have not read the message yet, or -1 when the receipt does not say.
     */
    public int getUnReadNum() {
        return unReadNum;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.optAttribute("id", id);
        xml.optIntAttribute(ATTR_UNREAD_NUM, unReadNum);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Get the {@link DeliveryReceipt} extension of the message, or null.
     *
     * @deprecated use {@link #from(Message)}
     */
    @Deprecated
    public static DeliveryReceipt getFrom(Message message) {
        return from(message);
    }

    /**
     * Get the {@link DeliveryReceipt} extension of the message, or null.
     */
    public static DeliveryReceipt from(Message message) {
        return message.getExtension(ELEMENT, NAMESPACE);
    }

    /**
     * Parses the received element: its id and, when present and numeric, the unread count.
     */
    public static class Provider extends EmbeddedExtensionProvider<DeliveryReceipt> {

        @Override
        protected DeliveryReceipt createReturnExtension(String currentElement, String currentNamespace,
                        Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
            String count = attributeMap.get(ATTR_UNREAD_NUM);
            if (count == null) {
                count = attributeMap.get(ATTR_UNREAD);
            }
            int unReadNum = -1;
            if (count != null) {
                try {
                    unReadNum = Integer.parseInt(count.trim());
                } catch (NumberFormatException e) {
                    unReadNum = -1;
                }
            }
            return new DeliveryReceipt(attributeMap.get("id"), unReadNum);
        }
    }
}
