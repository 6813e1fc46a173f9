/*
 * Builds the account screen as an expandable list. Each group row is one balance with its amount,
 * and its children are the amounts that expire and when. Network work runs as AsyncTasks fed
 * through a WorkQueue, so only one queued task runs at a time: mTask holds the running task, and
 * every finish or cancel path of a queued task clears it and calls runQueue to start the next.
 * onCreate queues the payment-configuration lookup, and onResume queues the message and account
 * fetches, whose results fill the list, the account panel and the messages button. Static
 * timestamps throttle the account and message fetches across instances, while the user-information
 * and verification-email tasks started from the recharge flow run outside the queue.
 */
package com.jalvivio.client.android.app.activity;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.jalvivio.client.android.api.AccountInformation;
import com.jalvivio.client.android.api.Expiration;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.PaymentConfig;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.UserInformation;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.api.exception.PxInvalidTokenException;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;
import com.jalvivio.client.android.app.util.WorkQueue;
import com.jalvivio.client.android.json.MessageJSON;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the user's balances and account information.
 */

public class Balance extends ExpandableListActivity {
    /**
     * The account tab button. It stays pressed and unclickable to mark this screen as the current
     * tab, and runQueue and onResume press it again each time they run.
     */
    private ToggleButton select;

    /**
     * Time of the last successful account fetch, static so it outlives one activity instance. Null
     * means no fetch has succeeded yet, so the next one is allowed through.
     */
    private static Calendar sCheckAccountInformation;
    /**
     * Time of the last successful message fetch, with the same null rule as the account timestamp.
     */
    private static Calendar sCheckMessages;
    /**
     * Throttle windows in milliseconds: 10 × 60 × 1000 = 600000 for account data and 3 × 60 × 1000
     * = 180000 for messages.
     */
    private static final long TEN_MINUTES  = 600000;
    private static final long THREE_MINUTES = 180000;
    /**
     * Map keys shared by the adapter's from-arrays and the maps built in addBalance. EXPIRATION
     * feeds child rows, while NAME and BALANCE feed group rows.
     */
    private static final String EXPIRATION = "EXPIRATION";

    private static String NAME = "NAME";
    private static final String BALANCE = "BALANCE";
    private static final String LONGNAME = "LONGNAME";
    private static final String TAG = Balance.class.getSimpleName();

    /**
     * Pending tasks. Only runQueue takes them off, and only when mTask is null, so queued fetches
     * run one after another in the order they were added.
     */
    private WorkQueue<AsyncTask<Void, Void, Object>> mQ;
    private AsyncTask<Void, Void, Object> mTask;
    private AccountInformation mAccInfo;
    /**
     * Parallel lists backing the adapter: childData.get(i) holds the expiration rows for
     * groupData.get(i), which is why addBalance always adds to both together.
     */
    private final List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
    private final List<List<Map<String, String>>> childData = new ArrayList<List<Map<String, String>>>();
    private SimpleExpandableListAdapter mAdapter;

    /**
     * Counts extra payment-configuration attempts. It is reset to 0 after the last one so a later
     * chain can retry again.
     */
    private  int mRetryCountPaymentConfiguration =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQ = new WorkQueue<AsyncTask<Void, Void, Object>>();
        // A new screen shows no data yet, so its first fetches skip the refresh windows.
        sCheckAccountInformation = null;
        sCheckMessages = null;
        if (savedInstanceState != null
                && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
            // Puts back the shared API object that onSaveInstanceState stored, so the tasks in
            // this instance use it.
            AppUtil.sPxAPI = (JalvivioAPI)savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
        }
        // initialUISetup must run before runQueue, because runQueue presses select, a view that
        // initialUISetup looks up.
        initialUISetup();
        // The first queued task. onResume, which runs after onCreate, adds the messages and
        // account fetches behind it.
        mQ.add(new RetrievePaymentConfigurationTask());
        runQueue();

        // Task results are delivered on the main thread after onCreate returns, so the adapter is
        // set before any fillData call reaches notifyDataSetChanged. Group rows use points_item
        // and child rows use expiration_item.
        mAdapter = new SimpleExpandableListAdapter(this, groupData,
                R.layout.points_item, new String[] { NAME, BALANCE }, new int[] {
                        R.id.points_name, R.id.points_balance }, childData,
                R.layout.expiration_item, new String[] {
                        EXPIRATION }, new int[] { R.id.expiration });
        setListAdapter(mAdapter);
    }

    /*
     * Adds all of the balances to the list element
     * including the surrounding content
     */
    private void fillData(AccountInformation acctInfo) {

        // Both lists are cleared together so group and child positions stay aligned. With null
        // input the list ends up empty and the account panel is left as it was.
        groupData.clear();
        childData.clear();
        if (acctInfo != null) {
            // Group order is stored value, then charge, then each reward balance, then each point
            // balance. addBalance skips null entries.
            addBalance(acctInfo.getStoredValueBalance());
            addBalance(acctInfo.getChargeBalance());
            List<com.jalvivio.client.android.api.Balance> rewards = acctInfo
                    .getRewardBalances();
            if (rewards != null) {
                for (com.jalvivio.client.android.api.Balance balance : rewards) {
                    addBalance(balance);
                }
            }

            List<com.jalvivio.client.android.api.Balance> points = acctInfo
                    .getPointBalances();
            if (points != null) {
                for (com.jalvivio.client.android.api.Balance balance : points) {
                    addBalance(balance);
                }
            }
            addAccountInformation();
        }
    }

    private void addAccountInformation() {

        // Shows the account panel with the printed card number from the token info and the tier
        // label. The tier comes from mAccInfo rather than a parameter, which matches because
        // fillData is only called with mAccInfo.
        LinearLayout accountDetailsLayout = (LinearLayout) findViewById(R.id.account_information);
        LinearLayout accountDetails = (LinearLayout) findViewById(R.id.accountdetails);
        TextView cardList = (TextView) findViewById(R.id.card_list);
        TextView tier = (TextView) findViewById(R.id.tier);
        accountDetailsLayout.setVisibility(LinearLayout.VISIBLE);
        String printedCardNumber = AppUtil.sPxAPI.getTokenInfo().getPrintedCardNumber().toString();
        cardList.setText(getResources().getString(R.string.printedCardNumber_label) + "\n " + printedCardNumber);
        // Tapping the account details opens SignIn.
        accountDetails.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Balance.this, SignIn.class));
            }
        });
        tier.setText(getResources().getString(R.string.tier_label) + "\n " + mAccInfo.getTierLabel());
    }

    /**
     * A null balance adds nothing to either list, which keeps them aligned.
     */
    private void addBalance(final com.jalvivio.client.android.api.Balance balance) {
        if (balance != null) {
            Map<String, String> curGroupMap = new HashMap<String, String>();
            groupData.add(curGroupMap);
            curGroupMap.put(BALANCE, balance.getBalance().toString());
            // The long name is used unless it is null or empty, in which case the short name is
            // shown.
            if (balance.getLongName() != null
                    && !balance.getLongName().equals("")) {
                curGroupMap.put(NAME, balance.getLongName());
            } else {
                curGroupMap.put(NAME, balance.getName());
            }
            List<Expiration> expirations = balance
                    .getExpirations();
            List<Map<String, String>> children = new ArrayList<Map<String, String>>();
            // A balance with no expirations still gets an empty child list, so its group index has
            // a matching entry in childData.
            if (expirations != null) {
                for (Expiration expiration : expirations) {
                    Map<String, String> curChildMap = new HashMap<String, String>();
                    children.add(curChildMap);
                    BigDecimal amount = expiration.getAmount();
                    String expirationDate = expiration
                            .getExpirationDate().toString();
                    // The verb agrees with the amount. An amount of 5 gives "5 expire on "
                    // followed by the date's toString(), while 1 or 0.5 gives "1 expires on ...",
                    // because only amounts above one drop the s.
                    String suffix = "s";
                    if (amount.compareTo(BigDecimal.ONE) > 0) {
                        suffix = "";
                    }
                    curChildMap.put(EXPIRATION, amount.toString() + " expire" + suffix
                            + " on " + expirationDate);
                }
            }
            childData.add(children);
        }
    }

    /*
     * Sets up the intial UI with callbacks for each of the buttons.
     */
    public void initialUISetup() {
        // requestWindowFeature has to be called before setContentView, since Android rejects
        // window features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.balance);
        // The flag is read as a string and parsed with new Boolean, which gives true only for
        // "true" in any letter case. Anything else hides the tier row.
        String isTier = getString(R.bool.is_tier_enabled);
        Boolean isTierEnabled = new Boolean(isTier);
        if(!isTierEnabled) {
            findViewById(R.id.tier_layout).setVisibility(View.GONE);
        }
        Button btn = (Button) findViewById(R.id.homebtn);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Balance.this, Home.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });

        Button btn1 = (Button) findViewById(R.id.locationbtn);
        btn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Balance.this, LocationsList.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });

        select = (ToggleButton) findViewById(R.id.accountbtn);
        select.setPressed(true);// make pressed
        select.setClickable(false); // make unclickable

        Button btn2 = (Button) findViewById(R.id.embeddedbrowserbtn);
        // Same string parse as the tier flag. When this flag is off, the browser button keeps the
        // visibility set in the layout and gets no click handler.
        String isBrowser = getString(R.bool.embedded_browser_enabled);
        Boolean isBrowserEnabled= new Boolean(isBrowser);
        if (isBrowserEnabled) {
            btn2.setVisibility(Button.VISIBLE);
            btn2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The browser opens only when URLValidation accepts the URL.
                    URLValidation urlValidator = new URLValidation(Balance.this);
                    if (urlValidator.validateUrl()) {
                        startActivity(new Intent(Balance.this, EmbeddedBrowser.class)
                                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                }
            });
        }

        Button btn3 = (Button) findViewById(R.id.refreshbtn);
        btn3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refresh goes through the same throttle windows. Within ten minutes of the last
                // account fetch, or three minutes of the last message fetch, those tasks cancel
                // themselves and nothing is refetched.
                mQ.add(new RetrieveAccountInformation());
                mQ.add(new PullMessages());
                runQueue();

            }
        });

        Button btn4 = (Button) findViewById(R.id.recharge_activity_button);
        // Runs RetrieveUserInformation directly, outside the queue, so it can overlap a queued
        // fetch. Its result goes to rechargeAccount.
        btn4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                (new RetrieveUserInformation()).execute(new Void[] {});
            }
        });

        Button btn5 = (Button) findViewById(R.id.messages_button);
        btn5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Balance.this,
                        Messages.class);
                Bundle extras = new Bundle();
                // The account information may not have loaded; the messages on the button were
                // fetched for the token's user.
                extras.putString(
                        "username", mAccInfo != null ? mAccInfo.getUsername()
                                : AppUtil.sPxAPI.getTokenInfo().getUsername());
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        // The switch button opens SignIn, as the account details panel does.
        Button btn6 = (Button) findViewById(R.id.switch_btn);
        btn6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Balance.this, SignIn.class));
            }

        });
    }

    /**
     * Chooses what recharge does from the email-verified flag. Verified opens RechargeActivity;
     * unverified asks whether to send a verification email; a missing user, field set or flag logs
     * an error and still opens RechargeActivity.
     */
    private void rechargeAccount(UserInformation userInfo) {
        if (userInfo != null && userInfo.getFields() != null && userInfo
                .getFields().getEmailVerified() != null) {
            if (userInfo.getFields().getEmailVerified()) {
                startActivity(new Intent(Balance.this,
                        RechargeActivity.class
                        ));
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.recharge_unverified_email_title));
                builder.setMessage(getString(R.string.recharge_unverified_email_message));
                // YES starts SendVerificationEmail outside the queue. NO only shows a toast saying
                // recharge cannot go on.
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        (new SendVerificationEmail()).execute(new Void[] {});

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(Balance.this,
                                R.string.recharge_unverified_email_cannot_continue,
                                Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        } else {
            Log.e(TAG + ".rechargeAccount", "userInfo was null");
            startActivity(new Intent(Balance.this,
                    RechargeActivity.class
                    ));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the shared API object under the same key onCreate reads back, which requires it
        // to be Serializable for putSerializable.
        outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
    }

    /**
     * Starts the next queued task only when none is running. Tasks call this again when they
     * finish or are cancelled, which is what keeps the queue moving, and an empty queue leaves
     * mTask null.
     */
    public void runQueue() {
        if (mTask == null) {
            select.setPressed(true);
            if (!mQ.isEmpty()) {
                mTask = mQ.poll();
                mTask.execute();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        select.setPressed(true);

        // Queued on every resume, behind any running task. Repeated resumes stay cheap because
        // tasks inside their window cancel in onPreExecute.
        mQ.add(new PullMessages());

        mQ.add(new RetrieveAccountInformation());
        runQueue();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // keep the activity in portrait orientation
        super.onConfigurationChanged(newConfig);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Fetches AccountInformation. On success it stores the result in mAccInfo, stamps
     * sCheckAccountInformation and refills the list.
     */
    private class RetrieveAccountInformation extends
    AsyncTask<Void, Void, Object> {
        private ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // With no connection the task cancels itself, so doInBackground skips the request and
            // onCancelled frees the queue.
            if (!AppUtil.isConnected(Balance.this)) {
                AppUtil.notConnectedToast(Balance.this);
                cancel(true);

            } else {
                Calendar rightNow;
                if (sCheckAccountInformation != null) {
                    rightNow = Calendar.getInstance();
                    // For example, a fetch 5 minutes ago gives 300000 < 600000, so the task
                    // cancels. At 11 minutes the difference is 660000, which is not below the
                    // window, so the fetch goes ahead.
                    if (rightNow.getTimeInMillis() - sCheckAccountInformation.getTimeInMillis() < TEN_MINUTES) {
                        cancel(true);
                    }
                }
                // The dialog is shown even when the window check has just cancelled the task.
                // onCancelled dismisses it afterwards.
                mProgressDialog = AppUtil.showProgressDialog(
                        Balance.this,
                        R.string.loading_title_label,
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
            // Frees the queue slot and starts the next task after a cancelled fetch.
            mTask = null;
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object requestResult = null;
            AccountInformation results = null;
            try {
                // Cancelled tasks return null here, and AsyncTask then calls onCancelled instead
                // of onPostExecute.
                if (!isCancelled()) {
                    results = AppUtil.sPxAPI.getAccountInformation(Balance.this);
                }
                requestResult = results;
            } catch (IOException e) {
                // Checked failures are returned as the result instead of thrown, so onPostExecute
                // can tell them apart by type on the main thread.
                requestResult = e;
            } catch (PxException e) {
                requestResult = e;
            } catch (PxInvalidTokenException e) {
                requestResult = e;
            }
            return requestResult;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // IOException and PxException show their message, while PxInvalidTokenException is
            // dropped without a toast. None of the failures stamp the timestamp, so the next
            // resume retries at once.
            if (result instanceof IOException) {
                Toast.makeText(Balance.this,
                        ((IOException) result).getMessage(),
                        Toast.LENGTH_LONG).show();
                mTask = null;
                runQueue();
            } else if (result instanceof PxException){
                Toast.makeText(Balance.this, ((PxException) result)
                        .getMessage(), Toast.LENGTH_LONG).show();
                mTask = null;
                runQueue();
            } else if (result instanceof PxInvalidTokenException) {
                mTask = null;
                runQueue();
            } else {
                // Any other result is taken as success. A null result clears the list through
                // fillData.
                mAccInfo = (AccountInformation)result;
                sCheckAccountInformation = Calendar.getInstance();
                fillData(mAccInfo);
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                mTask = null;
                runQueue();
            }
        }
    }

    /**
     * Looks up the payment configuration for the card template that matches the chosen server. It
     * shows the recharge button when a configuration comes back and recharge is enabled.
     */
    private class RetrievePaymentConfigurationTask extends
    AsyncTask<Void, Void, Object> {
        private String mCardTemplateCode;
        private PaymentConfig mConfig;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(Balance.this)) {
                AppUtil.notConnectedToast(Balance.this);
                cancel(true);
            } else {
                // server_key holds the chosen server URL, defaulting to server_selection_default.
                // server_url and card_template_code are paired by index, and a URL matching none
                // of the first three leaves mCardTemplateCode null, which is then what
                // getPaymentConfig receives.
                SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(Balance.this);
                String server_selection_url = sharedPref
                        .getString(
                                "server_key",
                                Balance.this.getString(R.string.server_selection_default));
                String[] cardCode = Balance.this.getResources()
                        .getStringArray(R.array.card_template_code);
                String[] serverUrls = Balance.this.getResources()
                        .getStringArray(R.array.server_url);

                if (server_selection_url.equals(serverUrls[0])) {
                    mCardTemplateCode = cardCode[0];
                } else if (server_selection_url.equals(serverUrls[1])) {
                    mCardTemplateCode = cardCode[1];
                } else if (server_selection_url.equals(serverUrls[2])) {
                    mCardTemplateCode = cardCode[2];
                }

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTask = null;
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... params) {
            // Success is signalled by returning null with mConfig set on this task. Only a
            // PxException is ever returned.
            PxException e = null;
            try {
                mConfig = AppUtil.sPxAPI.getPaymentConfig(Balance.this,
                        mCardTemplateCode);
            } catch (PxException e1) {
                e = e1;
            }
            return e;
        }

        @Override
        protected void onPostExecute(Object result) {

            super.onPostExecute(result);
            // A PxException is logged and not retried.
            if (result instanceof Exception) {
                Log.e(TAG, ((Exception) result).toString());
                mTask = null;
                runQueue();
            } else {
                // When no configuration came back or recharge is disabled, up to two more tasks
                // are queued. Attempts that see count 0 and 1 each queue a retry; the third
                // attempt sees 2, resets the count to 0 and stops, giving at most three attempts
                // in a row.
                if (mConfig != null
                        && getResources().getBoolean(
                                R.bool.is_recharge_enabled)) {
                    Button btn = ((Button) findViewById(R.id.recharge_activity_button));
                    btn.setVisibility(Button.VISIBLE);
                } else {
                    if(mRetryCountPaymentConfiguration < 2) {
                        mQ.add(new RetrievePaymentConfigurationTask());
                        mRetryCountPaymentConfiguration++;
                    } else {
                        mRetryCountPaymentConfiguration = 0;
                    }
                }
                mTask = null;
                runQueue();
            }
        }

    }

    /*
     * Retrieves the user's messages and updates the messages button.
     */
    private class PullMessages extends
    AsyncTask<Void, Void, Object> {

        /**
         * Uses the same connection check and throttle as the account fetch, but with a
         * three-minute window: a check 2 minutes after the last gives 120000 < 180000 and cancels.
         * No progress dialog is shown for messages.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(Balance.this)) {
                AppUtil.notConnectedToast(Balance.this);
                cancel(true);
            } else {
                Calendar rightNow;
                if (sCheckMessages != null) {
                    rightNow = Calendar.getInstance();
                    if (rightNow.getTimeInMillis() - sCheckMessages.getTimeInMillis() < THREE_MINUTES) {
                        cancel(true);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mTask = null;
            runQueue();
        }

        @Override
        protected Object doInBackground(Void... params) {

            Object requestResult = null;

            try {
                // Fetches messages for the token's user. A reply without a "messages" array gives
                // an empty list, and MessageJSON.fromJSON converts each array entry.
                ArrayList<Message> results = new ArrayList<Message>();
                JSONObject json = AppUtil.sPxAPI.getMyMessages(Balance.this,
                        AppUtil.sPxAPI.getTokenInfo().getUsername());
                if (json != null && json.has("messages")) {
                    JSONArray array = json.getJSONArray("messages");
                    for (int i = 0; i < array.length(); i++) {
                        results.add(MessageJSON.fromJSON(array
                                .getJSONObject(i)));
                    }
                }
                requestResult = results;
            } catch (PxException e) {
                requestResult = e;
            } catch (JSONException e) {
                requestResult = e;
            }

            return requestResult;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (result == null) {
                mTask = null;
                runQueue();
            } else {
                if (result != null) {
                    // A failed fetch shows its message and, like the account fetch, leaves
                    // sCheckMessages unchanged so the next attempt is not throttled.
                    if (result instanceof Exception) {
                        Toast.makeText(Balance.this,
                                ((Exception) result).getMessage(),
                                Toast.LENGTH_LONG).show();
                        mTask = null;
                        runQueue();
                        return;
                    } else {
                        sCheckMessages = Calendar.getInstance();
                        // The button is hidden first and shown only for a non-empty list. One
                        // message shows "1 " plus the singular label, four show "4 " plus the
                        // plural label, and none leaves the button hidden with the none label set.
                        Button btn = (Button) findViewById(R.id.messages_button);
                        btn.setVisibility(Button.GONE);
                        if (((List<Message>) result).size() > 0) {
                            btn.setVisibility(Button.VISIBLE);
                            if (((List<Message>) result).size() == 1) {
                                btn.setText(String.valueOf(((List<Message>) result)
                                        .size())
                                        + " "
                                        + Balance.this
                                        .getResources()
                                        .getString(
                                                R.string.messages_button_label_singular));

                            } else {
                                btn.setText(String.valueOf(((List<Message>) result)
                                        .size())
                                        + " "
                                        + Balance.this
                                        .getResources()
                                        .getString(
                                                R.string.messages_button_label_plural));
                            }
                        } else {
                            btn.setText(R.string.messages_button_label_none);
                        }
                    }
                }
                mTask = null;
                runQueue();
            }

        }

    }

    /**
     * Asks the server to send a verification email to the token's user. It runs outside the queue,
     * so it never touches mTask.
     */
    private class SendVerificationEmail extends AsyncTask<Void, Void, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!AppUtil.isConnected(Balance.this)) {
                AppUtil.notConnectedToast(Balance.this);
                cancel(true);
            } else {
                Toast.makeText(Balance.this, R.string.recharge_notification_sending_email, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object requestResult = null;
            try {
                requestResult = AppUtil.sPxAPI.sendVerificationEmail(Balance.this,
                        AppUtil.sPxAPI.getTokenInfo().getUsername());
            } catch (Exception e) {
                requestResult = e;
            }
            return requestResult;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (result != null) {
                if (result instanceof Exception) {
                    Exception e = (Exception) result;
                    Toast.makeText(Balance.this,e.getMessage(),Toast.LENGTH_LONG).show();
                } else {
                    // A non-empty String result is taken as the address the email went to and is
                    // shown after the trimmed prefix. A null, empty or other result shows nothing.
                    if ((result instanceof String) && !((String) result).equals("")) {
                        String email = (String)result;
                        Toast.makeText(Balance.this,
                                getString(R.string.recharge_unverified_email_sent_email_prefix)
                                        .trim() + " " + email, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Fetches UserInformation for the token's user to decide how recharge proceeds. The recharge
     * button starts it directly instead of queuing it.
     */
    private class RetrieveUserInformation extends AsyncTask<Void, Void, Object>
    {
        private ProgressDialog mProgressDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!AppUtil.isConnected(Balance.this)) {
                AppUtil.notConnectedToast(Balance.this);
                cancel(true);

            } else {
                mProgressDialog = AppUtil.showProgressDialog(Balance.this,
                        R.string.loading_title_label,
                        R.string.loading_title_label, this);
                mProgressDialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            // This task is not part of the queue, so cancelling only dismisses the dialog and
            // logs, leaving mTask alone.
            super.onCancelled();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            Log.i(TAG + ".RetrieveUserInformation.onCancelled",
                    "RetrieveUserInformation AsyncTask was cancelled.");
        }

        @Override
        protected Object doInBackground(Void... params) {
            Object requestResult = null;
            UserInformation results = null;
            try {
                if (!isCancelled()) {
                    results = AppUtil.sPxAPI.getUserInformation(Balance.this,
                            AppUtil.sPxAPI.getTokenInfo().getUsername());
                }
                requestResult = results;
            } catch (IOException e) {
                // Each failure is logged with its stack trace and returned for the toast in
                // onPostExecute.
                requestResult = e;
                Log.e(TAG + ".RetrieveUserInformation.doInBackground",
                        e.getMessage(), e);
            } catch (PxException e) {
                requestResult = e;
                Log.e(TAG + ".RetrieveUserInformation.doInBackground",
                        e.getMessage(), e);
            } catch (PxInvalidTokenException e) {
                requestResult = e;
                Log.e(TAG + ".RetrieveUserInformation.doInBackground",
                        e.getMessage(), e);
            }
            return requestResult;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // onPostExecute runs only when onPreExecute did not cancel, and that path always
            // created the dialog, so it is non-null here.
            mProgressDialog.dismiss();
            // Failures show their message. Any other result, null included, goes to
            // rechargeAccount, which opens RechargeActivity when the user information is missing.
            if (result instanceof Exception) {
                Toast.makeText(Balance.this,
                        ((Exception) result).getMessage(),
                        Toast.LENGTH_LONG).show();
            } else {
                rechargeAccount((UserInformation)result);
            }
        }
    }
}
