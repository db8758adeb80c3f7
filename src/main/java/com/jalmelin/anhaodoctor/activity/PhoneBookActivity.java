/*
 * Shows the device phonebook as a list in which each entry is marked as invite, add or added
 * according to the server. A background task wraps the locally stored phonebook contacts into
 * phonebookContacts. requestSyncContactStatus then sends all their mobiles in one request, sets
 * each wrapper's status and uid from the reply, and initContacts builds or refreshes the adapter
 * on the UI thread. Tapping a row either opens an SMS invitation or opens the peer detail screen
 * for a result. A returned result flips that row's added state and sets isChanged, which makes
 * both exit paths report RESULT_OK. The error view shows the loading, empty and failure states,
 * and its retry either reloads everything or repeats only the status request.
 */
package com.jalmelin.anhaodoctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.jalmelin.anhaodoctor.R;
import com.jalmelin.anhaodoctor.activity.model.PhonebookContactWrapper;
import com.jalmelin.anhaodoctor.dao.impl.ContactDbOperator;
import com.jalmelin.anhaodoctor.dao.impl.PhonebookDbOperator;
import com.jalmelin.anhaodoctor.dao.model.ContactSnapshot;
import com.jalmelin.anhaodoctor.dao.model.PhonebookContact;
import com.jalmelin.anhaodoctor.exception.AnhaoException;
import com.jalmelin.anhaodoctor.http.NetworkConnector;
import com.jalmelin.anhaodoctor.http.RequestResult;
import com.jalmelin.anhaodoctor.http.SessionCallback;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.Component;
import com.jalmelin.anhaodoctor.widget.CommonActivityHeader.HeaderEventListener;
import com.jalmelin.anhaodoctor.widget.ErrorView;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorMode;
import com.jalmelin.anhaodoctor.widget.ErrorView.ErrorViewEventListener;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.LineCreator;
import com.jalmelin.anhaodoctor.widget.adapter.CommonListViewAdapter.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBookActivity extends BaseActivity{
    private ListView phonebookList;
    private CommonListViewAdapter adapter;
    /**
     * Holds the PhonebookContactWrapper items, typed as Object for the adapter. The load task
     * fills it, and the sync reply and onActivityResult update statuses in place. The click
     * handler reads it by row position, so list order must stay the same as row order.
     */
    private List<Object> phonebookContacts;
    private ErrorView errorView;
    private NetworkConnector connector;
    /**
     * Id of the latest status request; onDestroy passes it to the connector's cancel.
     */
    private long sessionId;
    private LoadPhonebookTask phonebookTask;
    /**
     * Set once a peer detail screen returns RESULT_OK. On back or header-left the activity then
     * finishes with RESULT_OK so its caller can react.
     */
    private boolean isChanged = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonebook);
        connector = NetworkConnector.getInstance(getBaseContext());
        initView();
        // initView must run first, because the task's onPreExecute already uses errorView.
        loadPhonebook();
    }
    
    private void loadPhonebook() {
        // A fresh task is made on each call because an AsyncTask instance can be executed only
        // once, and retry calls this again.
        phonebookTask = new LoadPhonebookTask();
        phonebookTask.execute();
    }

    private void initView() {
        header = (CommonActivityHeader) findViewById(R.id.common_activity_header);
        phonebookList = (ListView) findViewById(R.id.activity_phonebook_listview);
        phonebookList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        errorView = (ErrorView) findViewById(R.id.activity_phonebook_error_view);
        header.setOnHeaderClickedListener(new HeaderEventListener() {
            @Override
            public void onEvent(Component clickedComponent, String... params) {
                switch (clickedComponent) {
                case LEFT:
                    // Same result rule as onBackPressed, so both ways out report a change.
                    if(isChanged) {
                        setResult(Activity.RESULT_OK);
                    }
                    finish();
                    break;
                default:
                    break;
                }
                
            }
        }, true);
        phonebookList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                PhonebookContactWrapper contact = (PhonebookContactWrapper) phonebookContacts.get(position);
                // status: 0 unregistered, 1 registered but not added, 2 added
                switch (contact.status) {
                case PhonebookContactWrapper.STATUS_UNREGISTE:
                    // Unregistered contacts get an SMS invitation with the default text from
                    // resources.
                    sendSMS(contact.contact.mobile, getString(R.string.sms_content));
                    break;
                case PhonebookContactWrapper.STATUS_UNADDED:
                case PhonebookContactWrapper.STATUS_ADDED:
                    Bundle params = new Bundle();
                    params.putString("from", PhoneBookActivity.class.getName());
                    params.putInt("doctoruid", contact.uid);
                    // The row position travels with the request so onActivityResult can find the
                    // row again; request code 1 matches the case handled there.
                    params.putInt("position", position);
                    goActivityForResult(PeerDetailActivity.class, 1, params);
                    break;
                default:
                    break;
                }
            }});
        errorView.addErrorViewEventListener(new ErrorViewEventListener() {
            @Override
            public void onRetryRequest() {
                // If nothing was loaded, retry reads the local phonebook again. Otherwise the
                // contacts are present, only the status request failed, and only that is repeated.
                if(phonebookContacts == null || phonebookContacts.size() == 0) {
                    loadPhonebook();
                }else {
                    requestSyncContactStatus();
                }
            }});
    }
    
    @Override
    public void onBackPressed() {
        if(isChanged) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }
    
    private class LoadPhonebookTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            errorView.setMode(ErrorMode.MODE_LOADING);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reuses and clears the existing list rather than replacing it, so a reload starts
            // from empty in the same list object.
            if(phonebookContacts == null) {
                phonebookContacts = new ArrayList<Object>();
            }else {
                phonebookContacts.clear();
            }
            PhonebookDbOperator phonebookDb = new PhonebookDbOperator(getBaseContext());
            ContactDbOperator contactDb = new ContactDbOperator(getBaseContext());
            List<PhonebookContact> contacts = phonebookDb.getAllContact();
            List<ContactSnapshot> snapshots = contactDb.queryContactSnapshot();
            // With no stored snapshots, every phonebook contact is wrapped as it is.
            if(snapshots == null || snapshots.size() == 0) {
                for (PhonebookContact contact : contacts) {
                    PhonebookContactWrapper contactW = new PhonebookContactWrapper(contact);
                    contactW.contact = contact;
                    phonebookContacts.add(contactW);
                }
                return null;
            }
            for (PhonebookContact contact : contacts) {
                PhonebookContactWrapper contactW = new PhonebookContactWrapper(contact);
                contactW.contact = contact;
                // For each contact, the first snapshot with the same mobile is removed from the
                // snapshots list. The break straight after remove ends the for-each before its
                // iterator is used again. The contact is added whether or not a match was found.
                for (ContactSnapshot snapshot : snapshots) {
                    if(snapshot.mobile.equals(contact.mobile)) {
                        snapshots.remove(snapshot);
                        break;
                    }
                }
                phonebookContacts.add(contactW);   
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty phonebook shows the no-data view and sends no request, so
            // requestSyncContactStatus never gets an empty list from this path.
            if(phonebookContacts.size() == 0) {
                errorView.setMode(ErrorMode.MODE_NO_DATA);
            }else {
                requestSyncContactStatus();
            }
        }
        
    }
    private class ContactViewHolder extends ViewHolder {
        TextView username;
        TextView status;
    }
    
    /**
     * Opens the default SMS app through an smsto: URI with sms_body prefilled; the user still
     * sends the message.
     */
    private void sendSMS(String smsReceiverNumber, String defaultSmsBody) {  
        Uri smsToUri = Uri.parse("smsto:" + smsReceiverNumber);   
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);   
        intent.putExtra("sms_body", defaultSmsBody);   
        startActivity(intent);   
    }
    
    private void initContacts() {
        // Only the first call creates the adapter. Later calls just redraw, since statuses were
        // changed in place on the same wrappers.
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }else {
            int layoutId = R.layout.layout_recommended_peer_item;
            adapter = new CommonListViewAdapter(getBaseContext(),layoutId,phonebookContacts,
                    new LineCreator(){
                        private ContactViewHolder holder;
                        private PhonebookContactWrapper contactW;
                        private final int UNREGISTE = Color.parseColor("#464f88");
                        private final int UNADDED = Color.parseColor("#9699ac");
                        private final int ADDED = Color.parseColor("#f6b946");
                        @Override
                        public ViewHolder initView(View v) {
                            holder = new ContactViewHolder();
                            holder.username = (TextView) v.findViewById(R.id.layout_recommended_peer_item_name);
                            holder.status = (TextView) v.findViewById(R.id.layout_recommended_peer_item_add);
                            return holder;
                        }
                        @Override
                        public void initData(int position, ViewHolder vh, Object obj) {
                            // Holders are reused across rows, so each known status sets both the
                            // text and the colour for this row.
                            holder = (ContactViewHolder) vh;
                            contactW = (PhonebookContactWrapper) obj;
                            holder.username.setText(contactW.contact.name);
                            switch (contactW.status) {
                            case PhonebookContactWrapper.STATUS_UNREGISTE:
                                holder.status.setText(R.string.invite);
                                holder.status.setTextColor(UNREGISTE);
                                break;
                            case PhonebookContactWrapper.STATUS_UNADDED:
                                holder.status.setText(R.string.add);
                                holder.status.setTextColor(UNADDED);
                                break;
                            case PhonebookContactWrapper.STATUS_ADDED:
                                holder.status.setText(R.string.added);
                                holder.status.setTextColor(ADDED);
                                break;
                            default:
                                break;
                            }
                        }});
            phonebookList.setAdapter(adapter);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 1:
                // Reads the position from the result intent; it is -1 when the extra is absent.
                int position = data.getIntExtra("position",-1);
                // After a recreation the list may still be loading. The reload fetches the current
                // status from the server, so only the change flag is kept here.
                if(adapter == null || phonebookContacts == null || position < 0
                        || position >= phonebookContacts.size()) {
                    isChanged = true;
                    break;
                }
                PhonebookContactWrapper contact = (PhonebookContactWrapper) phonebookContacts.get(position);
                // A returned result toggles the row between not added and added. Unregistered rows
                // are left unchanged, but the change flag is still set.
                switch (contact.status) {
                case PhonebookContactWrapper.STATUS_UNADDED:
                    contact.status = PhonebookContactWrapper.STATUS_ADDED;
                    break;
                case PhonebookContactWrapper.STATUS_ADDED:
                    contact.status = PhonebookContactWrapper.STATUS_UNADDED;
                    break;
                default:
                    break;
                }
                isChanged = true;
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(phonebookTask != null) {
            phonebookTask.cancel(true);
            phonebookTask = null;
        }
        connector.cancel(sessionId);
    }
    
    private void requestSyncContactStatus() {
        try {
            Map<String, String> params = new HashMap<String, String>();
            StringBuffer phones = new StringBuffer();
            PhonebookContactWrapper contact;
            // Joins all mobiles with commas and no trailing comma; for three contacts a, b and c
            // this gives "a,b,c", because the last index skips the separator.
            for (int i=0;i<phonebookContacts.size();i++) {
                contact= (PhonebookContactWrapper) phonebookContacts.get(i);
                if(i >= phonebookContacts.size() - 1) {
                    phones.append(contact.contact.mobile);
                }else {
                    phones.append(contact.contact.mobile).append(",");
                }
            }
            params.put("phone", phones.toString());
            // Each callback that touches views posts the work with runOnUiThread.
            sessionId = connector.sendJsonRequest("/contacts/getPhoneStatus/", params, new SessionCallback() {
                @Override
                public void validateError() {
                    
                }

                @Override
                public void responseError(final AnhaoException e) {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
                        }});
                }

                @Override
                public void responseData(String requestUrl, RequestResult result) {
                    try {
                        // data: [unregistered mobiles, {uid: mobile} not added, {uid: mobile} added]
                        JSONArray array = result.json.getJSONArray("data");
                        // Each unregistered mobile marks only the first contact with that mobile;
                        // the inner break stops after the first match.
                        JSONArray unregiste = array.getJSONArray(0);
                        for(int i=0;i<unregiste.length();i++) {
                            for(int j=0;j<phonebookContacts.size();j++) {
                                PhonebookContactWrapper cInfo = (PhonebookContactWrapper) phonebookContacts.get(j);
                                if(cInfo.contact.mobile.equals(unregiste.getString(i))) {
                                    cInfo.status = PhonebookContactWrapper.STATUS_UNREGISTE;
                                    break;
                                }
                            }
                        }
                        JSONObject unadded,added;
                        // An empty group arrives as the JSON array "[]" rather than an object, so
                        // it is skipped. Otherwise getJSONObject would throw a JSONException on an
                        // array.
                        if(!array.getString(1).equals("[]")) {
                            unadded = array.getJSONObject(1);
                            Iterator<String> uidsIT = unadded.keys();
                            while(uidsIT.hasNext()) {
                                String uidStr = uidsIT.next();
                                String mobile = unadded.getString(uidStr);
                                for(int j=0;j<phonebookContacts.size();j++) {
                                    PhonebookContactWrapper cInfo = (PhonebookContactWrapper) phonebookContacts.get(j);
                                    if(cInfo.contact.mobile.equals(mobile)) {
                                        // The object's keys are uids as strings, and each one is
                                        // stored on the matching contact for the peer detail
                                        // screen.
                                        cInfo.uid = Integer.parseInt(uidStr);
                                        cInfo.status = PhonebookContactWrapper.STATUS_UNADDED;
                                        break;
                                    }
                                }
                            }
                        }
                        // Same handling as the not-added group, but the matching contacts are
                        // marked as added.
                        if(!array.getString(2).equals("[]")) {
                            added = array.getJSONObject(2);
                            Iterator<String> uidsIT = added.keys();
                            while(uidsIT.hasNext()) {
                                String uidStr = uidsIT.next();
                                String mobile = added.getString(uidStr);
                                for(int j=0;j<phonebookContacts.size();j++) {
                                    PhonebookContactWrapper cInfo = (PhonebookContactWrapper) phonebookContacts.get(j);
                                    if(cInfo.contact.mobile.equals(mobile)) {
                                        cInfo.uid = Integer.parseInt(uidStr);
                                        cInfo.status = PhonebookContactWrapper.STATUS_ADDED;
                                        break;
                                    }
                                }
                            }
                        }
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                // Statuses are set before this runs, so the adapter is built or
                                // refreshed with the final values.
                                errorView.setMode(ErrorMode.MODE_NORMAL);
                                initContacts();
                            }});
                    } catch (JSONException e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                // A reply without the expected data layout shows the generic
                                // response error.
                                errorView.setMode(ErrorMode.MODE_ERROR, getString(R.string.response_error));
                            }});
                    }
                    
                }

                @Override
                public void noNetworkError() {
                    runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            errorView.setMode(ErrorMode.MODE_ERROR, getString(R.string.offline_warn));
                        }});
                }});
        } catch (AnhaoException e) {
            e.printStackTrace();
            errorView.setMode(ErrorMode.MODE_ERROR, e.getMessage());
        }
    }
}
