// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): the
// Play services stand-ins in this folder tree answer with it.
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void onFailure(Exception e);
}
