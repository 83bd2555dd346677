/*
 * Shows a full-screen login form, fills it from credentials saved in the "sourcehub_auth"
 * preferences, and starts a login at once when both a saved username and password are present. The
 * login button and the auto-login both go through doLogin, which hands the attempt to
 * LoginHandoff.begin. completeLogin takes a validity flag: on success it stores the credentials
 * and opens MainActivity, and on failure it shows a toast only when showError is set.
 * validateCredentials makes the blocking panel request and, for an active account, also stores a
 * session token in the same preferences file.
 */
package com.tv.hdobox;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tv.hdobox.branding.LoginBranding;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SourceHubLoginActivity extends Activity implements View.OnClickListener {
    private EditText  usernameInput;
    private EditText  passwordInput;
    private Button    loginButton;
    private ProgressBar loading;

    /**
     * Resources are looked up by name rather than through R constants, and getIdentifier returns 0
     * when this package has no resource of that name and type.
     */
    private int resId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The layout must be set before the findViewById lookups below, because they search the
        // view hierarchy set here.
        setContentView(resId("activity_sourcehub_login", "layout"));
        LoginBranding.install(this);
        TwistedLogin.install(this);
        InputAccent.install(this);
        DeviceCompatibility.warm(this);

        usernameInput = (EditText) findViewById(resId("hax_username", "id"));
        passwordInput = (EditText) findViewById(resId("hax_password", "id"));
        loginButton   = (Button)   findViewById(resId("hax_login", "id"));
        loading       = (ProgressBar) findViewById(resId("hax_loading", "id"));
        
        loginButton.setOnClickListener(this);

        // Allow network on main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll lifts every StrictMode thread check on the main thread before the auto-login
        // below, so network calls made on this thread do not throw NetworkOnMainThreadException.
        StrictMode.setThreadPolicy(policy);

        // Restore saved credentials
        SharedPreferences prefs = getSharedPreferences("sourcehub_auth", MODE_PRIVATE);
        // A missing key reads as an empty string, so auto-login runs only when both values were
        // stored earlier, as completeLogin does.
        String savedUser = prefs.getString("username", "");
        String savedPass = prefs.getString("password", "");

        // Auto-login passes showError false, so a rejected saved login shows no toast and leaves
        // the form filled for manual entry.
        if (!TextUtils.isEmpty(savedUser) && !TextUtils.isEmpty(savedPass)) {
            usernameInput.setText(savedUser);
            passwordInput.setText(savedPass);
            // Auto-login with saved credentials
            doLogin(savedUser, savedPass, false);
        }
        TwistedLogin.focusUsername(this);
    }

    @Override
    protected void onDestroy() {
        // The login handoff and the branding are closed before the superclass teardown runs.
        LoginHandoff.close(this);
        LoginBranding.close(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the username is trimmed and the password is kept exactly as typed. For example, "
        // bob " logs in as "bob".
        String user = usernameInput.getText().toString().trim();
        String pass = passwordInput.getText().toString();

        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            Toast.makeText(this, "Enter username and password", Toast.LENGTH_SHORT).show();
            return;
        }

        // Manual attempts pass showError true, so a rejected login shows the failure toast.
        doLogin(user, pass, true);
    }

    private void doLogin(String user, String pass, boolean showError) {
        LoginHandoff.begin(this, user, pass, showError);
    }

    /**
     * On success, both saved credentials are overwritten and apply writes them asynchronously
     * before MainActivity opens. On failure, nothing happens unless showError is set.
     */
    public void completeLogin(String user, String pass, boolean showError,
                              boolean valid) {
        if (valid) {
            getSharedPreferences("sourcehub_auth", MODE_PRIVATE)
                .edit()
                .putString("username", user)
                .putString("password", pass)
                .apply();
            launchMain();
        } else if (showError) {
            Toast.makeText(this, TwistedLogin.failureMessage(this), Toast.LENGTH_SHORT).show();
        }
    }

    private void launchMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Passing zero for both animations turns off the transition, and finish removes the login
        // screen so Back from MainActivity does not return here.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Blocks on network I/O. It returns true only for an HTTP 200 whose verified body has
     * user_info with auth "1" and status "Active". Any other status code, parse failure or
     * exception gives false.
     */
    public boolean validateCredentials(String user, String pass) {
        HttpURLConnection conn = null;
        try {
            // Both credentials are URL-encoded, so a password such as "a&b" is sent as "a%26b" and
            // cannot split the query string.
            String apiUrl = KBConfig.getPanelBase() + "/player_api.php?username="
                + URLEncoder.encode(user, "UTF-8")
                + "&password=" + URLEncoder.encode(pass, "UTF-8");
            apiUrl = PanelTrust.loginUrl(apiUrl);

            URL url = new URL(apiUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply takes the non-200 path and returns false.
            conn.setInstanceFollowRedirects(false);
            // Connecting may wait up to 10 s and each read up to 20 s before a timeout exception
            // reaches the catch block.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            DeviceRegistration.attach(this, conn);

            int code = conn.getResponseCode();
            TwistedLogin.responseCode(this, code);
            if (code == 200) {
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));
                // Lines are joined without separators, which JSON parsing does not need.
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                conn.disconnect();

                // An exception from verifiedLogin or from JSON parsing, such as a missing
                // user_info object, ends in the catch block and returns false.
                String trustedBody = PanelTrust.verifiedLogin(sb.toString());
                JSONObject json = new JSONObject(trustedBody);
                JSONObject userInfo = json.getJSONObject("user_info");
                TwistedLogin.accountResponse(this, userInfo);

                // optString gives an empty string for absent keys, so a missing auth or status
                // fails the check. A numeric 1 for auth passes as "1", and status must match
                // "Active" exactly, including case.
                if ("1".equals(userInfo.optString("auth")) && "Active".equals(userInfo.optString("status"))) {
                    // Persist the session token from the panel
                    String token = userInfo.optString("sourcehub_session", "");
                    // An absent sourcehub_session is stored as an empty string, which replaces any
                    // earlier token.
                    getSharedPreferences("sourcehub_auth", MODE_PRIVATE)
                        .edit()
                        .putString("session_token", token)
                        .apply();
                    return true;
                }
                return false;
            }
            // A non-200 code still disconnects before falling through to false.
            conn.disconnect();
        } catch (Exception e) {
            if (conn != null) conn.disconnect();
            TwistedLogin.connectionError(this, e);
        }
        return false;
    }


}
