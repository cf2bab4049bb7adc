// Stand-in for androidx.fragment (FragmentActivity): only Activity behaviour is used, so it is a plain Activity.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
