/*
 * Loads the device's phone contacts into a list and signals a handler when done. run queries phone
 * rows from the contacts provider sorted by primary sort key, keeps one ContactMember per contact
 * id, and fills it with name, number, thumbnail URI and a section letter taken from the first
 * character or its pinyin. The list is cleared at the start of each run and filled in place, so
 * callers read getContacts() once the handler receives message what 1; the same list object is
 * returned every time.
 */
package com.cyrero.movetime.wifiwatch.smartband2.call;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.cyrero.movetime.wifiwatch.smartband2.util.PinyinConverter;
import com.cyrero.movetime.wifiwatch.smartband2.util.PinyinHelper;
import com.cyrero.movetime.wifiwatch.smartband2.util.PinyinHelper.PinyinToken;
import com.cyrero.movetime.wifiwatch.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * get contacts data，save in  ArrayList<ContactMember>
 */
public class ContactLoader implements Runnable{
	private final String TAG = "GetContacts";
	/**
	 * Returned by getContacts() as is; run() clears and refills this same instance.
	 */
	private ArrayList<ContactMember> contacts = new ArrayList<ContactMember>(); 
	private ContentResolver resolver;
	private final int loadedWhat = 1;
    private Handler handler;

	public ArrayList<ContactMember> getContacts() {
		return contacts;
	}

	public ContactLoader(ContentResolver resolver, Handler handler) {
		this.resolver = resolver;
		this.handler = handler;
	}
	
    /**
     * On API 24 and later the converter does the work; below that, tokens of type 2 add their
     * target text and all others their source text. An empty result in that branch becomes a
     * single space so callers can take substring(0, 1).
     */
    public String toPinyin(String nameString) {
        if (Build.VERSION.SDK_INT >= 24) {
            return PinyinConverter.getInstance().convert(nameString);
        } else {
            ArrayList<PinyinToken> tokens = PinyinHelper.getInstance().getTokens(nameString);
            StringBuilder result = new StringBuilder();
            if ((tokens != null) && (tokens.size() > 0)) {
                Iterator<PinyinToken> iterator = tokens.iterator();
                while (iterator.hasNext()) {
                    PinyinToken token = iterator.next();
                    if (2 == token.type) {
                        result.append(token.target);
                    } else {
                        result.append(token.source);
                    }
                }
            }
            return (result.toString().length() > 0) ? result.toString() : result.toString() + " ";
        }
    }
	
	/**
	 * Decides by the first character only, so a leading space before a Chinese character gives
	 * false, as does null or blank input.
	 */
	public boolean isChineseName(String str){

		if(str == null || "".equals(str.trim())){
			return false;
		}
		char ch = str.charAt(0);
		if (isChineseChar(ch)) {
			return true;
		}
		return false;
	}

	public boolean isChineseChar(char c) {
		// Only chars from 0x4E00 to 0x9FA5 pass this test.
		return c >= 0x4E00 && c <= 0x9FA5;
	}

    /**
     * Returns a {@link Contacts} URI as-is and converts a {@link RawContacts} URI to its
     * contact lookup URI, which queries the {@link ContentResolver}.
     *
     * @throws IllegalArgumentException if the URI is null or of an unknown kind
     */
    public Uri toContactUri(ContentResolver contentResolver, Uri uri) throws IllegalArgumentException {
        if (uri == null) throw new IllegalArgumentException("uri must not be null");
        String authority = uri.getAuthority();
        if (ContactsContract.AUTHORITY.equals(authority)) {
            // The provider's MIME type picks the branch: only single-item contact or raw-contact
            // types are accepted, and any other type throws.
            String type = contentResolver.getType(uri);
            if (Contacts.CONTENT_ITEM_TYPE.equals(type)) {
                return uri;
            } else if (RawContacts.CONTENT_ITEM_TYPE.equals(type)) {
                final long rawContactId = ContentUris.parseId(uri);
                final Uri rawContactUri = ContentUris.withAppendedId(
                        RawContacts.CONTENT_URI, rawContactId);
                return RawContacts.getContactLookupUri(contentResolver, rawContactUri);
            } else {
                final String message = String.format("uri format is unknown");
                throw new IllegalArgumentException(message);
            }
        } else if ("contacts".equals(authority)) {
            // The bare "contacts" authority treats the trailing numeric id as a raw contact id and
            // resolves it like the raw-contact branch.
            final long rawContactId = ContentUris.parseId(uri);
            final Uri rawContactUri = ContentUris.withAppendedId(
                    RawContacts.CONTENT_URI, rawContactId);
            return RawContacts.getContactLookupUri(contentResolver, rawContactUri);
        }
        final String message = String.format("uri authority is unknown");
        throw new IllegalArgumentException(message);
    }
	
	@Override
	public void run(){

		Uri target = Phone.CONTENT_URI;
        String[] phoneProjection = new String[] { Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME,
                Phone.PHOTO_THUMBNAIL_URI };
        try {
            // If conversion throws, the exception is only logged and target stays
            // Phone.CONTENT_URI, so the query below still reads phone rows.
            target = toContactUri(resolver, target);
        } catch (Exception e) {
            Logger.log(TAG, e.toString());
        }

        Cursor c = null;
        // The provider excludes rows with a null or empty display name and rows without a phone
        // number.
        String selection = "((" + Phone.DISPLAY_NAME + " NOTNULL) AND (" + Phone.HAS_PHONE_NUMBER
                + "=1) AND (" + Phone.DISPLAY_NAME + " != '' ))";
        // Sorting by primary sort key puts names sharing an initial next to each other, which the
        // lastsubprefix logic below depends on.
        String order = Phone.SORT_KEY_PRIMARY + " ASC ";

        String[] projection = phoneProjection;

        c = resolver.query(target, projection, selection, null, order);

        contacts.clear();
        // Initial of the latest contact given a section letter; it starts empty, so the first
        // accepted contact always gets one.
        String lastsubprefix = "";
        Set<String> tmpNames = new HashSet<String>();

        // Maps contact id to the numbers seen for it; an entry is added together with a member's
        // first number.
        Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>(); // key:contact_id, value:phones
        ArrayList<String> phones;

        // Contact ids already claimed by a member; an id is removed again when its row is
        // rejected, so a later row for the same contact can still produce a member.
        Map<String, ContactMember> memberMap = new HashMap<String, ContactMember>();
        try {
            if (c!=null && c.getCount() > 0) {
                Logger.log(TAG, "contacts cursor count:" + c.getCount());
                Log.d(TAG,"contacts cursor count:"+c.getCount());
                while (c.moveToNext()) {

                    // Columns are read by position in the projection: 0 contact id, 1 number, 2
                    // display name, 3 thumbnail URI.
                    String contactid = c.getString(0);
                    if (memberMap.containsKey(contactid)) {
                        // duplicate contact id
                        continue;
                    }

                    ContactMember contactmember = new ContactMember();
                    memberMap.put(contactid, contactmember);

                    String nameTemp = c.getString(2);
                    if (TextUtils.isEmpty(nameTemp) || " ".equals(nameTemp)) {
                        memberMap.remove(contactid);// name is not allow empty
                        continue;
                    }
                    contactmember.name = nameTemp;
                    nameTemp = contactmember.name;
                    if(isChineseName(nameTemp)){

                        // ASCII and full-width punctuation is stripped before taking the first
                        // character; a name left empty becomes a single space so substring(0, 1)
                        // still works.
                        nameTemp = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]").matcher(nameTemp).replaceAll("").trim();
                        if(nameTemp.length() <= 0)  nameTemp = nameTemp + " ";
                        nameTemp = nameTemp.substring(0, 1);
                        String pinyin = toPinyin(nameTemp);
                        String initial = pinyin.substring(0, 1).toUpperCase();

                        // Only the first contact of each initial keeps the letter; for names
                        // sorted as Anna, Alex, Bob the values are "A", "", "B". photoUri carries
                        // this section letter, not an image.
                        if (initial.compareTo(lastsubprefix) != 0) {
                            contactmember.photoUri = initial;
                            lastsubprefix = contactmember.photoUri;
                        } else {
                            contactmember.photoUri = "";

                        }
                    }else{
                        contactmember.photoUri = contactmember.name.substring(0, 1).toUpperCase();
                        if (contactmember.photoUri.compareTo(lastsubprefix) != 0) {
                            lastsubprefix = contactmember.photoUri;
                        } else {
                            contactmember.photoUri = "";

                        }

                    }

                    // The thumbnail URI goes into note and the contact id into lookupKey.
                    contactmember.note = c.getString(3);//imageUri
                    contactmember.lookupKey = c.getString(0);// contactid

                    String phones_temp = c.getString(1);//phone
                    if (TextUtils.isEmpty(phones_temp) || " ".equals(phones_temp)) {
                        memberMap.remove(contactid);
                        continue;
                    }

                    if (map.containsKey(contactmember.lookupKey)) {
                        phones = map.get(contactmember.lookupKey);
                        if (phones == null) {
                            phones = new ArrayList<String>();
                            phones.add(phones_temp);
                            map.put(contactmember.lookupKey, phones);
                        } else {
                            phones.clear();
                            phones.add(phones_temp);
                            for (String phone : phones) {
                                Logger.log(TAG, " phones size: " + contactmember.numbers.size());
                                contactmember.numbers.add(phone);
                            }
                        }
                    } else {
                        if (!map.containsKey(contactmember.lookupKey)) {
                            phones = new ArrayList<String>();
                            phones.add(phones_temp);
                            // The member keeps this row's number, and the same number is recorded
                            // in map under the contact id.
                            contactmember.numbers.add(phones_temp);
                            map.put(contactmember.lookupKey, phones);
                        }
                    }
                    // A final guard leaves out any member without a number or a usable name.
                    if (contactmember.numbers.size() == 0 || TextUtils.isEmpty(contactmember.name)
                            || " ".equals(contactmember.name)) {
                        continue;
                    }
                    contacts.add(contactmember);
                }
            }
        }catch(Exception e){
            // Any exception during the scan is only logged; members added so far stay in the list.
            Logger.log(TAG, e.toString());
        }finally{
            if(c!=null){
                c.close();
                c = null;
            }
        }

        // The loaded message is sent whether the query returned rows, returned null or failed
        // partway, so the handler may find an empty or partial list.
        Message msg = new Message();
        msg.what = loadedWhat;
        handler.sendMessage(msg);
	}
}
