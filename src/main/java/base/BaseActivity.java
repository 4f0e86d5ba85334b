package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat activities.
 */
public class BaseActivity extends AppCompatActivity {
}
