/*
 * A fragment with no view of its own, declaring only a listener interface.
 */
package android.mobile.ais.ecampus.action;

import android.net.Uri;
import android.support.v4.app.Fragment;

public class PengumumanAkademik extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
