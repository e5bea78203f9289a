// Stand-in for ActiveAndroid's com.activeandroid.app.Application (the library is served by no
// registry): an Application that opens the ORM's database as the process starts.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/**
 * No onTerminate override, unlike ActiveAndroid's, which disposes the database there.
 */
public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
