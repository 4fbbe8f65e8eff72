package com.obvifen.ui;

import com.google.gson.Gson;
import com.obvifen.Looping;
import com.obvifen.hosts.BackendStandIn;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.BaseApplication;
import com.obvifen.utils.PrefStore;

import java.util.function.Consumer;

/**
 * A new account on the backend stand-in, signed in as LoginActivity leaves the app: token, account
 * id and login flag stored, the profile read back into BaseApplication.
 */
public final class SignIn {
    private SignIn() {
    }

    /** @param name the profile name saved first, or null for none @return the account id */
    public static long newAccount(String phone, String name) throws Exception {
        BackendStandIn backend = BackendStandIn.shared();
        long id = backend.createAccount(phone, "abc123");
        BaseApplication app = BaseApplication.getInstance();
        PrefStore.setToken(app, backend.issueToken(id));
        PrefStore.setTokenDeadline(app, System.currentTimeMillis() + 3600000L);
        PrefStore.setAccountId(app, String.valueOf(id));
        PrefStore.setHasLogin(true, app);
        if (name != null) {
            answer(cb -> new UserService(app).updateUserName(name, cb));
        }
        readProfile();
        return id;
    }

    /** The profile as the backend holds it now; also put into BaseApplication. */
    public static UserModel readProfile() throws Exception {
        BaseApplication app = BaseApplication.getInstance();
        UserModel user = new Gson().fromJson(answer(cb -> new UserService(app).getUserByAccountId(cb)), UserModel.class);
        app.setUserModel(user);
        return user;
    }

    /** Sends a request through the app's own service and waits for the answer's body. */
    public static String answer(Consumer<HttpCallback<AsynClient.HttpResponse>> request) throws Exception {
        final String[] body = {null};
        request.accept(new HttpCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                body[0] = response.data;
            }

            @Override
            public void onFailure(String message, Throwable t) {
                body[0] = "failed: " + message;
            }
        });
        Looping.until(() -> body[0] != null, 5000);
        return body[0];
    }
}
