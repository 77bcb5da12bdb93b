/*
 * Watches the chat input text and sends messages for emoticons, red packets and session extras. As
 * a TextWatcher it records what each edit removed and inserted. After the edit it posts
 * AtTriggerEvent when a single '@' was typed, and AtMentionEvent when a single U+2005 space was
 * deleted after an '@' mention. Emoticon sending, emoji loading and session-extra loading run on a
 * worker thread and post their results or events to the attached EventBus.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.bumptech.glide.Glide;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.ChatMessageFactory;
import com.syvitec.sdk.chatmessage.EmoticonMessage;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.chatmessage.RedPacketMessage;
import com.syvitec.sdk.emoji.EmojiPkgMetaData;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.webapps.SessionExtItem;
import com.renlelia.gzb.model.chat.emojicon.GzbEmojicon;
import com.renlelia.gzb.utils.glide.GlideUrlNoCacheToken;
import com.renlelia.gzb.view.chat.GzbChatInputMenu;
import com.ralnebex.redpacketsdk.bean.RedPacketInfo;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ChatInputPresenter extends BasePresenter<GzbChatInputMenu> implements TextWatcher {

	/**
	 * Filled by beforeTextChanged and onTextChanged, then read and reset to null by
	 * afterTextChanged; changeStart stays -1 until the first edit.
	 */
	private CharSequence insertedText;
	private CharSequence removedText;
	private int changeStart = -1;

	public ChatInputPresenter(Context context, EventBus eventBus) {
		super(context, "ChatInputPresenter", eventBus);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		this.changeStart = start;
		// The count characters starting at start are the ones about to be replaced, so this
		// captures exactly the removed text.
		this.removedText = s.subSequence(start, start + count);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		insertedText = s.subSequence(start, start + count);
	}

	@Override
	public void afterTextChanged(Editable s) {
		CharSequence cs = this.insertedText;
		// Only an insertion that is exactly one '@' triggers the event; pasting "@a" inserts two
		// characters and posts nothing.
		if (!TextUtils.isEmpty(cs) && cs.length() == 1 && '@' == cs.charAt(0)) {
			postAtEvent();
		}
		this.insertedText = null;

		cs = this.removedText;
		// Example: in "@Bob" followed by U+2005, deleting that space gives changeStart 4; the
		// backward scan finds '@' at 0, and 4 - 0 > 2, so an event for range 0..4 with text "@Bob"
		// is posted.
		if (!TextUtils.isEmpty(cs) && cs.length() == 1 && '\u2005' == cs.charAt(0)) {//Remove '\u2005'
			if (s instanceof Editable) {
				int startIndex = -1;
				int changeStart = this.changeStart;
				// At changeStart 0 there is nothing before the deletion, so startIndex stays -1
				// and no event is posted.
				if (changeStart > 0) {
					for (int i = changeStart - 1; i >= 0; i--) {
						if ('@' == s.charAt(i)) {
							startIndex = i;
							break;
						}
					}
				}
				// This needs the '@' plus at least two more characters before the deleted space;
				// for "@a" the difference is 2, so no event is posted.
				if (startIndex != -1 && changeStart - startIndex > 2) {
					final AtMentionEvent event = new AtMentionEvent();
					event.start = startIndex;
					event.end = changeStart;
					event.text = s.subSequence(startIndex, changeStart);
					getAttachedEventBus().post(event);
				}
			}
		}
		this.removedText = null;
	}

	private void postAtEvent() {
		// The trigger event is posted from the worker thread rather than inside the text callback.
		runOnWorkerThread(new Runnable() {
			public void run() {
				AtTriggerEvent event = new AtTriggerEvent();
				getAttachedEventBus().post(event);
			}
		});
	}

	@MainThread
	@UiThread
	@WorkerThread
	public void sendEmoticon(final GzbEmojicon emoticon, final GzbId gzbId) {
		// Three cases: an emoticon with item metadata is sent as an emoticon message; otherwise a
		// local resource or a server image is downloaded to a file and sent as an image message.
		runOnWorkerThread(new Runnable() {
			public void run() {
				if (emoticon.getEmojiItemMetaData() != null) {
					EmoticonMessage chatMessage = ChatMessageFactory.generateSendEmoticon(emoticon.getIdentityCode(),
							emoticon.getEmojiItemMetaData().whichPkgMetaData.packageId, emoticon.getCode(), gzbId.getId(),
							gzbId.getGzbConversationType());
					GzbIMClient.getInstance().chatMessageModule().sendMessage(chatMessage, null);
				} else {
					String imagePath = null;
					if (emoticon.getPosition() != 0) {// 应用本地大表情
						// Integer.MIN_VALUE for both sizes asks Glide for the original size, and
						// get() blocks until the file is ready, which is why this runs on a worker
						// thread.
						com.bumptech.glide.request.FutureTarget requestBuilder = Glide.with(getContext())
								.load(emoticon.getPosition()).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
						File file = null;
						try {
							file = (File) requestBuilder.get();
						} catch (Exception e) {
							Logger.e("ChatInputPresenter", "send big expression image fail!", e);
						} finally {
							if (requestBuilder != null) {
								// Clearing in finally releases the Glide request whether or not
								// get() succeeded.
								requestBuilder.clear();
							}
						}
						if (file != null && file.exists() && file.isFile()) {
							imagePath = file.getPath();
						}
					} else if (!TextUtils.isEmpty(emoticon.getBigIconPath())) {// 下载服务器大表情
						String token = GzbIMClient.getInstance().getDownloadToken(getContext());
						String url = emoticon.getBigIconPath();
						// The server address replaces the URL's domain, and the download token is
						// added as a "token" query parameter before the file is fetched.
						url = GzbIMClient.mServerAddr.replaceUrlDomain(url);
						com.bumptech.glide.load.model.GlideUrl callUrl = new GlideUrlNoCacheToken.Builder()
								.url(url).appendQueryParameter("token", token + "").build();
						com.bumptech.glide.request.FutureTarget requestBuilder = Glide.with(getContext())
								.load(callUrl).downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE);
						File file = null;
						try {
							file = (File) requestBuilder.get();
						} catch (Exception e) {
							Logger.e("ChatInputPresenter", "send big expression image fail!", e);
						} finally {
							if (requestBuilder != null) {
								requestBuilder.clear();
							}
						}
						if (file != null && file.exists() && file.isFile()) {
							imagePath = file.getPath();
						}
					}
					// When neither case produced an existing file, nothing is sent; only the
					// failure log, if any, is left.
					if (imagePath != null) {
						ImageMessage chatMessage = ChatMessageFactory.generateSendImage(gzbId.getId(), imagePath, true,
								gzbId.getGzbConversationType());
						chatMessage.setImageId(emoticon.getCode());
						if (!TextUtils.isEmpty(emoticon.getName())) {
							chatMessage.setName(emoticon.getName());
						}
						GzbIMClient.getInstance().chatMessageModule().sendMessage(chatMessage, null);
					}
				}
			}
		});
	}

	@MainThread
	@UiThread
	@WorkerThread
	public final void loadEmojis() {
		runOnWorkerThread(new Runnable() {
			public void run() {
				List<EmojiPkgMetaData> emojiPkgMetaDatas = GzbIMClient.getInstance().emojiModule().prepareEmojis();
				// Sorts the prepared packages in place by their natural order before they are
				// posted.
				Collections.sort(emojiPkgMetaDatas);
				final EmojiListEvent event = new EmojiListEvent();
				event.emojis = emojiPkgMetaDatas;
				getAttachedEventBus().post(event);
			}
		});
	}

	/**
	 * Unlike the other send and load methods, this builds and sends the message on the calling
	 * thread, using only the packet id and greeting from redPacketInfo.
	 */
	public final void sendRedPacket(@NonNull RedPacketInfo redPacketInfo, String gzbId, GzbConversationType conversationType) {
		String redPacketId = redPacketInfo.redPacketId;
		String redPacketType = redPacketInfo.redPacketType;
		String redPacketGreeting = redPacketInfo.redPacketGreeting;
		String toUserId = redPacketInfo.toUserId;
		String yzhSign = redPacketInfo.fromNickName;
		// 发送红包消息
		RedPacketMessage chatMessage = ChatMessageFactory.generateSendRedPacket(gzbId, redPacketId, redPacketGreeting, conversationType);
		GzbIMClient.getInstance().chatMessageModule().sendMessage(chatMessage, null);
	}

	public void loadSessionExtItems() {
		runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				List<SessionExtItem> sessionExtItems = GzbIMClient.getInstance().appAgentModule().getSessionExtItems();
				SessionExtItemsEvent event = new SessionExtItemsEvent();
				event.sessionExtItems = sessionExtItems;
				getAttachedEventBus().post(event);
			}
		});
	}

	//region Event
	public static final class SessionExtItemsEvent {
		public List<SessionExtItem> sessionExtItems;
	}

	public static final class EmojiListEvent {
		public List<EmojiPkgMetaData> emojis;
	}

	/**
	 * Mention text and its range in the edited text: start is the '@' index (inclusive) and end is
	 * the index where the space was deleted (exclusive).
	 */
	public static final class AtMentionEvent {
		public CharSequence text;
		public int start;
		public int end;
	}

	/**
	 * Carries no data; its posting alone signals that an '@' was just typed.
	 */
	public static class AtTriggerEvent {
	}
	//endregion
}
