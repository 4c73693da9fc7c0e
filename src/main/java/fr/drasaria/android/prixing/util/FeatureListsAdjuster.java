/*
 * Implements the activity's intent-extras hook by adding the UUID given at construction to each
 * intent as the LIST_UUID string extra.
 */
package fr.drasaria.android.prixing.util;

import android.content.Intent;

import fr.drasaria.android.prixing.app.PrixingActivity;

public class FeatureListsAdjuster implements PrixingActivity.IntentExtrasAjuster {
    private String mListUuid;

    public FeatureListsAdjuster(String uuid) {
        this.mListUuid = uuid;
    }

    @Override
    public void adjustIntentExtras(Intent intent) {
        intent.putExtra("fr.drasaria.beamy.extra.LIST_UUID", mListUuid);
    }
}
