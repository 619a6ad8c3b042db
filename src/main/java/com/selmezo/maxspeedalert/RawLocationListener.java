/*
 * Callback for raw Location fixes; ServerRequesting implements it to queue positions for upload.
 */
package com.selmezo.maxspeedalert;

import android.location.Location;

public interface RawLocationListener {
  void updateRawPos(Location location);

}
