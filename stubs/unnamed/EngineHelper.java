// Stand-in for Flutter's generated plugin registration. This app lists no plugins.
package unnamed;

public final class EngineHelper {

    public static void registerPlugins(EngineBinding binding) {
        binding.pluginsRegistered = true;
    }
}
