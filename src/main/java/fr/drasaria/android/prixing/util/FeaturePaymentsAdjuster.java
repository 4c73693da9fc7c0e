/*
 * Implements the activity's intent-extras hook by putting the fixed value "fragment:payments" into
 * each intent's FRAGMENT extra.
 */
package fr.drasaria.android.prixing.util;

import android.content.Intent;

import fr.drasaria.android.prixing.app.PrixingActivity;

public class FeaturePaymentsAdjuster implements PrixingActivity.IntentExtrasAjuster {

    public FeaturePaymentsAdjuster() {
    }

    @Override
    public void adjustIntentExtras(Intent intent) {
        intent.putExtra("fr.drasaria.beamy.extra.FRAGMENT", "fragment:payments");
    }
}
