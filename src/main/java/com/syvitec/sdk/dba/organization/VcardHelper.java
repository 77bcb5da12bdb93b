/*
 * Stores and reads contact cards in the SQLCipher "vcards" table and in its "vcards_publicaccount"
 * link table, and runs contact searches that join the "dcmap", "department" and "positions"
 * tables. Writes go through insert and bulkInsert inside DBHelper transactions. After a successful
 * write, a change is announced on a URI built from VcardsTable.CONTENT_URI with method, jid and
 * batch query parameters. The single-field updates write directly, and only the avatar update
 * sends a notification. Reads open a cursor, map the first row or every row into Vcard objects
 * with defaults, and close the cursor. A static cache holds the current user's card: insert
 * refreshes it, getMyVCard fills it on demand and releaseMyVCard clears it.
 */
package com.syvitec.sdk.dba.organization;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.publicaccount.PublicAccountHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.T9Utils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.syvitec.utils.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 用户信息访问帮助类
 * 
 */
public class VcardHelper {
	/**
	 * Log tag handed to Logger for failures in insert, bulkInsert and deleteUnnecessaryVCards, and
	 * for the SQL text logged by the group and tenant queries.
	 */
	private final static String TAG = "VcardHelper";

	/**
	 * Cached card of the signed-in user. The private insert sets it when a stored jid equals
	 * GzbIMClient's current user jid, getMyVCard loads it on demand and releaseMyVCard clears it.
	 * It is a plain static field with no synchronization, and the single-column update methods
	 * below leave it unchanged.
	 */
	private static Vcard myVCard;

	/**
	 * 插入一个用户Vcard
	 * 
	 * @param context
	 * @param vcard
	 *            用户实体
	 */
	public static void insert(Context context, Vcard vcard) {
		// Inserts one card in its own transaction and notifies observers only on success. Any
		// exception while the row is built or written is logged, for example the
		// NullPointerException from a card with no mobile show mode. The transaction then ends
		// without being marked successful, so both the link row and the card row are discarded and
		// result stays 0.
		SQLiteDatabase db = DBHelper.getWritableDatabase();

		int result = 0;
		// setTransactionSuccessful is reached only when the insert returns normally. If the insert
		// throws, endTransaction in finally runs without that mark and the writes made so far are
		// rolled back.
		DBHelper.beginTransaction();
		try {
			result = insert(db, vcard);
			DBHelper.setTransactionSuccessful();
		} catch (Exception e) {
			Logger.e(TAG, "#insert Vcard", e);
		} finally {
			DBHelper.endTransaction();
		}
		// The notification is skipped when result is 0, which covers a null vcard, an insert that
		// returned -1 and any rollback. The URI carries method ADD, the jid, the nickname and
		// batch=false, so an observer learns which single card was added.
		if (result > 0) {
			Uri contentUri = VcardsTable.CONTENT_URI
					.buildUpon()
					.appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
					.appendQueryParameter("jid", vcard.getJid())
					.appendQueryParameter("nickname", vcard.getNickName())
					.appendQueryParameter("batch", String.valueOf(false)).build();
			context.getContentResolver().notifyChange(contentUri, null);
		}
	}

	/**
	 * Builds one vcards row and writes it on the caller's db. It returns 1 when
	 * SQLiteDatabase.insert yields a row id and 0 otherwise. It opens no transaction of its own,
	 * so insert(Context, Vcard) and bulkInsert supply one. A null db or vcard returns 0 without
	 * writing anything.
	 */
	private static int insert(SQLiteDatabase db, Vcard vcard) {
		int result = 0;
		if (db == null || vcard == null) {
			return result;
		}
		// Every text column is written with an empty string in place of null, so later reads see
		// "" rather than NULL for these fields on rows created here.
		ContentValues values = new ContentValues(16);

		String jid = vcard.getJid() == null ? "" : vcard.getJid();
		values.put("jid", jid);
		String nick = vcard.getNickName() == null ? "" : vcard.getNickName();
		values.put("nickname", nick);
		String sex = vcard.getSex() == null ? "" : vcard.getSex();
		values.put("sex", sex);
		String signatrue = vcard.getSignatrue() == null ? "" : vcard
				.getSignatrue();
		values.put("signatrue", signatrue);

		String companyEmail = vcard.getCompanyEmail() == null ? "" : vcard
				.getCompanyEmail();
		values.put("companyEmail", companyEmail);

		// Only the phone number of the work cell and SIP account items is stored. getVcardByUserId
		// later rebuilds each VcardItem from the number alone, so no other part of these items
		// survives a round trip.
		String mobile = vcard.getWorkCell() == null ? "" : vcard.getWorkCell()
				.getPhoneNum();
		values.put("workCell", mobile);
		// Dereferenced without a null check, so any Vcard passed to insert must carry a mobile
		// show mode. Otherwise the exception aborts the enclosing transaction.
		values.put("mobileShow", vcard.getMobileShowMode().getValue());
		String sipAccount = vcard.getSipAccount() == null ? "" : vcard
				.getSipAccount().getPhoneNum();
		values.put("sipAccount", sipAccount);
		String engName = vcard.getEngName() == null ? "" : vcard.getEngName();
		values.put("english_name", engName);
		String pinyin = vcard.getPinyin() == null ? "" : vcard.getPinyin();
		values.put("pinyin", pinyin);
		String shortPinyin = vcard.getShortPinyin() == null ? "" : vcard
				.getShortPinyin();
		values.put("short_pinyin", shortPinyin);
		// The t9key column holds the short pinyin key, a comma, then the full pinyin key, in the
		// form "shortKey,fullKey". searchContactByT9Key runs LIKE against this whole string, so a
		// digit run found in either half matches. Unlike the columns above, the raw getters are
		// passed here rather than the empty-string fallbacks.
		String t9key = T9Utils.convertPinyinToT9Key(vcard.getShortPinyin()) + ","
				+ T9Utils.convertPinyinToT9Key(vcard.getPinyin());
		values.put("t9key", t9key);
		String avatarUrl = vcard.getAvatarUrl() == null ? "" : vcard
				.getAvatarUrl();
		values.put("avatar_url", avatarUrl);
		values.put("status", vcard.getStatus());
		values.put("clientEnabled", vcard.isClientEnabled() ? 1 : 0);
		values.put("version", vcard.getVersion() == null ? "" : vcard
				.getVersion());
		values.put("main_version", vcard.getMainVersion() == null ? ""
				: vcard.getMainVersion());

		// The link row is written first, and only when both the card jid and the public account
		// jid are non-empty. Its insert result is not acted on, so a failed link insert does not
		// stop the card insert. getVcardByUserId reads the link back through its LEFT JOIN.
		String publicAccountJid = vcard.getPublicAccountJid();
		if (!TextUtils.isEmpty(vcard.getJid())
				&& (!TextUtils.isEmpty(publicAccountJid))) {
			ContentValues cvs = new ContentValues(2);
			cvs.put("vcard_jid", vcard.getJid());
			cvs.put("publicaccount_jid", publicAccountJid);
			long temp = db.insert("vcards_publicaccount", null, cvs);
			if (0 < temp) {
				// successfully
			}
		}

		// SQLiteDatabase.insert reports failure by returning -1 instead of throwing, which is why
		// success is tested against -1 here.
		if (-1 != db.insert("vcards", null, values)) {
			result = 1;
		}

		// The cache is refreshed only after the card row was written, so a failed insert leaves
		// any previous cached card in place. jid is the non-null fallback value, so equals cannot
		// throw.
		if (result == 1 && jid.equals(GzbIMClient.getInstance().getCurrentUserJid())) {
			myVCard = vcard;
		}
		return result;
	}

	/**
	 * 批量插入
	 * 
	 * @param context
	 */
	public static int bulkInsert(Context context, List<Vcard> list) {
		// Writes every card of the list inside one transaction, so the batch is all or nothing. On
		// success it returns the number of rows written. Any exception, including the one from
		// iterating a null list, rolls back every row and returns -1. A null card, or one whose
		// insert returns -1, adds 0 without stopping the rest.
		int resultNumber = 0;
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		DBHelper.beginTransaction();
		try {
			for (Vcard vcard : list) {
				resultNumber += insert(db, vcard);
			}
			DBHelper.setTransactionSuccessful();
		} catch (Exception e) {
			resultNumber = -1;
			Logger.e(TAG, "#bulkInsert Vcards", e);
		} finally {
			DBHelper.endTransaction();
		}
		// A single notification with method ADD and batch=true stands in for per-card
		// notifications, so it carries no jid or nickname. An empty list returns 0 and sends
		// nothing.
		if (resultNumber > 0) {
			Uri contentUri = VcardsTable.CONTENT_URI
					.buildUpon()
					.appendQueryParameter("method", QueryParamConstant.MethodType.ADD.getName())
					.appendQueryParameter("batch", String.valueOf(true)).build();
			context.getContentResolver().notifyChange(contentUri, null);
		}
		return resultNumber;
	}

	/**
	 * Returns the cached card of the current user and queries it on first use. When no row exists
	 * the query returns null and nothing is cached, so the next call queries again.
	 */
	public static Vcard getMyVCard() {
		if (myVCard == null) {
			myVCard = VcardHelper.getVcardByUserId(GzbIMClient.getInstance()
					.getCurrentUserJid());
		}
		return myVCard;
	}

	/**
	 * Drops the cache so that the next getMyVCard call reads the database again.
	 */
	public static void releaseMyVCard() {
		myVCard = null;
	}

	/**
	 * 获取用户昵称通过用户Id
	 * @see #getVcardByUserId(String)
	 * @param userId
	 * @return 用户昵称
	 */
	public static String getNickName(final String userId) {
		// Reads only the nickname column for the jid that GzbIdUtils builds from userId as a
		// private conversation. An empty userId or a missing row yields "".
		String nickName = "";
		if (!TextUtils.isEmpty(userId)) {
			final String[] selectArgs = new String[] { GzbIdUtils.generateUserJid(userId,
					GzbConversationType.PRIVATE) };
			final String[] columns = new String[] { "nickname" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", selectArgs, null, null, null);
			nickName = cursor != null && cursor.moveToNext() ? cursor.getString(0) : "";
			CursorUtils.close(cursor);
		}
		return nickName;
	}
	
	/**
	 * 获取通过WorkCell用户昵称
	 * @see #getVcardByUserId(String)
	 * @param WorkCell
	 * @return 用户昵称
	 */
	public static String getNickNameByWorkCell(String WorkCell) {
		// Compares against the stored workCell text exactly, so the number must be in the same
		// form that insert stored. The first matching row's nickname is returned, or "" when the
		// input is empty or nothing matches.
		String nickName = "";
		if (!TextUtils.isEmpty(WorkCell)) {
			final String[] selectArgs = new String[] { WorkCell };
			final String[] columns = new String[] { "nickname" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns,  "workCell = ?", selectArgs, null, null, null);
			nickName = cursor != null && cursor.moveToNext() ? cursor.getString(0) : "";
			CursorUtils.close(cursor);
		}
		return nickName;
	}

	/**
	 * 获取用户Vcard通过用户Id
	 * 
	 * @param userId
	 * @return Vcard
	 */
	public static Vcard getVcardByUserId(final String userId) {
		// Shorthand for the private id type.
		return getVcardByUserId(userId, GzbIdType.PRIVATE);
	}

	/**
	 * 获取用户Vcard通过用户Id
	 * 
	 * @param userId
	 * @param type
	 * @return
	 */
	public static Vcard getVcardByUserId(final String userId, GzbIdType type) {
		// An empty userId returns null before any GzbId is built. Otherwise userId is normalized
		// by GzbIdUtils.generateUserId and paired with the given type.
		return TextUtils.isEmpty(userId) ? null : getVcardByUserId(new GzbId(
				GzbIdUtils.generateUserId(userId), type));
	}

	/**
	 * Reads a full card for the jid derived from gzbId and joins the public account link, so
	 * publicaccount_jid arrives in the same row. It is null when no link row exists. Only the
	 * first row is used, a missing row returns null, and the cursor is closed in both cases.
	 */
	public static Vcard getVcardByUserId(GzbId gzbId) {
		if (gzbId == null) {
			return null;
		}
		Vcard vcard = null;
		final String jid = GzbJid.getJid(gzbId);

		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("SELECT ").append("vcards")
		.append(".").append("*, ")
		.append("vcards_publicaccount")
		.append(".")
		.append("publicaccount_jid")
		.append(" FROM ")
		.append("vcards")
		.append(" LEFT JOIN ")
		.append("vcards_publicaccount")
		.append(" ON ")
		.append("vcards")
		.append(".")
		.append("jid")
		.append(" = ")
		.append("vcards_publicaccount")
		.append(".")
		.append("vcard_jid")
		.append(" WHERE ").append("jid").append(" = ?");


		final String[] selectArgs = new String[] { jid };
		final Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sqlBuilder.toString(), selectArgs);

		if (cursor != null && cursor.moveToNext()) {
			// Columns are looked up by name, so the extra publicaccount_jid column added by the
			// join does not shift the positions of the vcards columns being read.
			final String nickName = cursor.getString(cursor
					.getColumnIndex("nickname"));
			final String sex = cursor.getString(cursor
					.getColumnIndex("sex"));
			final String signatrue = cursor.getString(cursor
					.getColumnIndex("signatrue"));

			final String companyEmail = cursor.getString(cursor
					.getColumnIndex("companyEmail"));

			final String workCell = cursor.getString(cursor
					.getColumnIndex("workCell"));
			final String mobileShowString = cursor.getString(cursor.getColumnIndex("mobileShow"));
			final String sipAccount = cursor.getString(cursor
					.getColumnIndex("sipAccount"));
			final String pinyin = cursor.getString(cursor
					.getColumnIndex("pinyin"));
			final String shortPinyin = cursor.getString(cursor
					.getColumnIndex("short_pinyin"));
			final String engName = cursor.getString(cursor
					.getColumnIndex("english_name"));
			final String avatarUrl = cursor.getString(cursor
					.getColumnIndex("avatar_url"));
			final String status = cursor.getString(cursor
					.getColumnIndex("status"));
			final String version = cursor.getString(cursor
					.getColumnIndex("version"));
			final String mainVersion = cursor.getString(cursor
					.getColumnIndex("main_version"));
			final int isClientEnabled = cursor.getInt(cursor
					.getColumnIndex("clientEnabled"));
			final String publicAccountJid = cursor.getString(
					cursor.getColumnIndex("publicaccount_jid"));

			// Defaults are applied while mapping: an empty English name becomes "", an empty sex
			// becomes "0", an empty status becomes "normal", and null numbers become "" inside the
			// VcardItem wrappers. Callers therefore get non-null values for these fields even from
			// sparse rows.
			vcard = new Vcard(jid);
			vcard.setNickName(nickName);
			vcard.setEngName(TextUtils.isEmpty(engName) ? "" : engName);
			vcard.setSex(TextUtils.isEmpty(sex) ? "0" : sex);
			vcard.setSignatrue(signatrue);
			vcard.setCompanyEmail(companyEmail);
			vcard.setWorkCell(new VcardItem(workCell == null ? "" : workCell,
					2));
			// Stored mode text that ShowMode.fromString rejects with
			// EnumConstantNotPresentException falls back to SHOW. getMobileShowMode and the
			// contact list queries use the same default.
			try {
				vcard.setMobileShowMode(ShowMode.fromString(mobileShowString));
			}catch (EnumConstantNotPresentException e){
				vcard.setMobileShowMode(ShowMode.SHOW);
			}
			vcard.setSipAccount(new VcardItem(sipAccount == null ? "" : sipAccount,
					1));
			vcard.setAvatarUrl(avatarUrl);
			vcard.setStatus(TextUtils.isEmpty(status) ? "normal" : status);
			vcard.setVersion(version);
			vcard.setMainVersion(mainVersion);
			vcard.setPinyin(pinyin);
			vcard.setShortPinyin(shortPinyin);
			vcard.setClientEnabled(isClientEnabled == 1);
			vcard.setPublicAccountJid(publicAccountJid);
		}
		CursorUtils.close(cursor);
		return vcard;
	}

	/**
	 * Resolves the public account linked to a card by passing the first link row's
	 * publicaccount_jid to PublicAccountHelper. It returns null for an empty jid or when no link
	 * row exists.
	 */
	public static PublicAccount getAttachedPublicAccount(String vcardJid) {
		PublicAccount publicAccount = null;
		if (!TextUtils.isEmpty(vcardJid)) {
			final String[] selectArgs = new String[] {vcardJid};
			SQLiteDatabase db = DBHelper.getWritableDatabase();
			final Cursor cursor = db.query("vcards_publicaccount", null,
					"vcard_jid = ?", selectArgs, null, null, null);
			// The count check and the reset to position -1 make the following moveToNext land on
			// the first row. The cursor is closed whether or not a row was found.
			if(cursor != null && !cursor.isClosed()){
				if(cursor.getCount() > 0){
					cursor.moveToPosition(-1);
					if (cursor.moveToNext()) {
						final String publicAccountJid = cursor.getString(cursor
								.getColumnIndex("publicaccount_jid"));
						PublicAccountHelper pah = PublicAccountHelper.getInstance();
						publicAccount = pah.getPublicAccountBy(publicAccountJid);
					}
				}
				cursor.close();
			}
		}
		return publicAccount;
	}
	/**
	 * Same lookup as getAttachedPublicAccount, but it returns the linked jid itself, and ""
	 * instead of null when there is no link.
	 */
	public static String getAttachedPublicAccountJid(String vcardJid) {
		String publicAccountJid = "";
		if (!TextUtils.isEmpty(vcardJid)) {
			final String[] selectArgs = new String[] {vcardJid};
			SQLiteDatabase db = DBHelper.getWritableDatabase();
			final Cursor cursor = db.query("vcards_publicaccount", null,
					"vcard_jid = ?", selectArgs, null, null, null);
			if(cursor != null && !cursor.isClosed()){
				if(cursor.getCount() > 0){
					cursor.moveToPosition(-1);
					if (cursor.moveToNext()) {
						publicAccountJid = cursor.getString(cursor
								.getColumnIndex("publicaccount_jid"));
					}
				}
				cursor.close();
			}
		}
		return publicAccountJid;
	}

	/**
	 * Builds a partial Vcard that holds only the jid, nickname and avatar url, reading just those
	 * two columns. Every other field keeps the Vcard defaults. It returns null for an empty userId
	 * or an unknown user.
	 */
	public static Vcard getNameAndAvatarByUserId(String userId) {
		Vcard vcard = null;
		if (!TextUtils.isEmpty(userId)) {
			final String[] columns = new String[] { "nickname", "avatar_url" };
			String jid = GzbIdUtils.generateUserJid(userId,
					GzbConversationType.PRIVATE);
			final String[] selectArgs = new String[] { jid };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", selectArgs, null, null, null);

			if (cursor != null && cursor.moveToNext()) {
				final String nickName = cursor.getString(cursor
						.getColumnIndex("nickname"));
				final String avatar = cursor.getString(cursor
						.getColumnIndex("avatar_url"));

				vcard = new Vcard(jid);
				vcard.setNickName(nickName);
				vcard.setAvatarUrl(avatar);
			}
			CursorUtils.close(cursor);
		}
		return vcard;
	}

	/**
	 * 获取用户英文名
	 *
	 * @param userId
	 *            用户Id
	 * @return 英文名
	 */
	public static String getEngName(final String userId) {
		// Returns the english_name column for the private jid of userId, or "" when the input is
		// empty or no row exists.
		String nickName = "";
		if (!TextUtils.isEmpty(userId)) {
			final String[] selectArgs = new String[] { GzbIdUtils.generateUserJid(userId,
					GzbConversationType.PRIVATE) };
			final String[] columns = new String[] { "english_name" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", selectArgs, null, null, null);
			nickName = cursor != null && cursor.moveToNext() ? cursor.getString(0) : "";
			CursorUtils.close(cursor);
		}
		return nickName;
	}

	/**
	 * 获取用户性别
	 * 
	 * @param userId
	 *            用户Id
	 * @return 性别 0.unknow，1.male，2.female
	 */
	public static String getSex(final String userId, GzbIdType type) {
		// Normalizes the stored value to "0", "1" or "2". A missing row, an empty value, or
		// anything else such as "3" becomes "0". The jid is built with generateJid for the given
		// type rather than with generateUserJid.
		String sex = "0";
		if (!TextUtils.isEmpty(userId)) {
			final String[] selectArgs = new String[] { GzbIdUtils.generateJid(
					userId, type) };
			final String[] columns = new String[] { "sex" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", selectArgs, null, null, null);
			String r = cursor != null && cursor.moveToNext() ? cursor.getString(0) : "0";
			sex = TextUtils.isEmpty(r) || !("1".equals(r) || "2".equals(r)) ? "0" : r;
			CursorUtils.close(cursor);
		}
		return sex;
	}

	/**
	 * Variant without a type argument; it delegates with the private id type.
	 */
	@Deprecated
	public static String getSex(final String userId) {
		return getSex(userId, GzbIdType.PRIVATE);
	}

	
	/**
	 * 获取用户标签
	 * @param userId
	 *            用户Id
	 * @return 标签内容
	 */
	public static String getSignatrue(final String userId) {
		// Returns the stored signatrue text for the private jid of userId, or "" when the input is
		// empty or no row exists.
		String signatrue = "";
		if (!TextUtils.isEmpty(userId)) {
			final String[] selectArgs = new String[] { GzbIdUtils.generateUserJid(userId,
					GzbConversationType.PRIVATE) };
			final String[] columns = new String[] { "signatrue" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", selectArgs, null, null, null);
			signatrue = cursor != null && cursor.moveToNext() ? cursor.getString(0): "";
			CursorUtils.close(cursor);
		}
		return signatrue;
	}

	/**
	 * Delegates with the private conversation type.
	 */
	public static String getAvatarUrl(final String userId) {
		return getAvatarUrl(userId, GzbConversationType.PRIVATE);
	}
	/**
	 * 获取用户头像Url
	 * @param gzbConversationType
	 *            用户类型
	 * @return 头像Url
	 */
	public static String getAvatarUrl(final String userId, GzbConversationType gzbConversationType) {
		// The conversation type decides how GzbIdUtils turns userId into the jid that is matched.
		// An empty userId or a missing row yields "".
		String avatarUrl = "";
		if (!TextUtils.isEmpty(userId)) {
			final String[] selectArgs = new String[] { GzbIdUtils.generateUserJid(userId,
					gzbConversationType) };
			final String[] columns = new String[] { "avatar_url" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", selectArgs, null, null, null);
			avatarUrl = cursor != null && cursor.moveToNext() ? cursor.getString(0) : "";
			CursorUtils.close(cursor);
		}
		return avatarUrl;
	}

	/**
	 * 更新用户头像Url
	 * 
	 * @param context
	 */
	public static void updateAvatarUrl(Context context, String avatarUrl, String userId) {
		// Writes the new url and notifies only when at least one row changed, so updating an
		// unknown user sends nothing. The URI adds the path segment "avatar" and carries method
		// UPDATE, the jid, the new url and batch=false. userId is not checked for emptiness, and
		// myVCard is left as it was.
		String jid = GzbIdUtils.generateUserJid(userId, GzbConversationType.PRIVATE);
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("avatar_url", avatarUrl);
		if (0 < db.update("vcards", values, "jid = ?", 
				new String[] { jid })) {
			Uri contentUri = VcardsTable.CONTENT_URI
					.buildUpon()
					.appendPath("avatar")
					.appendQueryParameter("method",QueryParamConstant.MethodType.UPDATE.getName())
					.appendQueryParameter("jid", jid)
					.appendQueryParameter("avatar", avatarUrl)
					.appendQueryParameter("batch", String.valueOf(false)).build();
			context.getContentResolver().notifyChange(contentUri, null);
		}
	}
	
	/**
	 * 
	 * @param jid
	 * @param version
	 */
	public static void updateVersion(final String jid, final String version) {
		// Both arguments must be non-empty, otherwise nothing is written. jid is matched as given,
		// without passing through GzbIdUtils, and no change notification is sent.
		if (!TextUtils.isEmpty(jid) && !TextUtils.isEmpty(version)) {
			final String[] selectArgs = new String[] { jid };
			ContentValues values = new ContentValues();
			values.put("version", version);
			DBHelper.getWritableDatabase().update("vcards", values, "jid = ?", selectArgs);
		}
	}

	/**
	 * 根据userId = JID@我们服务器hostname 获取userId的version
	 * 
	 * @param userId
	 * @return
	 */
	public static String getVersion(final String userId) {
		// Matches userId against the jid column as given, so callers pass the full jid. "0" is
		// returned for empty input or a missing row. A row that insert stored without a version
		// returns "", because insert writes the empty-string fallback.
		String version = "0";
		if (!TextUtils.isEmpty(userId)) {
			final String[] selectArgs = new String[] { userId };
			final String[] columns = new String[] { "version" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", selectArgs, null, null, null);
			version = cursor != null && cursor.moveToNext() ? cursor
					.getString(0) : "0";
			CursorUtils.close(cursor);
		}
		return version;
	}

	public static String getMainVersion(final String userId) {
		// Unlike getVersion, this converts userId with generateUserJid as a private conversation
		// before matching. The default is "0".
		String mainVersion = "0";
		if (!TextUtils.isEmpty(userId)) {
			final String[] selectArgs = new String[] { GzbIdUtils.generateUserJid(userId,
					GzbConversationType.PRIVATE) };
			final String[] columns = new String[] { "main_version" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", selectArgs, null, null, null);
			mainVersion = cursor != null && cursor.moveToNext() ? cursor.getString(0): "0";
			CursorUtils.close(cursor);
		}
		return mainVersion;
	}
	
	/**
	 * 更新用户状态
	 * @param jid
	 * @param status
	 */
	public static void updateStatus(final String jid, final String status) {
		// An empty status is ignored. jid is used as given, with no emptiness check and no
		// notification.
		if (!TextUtils.isEmpty(status)) {
			ContentValues values = new ContentValues();
			values.put("status", status);
			DBHelper.getWritableDatabase().update(
					"vcards", values, "jid = ?",new String[] { jid });
		}
	}
	
	/**
	 * 获取用户当前状态
	 * 
	 * @param userId
	 * @return
	 */
	public static String getStatus(final String userId) {
		// userId is matched directly as the jid. "normal" is returned for empty input or a missing
		// row, the same default that getVcardByUserId applies to an empty status.
		String status = "normal";
		if (!TextUtils.isEmpty(userId)) {
			final String[] columns = new String[] { "status" };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?", new String[] { userId }, null, null, null);
			status = cursor != null && cursor.moveToNext() ? cursor.getString(0)
					: "normal";
			CursorUtils.close(cursor);
		}
		return status;
	}
	
	/**
	 * 根据状态删除用户
	 * 
	 * @param status
	 */
	public static void deleteByStatus(final String status) {
		// Removes every card whose status equals the argument, in one statement, with no
		// notification and no change to myVCard.
		DBHelper.getWritableDatabase().delete("vcards", 
				"status = ?", new String[] { status });
	}

	/**
	 * 更新用户名称
	 * 
	 * @param jid
	 * @param nickName
	 */
	public static void updateNickName(final String jid, final String nickName) {
		// Same shape as updateStatus: an empty nickname writes nothing, jid is matched as given,
		// and observers are not notified.
		if (!TextUtils.isEmpty(nickName)) {
			ContentValues values = new ContentValues();
			values.put("nickname", nickName);
			DBHelper.getWritableDatabase().update("vcards", values, "jid = ?",
					new String[] { jid });
		}
	}

	/**
	 * 判断分机号码是否已存在
	 * 
	 * @param sipAccount
	 * @return
	 */
	public static boolean isSipAccountExist(final String sipAccount) {
		// True when at least one card stores exactly this SIP number. Empty input returns false
		// without querying.
		boolean result = false;
		if (!TextUtils.isEmpty(sipAccount)) {
			final String[] columns = new String[] { "jid" };
			final String[] selectionArgs = new String[] { sipAccount };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "sipAccount = ?", selectionArgs, null, null, null);
			result = cursor != null ? cursor.getCount() > 0 : false;
			CursorUtils.close(cursor);
		}
		return result;
	}

	/**
	 * 通过手机号码获取Jid
	 * @param workCell 
	 * @return Jid
	 */
	public static String getJidByWorkCell(final String workCell) {
		// Unlike the other number lookups, this one has no emptiness guard, so the argument always
		// goes to the query. The first matching row's jid is returned, or "" when none matches.
		String jid = "";
		final String[] columns = new String[] { "jid" };
		final String[] selectionArgs = new String[] { workCell };
		final Cursor cursor = DBHelper.getWritableDatabase().query(
				"vcards", columns, "workCell = ?",
				selectionArgs, null, null, null);
		jid = cursor != null && cursor.moveToNext() ? cursor.getString(0) : "";
		CursorUtils.close(cursor);
		return jid;
	}

	/**
	 * 通过号码获取Jid
	 * 
	 * @param sipAccount
	 * @return Jid
	 */
	public static String getJidBySipAccount(final String sipAccount) {
		// The first card whose sipAccount equals the argument supplies the jid. The result is ""
		// for empty input or no match.
		String jid = "";
		if (!TextUtils.isEmpty(sipAccount)) {
			final String[] columns = new String[] { "jid" };
			final String[] selectionArgs = new String[] { sipAccount };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "sipAccount = ?",
					selectionArgs, null, null, null);
			jid = cursor != null && cursor.moveToNext() ? cursor.getString(0): "";
			CursorUtils.close(cursor);
		}
		return jid;
	}

	/**
	 * 通过邮箱获取Jid
	 *
	 * @param email
	 * @return Jid
	 */
	public static String getJidByEmail(final String email) {
		// Exact match on companyEmail, where the first row wins. The result is "" for empty input
		// or no match.
		String jid = "";
		if (!TextUtils.isEmpty(email)) {
			final String[] columns = new String[] { "jid" };
			final String[] selectionArgs = new String[] { email };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "companyEmail= ?",
					selectionArgs, null, null, null);
			jid = cursor != null && cursor.moveToNext() ? cursor.getString(0): "";
			CursorUtils.close(cursor);
		}
		return jid;
	}

	/**
	 * 通过用户Id获取SipAccount
	 * 
	 * @param userId
	 * @return SipAccount
	 */
	public static String getSipAccountByJid(final String userId) {
		// userId is converted with generateUserJid as a private conversation before matching. The
		// method returns the stored SIP number, or "" when there is none.
		String sipAccount = "";
		if (!TextUtils.isEmpty(userId)) {
			final String[] columns = new String[] { "sipAccount" };
			final String[] selectionArgs = new String[] { GzbIdUtils.generateUserJid(
					userId, GzbConversationType.PRIVATE) };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?",
					selectionArgs, null, null, null);

			sipAccount = cursor != null && cursor.moveToNext() ? cursor.getString(0): "";
			CursorUtils.close(cursor);
		}
		return sipAccount;
	}
	
	public static String getSipAccountByWorkCell(final String workCell) {
		// Maps a work cell to the SIP number of the first card that stores it. The result is ""
		// for empty input or no match.
		String sipAccount = "";
		if (!TextUtils.isEmpty(workCell)) {
			final String[] columns = new String[] { "sipAccount" };
			final String[] selectionArgs = new String[] { workCell };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "workCell = ?",
					selectionArgs, null, null, null);

			sipAccount = cursor != null && cursor.moveToNext() ? cursor.getString(0): "";
			CursorUtils.close(cursor);
		}
		return sipAccount;
	}
	/**
	 * 通过用户Id获取手机号码
	 * 
	 * @param userId
	 * @return workCell
	 */
	public static String getWorkCellByUserId(final String userId) {
		// Returns the stored work cell for the private jid of userId, or "" when the input is
		// empty or no row exists.
		String workCell = "";
		if (!TextUtils.isEmpty(userId)) {
			final String[] columns = new String[] { "workCell" };
			final String[] selectionArgs = new String[] { GzbIdUtils.generateUserJid(
					userId, GzbConversationType.PRIVATE) };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns, "jid = ?",
					selectionArgs, null, null, null);

			workCell = cursor != null && cursor.moveToNext() ? cursor.getString(0)
					: "";
			CursorUtils.close(cursor);
		}
		return workCell;
	}

	public static ShowMode getMobileShowMode(String userJid) {
		// SHOW is returned for an empty jid, a missing row, or a stored value that
		// ShowMode.fromString rejects. The jid is built with generateJid for the private id type.
		ShowMode showMode = ShowMode.SHOW;
		if(TextUtils.isEmpty(userJid)){
			return showMode;
		}
		final String[] columns = new String[] { "mobileShow" };
		final String[] selectionArgs = new String[] { GzbIdUtils.generateJid(
				userJid, GzbIdType.PRIVATE) };
		final Cursor cursor = DBHelper.getWritableDatabase().query(
				"vcards", columns, "jid = ?",
				selectionArgs, null, null, null);
		if(cursor != null && cursor.moveToNext()){
			final String ret = cursor.getString(cursor.getColumnIndex("mobileShow"));
			try{
				 showMode = ShowMode.fromString(ret);
			}catch (EnumConstantNotPresentException e){
				showMode = ShowMode.SHOW;
			}
		}
		CursorUtils.close(cursor);
		return showMode;
	}
	
	public static String getWorkCellBySipAccount(final String sipAccount) {
		// Maps a SIP number to the work cell of the first card that stores it. The result is ""
		// for empty input or no match.
		String workCell = "";
		if (!TextUtils.isEmpty(sipAccount)) {
			final String[] columns = new String[] { "workCell" };
			final String[] selectionArgs = new String[] { sipAccount };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns,
					"sipAccount = ?",
					selectionArgs, null, null, null);

			workCell = cursor != null && cursor.moveToNext() ? cursor.getString(0)
					: "";
			CursorUtils.close(cursor);
		}
		return workCell;
	}

	/**
	 * 通过SipAccount或WorkCell获取Jid
	 * @param number
	 * @return Jid
	 */
	public static String getJidFromSipAccountOrWorkCell(final String number) {
		// Matches the number against either column in one query. Every matching row is walked and
		// each one overwrites userJid. So when card A matches by SIP number and card B by work
		// cell, whichever row the cursor returns last supplies the result.
		String userJid = "";
		if (!TextUtils.isEmpty(number)) {
			final String[] columns = new String[] { "jid" };
			final String[] selectionArgs = new String[] { number, number };
			final Cursor cursor = DBHelper.getWritableDatabase().query(
					"vcards", columns,
					"sipAccount=? OR workCell=?",
					selectionArgs, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					userJid = cursor.getString(0);
				}
				cursor.close();
			}
		}
		return userJid;
	}
	/**
	 * 判断联系人是否存在
	 *
	 * @param jid
	 * @return
	 */
	public static boolean isVcardExist(String jid) {
		// Only null is rejected here, not the empty string. The jid is normalized with generateJid
		// for the private id type, and any row count above zero means the card exists.
		boolean result = false;
		if (jid != null) {
			final String selection = "jid=?";
			final String[] selectionArgs = new String[] { GzbIdUtils.generateJid(jid,
					GzbIdType.PRIVATE) };
			final SQLiteDatabase db = DBHelper.getWritableDatabase();
			final Cursor cursor = db.query("vcards", new String[] {
					"jid" }, selection, selectionArgs, null, null, null);
			if (cursor != null) {
				result = cursor.getCount() > 0;
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 获取VCard数量
	 * 
	 * @return VCard数量
	 */
	public static int getCount() {
		// Selecting count(*) gives one row, so 0 is kept only when the cursor is null or cannot
		// move to that row.
		int count = 0;
		Cursor cursor = DBHelper.getWritableDatabase().query(
				"vcards", new String[] { "count(*)" }, null, null, null, null, null);
		if (cursor != null) {
			count = cursor.moveToNext() ? cursor.getInt(0) : 0;
			cursor.close();
		}
		return count;
	}

	/**
	 * 从某位置开始，获取固定数量的VCard Jid
	 * @param offset 偏移量
	 * @param limit 获取数量
	 * @return Jid列表
	 */
	public static List<String> getJids(int offset, int limit) {
		// Pages through card jids with SQL LIMIT and OFFSET. For example, offset 200 and limit 50
		// return at most the 201st to 250th jids. No ORDER BY is given, so the pages follow
		// whatever row order SQLite returns.
		List<String> jids = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append("jid").append(" ").append("FROM ")
				.append("vcards").append(" ").append("LIMIT ")
				.append(limit).append(" ").append("OFFSET ").append(offset);
		Cursor cursor = DBHelper.getWritableDatabase().rawQuery(sql.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				jids.add(cursor.getString(0));
			}
			cursor.close();
		}
		return jids;
	}

	/**
	 * 根据tenant和groupId获取联系人列表
	 * 
	 * @param tenant
	 * @param jid
	 * @param targetGroupId
	 * @return
	 */
	public static List<Vcard> getContactsByGids(boolean tenant, String jid,
			List<String> targetGroupId) {
		// Returns the members of the given departments. It joins dcmap to vcards for card fields
		// and to department for ordering. A null or empty id list returns an empty list without
		// querying.
		List<Vcard> list = new ArrayList<Vcard>();

		if (targetGroupId != null && !targetGroupId.isEmpty()) {
			// Each id is quote-doubled and wrapped in quotes, then the trailing comma is removed.
			// Ids "10" and "20" therefore give '10','20' for the IN clause.
			StringBuffer im = new StringBuffer();
			for (String string : targetGroupId) {
				im.append("'").append(escapeQuotes(string)).append("'").append(",");
			}
			im.deleteCharAt(im.lastIndexOf(","));

			// With tenant true, rows for the given jid are excluded; otherwise everyone mapped to
			// the groups is returned. Rows sort by department sortnum, then by the member's
			// sortnum in dcmap, and stop at 1000. Because the join is LEFT, a dcmap member without
			// a card still yields a row whose card columns are null.
			String tempSql = tenant ? "SELECT DISTINCT "
					+ " t2.jid, t2._id, t2.nickname, t2.avatar_url, t2.sex, t2.status, t2.workCell, t2.mobileShow FROM dcmap t1 LEFT JOIN vcards t2 "
					+ " ON t1.jid = t2.jid LEFT JOIN department t3 ON t1.gid = t3.id WHERE t1.jid != '"
					+ escapeQuotes(jid)
					+ "' AND t1.gid IN ("
					+ im.toString()
					+ ") ORDER BY t3.sortnum, t1.sortnum LIMIT 1000;"
					: "SELECT DISTINCT "
							+ " t2.jid, t2._id, t2.nickname, t2.avatar_url, t2.sex, t2.status, t2.workCell, t2.mobileShow FROM dcmap t1 LEFT JOIN vcards t2 "
							+ " ON t1.jid = t2.jid LEFT JOIN department t3 ON t1.gid = t3.id WHERE t1.gid IN ("
							+ im.toString()
							+ ") ORDER BY t3.sortnum, t1.sortnum LIMIT 1000;";
			Logger.d(TAG, "getContactsByGids sql " + tempSql);
			Cursor cursor = DBHelper.getWritableDatabase().rawQuery(tempSql, null);
			if (cursor != null) {
				// Column indices are resolved once before the loop, since every row has the same
				// layout.
				int jidCol = cursor.getColumnIndex("jid");
				int nickNameCol = cursor.getColumnIndex("nickname");
				int mobileCol = cursor.getColumnIndex("workCell");
				int avatarUrlCol = cursor.getColumnIndex("avatar_url");
				int sexCol = cursor.getColumnIndex("sex");
				int statusCol = cursor.getColumnIndex("status");
				int mobileShowCol = cursor.getColumnIndex("mobileShow");
				while (cursor.moveToNext()) {
					final String userId = cursor.getString(jidCol);
					final String nickName = cursor.getString(nickNameCol);
					final String mobile = cursor.getString(mobileCol);
					final String avatar = cursor.getString(avatarUrlCol);
					final String sex = cursor.getString(sexCol);
					final String status = cursor.getString(statusCol);
					final String mobileShowString = cursor.getString(mobileShowCol);

					// Only list-display fields are filled. The work cell is wrapped in a
					// VcardItem, and an unknown mobile show value falls back to SHOW.
					Vcard vcard = new Vcard(userId);
					vcard.setNickName(nickName);
					vcard.setAvatarUrl(avatar);
					vcard.setSex(sex);
					vcard.setStatus(status);
					vcard.setWorkCell(new VcardItem(mobile, 2));
					try {
						vcard.setMobileShowMode(ShowMode.fromString(mobileShowString));
					}catch (EnumConstantNotPresentException e){
						vcard.setMobileShowMode(ShowMode.SHOW);
					}
					list.add(vcard);
				}
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Lists the cards of users mapped to one tenant through dcmap, capped at 1000 rows with no
	 * ORDER BY. An empty tenant id returns Collections.emptyList(), which cannot be added to. A
	 * non-empty id returns a new ArrayList.
	 */
	public static List<Vcard> getContactsByTid(final String targetTenantId) {
		List<Vcard> list;
		if (CollectionUtils.isEmpty(targetTenantId)) {
			list = Collections.emptyList();
		} else {
			list = new ArrayList<Vcard>();

			String con = "SELECT DISTINCT "
					+ " t2.jid, t2._id, t2.nickname, t2.avatar_url, t2.sex, t2.status, t2.workCell, t2.mobileShow FROM dcmap t1 LEFT JOIN vcards t2 "
					+ " ON t1.jid = t2.jid WHERE t1.tid = '" + escapeQuotes(targetTenantId) + "'"
					+ " LIMIT 1000;";
			Logger.d(TAG, "getContactsByTid sql: " + con);
			Cursor cursor = DBHelper.getWritableDatabase().rawQuery(con, null);
			if (cursor != null) {
				int jidCol = cursor.getColumnIndex("jid");
				int nickNameCol = cursor.getColumnIndex("nickname");
				int mobileCol = cursor.getColumnIndex("workCell");
				int avatarUrlCol = cursor.getColumnIndex("avatar_url");
				int sexCol = cursor.getColumnIndex("sex");
				int statusCol = cursor.getColumnIndex("status");
				int mobileShowCol = cursor.getColumnIndex("mobileShow");
				while (cursor.moveToNext()) {
					final String userId = cursor.getString(jidCol);
					final String nickName = cursor.getString(nickNameCol);
					final String mobile = cursor.getString(mobileCol);
					final String avatar = cursor.getString(avatarUrlCol);
					final String sex = cursor.getString(sexCol);
					final String status = cursor.getString(statusCol);

					final String mobileShowString = cursor.getString(mobileShowCol);

					Vcard vcard = new Vcard(userId);
					vcard.setNickName(nickName);
					vcard.setAvatarUrl(avatar);
					vcard.setSex(sex);
					vcard.setStatus(status);
					vcard.setWorkCell(new VcardItem(mobile, 2));
					try {
						vcard.setMobileShowMode(ShowMode.fromString(mobileShowString));
					}catch (EnumConstantNotPresentException e){
						vcard.setMobileShowMode(ShowMode.SHOW);
					}
					list.add(vcard);
				}
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * 通过关键词模糊查询联系人
	 *
	 * @param key
	 * @param ignoreJid
	 * @param count
	 * @return
	 */
	public static List<Vcard> searchContactByKey(String key, String ignoreJid, List<String> tenantIds, int count) {
		// Searches cards of users in dcmap by nickname, English name, short pinyin or full pinyin,
		// can exclude one jid, and can restrict results to tenant ids. A count of -1 means no
		// LIMIT. key must not be null, because escapeQuotes returns null for it and replaceAll is
		// then called on null.
		List<Vcard> list = new ArrayList<Vcard>();
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		// Quotes are doubled first. Then M, % and _ get the escape letter M placed in front,
		// except at index 0, because the query text already puts an M before the first character.
		// For key "a_b" this gives "aM_b" and the pattern '%MaM_b%' ESCAPE 'M', which matches text
		// containing a_b with the underscore taken literally.
		String escapedKey = escapeQuotes(key).replaceAll("(?!^)[M%_]", "M$0");

		sql.append("SELECT ")
				.append("t1.").append("jid").append(", ")
				.append("t2.").append("nickname").append(", ")
				.append("t2.").append("english_name").append(", ")
				.append("t2.").append("short_pinyin").append(", ")
				.append("t2.").append("pinyin").append(", ")
				.append("t2.").append("avatar_url").append(", ")
				.append("t2.").append("sex").append(", ")
				.append("t2.").append("status").append(", ")
				.append("t2.").append("mobileShow").append(", ")
				.append("t2.").append("workCell").append(" ")
				.append("FROM ").append("dcmap").append(" t1 ")
				.append(" LEFT JOIN ").append("vcards").append(" t2 ")
				.append(" ON t1.")
				.append("jid").append(" = t2.").append("jid")
				.append(" WHERE (t2.").append("nickname")
				.append(" LIKE '%M").append(escapedKey).append("%' ESCAPE 'M'")
				.append(" OR t2.").append("english_name").append(" LIKE '%M").append(escapedKey).append("%' ESCAPE 'M'")
				.append(" OR t2.").append("short_pinyin").append(" LIKE '%M").append(escapedKey).append("%' ESCAPE 'M'")
				.append(" OR t2.").append("pinyin").append(" LIKE '%M").append(escapedKey).append("%' ESCAPE 'M')");
		// The jid filter here reads t1.jid, the same as the select list.
		if(ignoreJid != null) {
			sql.append(" AND t1.").append("jid").append(" != '").append(escapeQuotes(ignoreJid)).append("'");
		}
		// The tenant filter reads dcmap's tid column. Ids are quote-doubled, and the trailing
		// comma is removed before the IN list is closed.
		if(!CollectionUtils.isEmpty(tenantIds)){
			sql.append(" AND t1.").append("tid").append(" IN (");
			for (String tid : tenantIds) {
				sql.append("'").append(escapeQuotes(tid)).append("',");
			}
			sql.deleteCharAt(sql.lastIndexOf(","));
			sql.append(")");
		}
		// LIMIT 0,count caps rows before the HashMap below merges duplicate jids. Fewer than count
		// cards can therefore come back when a user has several dcmap rows.
		if (count != -1)
			sql.append(" LIMIT 0,").append(count);

		// Keyed by jid, so a user mapped more than once yields one card, built from the last row
		// read. The returned list follows HashMap iteration order, not the SQL row order.
		HashMap<String, Vcard> map = new HashMap<String, Vcard>();

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null && !cursor.isClosed()) {
			// On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop
			// body never runs and the list stays empty.
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex("jid"));
				String photoUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
				String name = cursor.getString(cursor.getColumnIndex("nickname"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
				String englishName = cursor.getString(cursor.getColumnIndex("english_name"));
				ShowMode mobileShow = ShowMode.SHOW;
				// Any exception while the stored mode is parsed, not only
				// EnumConstantNotPresentException, leaves the SHOW default in place.
				try{
					mobileShow = ShowMode.fromString(cursor.getString(cursor.getColumnIndex("mobileShow")));
				}catch (Exception e){
					//ignored
				}
				String mobile = cursor.getString(cursor.getColumnIndex("workCell"));
				String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
				Vcard vcard = new Vcard(contactId);
				vcard.setNickName(name);
				vcard.setAvatarUrl(photoUrl);
				vcard.setSex(sex);
				vcard.setStatus(status);
				vcard.setMobileShowMode(mobileShow);
				vcard.setWorkCell(new VcardItem(mobile, 2));
				vcard.setShortPinyin(shortPinyin);
				vcard.setPinyin(pinyin);
				vcard.setEngName(englishName);
				map.put(contactId, vcard);
			}
			cursor.close();
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * Same search as the tenant variant, but it reads the vcards table alone. Cards absent from
	 * dcmap are found too, and there is no tenant filter. key must not be null, for the same
	 * reason as above.
	 */
	public static List<Vcard> searchContactByKey(String key, String ignoreJid, int count) {
		List<Vcard> list = new ArrayList<Vcard>();
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		String escapedKey = escapeQuotes(key).replaceAll("(?!^)[M%_]", "M$0");
		sql.append("SELECT ")
				.append("jid").append(", ")
				.append("nickname").append(", ")
				.append("english_name").append(", ")
				.append("short_pinyin").append(", ")
				.append("pinyin").append(", ")
				.append("avatar_url").append(", ")
				.append("sex").append(", ")
				.append("status").append(", ")
				.append("mobileShow").append(", ")
				.append("workCell").append(" ")
				.append("FROM ")
				.append("vcards").append(" ")
				.append("WHERE (")
				.append("nickname").append(" LIKE '%M").append(escapedKey).append("%' ESCAPE 'M'")
				.append(" OR ").append("english_name").append(" LIKE '%M").append(escapedKey).append("%' ESCAPE 'M'")
				.append(" OR ").append("short_pinyin").append(" LIKE '%M").append(escapedKey).append("%' ESCAPE 'M'")
				.append(" OR ").append("pinyin").append(" LIKE '%M").append(escapedKey).append("%' ESCAPE 'M')");
		if(ignoreJid != null) {
			sql.append(" AND ").append("jid").append(" != '").append(escapeQuotes(ignoreJid)).append("'");
		}
		if (count != -1){
			sql.append(" LIMIT 0,").append(count);
		}
		// Rows are collapsed by jid as in the tenant variant, after LIMIT has applied, so the list
		// follows HashMap order.
		HashMap<String, Vcard> map = new HashMap<String, Vcard>();

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null && !cursor.isClosed()) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex("jid"));
				String photoUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
				String name = cursor.getString(cursor.getColumnIndex("nickname"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String pinyin = cursor.getString(cursor.getColumnIndex("pinyin"));
				String englishName = cursor.getString(cursor.getColumnIndex("english_name"));
				ShowMode mobileShow = ShowMode.SHOW;
				try{
					mobileShow = ShowMode.fromString(cursor.getString(cursor.getColumnIndex("mobileShow")));
				}catch (Exception e){
					//ignored
				}
				String mobile = cursor.getString(cursor.getColumnIndex("workCell"));
				String shortPinyin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
				Vcard vcard = new Vcard(contactId);

				vcard.setNickName(name);
				vcard.setAvatarUrl(photoUrl);
				vcard.setSex(sex);
				vcard.setStatus(status);
				vcard.setMobileShowMode(mobileShow);
				vcard.setWorkCell(new VcardItem(mobile, 2));
				vcard.setShortPinyin(shortPinyin);
				vcard.setPinyin(pinyin);
				vcard.setEngName(englishName);
				map.put(contactId, vcard);
			}
			cursor.close();
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * 根据关键字搜索联系人名字
	 * @param keywords 关键字
	 * @param ignoreJid 已忽略jid
	 * @param count 返回数量限制
	 * @return
	 */
	public static List<Vcard> searchContactByName(String keywords, String ignoreJid, List<String> tenantIds, int count) {
		// Narrower than searchContactByKey: only nickname and English name are matched. It uses
		// the same M escaping of keywords, the same dcmap join, the same tenant filter and the
		// same jid exclusion. keywords must not be null.
		List<Vcard> list = new ArrayList<Vcard>();
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		String escapedKeywords = escapeQuotes(keywords).replaceAll("(?!^)[M%_]", "M$0");
		sql.append("SELECT ")
				.append("t1.").append("jid").append(", ")
				.append("t2.").append("nickname").append(", ")
				.append("t2.").append("english_name").append(", ")
				.append("t2.").append("short_pinyin").append(", ")
				.append("t2.").append("pinyin").append(", ")
				.append("t2.").append("avatar_url").append(", ")
				.append("t2.").append("sex").append(", ")
				.append("t2.").append("status").append(", ")
				.append("t2.").append("mobileShow").append(", ")
				.append("t2.").append("workCell").append(" ")
				.append("FROM ").append("dcmap").append(" t1 ")
				.append(" LEFT JOIN ").append("vcards").append(" t2 ")
				.append(" ON t1.").append("jid")
				.append(" = t2.").append("jid")
				.append(" WHERE (t2.").append("nickname")
				.append(" LIKE '%M").append(escapedKeywords).append("%' ESCAPE 'M'")
				.append(" OR t2.").append("english_name")
				.append(" LIKE '%M").append(escapedKeywords).append("%' ESCAPE 'M')");
		if(ignoreJid != null) {
			sql.append(" AND t1.").append("jid").append(" != '").append(escapeQuotes(ignoreJid)).append("'");
		}
		if(!CollectionUtils.isEmpty(tenantIds)){
			sql.append(" AND t1.").append("tid").append(" IN (");
			for (String tid : tenantIds) {
				sql.append("'").append(escapeQuotes(tid)).append("',");
			}
			sql.deleteCharAt(sql.lastIndexOf(","));
			sql.append(")");
		}
		if (count != -1)
			sql.append(" LIMIT 0,").append(count);

		// LIMIT applies before this de-duplication by jid, and the list comes back in HashMap
		// order.
		HashMap<String, Vcard> map = new HashMap<String, Vcard>();

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null && !cursor.isClosed()) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String uid = cursor.getString(cursor.getColumnIndex("jid"));
				String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
				String name = cursor.getString(cursor.getColumnIndex("nickname"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String shortPinYin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
				String pinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
				String englishName = cursor.getString(cursor.getColumnIndex("english_name"));
				String mobile = cursor.getString(cursor.getColumnIndex("workCell"));
				ShowMode mobileShow = ShowMode.SHOW;
				try{
					mobileShow = ShowMode.fromString(cursor.getString(cursor.getColumnIndex("mobileShow")));
				}catch (Exception e){
					//ignored
				}
				Vcard vcard = new Vcard(uid);

				vcard.setNickName(name);
				vcard.setAvatarUrl(avatarUrl);
				vcard.setSex(sex);
				vcard.setStatus(status);
				vcard.setMobileShowMode(mobileShow);
				vcard.setWorkCell(new VcardItem(mobile, 2));
				vcard.setShortPinyin(shortPinYin);
				vcard.setPinyin(pinYin);
				vcard.setEngName(englishName);
				map.put(uid, vcard);
			}
			cursor.close();
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * vcards-only variant of searchContactByName with no tenant filter. Matching, escaping and
	 * de-duplication work as in the tenant variant.
	 */
	public static List<Vcard> searchContactByName(String keywords, String ignoreJid, int count) {
		List<Vcard> list = new ArrayList<Vcard>();
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		String escapedKeywords = escapeQuotes(keywords).replaceAll("(?!^)[M%_]", "M$0");
		sql.append("SELECT ")
				.append("jid").append(", ")
				.append("nickname").append(", ")
				.append("english_name").append(", ")
				.append("short_pinyin").append(", ")
				.append("pinyin").append(", ")
				.append("avatar_url").append(", ")
				.append("sex").append(", ")
				.append("status").append(", ")
				.append("mobileShow").append(", ")
				.append("workCell").append(" ")
				.append("FROM ").append("vcards").append(" ")
				.append("WHERE (")
				.append("nickname").append(" LIKE '%M").append(escapedKeywords).append("%' ESCAPE 'M'")
				.append(" OR ").append("english_name").append(" LIKE '%M").append(escapedKeywords).append("%' ESCAPE 'M')");
		if(ignoreJid != null) {
			sql.append(" AND ").append("jid").append(" != '").append(escapeQuotes(ignoreJid)).append("'");
		}
		if (count != -1)
			sql.append(" LIMIT 0,").append(count);

		HashMap<String, Vcard> map = new HashMap<String, Vcard>();

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null && !cursor.isClosed()) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String uid = cursor.getString(cursor.getColumnIndex("jid"));
				String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
				String name = cursor.getString(cursor.getColumnIndex("nickname"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String shortPinYin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
				String pinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
				String englishName = cursor.getString(cursor.getColumnIndex("english_name"));
				String mobile = cursor.getString(cursor.getColumnIndex("workCell"));
				ShowMode mobileShow = ShowMode.SHOW;
				try{
					mobileShow = ShowMode.fromString(cursor.getString(cursor.getColumnIndex("mobileShow")));
				}catch (Exception e){
					//ignored
				}
				Vcard vcard = new Vcard(uid);

				vcard.setNickName(name);
				vcard.setAvatarUrl(avatarUrl);
				vcard.setSex(sex);
				vcard.setStatus(status);
				vcard.setMobileShowMode(mobileShow);
				vcard.setWorkCell(new VcardItem(mobile, 2));
				vcard.setShortPinyin(shortPinYin);
				vcard.setPinyin(pinYin);
				vcard.setEngName(englishName);
				map.put(uid, vcard);
			}
			cursor.close();
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * 根据关键字搜索电话号码
	 * @param keywords 关键字
	 * @param ignoreJid 已忽略jid
	 * @param count 返回数量限制
	 * @return
	 */
	public static List<Vcard> searchContactByPhone(String keywords, String ignoreJid, List<String> tenantIds, int count) {
		// Finds users whose work cell contains keywords and whose stored mobileShow value is
		// exactly 'show'. Rows with any other stored mode are not matched. keywords is only
		// quote-doubled and has no ESCAPE clause, so any % or _ in it act as LIKE wildcards.
		List<Vcard> list = new ArrayList<>();
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ")
				.append("t1.").append("jid").append(", ")
				.append("t2.").append("nickname").append(", ")
				.append("t2.").append("workCell").append(", ")
				.append("t2.").append("mobileShow").append(", ")
				.append("t2.").append("pinyin").append(", ")
				.append("t2.").append("short_pinyin").append(", ")
				.append("t2.").append("avatar_url").append(", ")
				.append("t2.").append("status").append(", ")
				.append("t2.").append("sex").append(" ")
				.append("FROM ").append("dcmap").append(" t1 ")
				.append(" LEFT JOIN ").append("vcards").append(" t2 ")
				.append(" ON t1.").append("jid")
				.append(" = t2.").append("jid")
				.append(" WHERE (t2.").append("workCell")
				.append(" LIKE '%").append(escapeQuotes(keywords)).append("%'")
				.append(" AND t2.").append("mobileShow")
				.append(" = 'show'")
				.append(")");
		if(ignoreJid != null) {
			sql.append(" AND t1.").append("jid").append(" != '").append(escapeQuotes(ignoreJid)).append("'");
		}
		if(!CollectionUtils.isEmpty(tenantIds)){
			sql.append(" AND t1.").append("tid").append(" IN (");
			for (String tid : tenantIds) {
				sql.append("'").append(escapeQuotes(tid)).append("',");
			}
			sql.deleteCharAt(sql.lastIndexOf(","));
			sql.append(")");
		}
		if (count != -1)
			sql.append(" LIMIT 0,").append(count);

		// As in the other searches, rows are collapsed by jid after LIMIT, and the list follows
		// HashMap order.
		HashMap<String, Vcard> map = new HashMap<String, Vcard>();

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null && !cursor.isClosed()) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String uid = cursor.getString(cursor.getColumnIndex("jid"));
				String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String name = cursor.getString(cursor.getColumnIndex("nickname"));
				String mobile = cursor.getString(cursor.getColumnIndex("workCell"));
				String pinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
				String shortPinYin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
				ShowMode mobileShow = ShowMode.SHOW;
				try{
					mobileShow = ShowMode.fromString(cursor.getString(cursor.getColumnIndex("mobileShow")));
				}catch (Exception e){
					//ignored
				}
				Vcard vcard = new Vcard(uid);

				vcard.setNickName(name);
				vcard.setAvatarUrl(avatarUrl);
				vcard.setSex(sex);
				vcard.setStatus(status);
				vcard.setWorkCell(new VcardItem(mobile, 2));
				vcard.setShortPinyin(shortPinYin);
				vcard.setPinyin(pinYin);
				vcard.setMobileShowMode(mobileShow);
				map.put(uid, vcard);
			}
			cursor.close();
			list.addAll(map.values());
		}
		return list;
	}
	/**
	 * vcards-only variant of searchContactByPhone, with the same 'show' filter and no tenant
	 * restriction.
	 */
	public static List<Vcard> searchContactByPhone(String keywords, String ignoreJid, int count) {
		List<Vcard> list = new ArrayList<>();
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ")
				.append("jid").append(", ")
				.append("nickname").append(", ")
				.append("workCell").append(", ")
				.append("mobileShow").append(", ")
				.append("pinyin").append(", ")
				.append("short_pinyin").append(", ")
				.append("avatar_url").append(", ")
				.append("status").append(", ")
				.append("sex").append(" ")
				.append("FROM ").append("vcards").append(" ")
				.append("WHERE (")
				.append("workCell")
				.append(" LIKE '%").append(escapeQuotes(keywords)).append("%'")
				.append(" AND ").append("mobileShow")
				.append(" = 'show'")
				.append(")");
		if(ignoreJid != null) {
			sql.append(" AND ").append("jid").append(" != '").append(escapeQuotes(ignoreJid)).append("'");
		}
		if (count != -1){
			sql.append(" LIMIT 0,").append(count);
		}
		HashMap<String, Vcard> map = new HashMap<>();

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null && !cursor.isClosed()) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String uid = cursor.getString(cursor.getColumnIndex("jid"));
				String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String name = cursor.getString(cursor.getColumnIndex("nickname"));
				String mobile = cursor.getString(cursor.getColumnIndex("workCell"));
				String pinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
				String shortPinYin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
				ShowMode mobileShow = ShowMode.SHOW;
				try{
					mobileShow = ShowMode.fromString(cursor.getString(cursor.getColumnIndex("mobileShow")));
				}catch (Exception e){
					//ignored
				}
				Vcard vcard = new Vcard(uid);

				vcard.setNickName(name);
				vcard.setAvatarUrl(avatarUrl);
				vcard.setSex(sex);
				vcard.setStatus(status);
				vcard.setWorkCell(new VcardItem(mobile, 2));
				vcard.setShortPinyin(shortPinYin);
				vcard.setPinyin(pinYin);
				vcard.setMobileShowMode(mobileShow);
				map.put(uid, vcard);
			}
			cursor.close();
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * Searches the positions table for extension numbers that contain keywords, within the given
	 * tenants and excluding ignoreJid. It returns one TenementInfo per jid. A count of -1 passes a
	 * null limit, meaning no LIMIT; otherwise count caps rows before they are grouped.
	 */
	private static HashMap<String, TenementInfo> searchTenementInfosByExtPhone(final String keywords, String ignoreJid, List<String> tenantIds, int count) {
		HashMap<String, ArrayList<TenementInfo>> tmpMap = new HashMap<>();
		HashMap<String, TenementInfo> map = new HashMap<>();
		StringBuilder select = new StringBuilder();
		// keywords is quote-doubled but not LIKE-escaped, so % and _ in it act as wildcards.
		select.append("extphone").append(" LIKE '%")
			  .append(escapeQuotes(keywords)).append("%'");
		final String[] columns = {
				"tid",
				"jid",
				"extphone"
		};
		if(!CollectionUtils.isEmpty(tenantIds)){
			select.append(" AND ").append("tid").append(" IN (");
			for (String tid : tenantIds) {
				select.append("'").append(escapeQuotes(tid)).append("',");
			}
			select.deleteCharAt(select.lastIndexOf(","));
			select.append(")");
		}
		if(ignoreJid != null) {
			select.append(" AND ").append("jid").append(" != '").append(escapeQuotes(ignoreJid)).append("'");
		}
		String limit = (count != -1) ? String.valueOf(count) : null;
		// Every value is already inlined into the selection text, so the selection arguments are
		// null.
		final Cursor cursor = DBHelper.getWritableDatabase().query("positions",
				columns, select.toString(), null, null, null, null, limit);

		while (cursor.moveToNext()) {
			String tid = cursor.getString(cursor.getColumnIndex("tid"));
			String jid = cursor.getString(cursor.getColumnIndex("jid"));
			String extPhone = cursor.getString(cursor.getColumnIndex("extphone"));

			ArrayList<TenementInfo> tenementInfos;
			tenementInfos = tmpMap.get(jid);
			// The jid's list is created before the checks below. A jid whose rows all have empty
			// extensions or hidden metas therefore keeps an empty list, which the merge loop
			// skips.
			if(tenementInfos == null){
				tenementInfos = new ArrayList<>();
				tmpMap.put(jid, tenementInfos);
			}
			TenementInfo tenementInfo = new TenementInfo(tid);
			// A row with an empty extension adds nothing. For a non-empty one, MetaHelper returns
			// the user's extTelephone setting in that tenant. Any show mode other than SHOW drops
			// the row, and a null meta keeps it.
			if(!TextUtils.isEmpty(extPhone)){
				// 分机号设置为不显示时，不搜出该用户
				final Meta meta = MetaHelper.getPersonalMetaMapWithCorp(tid, jid, "extTelephone");
				if(meta != null && !meta.getShowMode().equals(ShowMode.SHOW)){
					continue;
				}
				tenementInfo.setExtPhone(extPhone, meta);
				tenementInfos.add(tenementInfo);
			}
		}
		cursor.close();
		// A user can have extensions in several tenants, and only one TenementInfo per jid is kept
		// in the result.
		if(!CollectionUtils.isEmpty(tmpMap)){
			for(String jid : tmpMap.keySet()){
				List<TenementInfo> tenementInfos = tmpMap.get(jid);
				if(!CollectionUtils.isEmpty(tenementInfos)){
					//多租户中的该用户分机号处多个分机号要合成一个
					if(tenementInfos.size() > 1){
						//此处比较多个分机号通过其中包含keywords的顺序
						Collections.sort(tenementInfos, new Comparator<TenementInfo>() {
							@Override
							public int compare(TenementInfo a, TenementInfo b) {
								// Sorting ascending by the index where keywords occurs puts the
								// earliest match first. With keywords "123", "8123" has index 1
								// and "1238" has index 0, so "1238" sorts first and is kept.
								// Collections.sort is stable, so equal indices keep cursor order.
								return a.getExtPhone().indexOf(keywords) - b.getExtPhone().indexOf(keywords);
							}
						});
					}
					// After sorting, the first element, or the only one, represents the jid.
					map.put(jid, tenementInfos.get(0));
				}
			}
		}
		return map;
	}

	/**
	 * Combines the extension search with full cards. Each jid from searchTenementInfosByExtPhone
	 * is loaded through getVcardByUserId, which normalizes it with generateUserId as a private id,
	 * and the chosen TenementInfo is attached with addTenement. Jids without a stored card are
	 * dropped, and empty keywords return an empty list.
	 */
	public static List<Vcard> searchContactByExtPhone(String keywords, String ignoreJid, List<String> tenantIds, int count) {
		List<Vcard> list = new ArrayList<>();
		if(!TextUtils.isEmpty(keywords)){
			HashMap<String, TenementInfo> map = searchTenementInfosByExtPhone(keywords, ignoreJid, tenantIds, count);
			HashMap<String, Vcard> vcardHashMap = new HashMap<>();
			if(!CollectionUtils.isEmpty(map)){
				for (String jid : map.keySet()) {
					Vcard vcard = getVcardByUserId(jid);
					if(vcard != null){
						vcard.addTenement(map.get(jid));
						vcardHashMap.put(jid, vcard);
					}
				}
			}
			if(!CollectionUtils.isEmpty(vcardHashMap)){
				list.addAll(vcardHashMap.values());
			}
		}
		return list;
	}

	/**
	 * Finds dcmap users whose stored t9key contains t9Key, then checks each row again in Java. A
	 * row is kept only if the key occurs in the T9 form of the short pinyin, tried first, or in
	 * that of the full pinyin. t9Key must not be null, since contains and length are called on it.
	 */
	public static List<Vcard> searchContactByT9Key(String t9Key, int count) {
		List<Vcard> list = new ArrayList<Vcard>();
		SQLiteDatabase db = DBHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ")
				.append("t1.").append("jid").append(", ")
				.append("t2.").append("nickname").append(", ")
				.append("t2.").append("pinyin").append(", ")
				.append("t2.").append("short_pinyin").append(", ")
				.append("t2.").append("avatar_url").append(", ")
				.append("t2.").append("sex").append(", ")
				.append("t2.").append("status").append(", ")
				.append("t3.").append("name")
				.append(" FROM ").append("dcmap").append(" t1 ")
				.append(" LEFT JOIN ").append("vcards").append(" t2 ")
				.append(" ON t1.").append("jid").append(" = t2.")
				.append("jid")
				.append(" LEFT JOIN ").append("department").append(" t3 ")
				.append(" ON t1.").append("gid").append(" = t3.")
				.append("id")
				.append(" WHERE t2.").append("t9key").append(" LIKE '%M")
				.append(escapeQuotes(t9Key)).append("%' ESCAPE 'M'");
		if (count != -1){
			sql.append(" LIMIT 0,").append(count);
		}
		HashMap<String, Vcard> map = new HashMap<String, Vcard>();

		Cursor cursor = db.rawQuery(sql.toString(), null);
		if (cursor != null && !cursor.isClosed()) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				String uid = cursor.getString(cursor.getColumnIndex("jid"));
				String avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
				String name = cursor.getString(cursor.getColumnIndex("nickname"));
				String sex = cursor.getString(cursor.getColumnIndex("sex"));
				String status = cursor.getString(cursor.getColumnIndex("status"));
				String pinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
				String shortPinYin = cursor.getString(cursor.getColumnIndex("short_pinyin"));
				String t9Name = null;
				String finalOne = null;
				String pinyinT9Key = T9Utils.convertPinyinToT9Key(pinYin);
				String shortPinyinT9Key = T9Utils.convertPinyinToT9Key(shortPinYin);

				// The position found in the T9 string is reused as an index into the pinyin text.
				// This relies on convertPinyinToT9Key producing one key per pinyin character. For
				// short pinyin "zs" and a one-digit t9Key found at position 1, the slice is "s".
				if (shortPinyinT9Key.contains(t9Key)) {
					t9Name = shortPinYin;
					int position = shortPinyinT9Key.indexOf(t9Key);
					finalOne = shortPinYin.substring(position, position + t9Key.length());
				} else if (pinyinT9Key.contains(t9Key)) {
					t9Name = pinYin;
					int position = pinyinT9Key.indexOf(t9Key);
					finalOne = pinYin.substring(position, position + t9Key.length());
				}
				// Rows that SQL matched but whose pinyin forms, once converted, do not contain
				// t9Key get no t9Name and are dropped.
				if (!TextUtils.isEmpty(t9Name)) {
					Vcard vcard = new Vcard(uid);
					vcard.setNickName(name);
					vcard.setPinyin(pinYin);
					vcard.setShortPinyin(shortPinYin);
					vcard.setAvatarUrl(avatarUrl);
					vcard.setSex(sex);
					vcard.setStatus(status);
					// Keyed by jid, so a user listed in several departments, which the department
					// join repeats, gives one card. The list follows HashMap order.
					map.put(uid, vcard);
				}
			}
			cursor.close();
			list.addAll(map.values());
		}
		return list;
	}

	/**
	 * 删除无效的Vcards
	 */
	public static boolean deleteUnnecessaryVCards() {
		// Deletes every card whose jid appears in none of the listed tables. The EXCEPT chain runs
		// left to right: it starts from all vcards jids and removes those found in dcmap,
		// roomMember, conferenceMembers, friends, CallLogs and conversation. It runs as one
		// statement outside any DBHelper transaction and sends no change notification. It returns
		// false after logging any exception.
		boolean execSuccessfully = false;
		final SQLiteDatabase db = DBHelper.getWritableDatabase();
		try {
			String sql = "DELETE FROM vcards WHERE jid IN "
					+ "(SELECT jid FROM vcards "
					+ "EXCEPT SELECT jid FROM dcmap "
					+ "EXCEPT SELECT member_jid FROM roomMember "
					+ "EXCEPT SELECT jid FROM conferenceMembers "
					+ "EXCEPT SELECT jid FROM friends "
					+ "EXCEPT SELECT call_jid FROM CallLogs "
					+ "EXCEPT SELECT chat_with_id FROM conversation)";
			db.execSQL(sql);
			execSuccessfully = true;
		} catch (Exception e) {
			Logger.e(TAG, "can not delete unnecessary vcards", e);
		}

		return execSuccessfully;
	}

	/**
	 * 转义拼入SQL字符串字面量的单引号
	 */
	private static String escapeQuotes(String value) {
		// Doubles each single quote so a value can sit inside a '...' SQL literal; for example
		// it's becomes it''s. null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
