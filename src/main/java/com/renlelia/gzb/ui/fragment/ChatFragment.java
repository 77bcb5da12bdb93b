/*
 * Declares a chat fragment that adds nothing to GzbChatFragment.
 */
package com.renlelia.gzb.ui.fragment;

public class ChatFragment extends GzbChatFragment {
}
