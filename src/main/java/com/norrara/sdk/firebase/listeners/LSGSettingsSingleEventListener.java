package com.norrara.sdk.firebase.listeners;

import com.norrara.sdk.firebase.ValueSetter;
import com.norrara.sdk.firebase.models.LSGSettings;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Reads the LSG settings node once: each snapshot becomes a LSGSettings (null for an absent node), handed to the setter
 * before the latch is released.
 */
public class LSGSettingsSingleEventListener extends AbstractEventListener<LSGSettings> implements ValueEventListener {

    public LSGSettingsSingleEventListener(ValueSetter<LSGSettings> valueSetter) {
        super(valueSetter);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Set before the latch is released, so a released waiter already sees the new value, null
        // included.
        super.setValue(LSGSettings.fromFireBase(dataSnapshot.getValue()));
        super.onDataProcessed(dataSnapshot);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A cancelled read goes to onError; no value is set.
        super.onError(databaseError);
    }
}
