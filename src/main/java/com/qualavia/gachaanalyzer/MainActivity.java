package com.qualavia.gachaanalyzer;

/**
 * The launcher activity: the web view host in which the Tauri runtime loads the plugin.
 */
public final class MainActivity extends WryActivity {}
