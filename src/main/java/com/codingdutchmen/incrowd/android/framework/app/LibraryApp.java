/*
 * Makes the running Application reachable through a static accessor, so code without a Context can
 * reach the auth factory and the logged-in user. getCurrent returns null until onCreate has run,
 * and the current user stays null until setCurrentUser is called.
 */
package com.codingdutchmen.incrowd.android.framework.app;

import android.app.Application;

import com.fendevo.android.core.auth.AuthFactory;
import com.fendevo.android.core.auth.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The library's application: it holds the logged-in user and the auth factory, and sets up ImageLoader.
 */
public class LibraryApp extends Application {
    private static LibraryApp current;

    private AuthFactory authFactory;
    private User currentUser;

    public static LibraryApp getCurrent() {
        return current;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getCurrent already returns this app while ImageLoader and the auth factory
        // are set up.
        current = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        authFactory = new AuthFactory(this);
    }

    public AuthFactory getAuthFactory() {
        return authFactory;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }
}
