package com.elravik.server;

import com.elravik.framework.Wrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the maker's login server (a sign-in service that can't be had here), at the
 * oauthLoginServer address of the settings. It signs in a request with the app's key pair whose
 * token (Base64 of appkey.session.time) is for that app key.
 */
public class LoginServer extends StandInServer {
    private int mLogins;

    public LoginServer(String key, String secret) throws IOException {
        super(key, secret, Wrapper.getDeveloperInfo().get("oauthLoginServer"));
    }

    @Override
    protected synchronized String answer(String path, Map<String, String> form) throws Exception {
        String token = new String(Base64.getDecoder().decode(form.get("ext1")), StandardCharsets.UTF_8);
        if (!isApp(form) || !token.startsWith(mKey + ".")) {
            return FAIL;
        }
        mLogins++;
        return new JSONObject().put("status", "ok").put("uid", String.valueOf(10000 + mLogins))
                .put("ext", form.get("channel")).toString();
    }
}
