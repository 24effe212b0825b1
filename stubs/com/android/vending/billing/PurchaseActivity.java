/*
 * Stand-in for Google Play's purchase screen (Google Play billing can't be had here). It answers
 * unpaid: every purchase ends cancelled with response code 1. Only a test may install another
 * Answer, by code among the tests.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {

    /** The store's answer to one purchase request: the result data (RESPONSE_CODE and purchase). */
    public interface Answer {
        Intent purchase(Intent request);
    }

    public static Answer answer = new Answer() {
        @Override
        public Intent purchase(Intent request) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = answer.purchase(getIntent());
        setResult(data.getIntExtra("RESPONSE_CODE", 6) == 0 ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }
}
