package com.caramelads;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import ads.core.AdListenerWrapper;

// The activity that shows an in-app ad: the launcher adds the ad view under its close button
public class CaramelAdsActivity extends Activity {
    private long openedAt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openedAt = SystemClock.elapsedRealtime();
        AdFrameLayout frame = new AdFrameLayout(this);
        frame.setTag("caramelAdsFrame");
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        frame.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(frame);
    }

    // Closing by the button or by back: keeps the time on screen for AdListenerWrapper.onAdClosed
    @Override
    public void finish() {
        super.finish();
        getSharedPreferences("CaramelCloseTime", MODE_PRIVATE).edit().putLong("timeBeforeClose", SystemClock.elapsedRealtime() - openedAt).commit();
        ((AdListenerWrapper) getIntent().getSerializableExtra("adCallback")).onAdClosed();
    }
}
