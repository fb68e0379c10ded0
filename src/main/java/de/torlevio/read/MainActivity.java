package de.torlevio.read;

import android.app.Activity;

/** The app's launcher activity; the playback notification opens it when tapped. */
public class MainActivity extends Activity {
}
