/*
 * Lists the chat-room control command kinds. Each constant pairs an integer code with a lowercase
 * string name, both stored in private fields set by the constructor.
 */
package com.syvitec.sdk.chatroom;

public enum  GzbChatRoomCmdType
 {//群聊控制消息
	ADD_MEMBER(0,"add_member"),
	REMOVE_MEMBER(1,"remove_member"),
	EXIT_CHATROOM(2,"exit_chatroom"),
	DISBAND_CHATROOM(3,"disband_chatroom"),
	TRANSFER_ADMIN(4,"transfer_admin"),
	MODIFY_NAME(5,"modify_name"),
	MODIFY_SIGN(6,"modify_sign"),
	ALLOW_ADD_MEMBER(7,"allow_add_member"),
	ALLOW_EXIT_CHATROOM(8,"allow_exit_chatroom"),
	ALLOW_MAKE_CONF(9,"allow_make_conf"),
	ADD_TOP_CONTACT(10,"add_top_contact"),
	DEL_TOP_CONTACT(10,"del_top_contact");
	
	private int value = 0;  
    private String name = "";
	
	 GzbChatRoomCmdType(int value, String name) {
		this.value = value;  
		this.name = name;
	}
	
	/**
	 * super.toString returns the constant's declared name, such as MODIFY_NAME, not the stored
	 * "modify_name".
	 */
	@Override  
    public String toString(){  
        return super.toString();  
    }  
	
}
