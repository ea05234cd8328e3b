/*
 * Stand-in for the Flutter engine's PluginRegistry: only the permission-result listener that
 * plug-ins register with their activity binding.
 */
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        /** Returns true when the listener handled the result. */
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
