/*
 * Reads and writes rows of the voice message table through the writable database from DBHelper.
 * Inserting stores the file details of a VoiceMessage keyed by its msg_id. Reading joins that row
 * with the base message and unread count tables to rebuild a full VoiceMessage. The update methods
 * each overwrite a few columns of the row whose msg_id matches and change nothing when no row
 * matches. Two checks report whether a voice_id is stored and whether a message is mid-transfer.
 */
package com.syvitec.sdk.dba.chatmessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alexfu.sqlitequerybuilder.api.SQLiteQueryBuilder;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.TransferStatus;
import com.syvitec.sdk.chatmessage.VoiceMessage;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.utils.CursorUtils;

import net.sqlcipher.database.SQLiteDatabase;

public class VoiceMessageHelper {
	
	/**
	 * msg_id is unique with ON CONFLICT REPLACE, so inserting an id already present replaces the
	 * old row. Columns not put here are reset: progress becomes null and transfer_status becomes
	 * 0. The method returns true even when the insert throws; the exception is only printed.
	 */
	public static boolean insertVoiceMessage(VoiceMessage messageVO){
		try {
			SQLiteDatabase db = DBHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put(VoiceMessageTable.MSG_ID, messageVO.getId());
			values.put(VoiceMessageTable.VOICE_ID, messageVO.getVoiceId());
			values.put(VoiceMessageTable.VOICE_NAME, messageVO.getName());
			values.put(VoiceMessageTable.VOICE_SIZE, messageVO.getFileSize());
			values.put(VoiceMessageTable.VOICE_LENGTH, messageVO.getLength());
			values.put(VoiceMessageTable.VOICE_URL, messageVO.getVoiceUrl());
			values.put(VoiceMessageTable.VOICE_PATH, messageVO.getFilePath());
			// Received messages start unplayed (0), and sent ones are stored as already played
			// (1).
			values.put(VoiceMessageTable.IS_PLAY, messageVO.getDirection() == BaseMessage.MessageDirection.RECEIVE?0:1);
			db.insert(VoiceMessageTable.TABLE_NAME, null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}
	
	/**
	 * Looks up by msg_id or stanza_id, binding the same string to both placeholders.
	 */
	public static VoiceMessage getVoiceMessage(String msgId) {
		VoiceMessage message = null;
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		// The inner join to the voice table drops base messages that have no voice details. The
		// left join keeps messages that have no unread count row.
		Cursor cursor = db.rawQuery(SQLiteQueryBuilder.select("chat_with",
				"stanza_id",
				"timestamp",
				"msg_from",
				"msg_to",
				"direction",
				"status",
				"unread",
				"unread_num_2",
				"msg_type",
				"sender_jid",
				"is_sync",
				"baseMessage.msg_id",
				
				VoiceMessageTable.VOICE_ID,
				VoiceMessageTable.VOICE_NAME,
				VoiceMessageTable.VOICE_PATH,
				VoiceMessageTable.VOICE_SIZE,
				VoiceMessageTable.VOICE_URL,
				VoiceMessageTable.PROGRESS,
				VoiceMessageTable.TRANSFER_STATUS,
				VoiceMessageTable.IS_PLAY,
				VoiceMessageTable.VOICE_LENGTH
			)
		.from("baseMessage")
		.leftOuterJoin("baseMessage_unread_num")
				.on("baseMessage.msg_id=baseMessage_unread_num.msg_id_2")
		.join(VoiceMessageTable.TABLE_NAME)
				.on("baseMessage.msg_id="+VoiceMessageTable.TABLE_NAME+"."+VoiceMessageTable.MSG_ID)
		.where("baseMessage.msg_id = ? or baseMessage.stanza_id = ?")
		.build(), new String[]{msgId, msgId});
		// The method returns null when no row matches and also when more than one does. For
		// example, a string that is one message's msg_id and another's stanza_id yields two rows,
		// so the result is null.
		if (cursor != null && cursor.getCount() == 1 && cursor.moveToNext()) {
			String stanzaId = cursor.getString(cursor.getColumnIndex("stanza_id"));
			String rowMsgId = cursor.getString(cursor.getColumnIndex("msg_id"));
			String chatWith = cursor.getString(cursor.getColumnIndex("chat_with"));
			String fromStr = cursor.getString(cursor.getColumnIndex("msg_from"));
			String toStr = cursor.getString(cursor.getColumnIndex("msg_to"));
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			int isUnread = cursor.getInt(cursor.getColumnIndex("unread"));
			int unReadNum = cursor.getInt(cursor.getColumnIndex("unread_num_2"));
			int direction = cursor.getInt(cursor.getColumnIndex("direction"));
			int msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
			long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
			String senderJid = cursor.getString(cursor.getColumnIndex("sender_jid"));
			int isSync = cursor.getInt(cursor.getColumnIndex("is_sync"));
			
			String voiceId = cursor.getString(cursor.getColumnIndex(VoiceMessageTable.VOICE_ID));
			String voiceName = cursor.getString(cursor.getColumnIndex(VoiceMessageTable.VOICE_NAME));
			long voiceSize = cursor.getLong(cursor.getColumnIndex(VoiceMessageTable.VOICE_SIZE));
			String voicePath = cursor.getString(cursor.getColumnIndex(VoiceMessageTable.VOICE_PATH));
			String voiceUrl = cursor.getString(cursor.getColumnIndex(VoiceMessageTable.VOICE_URL));
			int voiceLength = cursor.getInt(cursor.getColumnIndex(VoiceMessageTable.VOICE_LENGTH));
			long progress = cursor.getLong(cursor.getColumnIndex(VoiceMessageTable.PROGRESS));
			int transferStatus = cursor.getInt(cursor.getColumnIndex(VoiceMessageTable.TRANSFER_STATUS));
			int isPlay = cursor.getInt(cursor.getColumnIndex(VoiceMessageTable.IS_PLAY));
			
			message = new VoiceMessage();
			message.setFrom(new GzbId(fromStr));
			message.setTo(new GzbId(toStr));
			message.setTimestamp(timeStamp);
			message.setId(rowMsgId);
			message.setStanzaId(stanzaId);
			message.setUnread(isUnread==1);
			message.setUnReadNum(unReadNum);
			message.setDirection(BaseMessage.MessageDirection.fromInt(direction));
			message.setType(BaseMessage.MessageType.fromInt(msgType));
			message.setStatus(BaseMessage.MessageStatus.fromInt(status));
			message.setChatWithId(new GzbId(chatWith));
			message.setId(rowMsgId);
			
			message.setName(voiceName);
			message.setVoiceId(voiceId);
			message.setFilePath(voicePath);
			message.setVoiceUrl(voiceUrl);
			message.setFileSize(voiceSize);
			message.setLength(voiceLength);
			message.setTransferStatus(TransferStatus.fromInt(transferStatus));
			message.setProgress(progress);
			// An empty or null sender_jid becomes a null sender rather than an id built from an
			// empty string.
			message.setSenderId(TextUtils.isEmpty(senderJid) ? null :new GzbId(senderJid));
			message.setIsSync(isSync == 1);
			message.setPlay(isPlay == 1);
			
			// The conversation type comes from substrings of chat_with, checked in order, and the
			// first match wins. For example, a chat_with containing "jeconference" gives CHATROOM,
			// while an empty or unmatched value falls back to PRIVATE.
			if (TextUtils.isEmpty(chatWith)) {
				message.setConversationType(GzbConversationType.PRIVATE);
			} else {
				if (chatWith.contains("jeconference")) {
					message.setConversationType(GzbConversationType.CHATROOM);
				} else if (chatWith.contains("jepublic")) {
					message.setConversationType(GzbConversationType.PUBLIC);
				} else if (chatWith.contains("jeapp")) {
					message.setConversationType(GzbConversationType.WEB_APP);
				} else if (chatWith.contains("jevisitor")) {
					message.setConversationType(GzbConversationType.VISITOR);
				} else {
					message.setConversationType(GzbConversationType.PRIVATE);
				}
			}
		}
		
		// The cursor is closed on every path, including when no message was built.
		CursorUtils.closeCursor(cursor);
		
		return message;
	}
	
	/**
	 * Overwrites the progress and transfer status of the row with this msg_id. An unknown id
	 * updates nothing and raises no error.
	 */
	public static void updateVoiceTransfer(String msgId, double progress, int TransferStatus) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(VoiceMessageTable.PROGRESS, progress);
        values.put(VoiceMessageTable.TRANSFER_STATUS, TransferStatus);
        
        db.update(VoiceMessageTable.TABLE_NAME, values, VoiceMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }
	
	/**
	 * Replaces the stored duration in the INTEGER voice_length column.
	 */
	public static void updateVoiceLength(String msgId, long length) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(VoiceMessageTable.VOICE_LENGTH, length);
        
        db.update(VoiceMessageTable.TABLE_NAME, values, VoiceMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }
	
	/**
	 * Callers should pass 0 or 1, because getVoiceMessage treats only 1 as played.
	 */
	public static void updateVoicePlayStatus(String msgId, int isPlay) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(VoiceMessageTable.IS_PLAY, isPlay);
        
        db.update(VoiceMessageTable.TABLE_NAME, values, VoiceMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }
	
	/**
	 * Copies the voice id, progress, transfer status and URL from the message onto its row; name,
	 * path, size and length keep their stored values. getTransferStatus() must not return null,
	 * since its value is read here.
	 */
	public static void updateVoiceMessage(VoiceMessage voiceMessage) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(VoiceMessageTable.VOICE_ID, voiceMessage.getVoiceId());
        values.put(VoiceMessageTable.PROGRESS, voiceMessage.getProgress());
        values.put(VoiceMessageTable.TRANSFER_STATUS, voiceMessage.getTransferStatus().getValue());
        values.put(VoiceMessageTable.VOICE_URL, voiceMessage.getVoiceUrl());
        
        db.update(VoiceMessageTable.TABLE_NAME, values, VoiceMessageTable.MSG_ID + " = ?", new String[]{voiceMessage.getId()});
    }
	
	public static void updateVoiceUrl(String msgId, String url) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(VoiceMessageTable.VOICE_URL, url);
        
        db.update(VoiceMessageTable.TABLE_NAME, values, VoiceMessageTable.MSG_ID + " = ?", new String[]{msgId});
    }
	
	/**
	 * Marks the transfer as failed. The method returns true whether or not any row matched.
	 */
	public static boolean updateTrasferStatus(String msgId) {
        SQLiteDatabase db = DBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        values.put(VoiceMessageTable.TRANSFER_STATUS, TransferStatus.ERROR.getValue());
        
        db.update(VoiceMessageTable.TABLE_NAME, values, VoiceMessageTable.MSG_ID + " = ?", new String[]{msgId});
        
        return true;
    }
	
	public static void deleteVoiceMessageById(String msgId){
	    SQLiteDatabase db = DBHelper.getWritableDatabase();
	    // deletes the row whose msg_id equals the given id
	    String sql = SQLiteQueryBuilder.delete()
	            .from(VoiceMessageTable.TABLE_NAME)
	            .where(VoiceMessageTable.MSG_ID + " = ?")
	            .build();
	    // The id is matched exactly. For example, "abc" does not remove "abc1" or
	    // "abcdef".
	    db.execSQL(sql, new Object[]{msgId});
	}

	/**
	 * A null or empty id returns false without querying. Otherwise, any single row with this
	 * voice_id is enough to return true.
	 */
	public static boolean isVoiceIdExist(String voiceId) {
		boolean isExist = false;
		if (!TextUtils.isEmpty(voiceId)) {
			SQLiteDatabase db = DBHelper.getWritableDatabase();
			String sql = SQLiteQueryBuilder.select(VoiceMessageTable.VOICE_ID)
				.from(VoiceMessageTable.TABLE_NAME)
				.where(VoiceMessageTable.VOICE_ID + " = ?")
				.build();
			Cursor cursor = db.rawQuery(sql, new String[]{voiceId});
			
			if (cursor != null && cursor.moveToNext()) {
				isExist = true;
			}
			
			CursorUtils.closeCursor(cursor);
		}
		
		return isExist;
	}

	/**
	 * Returns true only when a row with this msgId exists and its transfer status equals the
	 * PROGRESS value. A null or empty msgId returns false without querying.
	 */
	public static boolean isTransferProgress(String msgId) {
		boolean isExist = false;
		if (!TextUtils.isEmpty(msgId)) {
			SQLiteDatabase db = DBHelper.getWritableDatabase();
			String sql = SQLiteQueryBuilder.select(VoiceMessageTable.VOICE_ID)
				.from(VoiceMessageTable.TABLE_NAME)
				.where(VoiceMessageTable.MSG_ID + " = ?")
				.and(VoiceMessageTable.TRANSFER_STATUS + " = '" + TransferStatus.PROGRESS.getValue() + "'")
				.build();
			
			// The PROGRESS value is inlined as a quoted literal. The column's INTEGER affinity
			// makes SQLite convert that text before comparing, so it still matches the stored
			// number.
			Cursor cursor = db.rawQuery(sql, new String[]{msgId});
			if (cursor != null && cursor.moveToNext()) {
				isExist = true;
			}
			
			CursorUtils.closeCursor(cursor);
		}
		
		return isExist;
	}
	
}
