/*
 * Fills the AnalyticsSettings passed in at construction from a database snapshot, changing it in
 * place rather than through a setter. A cancelled read goes to the shared error handling instead.
 */
package com.norrara.sdk.firebase.listeners;

import com.norrara.sdk.firebase.models.AnalyticsSettings;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

/**
 * Parses the analytics node into the supplied settings, then releases anyone waiting on the latch.
 */
public class AnalyticsSettingsSingleEventListener extends AbstractEventListener<AnalyticsSettings> implements ValueEventListener {

    public AnalyticsSettingsSingleEventListener(AnalyticsSettings value) {
        super(value);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        Object valueObject = dataSnapshot.getValue();
        // An absent node or one that is not an object leaves the settings as they were.
        if (valueObject instanceof HashMap) {
            AnalyticsSettings.setFromFireBase(super.getValue(), (HashMap) valueObject);
        }

        // Runs on both paths, so waiters go on even when nothing was parsed.
        super.onDataProcessed(dataSnapshot);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        super.onError(databaseError);
    }
}
