/*
 * Inflates activity_main and, only when there is no saved state, puts a new MainFragment into
 * R.id.container; on recreation the fragment manager restores the earlier fragment instead of
 * adding a second one.
 */
package email.clean.android;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import email.clean.android.ui.main.MainFragment;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, MainFragment.newInstance())
                    .commitNow();
        }
    }
}
