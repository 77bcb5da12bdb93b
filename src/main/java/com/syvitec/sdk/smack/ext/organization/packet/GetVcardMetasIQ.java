package com.syvitec.sdk.smack.ext.organization.packet;

import com.syvitec.sdk.contact.vcard.Meta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * 终端套餐&&原生物料
 * 1.
 * 请求：<iq xmlns="jabber:client" to="jeorganization.org.example" type="get" id="2663">
 *              <jeExtension xmlns="je:eim:org">
 *                      <getVCardMetas withCorpMetas='true'></getVCardMetas>
 *                  </jeExtension>
 *          </iq>
 * 应答：<iq id="2663" from="jeorganization.org.example" to="server@org.example/5ln2sur9" type="result" xmlns="jabber:client" xml:lang="en">
 *                      <jeExtension xmlns="je:eim:org">
 *                              <getVCardMetaResult withCorpMetas='true'>
 *                                      <metas>
 *                                          <meta id="1" type="0">通讯录</meta>
 *                                          <meta id="2" type="0">同事圈</meta>
 *                                          <meta id="3" type="0">工作台</meta>
 *                                          <meta id="0" type="1">原生应用配置</meta>
 *                                          <meta id="-1" type="3">个人名片</meta>
 *                                          <meta id="4" type="0">我的通知</meta>
  *                                         <meta id="5" type="0">视频会议</meta>
  *                                         <meta id="6" type="0">多媒体会议</meta>
  *                                     </metas>
 *                              </getVCardMetaResult>
 *                      </jeExtension>
 * type取值：0-全部已激活的可用业务,1-原生业务,2-终端套餐业务,3-个人名片
 *
 * withCorpMetas 表示：获取用户已加入企业的业务物料（规则不同，由业务方确定企业和个人的物料编排顺序），同时包含个人名片
 *
 * </iq>
 */
public class GetVcardMetasIQ extends OrgIQ{
	/**
	 * Stays false unless set, so the request carries withCorpMetas='false' by default.
	 */
	private boolean withCorpMetas = false;
	@Deprecated
	private Map<String, Meta> mMetaMap;
	private List<Meta> mMetaList;
	/**
	 * Built as a get request. The map and the list start empty and are filled by addMeta while the
	 * result is read.
	 */
	public GetVcardMetasIQ() {
		setType(Type.get);
		mMetaMap = new HashMap<>();
		mMetaList = new ArrayList<>();
	}
	
	public boolean isWithCorpMetas() {
		return withCorpMetas;
	}

	public void setWithCorpMetas(boolean withCorpMetas) {
		this.withCorpMetas = withCorpMetas;
	}

	/**
	 * Appends to the ordered list and also indexes by id. A later meta with the same id replaces
	 * the earlier one in the map, but both stay in the list.
	 */
	public void addMeta(Meta meta){
		mMetaList.add(meta);
		mMetaMap.put(meta.getId() ,meta);
	}

	@Deprecated
	public Map<String, Meta> getMetaMap() {
		return mMetaMap;
	}

	/**
	 * Keeps metas in the order they were added, which follows the server's arrangement of entries.
	 */
	public List<Meta> getMetaList() {
		return mMetaList;
	}

	@Override
	protected IQChildElementXmlStringBuilder getIQChildElementBuilder(
			IQChildElementXmlStringBuilder xml) {
		// Closes the jeExtension start tag before the child is written. Every OrgIQ builder in
		// this package starts this way.
		xml.rightAngleBracket();
		xml.halfOpenElement("getVCardMetas");
		// Written as the text "true" or "false" from String.valueOf.
		xml.attribute("withCorpMetas", String.valueOf(withCorpMetas));
		xml.closeEmptyElement();
		return xml;
	}
	
}
