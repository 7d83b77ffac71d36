package com.example.instrumentawdprobe;

import android.app.Activity;
import android.os.Bundle;

/** The app's main screen: the settings pages of SettingsShell. */
public final class MainActivity extends Activity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SettingsShell shell = new SettingsShell(this);
        setContentView(shell);
        shell.finish();
    }
}
