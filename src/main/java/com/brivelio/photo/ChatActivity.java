/*
 * Shows a chat screen that is local only: pressing Send appends the typed text to an in-memory
 * list shown in a ListView and clears the input box. Nothing is stored or sent anywhere.
 */
package com.brivelio.photo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

public class ChatActivity extends Activity {

	private ArrayAdapter<String> adapter;
	private EditText edit;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.chat);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		edit = (EditText) findViewById(R.id.edit);

		Button send = (Button) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = edit.getText().toString();
				// Input that is only whitespace is dropped, but text that gets added keeps its own
				// leading and trailing spaces.
				if (text.trim().length() > 0) {
					adapter.add(text);
					edit.setText("");
				}
			}
		});
	}
}
