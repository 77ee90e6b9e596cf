/*
 * One chat message with its sender, text, numeric type and status codes taken from the constants
 * below, and the View inflated to show it.
 */
package tv.allevik.omnideo.DTO;

import android.view.View;

public class XMPPChatBubble  
{
	public static final int MSG_TYPE_EVENT = 5;
	public static final int MSG_TYPE_CHAT = 4;
	public static final int MSG_SEND_FAILED = 3;
	public static final int MSG_PENDING = 2;
	public static final int MSG_SENT = 1;
	public Member Sender;
	public String Message;
	public int Type;
	public int Status;
	public View InflatedView;
}
