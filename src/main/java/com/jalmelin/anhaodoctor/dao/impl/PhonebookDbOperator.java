/*
 * Reads contacts whose numbers are 11 characters long from the device's phone contacts provider
 * and from the SIM card's adn provider, merges them, and drops later entries whose number has
 * already appeared. getAllContact drives the merge, while getPhoneContacts runs the same projected
 * query against whichever content URI it is given.
 */
package com.jalmelin.anhaodoctor.dao.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jalmelin.anhaodoctor.dao.model.PhonebookContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PhonebookDbOperator {

    /**
     * Phone.DATA is the data1 column, which the selection in getPhoneContacts filters on.
     */
    private final String[] PROJECTION = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.DATA };

    private ContentResolver resolver;

    public PhonebookDbOperator(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Phone contacts are added before SIM contacts, so when both hold 13800000000 the phone entry
     * is kept and the SIM entry is dropped. Returns an empty list, never null, when neither source
     * yields rows.
     */
    public List<PhonebookContact> getAllContact() {
        List<PhonebookContact> list = new ArrayList<PhonebookContact>();

        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        List<PhonebookContact> found = getPhoneContacts(uri);
        if(found!=null){
           list.addAll(found);
           found.clear();
        }
            

        // contacts stored on the SIM card
        uri = Uri.parse("content://icc/adn");
        found = getPhoneContacts(uri);
        if(found!=null){
            list.addAll(found);
            found.clear();
         }
        
        
        // drop entries whose mobile number was already seen
        Set<String> contrastSet = new HashSet<String>();
        List<PhonebookContact> repeatList = new ArrayList<PhonebookContact>();
        // Duplicates are collected here and removed after the loop, because removing from list
        // while iterating it with for-each would throw ConcurrentModificationException.
        for(PhonebookContact pc : list){
            if(!contrastSet.contains(pc.mobile)){
                contrastSet.add(pc.mobile);
            }else{
                repeatList.add(pc);
            }
        }
        for(PhonebookContact pc : repeatList){
            list.remove(pc);
        }
        contrastSet.clear();
        repeatList.clear();
        return list;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows, or when the query
     * throws before the list is created; getAllContact checks for that.
     */
    private List<PhonebookContact> getPhoneContacts(Uri uri) {
        List<PhonebookContact> ret = null;
        Cursor cursor = null;
        try {
            // The length test runs on the stored value before spaces are stripped, so "138 0000
            // 0000" (13 characters) is excluded.
            cursor = resolver.query(uri, PROJECTION,
                    "length(data1) == 11", null, null);
            
            if (cursor != null && cursor.getCount() > 0) {
                ret = new ArrayList<PhonebookContact>();
                int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA);
                
                while (cursor.moveToNext()) {
                    PhonebookContact contact = new PhonebookContact();
                    contact.id = cursor.getLong(idIndex);
                    contact.name = cursor.getString(nameIndex);
                    // Spaces are removed so that numbers compare by their characters alone when
                    // getAllContact checks for duplicates.
                    contact.mobile = cursor.getString(numberIndex).replace(" ", "");
                    
                    ret.add(contact);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }
    
}
