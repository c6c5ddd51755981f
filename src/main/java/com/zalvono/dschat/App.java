package com.zalvono.dschat;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;
import com.zalvono.dschat.data.ConnectionStateManager;
import com.zalvono.dschat.data.local.PreferencesHelper;
import com.zalvono.dschat.data.worker.PackageUpdateWorker;
import com.zalvono.dschat.injection.component.IWorkerComponent;
import com.zalvono.dschat.injection.component.PushComponent;
import com.zalvono.dschat.injection.component.PushComponentImpl;
import com.zalvono.dschat.injection.component.UserComponent;
import com.zalvono.dschat.injection.component.UserComponentImpl;
import com.zalvono.dschat.injection.module.UserModule;
import com.zalvono.sylibx.login.logout.RetryLogoutManager;
import com.zalvono.sylibx.login.model.LoginData;
import com.zalvono.sylibx.passcode.PassCodeObserver;
import com.zalvono.sylibx.passcode.utils.PassCodeSettings;

import kotlinx.coroutines.GlobalScope;

/**
 * The application. On start it applies the stored dark mode, registers the passcode observer and
 * the network callback, retries the logouts that failed earlier, and builds the signed-in user's
 * component graph (by hand: see UserComponentImpl).
 */
public class App extends Application {

    @Nullable
    private volatile UserComponent mUserComponent;
    @Nullable
    private volatile PushComponent mPushComponent;
    @Nullable
    private ConnectionStateManager mConnectionStateManager;

    /** The application object of the given context. */
    @NonNull
    public static App getInstance(@NonNull Context context) {
        return (App) context.getApplicationContext();
    }

    /** Applies an AppCompatDelegate night mode (as stored by PreferencesHelper.setDarkMode). */
    public static void setDarkMode(int darkMode) {
        AppCompatDelegate.setDefaultNightMode(darkMode);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesHelper preferencesHelper = new PreferencesHelper(this, new Gson());
        setDarkMode(preferencesHelper.getDarkMode());

        PassCodeSettings.init(this);
        PassCodeObserver.register(this);

        mConnectionStateManager = new ConnectionStateManager(this, preferencesHelper);
        mConnectionStateManager.register();

        RetryLogoutManager.Companion.retryLogout(this, GlobalScope.INSTANCE);

        if (createUserComponent(this) != null) {
            PackageUpdateWorker.enqueue(this);
        }
    }

    /** True while any of the app's activities is started (tracked by the passcode observer). */
    public boolean isForeground() {
        return PassCodeObserver.getInstance().isForeground();
    }

    /** The signed-in user's component; null before {@link #createUserComponent} or when signed out. */
    @Nullable
    public UserComponent getUserComponent() {
        return mUserComponent;
    }

    /**
     * Builds (again) the component of the account stored now, replacing the previous one.
     *
     * @return the new component, or null (and the old one dropped) when no account is signed in
     */
    @Nullable
    public synchronized UserComponent createUserComponent(@NonNull Context context) {
        LoginData account = new PreferencesHelper(context, new Gson()).getAccount();
        if (account == null) {
            mUserComponent = null;
            return null;
        }
        UserComponent component = new UserComponentImpl(new UserModule(context, account));
        mUserComponent = component;
        return component;
    }

    /** The worker subcomponent of the signed-in user (building the user component if needed). */
    @Nullable
    public IWorkerComponent getWorkerComponent() {
        UserComponent component = mUserComponent;
        if (component == null) {
            component = createUserComponent(this);
        }
        return component == null ? null : component.workerComponent();
    }

    @Nullable
    public PushComponent getPushComponent() {
        return mPushComponent;
    }

    @NonNull
    public synchronized PushComponent createPushComponent(@NonNull UserModule userModule) {
        PushComponent component = new PushComponentImpl(userModule);
        mPushComponent = component;
        return component;
    }
}
