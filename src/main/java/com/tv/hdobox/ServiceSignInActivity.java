package com.tv.hdobox;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/** Hosts the service sign-in form; ServiceSignIn.open starts it with its token in twisted_add_service. */
public class ServiceSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ServiceSignIn.attach(this)) finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return ServiceSignIn.key(this, event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (!ServiceSignIn.back(this)) super.onBackPressed();
    }
}
