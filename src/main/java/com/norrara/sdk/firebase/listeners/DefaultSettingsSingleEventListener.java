/*
 * Merges each received settings map straight into the AppSettings given at construction, inside
 * the callback, and only then releases the base latch. A caller returning from await therefore
 * sees the merged values, and a cancelled read makes await throw instead.
 */
package com.norrara.sdk.firebase.listeners;

import com.norrara.sdk.firebase.models.AppSettings;
import com.norrara.sdk.utils.AppTag;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class DefaultSettingsSingleEventListener extends AbstractEventListener<AppSettings> implements ValueEventListener {

    private static final String TAG = AppTag.getAppTag();

    public DefaultSettingsSingleEventListener(AppSettings value) {
        super(value);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        AppSettings appSettings = super.getValue();

        Object valueObject = dataSnapshot.getValue();
        if (valueObject instanceof HashMap) {
            HashMap<String, Object> fb = (HashMap<String, Object>) valueObject;
            AppSettings.setAppSettingsFromFireBase(appSettings, fb);
        }

        // Counting down after the merge keeps await from returning on half-applied settings; later
        // callbacks merge again but no longer affect the latch.
        super.onDataProcessed(dataSnapshot);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        super.onError(databaseError);
    }
}
