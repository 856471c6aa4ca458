/*
 * Builds the rows of the message list. For each Message, getView fills sender, date and text,
 * makes unread senders bold, and tags the row's image with the message id for the tapping screen.
 */
package com.ixridex.back.messages;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixridex.back.R;
import com.ixridex.back.activity.MessagesActivity;
import com.ixridex.back.model.Message;

import java.util.ArrayList;

/** Filas de la lista de mensajes: remitente, fecha y texto; los no leídos en negrita. */
public class MessageAdapter extends ArrayAdapter<Message> {

	/** Estado de un mensaje que aún no se ha leído. */
	private static final int UNREAD = 0;

	public MessageAdapter(MessagesActivity activity, ArrayList<Message> messages) {
		super(activity, R.layout.message_row, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so every field below is set again for each
		// position.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.message_row, parent, false);
		Message message = getItem(position);

		// MessagesActivity reads the id of the tapped message from this tag.
		row.findViewById(R.id.img_message).setTag(message.getMessageId());

		// Anonymous senders may leave no name, only the contact data they gave.
		String sender = TextUtils.isEmpty(message.getName()) ? message.getEmail() : message.getName();
		TextView senderView = (TextView) row.findViewById(R.id.txt_sender);
		senderView.setText(sender);
		// The typeface is set in both cases because a recycled row may still be bold from another
		// message. State 0 gives BOLD; any other state, such as 1 once read, gives NORMAL.
		senderView.setTypeface(null, message.getState() == UNREAD ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) row.findViewById(R.id.txt_date)).setText(message.getDate());
		((TextView) row.findViewById(R.id.txt_text)).setText(message.getText());
		return row;
	}
}
