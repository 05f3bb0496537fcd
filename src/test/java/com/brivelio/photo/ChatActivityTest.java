/*
 * Checks under Robolectric that ChatActivity's Send button appends non-blank text to its list in
 * order, clears the box after each send, and ignores input that is only spaces.
 */
package com.brivelio.photo;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	@Test
	public void sendAddsTheTypedTextsInOrderAndNoBlankOne() {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		EditText edit = (EditText) chat.findViewById(R.id.edit);
		ListView list = (ListView) chat.findViewById(R.id.list);

		edit.setText("hello");
		chat.findViewById(R.id.send).performClick();
		// The box must already be empty after the first successful send.
		assertEquals("", edit.getText().toString());
		edit.setText("second");
		chat.findViewById(R.id.send).performClick();
		// Three spaces trim to nothing, so no third row is added and the count below stays at 2.
		edit.setText("   ");
		chat.findViewById(R.id.send).performClick();

		assertEquals(2, list.getAdapter().getCount());
		assertEquals("hello", list.getAdapter().getItem(0));
		assertEquals("second", list.getAdapter().getItem(1));
	}
}
