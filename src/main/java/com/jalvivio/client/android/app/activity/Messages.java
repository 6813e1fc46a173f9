/*
 * Shows the user's messages in a list and deletes the checked ones. Every load and every delete
 * runs through MessagesTask off the main thread. The task first deletes the given ids, then
 * fetches the whole list again and parses it into Message objects, and back on the main thread a
 * new adapter replaces the old one. The shared API object is static in AppUtil; it is put into the
 * instance state bundle and taken back from it so that it survives the activity being recreated.
 */
package com.jalvivio.client.android.app.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.app.MessageListAdapter;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.json.MessageJSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's messages (intent extra "username"); the delete button deletes the checked
 * ones and shows the rest.
 */
public class Messages extends ListActivity {

	private String mUsername;
	/**
	 * Null until the first successful load; the delete button reads the checked rows from it.
	 */
	private MessageListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		mUsername = getIntent().getStringExtra("username");
		initialUISetup();
		// An empty id list makes this first run only load the messages.
		new MessagesTask(new ArrayList<Long>()).execute();
	}

	public void initialUISetup() {
		// Must come before setContentView, since Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.messages);

		Button btn = (Button) findViewById(R.id.messages_delete_button);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checked list is null until the adapter has been given a non-empty list.
				List<Boolean> checked = (mAdapter == null) ? null : mAdapter.getMessageCheckedList();
				List<Long> ids = new ArrayList<Long>();
				if (checked != null) {
					for (int i = 0; i < checked.size(); i++) {
						if (checked.get(i)) {
							// Position i in the checked list is taken to be the same row as
							// adapter item i.
							ids.add(((Message) mAdapter.getItem(i)).getId());
						}
					}
				}
				if (!ids.isEmpty()) {
					new MessagesTask(ids).execute();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
	}

	/**
	 * Deletes the given messages one by one (none on the first load), then loads the list, also
	 * after a failed delete. The result is a List of Message or the exception thrown loading it.
	 */
	private class MessagesTask extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;
		private final List<Long> mIds;
		private Exception mDeleteError;

		public MessagesTask(List<Long> ids) {
			mIds = ids;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(Messages.this)) {
				AppUtil.notConnectedToast(Messages.this);
				// After cancel, onCancelled runs in place of onPostExecute and finds no dialog to
				// dismiss, because none was shown.
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(Messages.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}

		@Override
		protected Object doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			try {
				for (Long id : mIds) {
					AppUtil.sPxAPI.deleteMessage(Messages.this, mUsername, id);
				}
			} catch (Exception e) {
				mDeleteError = e;
			}
			try {
				List<Message> messages = new ArrayList<Message>();
				JSONObject json = AppUtil.sPxAPI.getMyMessages(Messages.this, mUsername);
				// A null reply, or one without a messages key, gives an empty list rather than an
				// error.
				if (json != null && json.has("messages")) {
					JSONArray array = json.getJSONArray("messages");
					for (int i = 0; i < array.length(); i++) {
						messages.add(MessageJSON.fromJSON(array.getJSONObject(i)));
					}
				}
				return messages;
			} catch (Exception e) {
				// Returned rather than thrown, so that onPostExecute on the main thread can show
				// it.
				return e;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// A delete error and a load error can each show a toast in the same run.
			if (mDeleteError != null) {
				toast(mDeleteError);
			}
			if (result instanceof Exception) {
				toast((Exception) result);
			} else {
				// A fresh adapter each time, because setData ignores an empty list and would keep
				// the deleted messages.
				mAdapter = new MessageListAdapter(Messages.this);
				mAdapter.setData((List<Message>) result);
				setListAdapter(mAdapter);
			}
		}

		private void toast(Exception e) {
			Toast.makeText(Messages.this, AppUtil.mapError(Messages.this, e.getMessage()), Toast.LENGTH_LONG).show();
		}
	}
}
