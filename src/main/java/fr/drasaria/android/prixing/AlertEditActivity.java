/*
 * Activity built on BaseActivity that adds no behavior.
 */
package fr.drasaria.android.prixing;

import fr.drasaria.android.prixing.app.BaseActivity;

public class AlertEditActivity extends BaseActivity {
}
