/*
 * Receives a settings read, keeps the snapshot and releases the base latch without touching the
 * settings, so parsing happens later on whichever thread calls processLastDataSnapShot. A
 * cancelled read is handed to the base class, which makes await throw.
 */
package com.norrara.sdk.firebase.listeners;

import com.norrara.sdk.firebase.models.AppSettings;
import com.norrara.sdk.utils.AppTag;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class AppSettingsSingleEventListener extends AbstractEventListener<AppSettings> implements ValueEventListener {

    private static final String TAG = AppTag.getAppTag();
    private DataSnapshot lastSnapShot;

    public AppSettingsSingleEventListener(AppSettings value) {
        super(value);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Stored before the latch is released, so a thread returning from await sees this
        // snapshot.
        this.lastSnapShot = dataSnapshot;
        super.onDataProcessed(dataSnapshot);
    }

    /**
     * Call only after await has returned without throwing, since the stored snapshot is null until
     * data arrives. Only a map value is merged into the settings given to the constructor; any
     * other value leaves them unchanged.
     */
    public void processLastDataSnapShot() {
        DataSnapshot dataSnapshot = this.lastSnapShot;
        AppSettings appSettings = super.getValue();

        Object valueObject = dataSnapshot.getValue();
        if (valueObject instanceof HashMap) {
            HashMap<String, Object> fb = (HashMap<String, Object>) valueObject;
            AppSettings.setAppSettingsFromFireBase(appSettings, fb);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        super.onError(databaseError);
    }
}
