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
		new LoadMessagesTask().execute();
	}

	public void initialUISetup() {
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
							ids.add(((Message) mAdapter.getItem(i)).getId());
						}
					}
				}
				if (!ids.isEmpty()) {
					new DeleteMessagesTask(ids).execute();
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
	 * Loads the messages; the result is a List of Message or the exception thrown.
	 */
	private class LoadMessagesTask extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(Messages.this)) {
				AppUtil.notConnectedToast(Messages.this);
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
				List<Message> messages = new ArrayList<Message>();
				JSONObject json = AppUtil.sPxAPI.getMyMessages(Messages.this, mUsername);
				if (json != null && json.has("messages")) {
					JSONArray array = json.getJSONArray("messages");
					for (int i = 0; i < array.length(); i++) {
						messages.add(MessageJSON.fromJSON(array.getJSONObject(i)));
					}
				}
				return messages;
			} catch (Exception e) {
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
			if (result instanceof Exception) {
				Toast.makeText(Messages.this, AppUtil.mapError(Messages.this, ((Exception) result).getMessage()),
						Toast.LENGTH_LONG).show();
			} else {
				// A fresh adapter each time, because setData ignores an empty list and would keep
				// the deleted messages.
				mAdapter = new MessageListAdapter(Messages.this);
				mAdapter.setData((List<Message>) result);
				setListAdapter(mAdapter);
			}
		}
	}

	/**
	 * Deletes the given messages one by one, then reloads the list, also after a failure.
	 */
	private class DeleteMessagesTask extends AsyncTask<Void, Void, Object> {
		private ProgressDialog mProgressDialog;
		private final List<Long> mIds;

		public DeleteMessagesTask(List<Long> ids) {
			mIds = ids;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(Messages.this)) {
				AppUtil.notConnectedToast(Messages.this);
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
			try {
				for (Long id : mIds) {
					if (isCancelled()) {
						break;
					}
					AppUtil.sPxAPI.deleteMessage(Messages.this, mUsername, id);
				}
				return null;
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			if (result instanceof Exception) {
				Toast.makeText(Messages.this, AppUtil.mapError(Messages.this, ((Exception) result).getMessage()),
						Toast.LENGTH_LONG).show();
			}
			new LoadMessagesTask().execute();
		}
	}
}
