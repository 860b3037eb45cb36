/*
 * A single callback through which fragments pass an int action code to their host activity.
 */
package com.VelriRen.security.app.lock.inetrfaces;

/**
 * Implemented by Main; the action codes are listed in Main.onFragmentInteraction.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(int action);
}
