// Stand-in for the Flutter engine's host activity: it makes a plain engine (no renderer, no Dart
// VM) and lets the app configure it. The Dart side reaches the engine's messenger through it.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public abstract class FlutterBaseActivity extends Activity {

    public EngineBinding engineState;

    public abstract void configureEngine(EngineBinding binding);

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engineState = new EngineBinding();
        configureEngine(engineState);
    }
}
