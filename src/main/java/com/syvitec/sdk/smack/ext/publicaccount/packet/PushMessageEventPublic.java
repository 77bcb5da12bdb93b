package com.syvitec.sdk.smack.ext.publicaccount.packet;

/**
 * A message pushed by a public account (pushMessage): the push type (the text attribute) and the
 * text content shown in the chat.
 */
public class PushMessageEventPublic extends PublicBaseEvent {

	private String type;
	private String content;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The event is only read after parsing, never written out, so it serializes to an empty
	 * string.
	 */
	@Override
	public String toXML() {
		return "";
	}
}
