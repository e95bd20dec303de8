package fragment;

import androidx.fragment.app.FragmentFactory;

/**
 * Builds the activity's fragments, restored ones included. The inherited instantiation serves.
 */
public class AppFragmentFactory extends FragmentFactory {
}
