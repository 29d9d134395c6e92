// Stand-in for the activity that wry generates for the Tauri app: the host of the web view.
package com.qualavia.gachaanalyzer;

import androidx.appcompat.app.AppCompatActivity;

public abstract class WryActivity extends AppCompatActivity {}
