/*
 * Lists the phone's contacts and marks each one that matches a user stored through UserBean.
 * getMobileContacts loads all stored users once, then reads name and number rows from the contacts
 * provider. For each row it strips an international prefix, records the name and its pinyin, and
 * asks isJoin whether a stored user has that number.
 */
package cn.tornerio.kido.bean;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import cn.tornerio.kido.entity.MobileSoftware;
import cn.tornerio.kido.entity.User;
import cn.tornerio.kido.util.PinYing;

import java.util.ArrayList;
import java.util.List;

public class ContactDataSource {

    private UserBean userBean;

    public ContactDataSource(Context context) {
        userBean = UserBean.getInstance(context);
    }

    private static final String SIM_URI = "content://icc/adn"; // SIM卡
    /**
     * Restricts the provider query to id, display name, number and photo id.
     */
    private final String[] PHONES_PROJECTION = new String[] {
            android.provider.ContactsContract.CommonDataKinds.Phone._ID,
            android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
            android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID
    };

    public List<MobileSoftware> getMobileContacts(Context context) {
        List<MobileSoftware> contactsList = new ArrayList<MobileSoftware>();
        // Users are loaded once before the loop, so each contact is checked in memory instead of
        // with a database query.
        List<User> users = userBean.queryAll();
        ContentResolver resolver = context.getContentResolver();
        // 联系人
        Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
        while (phoneCursor != null && phoneCursor.moveToNext()) {
            MobileSoftware mo = new MobileSoftware();
            // 得到手机号码
            String numberPhone = phoneCursor.getString(phoneCursor.getColumnIndex(Phone.NUMBER));
            String phoneName = phoneCursor.getString(phoneCursor
                    .getColumnIndex(Phone.DISPLAY_NAME));

            // 去掉号码前的国际区号
            String firstChar = numberPhone == null || numberPhone.isEmpty() ? "" : numberPhone.substring(0, 1);
            if (firstChar.equals("+")) {
                // Drops the "+" and the next two characters, e.g. "+8613812345678" becomes
                // "13812345678"; this assumes a two-digit country code.
                numberPhone = numberPhone.substring(3, numberPhone.length());
            }

            mo.setEphoneName(PinYing.getPinYin(phoneName));
            mo.setPhoneName(phoneName);
            mo.setPhoneNum(numberPhone);
            mo.setJoin(isJoin(numberPhone, users));
            contactsList.add(mo);
        }
        if (phoneCursor != null) {
            phoneCursor.close();
        }
        return contactsList;
    }

    /**
     * Scans users in order and returns true at the first one whose phone equals the given number;
     * an empty list gives false.
     */
    public boolean isJoin(String phone, List<User> lt_user) {
        boolean bo = false;
        for (int i = 0; i < lt_user.size(); i++) {
            if (lt_user.get(i).getPhone().equals(phone)) {
                bo = true;
                break;
            }
        }
        return bo;
    }
}
