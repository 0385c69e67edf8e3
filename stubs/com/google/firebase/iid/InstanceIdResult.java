// Stand-in for the push service client's instance-id result (Firebase): no Google Play services or
// Google servers exist here, so stubs/ holds only the members this app calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
  String getToken();
}
