// Stand-in for the appcompat-v7 AppCompatActivity (not on Maven Central): a FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Adds nothing, unlike appcompat: no delegate and no support action bar.
 */
public class AppCompatActivity extends FragmentActivity {
}
