/*
 * Contract the shops activity uses to push location, reload, search and filter events to its tab
 * fragments.
 */
package fr.drasaria.android.prixing;

import android.location.Location;

interface ShopsActivityUpdatableFragment {
	public void onLocationChanged(Location location);
	public void reloadData();
	public void onSearchQueryChanged(String newText);
	public void onFiltersChanged();
}
