package com.beltarex.pharaohslock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Offers the levels purchase. The result code is a PurchaseResult ordinal; GateSelectActivity
 * starts the billing flow only for PURCHASE.
 */
public class PurchaseActivity extends Activity
{
    /**
     * CANCEL has ordinal 0, the same value as RESULT_CANCELED, so Back reads as a cancel.
     */
    public enum PurchaseResult
    {
        CANCEL,
        PURCHASE
    }


    private void close(PurchaseResult result)
    {
        setResult(result.ordinal());
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Don't show the splash screen again
        Puzzle.showSplashScreen = false;
        setContentView(R.layout.purchase);

        Button button_purchase = (Button)findViewById(R.id.button_purchase);
        button_purchase.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                close(PurchaseResult.PURCHASE);
            }
        });

        Button button_cancel = (Button)findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                close(PurchaseResult.CANCEL);
            }
        });
    }


    @Override
    public void onBackPressed()
    {
        close(PurchaseResult.CANCEL);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
