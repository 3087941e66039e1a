package nl.obvorix.framework.app.fragments;

/**
 * A special headless controller fragment that can be added to a FragmentActivity<br/>
 * A controller fragment is an object added to the {@link FragmentActivity} with {@link FragmentActivity#setControllerFragment(ControllerFragment)}.
 * 
 * 
 */
public class ControllerFragment extends Fragment {

}
