package com.norrara.sdk.firebase.listeners;

import com.norrara.sdk.firebase.ValueSetter;
import com.norrara.sdk.firebase.models.LSGRules;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

/**
 * Follows the LSG rules node: each snapshot becomes a LSGRules (null for an absent node), handed to the setter
 * before the latch is released.
 */
public class LSGRuleEventListener extends AbstractEventListener<LSGRules> implements ValueEventListener {

    public LSGRuleEventListener(ValueSetter<LSGRules> valueSetter) {
        super(valueSetter);
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        // Set before the latch is released, so a released waiter already sees the new value, null
        // included.
        super.setValue(LSGRules.fromFireBase(dataSnapshot.getValue()));
        super.onDataProcessed(dataSnapshot);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A cancelled read goes to onError; no value is set.
        super.onError(databaseError);
    }
}
