/*
 * Turns API error messages into in-process local broadcasts. onMessage takes the error text from
 * the bundle, then sends either an API sync error broadcast carrying that text or a service
 * unavailable broadcast with no extras. Message ids not listed in the switch are ignored.
 */
package fr.drasaria.android.prixing.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import fr.drasaria.beamy.R;
import fr.drasaria.beamy.api.HttpApi;

public class BaseApiCallback implements HttpApi.Callback {
    private Context mContext;

    public BaseApiCallback(Context context) {
        mContext = context;
    }

    @Override
    public void onMessage(int what, Bundle bundle) {
        // "message" wins over "info". If neither key is present, errorMessage stays null and the
        // error broadcast is later skipped.
        String errorMessage = bundle.getString("message");
        if (errorMessage == null) {
            errorMessage = bundle.getString("info");
        }

        switch (what) {
            case R.id.api_error:
            case R.id.api_error_internal:
            case R.id.api_error_object_not_found:
                sendApiErrorBroadcast(errorMessage);
                break;
            case R.id.api_error_service_unavailable:
                sendServiceUnavailableBroadcast();
                break;
        }
    }

    private void sendApiErrorBroadcast(String message) {
        // A null or "" message sends no broadcast at all, so listeners never receive an error
        // without text.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        Intent intent = new Intent("fr.drasaria.beamy.intent.action.API_SYNC_ERROR");
        intent.putExtra("fr.drasaria.android.prixing.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void sendServiceUnavailableBroadcast() {
        Intent intent = new Intent("fr.drasaria.beamy.intent.action.SERVICE_UNAVAILABLE_ERROR");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
